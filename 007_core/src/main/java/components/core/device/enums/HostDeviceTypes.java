/*
 * Pairs each host resource device type code with its dotted MIB object name. Callers can look a
 * constant up by either the number or that name. Unlike the sibling enums, both lookups return
 * null when nothing matches, so callers must check the result. Jackson writes each constant as an
 * object built from its getters.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum HostDeviceTypes {
	Other(1, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceOther"), 					// "This value shouldn't be returned!" (Host-Resources MIB)
	Unknown(2, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceUnknown"), 			// "This value shouldn't be returned!" (Host-Resources MIB)
	Processor(3, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceProcessor"),			// CPU
	Network(4, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceNetwork"),								// Network Interface
	Printer(5, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDevicePrinter"),								// Printer
	DiskStorage(6, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceDiskStorage"),	// Disk
	Video(7, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceVideo"),					// Graphics
	Audio(8, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceAudio"),					// Sound
	Coprocessor(9, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceCoprocessor"),		// FPU
	Keyboard(10, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceKeyboard"),			// Keyboard
	Modem(11, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceModem"),					// Modem
	ParallelPort(12, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceParallelPort"),		// Parallel Port
	Pointing(13, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDevicePointing"),				// Mouse
	SerialPort(14, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceSerialPort"),			// Serial Port
	Tape(15, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceTape"),								// Tape
	Clock(16, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceClock"),							// Clock
	VolatileMemory(17, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceVolatileMemory"),	// RAM
	NonVolatileMemory(18, ".iso.org.dod.internet.mgmt.mib-2.host.hrDevice.hrDeviceTypes.hrDeviceNonVolatileMemory");
	
	private int value;
	/**
	 * Holds the full dotted path as written, including the leading dot. Lookups by name compare
	 * against this text exactly.
	 */
	private String typeOID;
	
	public int getValue() {
		return this.value;
	}
	public String getOID() {
		return this.typeOID;
	}
	public String getName() {
		return name();
	}
	
	/**
	 * Each constant gets a distinct code and a distinct path, so each lookup finds at most one
	 * match.
	 */
	private HostDeviceTypes(int value, String oid) {
        this.value = value;
        this.typeOID = oid;
    }
	
	/**
	 * Linear scan, so 3 returns Processor, while 0 or 19 return null.
	 */
	public static HostDeviceTypes get(int value) {
		for(HostDeviceTypes l: HostDeviceTypes.values()) {
			if(l.value==value) return l;
		}
		return null;
	}
	/**
	 * Uses equals on each stored path, so the argument must match exactly, including the leading
	 * dot and letter case. A null argument matches nothing and returns null.
	 */
	public static HostDeviceTypes get(String oid) {
		for(HostDeviceTypes l: HostDeviceTypes.values()) {
			if(l.typeOID.equals(oid)) return l;
		}
		return null;
	}	
}
