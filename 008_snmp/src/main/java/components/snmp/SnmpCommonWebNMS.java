/*
 * Converts a response PDU from the webNMS SNMP library into the program's SnmpResult, and maps
 * between the program's version, trap-version and security-protocol enums and the library's
 * numeric codes. generateResultFromPDU first copies the header fields and then branches on the PDU
 * version. For v1 it records either the PDU-wide error or every variable binding. For v2c and v3
 * it also checks each binding's error index and turns the USM statistics report OIDs into
 * exceptions. The remaining static methods are stateless lookups with fallback defaults.
 */
package components.snmp;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Enumeration;

class SnmpCommonWebNMS {

	/**
	 * Parse the webNMS PDU and fill the given SnmpResult with its values. The mibTranslator may be null.
	 * 
	 * @throws SnmpException
	 */
	public static void generateResultFromPDU(com.adventnet.snmp.snmp2.SnmpPDU res_pdu, SnmpResult result, MibTranslator mibTranslator)
			throws SnmpException {
		MibOperations mibOps = null;
		if (mibTranslator != null) {
			// The cast assumes any non-null translator is a MibTranslatorWebNMS, and another
			// implementation fails with ClassCastException; the MibOperations taken from it is
			// used later only to format tag strings.
			mibOps = ((MibTranslatorWebNMS) mibTranslator).mibOps;
		}

		result.setRequests(res_pdu.getReqid());
		result.setCommunity(res_pdu.getCommunity());
		// The version is recorded before it is validated, so a PDU with an unsupported version
		// still leaves the request id, community, a V1 version and the session id in the result
		// when the exception at the end is thrown.
		result.setVersion(SnmpCommonWebNMS.translateSnmpVersion(res_pdu
				.getVersion()));
		result.setSessionId(res_pdu.getProtocolOptions().getSessionId());

		String[] sessionSplit = result.getSessionId().split(":");
		result.setAgentIp(sessionSplit[0]);

		// Version numbers as carried in the PDU: 0 = v1, 1 = v2c, 3 = v3
		if (res_pdu.getVersion() == 0) {
			// A non-zero PDU error status stops every binding from being read, so the result holds
			// only the error code and its library message.
			if (res_pdu.getErrstat() != 0) {
				result.setErrorCode(res_pdu.getErrstat());
				result.setError(com.adventnet.snmp.snmp2.SnmpException.exceptionString((byte) res_pdu.getErrstat()));
			} else {
				Enumeration<?> e = res_pdu.getVariableBindings().elements();

				while (e.hasMoreElements()) {
					SnmpVarBind vb = (SnmpVarBind) e.nextElement();

					// The binding's OID string is both the key in the result and the stored oid;
					// the name and numeric forms are filled only when a translator was given.
					SnmpPDU pdu = result.addPDU(vb.getObjectID().toString());

					pdu.setOid(vb.getObjectID().toString());

					if (mibTranslator != null) {
						pdu.setOidName(mibTranslator.translateToNames(pdu
								.getOid()));
					}

					if (mibTranslator != null) {
						pdu.setOidNumber(mibTranslator
								.translateToNumbers(pdu.getOid()));
					}

					// The value is stored four ways: type name, display string, raw bytes and the
					// library's native object.
					pdu.setValueType(vb.getVariable().getTypeString());
					pdu.setValue(vb.getVariable().toString());
					pdu.setByteValue(vb.getVariable().toBytes());
					pdu.setObjectValue(vb.getVariable().getVarObject());

					pdu.setRequestId(res_pdu.getReqid());
					
					// With a MIB loaded the tag string is formatted through it; otherwise the
					// binding formats itself.
					if (mibOps != null) {
						pdu.setTagString(mibOps.toTagString(vb));
					} else {
						pdu.setTagString(vb.toTagString());
					}
				}
			}
		} else if (res_pdu.getVersion() == 1
				|| res_pdu.getVersion() == 3) {
			if (res_pdu.getErrstat() != 0) {
				result.setErrorCode(res_pdu.getErrstat());
				result.setError(com.adventnet.snmp.snmp2.SnmpException.exceptionString((byte) res_pdu.getErrstat()));
			} else {
				Enumeration<?> e = res_pdu.getVariableBindings().elements();
				while (e.hasMoreElements()) {
					int error = 0;
					SnmpVarBind vb = (SnmpVarBind) e.nextElement();
					// A non-zero error index records that error and skips storing this binding,
					// but the loop goes on with the next one.
					if ((error = vb.getErrindex()) != 0) {
						result.setErrorCode(error);
						result.setError(com.adventnet.snmp.snmp2.SnmpException.exceptionString((byte) error));
						new SnmpException("SNMP protocol error Error: "
								+ result.getErrorCode() + " - "
								+ result.getError(), result.getAgentIp());

					} else {
						//V3 specific exceptions
						if (vb.getObjectID().equals(new SnmpOID(".1.3.6.1.6.3.15.1.1.1.0"))) {
							result.setErrorCode(16);
							result.setError("usmStatsUnsupportedSecurityLevel");
							throw new SnmpException("SNMPv3 protocol error Error: 16 - usmStatsUnsupportedSecurityLevel " + result.getAgentIp(), result.getAgentIp());
						}
						if (vb.getObjectID().equals(new SnmpOID(".1.3.6.1.6.3.15.1.1.2.0"))) {
							result.setErrorCode(17);
							result.setError("usmStatsNotInTimeWindows");
							throw new SnmpException("SNMPv3 protocol error Error: 17 - usmStatsNotInTimeWindows " + result.getAgentIp(), result.getAgentIp());
						}
						if (vb.getObjectID().equals(new SnmpOID(".1.3.6.1.6.3.15.1.1.3.0"))) {
							result.setErrorCode(18);
							result.setError("usmStatsUnknownUserNames");
							throw new SnmpException("SNMPv3 protocol error Error: 18 - usmStatsUnknownUserNames " + result.getAgentIp(), result.getAgentIp());
						}
						if (vb.getObjectID().equals(new SnmpOID(".1.3.6.1.6.3.15.1.1.4.0"))) {
							result.setErrorCode(19);
							result.setError("usmStatsUnknownEngineIDs");
							throw new SnmpException("SNMPv3 protocol error Error: 19 - usmStatsUnknownEngineIDs " + result.getAgentIp(), result.getAgentIp());
						}
						if (vb.getObjectID().equals(new SnmpOID(".1.3.6.1.6.3.15.1.1.5.0"))) {
							result.setErrorCode(20);
							result.setError("usmStatsWrongDigests");
							throw new SnmpException("SNMPv3 protocol error Error: 20 - usmStatsWrongDigests " + result.getAgentIp(), result.getAgentIp());
						}
						if (vb.getObjectID().equals(new SnmpOID(".1.3.6.1.6.3.15.1.1.6.0"))) {
							result.setErrorCode(21);
							result.setError("usmStatsDecryptionErrors");
							throw new SnmpException("SNMPv3 protocol error Error: 21 - usmStatsDecryptionErrors " + result.getAgentIp(), result.getAgentIp());
						}
						
						
						// Every stored binding resets the error fields, so an error recorded for
						// an earlier binding is cleared by a later successful one.
						result.setErrorCode(0);
						result.setError("");
						
						SnmpPDU pdu = result.addPDU(vb.getObjectID().toString());

						pdu.setOid(vb.getObjectID().toString());

						if (mibTranslator != null) {
							pdu.setOidName(mibTranslator.translateToNames(pdu
									.getOid()));
						}

						if (mibTranslator != null) {
							pdu.setOidNumber(mibTranslator
									.translateToNumbers(pdu.getOid()));
						}

						pdu.setValueType(vb.getVariable().getTypeString());
						pdu.setValue(vb.getVariable().toString());
						pdu.setByteValue(vb.getVariable().toBytes());
						pdu.setObjectValue(vb.getVariable().getVarObject());

						pdu.setRequestId(res_pdu.getReqid());
						
						if (mibOps != null) {
							pdu.setTagString(mibOps.toTagString(vb));
						} else {
							pdu.setTagString(vb.toTagString());
						}
					}
				}
			}
		} else {
			// Only versions 0, 1 and 3 are parsed; any other value fails here.
			throw new SnmpException("Invalid Version Number");
		}

	}

