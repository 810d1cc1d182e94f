/*
 * Translates SNMP OIDs between dotted numeric form and MIB names through one MibOperations
 * instance, which reads MIB modules from source files under a base directory. Lookups only see
 * modules added by loadMibFile and not yet removed by unLoadMibFile or discard. Suffixes the MIB
 * does not define, such as instance indexes, are kept because only the matched node's prefix is
 * replaced inside the input string.
 */
package components.snmp;

import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;

import java.io.IOException;
import java.util.Arrays;

class MibTranslatorWebNMS extends MibTranslator {
	private String mibPath;
	MibOperations mibOps = new MibOperations();
	
	public MibTranslatorWebNMS (String mibPath) {
		this.mibPath = mibPath;
		// Modules are parsed from their MIB source files rather than from compiled MIB files.
		mibOps.setLoadFromCompiledMibs(false);
	}

	/**
	 * Tries an exact node match first, then the nearest known ancestor, and otherwise returns the
	 * input unchanged; the matched numbered prefix is swapped for its named form so a trailing
	 * ".0" survives.
	 */
	@Override
	public String translateToNames(String oid) {
		String oidres = oid;
		MibNode n = mibOps.getMibNode(oid);
		if (n != null) {
			oidres = n.getOIDString();
			if (oid != n.getNumberedOIDString())
				oidres = oid.replace(n.getNumberedOIDString(), oidres);
		} else {
			SnmpOID nOid = new SnmpOID(oid);
			// The nearest-ancestor search is tried only when SnmpOID yields a value for the
			// string, so named input that matched no node is returned as given.
			if (nOid.toValue() != null) {
				n = mibOps.getNearestNode(new SnmpOID(oid));
				if (n != null) {
					oidres = n.getOIDString();
					if (oid != n.getNumberedOIDString())
						oidres = oid.replace(n.getNumberedOIDString(), oidres);
				}
			}
		}
		return oidres;
	}
	
	/**
	 * Without an exact match, the leading non-numeric labels are joined and looked up as a prefix,
	 * e.g. "sysDescr.0" rebuilds "sysDescr" and swaps it for that node's numbered OID; if the
	 * first label is numeric, rebuild stays empty and the input comes back unchanged.
	 */
	@Override
	public String translateToNumbers(String oid) {
		String oidres = oid;
		String fullOid = "";
		MibNode n = mibOps.getMibNode(oid);
		if (n == null) {
			String rebuild = ""; 
			String[] split = oid.split("\\.");
			for (String p : split) {
				if (isNumeric(p))
					break;
				rebuild = rebuild + p + ".";
			}
			if (rebuild.isEmpty())
				return oidres;
			rebuild = rebuild.substring(0, rebuild.length() - 1);
			n = mibOps.getMibNode(rebuild);
			if (n != null) {
				oidres = oidres.replace(rebuild, n.getNumberedOIDString());
			}
			return oidres;
		}
		// Both paths are split without their leading dot so labels can be compared position by
		// position.
		String[] splitr = n.getOIDString().replaceFirst("^\\.", "").split("\\.");
		String[] splits = oid.replaceFirst("^\\.", "").split("\\.");
		int start = 0;
		if (splitr[0] != splits[0]) {
			// Input that starts partway down the tree gets the node's earlier labels prepended; if
			// the first input label is absent, indexOf gives -1 and nothing is prepended.
			start = Arrays.asList(splitr).indexOf(splits[0]);
			for (int i=0; i < start; i++)
				fullOid = fullOid + "." + splitr[i];
			if (fullOid != "")
				fullOid = fullOid + ".";
			fullOid = fullOid + oid;
		}
		else
			fullOid = oid;
		
		oidres = n.getNumberedOIDString();
		oidres = fullOid.replace(n.getOIDString(), oidres);
		oidres = oidres.replace(n.getNumberedOIDString(), n.getNumberedOIDString());
		return oidres;
	}
	
	private static boolean isNumeric(String str) {
		// Accepts an optional minus sign and at most one decimal part, so a label like "12" stops
		// the prefix rebuild.
		return str.matches("-?\\d+(\\.\\d+)?");
	}
	
	@Override
	public void loadMibFile(String mibfile) throws IOException, MibException {
		try {
			// The module file is resolved relative to the path given to the constructor.
			mibOps.loadMibModules(mibPath + "/" + mibfile);
		
		} catch (com.adventnet.snmp.mibs.MibException e) {
			// The library exception is rethrown as this package's MibException, keeping its
			// message and cause.
			throw new MibException( e.getMessage(), e);
		} 
	}
	@Override
	public void unLoadMibFile(String mibfile) {
		mibOps.unloadMibModule(mibfile);
	}
	/**
	 * Same as the exact-match branch of translateToNames, without the nearest-ancestor fallback.
	 */
	@Override
	public String translateToShortNames(String oid) {
		String oidres = oid;
		MibNode n = mibOps.getMibNode(oid);
		if (n != null) {
			oidres = n.getOIDString();
			if (oid != n.getNumberedOIDString())
				oidres = oid.replace(n.getNumberedOIDString(), oidres);
		}
		return oidres;
	}

	@Override
	public void discard() {
		if (mibOps != null) {
			mibOps.unloadAllMibModules();
		}
	}
}
