/*
 * Stores a dotted version and a required version, each as three integers. They are parsed from
 * strings such as "3.2.1", and any part the string lacks becomes -1. compareVersion and
 * compareReqVersion parse a given version the same way and compare it part by part with the stored
 * one. The minor and sub parts are skipped whenever either side is -1. load and save pass the
 * object to XMLMapper to read it from or write it to a file. The int getters and setters are
 * synchronized, but the string parsers and the comparisons are not.
 */
package components.base.version;

import components.base.mapper.XMLMapper;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class VersionInfo {

	/**
	 * A part is -1 when the last parsed string lacked it, and 0 after the no-arg constructor.
	 */
	private int mainVersion;
	private int majorVersion;
	private int subVersion;
	
	private int reqMainVersion;
	private int reqMajorVersion;
	private int reqSubVersion;
	
	/**
	 * JAXB needs this no-arg constructor to build the object, and every part starts at 0.
	 */
	public VersionInfo() {
	}

	/**
	 * Both strings must be non-null dot-separated integers; otherwise split or Integer.valueOf
	 * throws.
	 */
	public VersionInfo(String version, String reqVersion) {
		setVersion(version);
		setReqVersion(reqVersion);
	}
	
	public synchronized int getMainVersion() {
		return mainVersion;
	}

	public synchronized void setMainVersion(int mainVersion) {
		this.mainVersion = mainVersion;
	}

	public synchronized int getMajorVersion() {
		return majorVersion;
	}

	public synchronized void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public synchronized int getSubVersion() {
		return subVersion;
	}

	public synchronized void setSubVersion(int subVersion) {
		this.subVersion = subVersion;
	}

	public synchronized int getReqMainVersion() {
		return reqMainVersion;
	}

	public synchronized void setReqMainVersion(int reqMainVersion) {
		this.reqMainVersion = reqMainVersion;
	}

	public synchronized int getReqMajorVersion() {
		return reqMajorVersion;
	}

	public synchronized void setReqMajorVersion(int reqMajorVersion) {
		this.reqMajorVersion = reqMajorVersion;
	}

	public synchronized int getReqSubVersion() {
		return reqSubVersion;
	}

	public synchronized void setReqSubVersion(int reqSubVersion) {
		this.reqSubVersion = reqSubVersion;
	}

	/**
	 * "4.1" gives 4, 1, -1, and parts after the third are ignored. An empty string still splits
	 * into one element, so Integer.valueOf("") throws NumberFormatException. The fields are
	 * assigned only after all parsing succeeds, so a bad string leaves them unchanged.
	 */
	public void setReqVersion(String reqVersion) {
		String[] v = reqVersion.split("\\.");
		int reqMainVersion = -1;
		int reqMajorVersion = -1;
		int reqSubVersion = -1;
		if (v.length >= 1) {
			reqMainVersion = Integer.valueOf(v[0]);
		}
		if (v.length >= 2) {
		reqMajorVersion = Integer.valueOf(v[1]);
		}
		if (v.length >= 3) {
		reqSubVersion = Integer.valueOf(v[2]);
		}
		
		this.reqMainVersion = reqMainVersion;
		this.reqMajorVersion = reqMajorVersion;
		this.reqSubVersion = reqSubVersion;
	}

	/**
	 * Parses the string the same way as setReqVersion but does not store it.
	 */
	public int compareReqVersion(String version) {
		String[] v = version.split("\\.");
		int reqMainVersion = -1;
		int reqMajorVersion = -1;
		int reqSubVersion = -1;
		if (v.length >= 1) {
			reqMainVersion = Integer.valueOf(v[0]);
		}
		if (v.length >= 2) {
		reqMajorVersion = Integer.valueOf(v[1]);
		}
		if (v.length >= 3) {
		reqSubVersion = Integer.valueOf(v[2]);
		}
		return compareReqVersion(reqMainVersion, reqMajorVersion, reqSubVersion);
	}
	
	/**
	 * Compare the required version with the given version
	 * @param reqMainVersion
	 * @param reqMajorVersion
	 * @param reqSubVersion
	 * @return -1 bigger version; 0 equal version; 1 smaller version
	 */
	public int compareReqVersion(int reqMainVersion, int reqMajorVersion, int reqSubVersion) {
		// The main parts are always compared, even when -1, and a difference there decides the
		// result.
		if (reqMainVersion > this.reqMainVersion) {
			return -1;
		}
		if (reqMainVersion < this.reqMainVersion) {
			return 1;
		}
		// If either minor part is -1 the check is skipped, so "2" against a stored 2.5.1 gives 0.
		if (reqMajorVersion > this.reqMajorVersion && reqMajorVersion != -1 && this.reqMajorVersion != -1) {
			return -1;
		}
		if (reqMajorVersion < this.reqMajorVersion && reqMajorVersion != -1 && this.reqMajorVersion != -1) {
			return 1;
		}
		if (reqSubVersion > this.reqSubVersion && reqSubVersion != -1 && this.reqSubVersion != -1) {
			return -1;
		}
		if (reqSubVersion < this.reqSubVersion && reqSubVersion != -1 && this.reqSubVersion != -1) {
			return 1;
		}
		// Reached when every known part matches or the remaining parts are unknown.
		return 0;
	}

	public void setVersion(String version) {
		String[] v = version.split("\\.");
		int mainVersion = -1;
		int majorVersion = -1;
		int subVersion = -1;
		if (v.length >= 1) {
			mainVersion = Integer.valueOf(v[0]);
		}
		if (v.length >= 2) {
			majorVersion = Integer.valueOf(v[1]);
		}
		if (v.length >= 3) {
			subVersion = Integer.valueOf(v[2]);
		}
		
		this.mainVersion = mainVersion;
		this.majorVersion = majorVersion;
		this.subVersion = subVersion;
	}

	/**
	 * Parses like setVersion. With a stored 2.4.0, compareVersion("2.5") finds equal main parts
	 * and 5 > 4, so it returns -1: a negative result means the given version is newer.
	 */
	public int compareVersion(String version) {
		String[] v = version.split("\\.");
		int mainVersion = -1;
		int majorVersion = -1;
		int subVersion = -1;
		if (v.length >= 1) {
			mainVersion = Integer.valueOf(v[0]);
		}
		if (v.length >= 2) {
			majorVersion = Integer.valueOf(v[1]);
		}
		if (v.length >= 3) {
			subVersion = Integer.valueOf(v[2]);
		}
		return compareVersion(mainVersion, majorVersion, subVersion);
	}
	
	/**
	 * Compare the version with the given version
	 * @param mainVersion
	 * @param majorVersion
	 * @param subVersion
	 * @return -1 bigger version; 0 equal version; 1 smaller version
	 */
	public int compareVersion(int mainVersion, int majorVersion, int subVersion) {
		if (mainVersion > this.mainVersion) {
			return -1;
		}
		if (mainVersion < this.mainVersion) {
			return 1;
		}
		if (majorVersion > this.majorVersion && majorVersion != -1 && this.majorVersion != -1) {
			return -1;
		}
		if (majorVersion < this.majorVersion && majorVersion != -1 && this.majorVersion != -1) {
			return 1;
		}
		if (subVersion > this.subVersion && subVersion != -1 && this.subVersion != -1) {
			return -1;
		}
		if (subVersion < this.subVersion && subVersion != -1 && this.subVersion != -1) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Delegates the whole read to XMLMapper, and its exceptions pass straight to the caller.
	 */
	public static VersionInfo load(String path) throws XMLStreamException, IOException {
		VersionInfo info = XMLMapper.fromXMLFile(path, VersionInfo.class);
		return info;
	}
	
	public void save(String path) throws XMLStreamException, IOException {
		XMLMapper.toXMLFile(this, path);
	}
}
