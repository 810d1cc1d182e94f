// Stands in for com.adventnet.snmp.snmp2.usm.USMUtils of the commercial AdventNet WebNMS SNMP API
// (no registry serves it): key localisation (RFC 3414), done by SNMP4J's SecurityProtocols.
package com.adventnet.snmp.snmp2.usm;

import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class USMUtils {

	/** SNMP4J's USM, which the SNMPv3 message processing of every Snmp uses; made on first use. */
	public static synchronized USM usm() {
		USM usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(USM.SECURITY_MODEL_USM));
		if (usm == null) {
			usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
			SecurityModels.getInstance().addSecurityModel(usm);
		}
		return usm;
	}

	/** WebNMS authentication protocol id (20 none, 21 MD5, 22 SHA) as SNMP4J OID, null for none. */
	static OID authProtocol(int id) {
		return id == 21 ? AuthMD5.ID : id == 22 ? AuthSHA.ID : null;
	}

	/** WebNMS privacy protocol id (46 3DES, 47 AES256, 48 AES192, 49 AES128, 50 DES, 51 none) as SNMP4J OID. */
	static OID privProtocol(int id) {
		switch (id) {
		case 46: return Priv3DES.ID;
		case 47: return PrivAES256.ID;
		case 48: return PrivAES192.ID;
		case 49: return PrivAES128.ID;
		case 50: return PrivDES.ID;
		default: return null;
		}
	}

	/** The password localised to the engine: an authentication key, or with a privacy protocol (not 51) a privacy key. */
	public static byte[] password_to_key(int authProtocol, byte[] password, int length, byte[] engineID, int privProtocol) {
		OID auth = authProtocol(authProtocol);
		if (auth == null)
			return null;
		SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
		OctetString pass = new OctetString(password, 0, length);
		OID priv = privProtocol(privProtocol);
		return priv == null ? protocols.passwordToKey(auth, pass, engineID) : protocols.passwordToKey(priv, auth, pass, engineID);
	}
}
