package components.snmp;

import java.io.IOException;

/**
 * Translates OIDs between names and numbers with the MIB files loaded from a folder
 * (base of the implementations; the SnmpAPI and SnmpTrapReceiver implementations take one).
 */
public abstract class MibTranslator {

	public static MibTranslator getNewInstance(String mibPath) {
		return new MibTranslatorWebNMS(mibPath);
	}

	public abstract String translateToNames(String oid);

	public abstract String translateToNumbers(String oid);

	public abstract String translateToShortNames(String oid);

	public abstract void loadMibFile(String mibfile) throws IOException, MibException;

	public abstract void unLoadMibFile(String mibfile);

	public abstract void discard();
}