	/**
	 * Unknown numeric versions fall back to V1 rather than failing.
	 */
	public static SnmpVersionEnum translateSnmpVersion(int version) {
		switch (version) {
		case 0:
			return SnmpVersionEnum.V1;

		case 1:
			return SnmpVersionEnum.V2c;
			
		case 3:
			return SnmpVersionEnum.V3;

		default:
			// CONTINUE with SnmpV1
			return SnmpVersionEnum.V1;
		}

	}

	/**
	 * V2c_V1 and any unlisted value both map to 1, the v2c code; a null argument throws
	 * NullPointerException at the switch.
	 */
	public static byte translateSnmpVersion(SnmpVersionEnum version) {
		switch (version) {
		case V1:
			return 0;
		case V2c:
			return 1;
		case V2c_V1:
			return 1;
		case V3:
			return 3;

		default:
			return 1;
		}

	}

	public static SnmpTrapReceiver.SnmpTrapVersion translateSnmpTrapVersion(int version) {
		// Trap PDU type tags: 0xA4 (v1 trap), 0xA7 (v2 trap)
		switch (version) {
		// -92 is 0xA4 and -89 is 0xA7 read as signed bytes, which is why the tags appear negative;
		// any other value is treated as V1.
		case -92:
			return SnmpTrapReceiver.SnmpTrapVersion.V1;

		case -89:
			return SnmpTrapReceiver.SnmpTrapVersion.V2;

		default:
			return SnmpTrapReceiver.SnmpTrapVersion.V1;
		}
	}
	
	/**
	 * Unlisted protocols fall back to 51, the same id as NO_PRIV.
	 */
	public static int translatePrivProtocol(PrivacyProtocolEnum proto){
		// webNMS privacy protocol ids
		switch (proto) {
		case CBC_DES:
			return 50;
		case CFB_AES_128:
			return 49;
		case CFB_AES_192:
			return 48;
		case CFB_AES_256:
			return 47;
		case CBC_3DES:
			return 46;
		case NO_PRIV:
			return 51;
		default:
		return 51;
		}
	}
	
	/**
	 * Unlisted protocols fall back to 20, the same id as NO_AUTH.
	 */
	public static int translateAuthProtocol(AuthenticationProtocolEnum proto){
		// webNMS authentication protocol ids
		switch (proto) {
		case MD5_AUTH:
			return 21;
		case SHA_AUTH:
			return 22;
		case NO_AUTH:
			return 20;
		default:
		return 20;
		}
	}
}
