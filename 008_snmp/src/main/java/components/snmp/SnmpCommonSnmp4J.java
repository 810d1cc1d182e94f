/*
 * Converts SNMP4J responses into this package's SnmpResult and SnmpPDU model, and maps between
 * package enums and SNMP4J constants. generateResultFromResponse records the request id and
 * context name, then passes each variable binding to generateResultFromVB. That method turns USM
 * report OIDs into an SnmpException with codes 16 to 21; any other binding adds one SnmpPDU keyed
 * by its dotted OID, with value, type label, object value and tag string. When a MibTranslator is
 * given, it supplies each OID's name and number. The translate methods hold no state and only map
 * one constant to another.
 */
package components.snmp;

import components.base.utils.StringUtils;

import java.util.Enumeration;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.BitString;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

class SnmpCommonSnmp4J {
	/**
	 * Throws on USM reports; otherwise each non-exception binding becomes one SnmpPDU in result,
	 * and its request id is taken from result.getRequests().
	 */
	public static void generateResultFromVB(VariableBinding vb, SnmpResult result, MibTranslator mibTranslator) throws SnmpException {
		if (vb.getOid() != null) {
			// Each report branch sets the error code and text on result before throwing, so a
			// caller that catches the exception can still read both from result.
			if (vb.getOid().equals(new org.snmp4j.smi.OID(".1.3.6.1.6.3.15.1.1.1.0"))) {
		        //usmStatsUnsupportedSecurityLevel
				result.setErrorCode(16);
				result.setError("usmStatsUnsupportedSecurityLevel");
				throw new SnmpException("SNMPv3 protocol error Error: "+16+" - " + "usmStatsUnsupportedSecurityLevel", result.getAgentIp());
		    } else if (vb.getOid().equals(new org.snmp4j.smi.OID(".1.3.6.1.6.3.15.1.1.2.0"))) {
		    	//usmStatsNotInTimeWindows
				result.setErrorCode(17);
				result.setError("usmStatsNotInTimeWindows");
		    	throw new SnmpException("SNMPv3 protocol error Error: "+17+" - " + "usmStatsNotInTimeWindows", result.getAgentIp());
		    } else if (vb.getOid().equals(new org.snmp4j.smi.OID(".1.3.6.1.6.3.15.1.1.3.0"))) {
		    	//usmStatsUnknownUserNames
				result.setErrorCode(18);
				result.setError("usmStatsUnknownUserNames");
		    	throw new SnmpException("SNMPv3 protocol error Error: "+18+" - " + "usmStatsUnknownUserNames", result.getAgentIp());
		    } else if (vb.getOid().equals(new org.snmp4j.smi.OID(".1.3.6.1.6.3.15.1.1.4.0"))) {
		    	//usmStatsUnknownEngineIDs
				result.setErrorCode(19);
				result.setError("usmStatsUnknownEngineIDs");
		        throw new SnmpException("SNMPv3 protocol error Error: "+19+" - " + "usmStatsUnknownEngineIDs", result.getAgentIp());
		    } else if (vb.getOid().equals(new org.snmp4j.smi.OID(".1.3.6.1.6.3.15.1.1.5.0"))) {
		    	//usmStatsWrongDigests
				result.setErrorCode(20);
				result.setError("usmStatsWrongDigests");
		        throw new SnmpException("SNMPv3 protocol error Error: "+20+" - " + "usmStatsWrongDigests", result.getAgentIp());
		    } else if (vb.getOid().equals(new org.snmp4j.smi.OID(".1.3.6.1.6.3.15.1.1.6.0"))) {
		    	//usmStatsDecryptionErrors
				result.setErrorCode(21);
				result.setError("usmStatsDecryptionErrors");
		        throw new SnmpException("SNMPv3 protocol error Error: "+21+" - " + "usmStatsDecryptionErrors", result.getAgentIp());
		    }
			SnmpPDU pdu = null;
			// Exception values such as noSuchObject add no PDU, so pdu stays null and no request
			// id is set.
			if (!vb.getVariable().isException()) {
				// The leading dot matches the dotted form used as the key here and passed to the
				// translator.
				pdu = result.addPDU("."+vb.getOid().toString());
				pdu.setOid("."+vb.getOid().toString());
				if (mibTranslator != null)
					pdu.setOidName(mibTranslator.translateToNames(pdu.getOid()));
				if (mibTranslator != null)
					pdu.setOidNumber(mibTranslator.translateToNumbers(pdu.getOid()));
				// SNMP4J's value string is the default; a readable conversion below may replace
				// it.
				pdu.setValue(vb.toValueString());
		
				if (vb.getVariable() instanceof OctetString) {
					pdu.setValueType("STRING");
					pdu.setByteValue(((OctetString)vb.getVariable()).getValue());
					//translate colon separated hex strings to readable ASCII strings
					try {
						// A colon at index 2 marks SNMP4J's hex form "xx:xx:..."; e.g. "41:42:00"
						// loses its trailing ":00" and becomes "AB". Any exception from the
						// conversion is swallowed, leaving the value set above.
						if (vb.toValueString().startsWith(":", 2)) {
							String hexString = vb.toValueString();
							if (hexString.endsWith(":00")) {
								hexString = hexString.substring(0, vb.toValueString().length() - 3);
							}
							// toASCII writes the placeholder char for bytes it cannot show, and
							// replaceAll then removes every placeholder, so only showable
							// characters remain.
							OctetString hexOct = new OctetString(OctetString.fromHexString(hexString, ':').toASCII((char) 167).replaceAll(Character.toString((char) 167), "").getBytes());
							// When nothing showable is left, the original binding is kept and the
							// value stays in hex form.
							if (!StringUtils.isNullOrEmpty(hexOct.toString())) {
								vb = new VariableBinding(vb.getOid(), hexOct);
							}
							
							pdu.setValue(vb.toValueString());
						}
					} catch (Exception ex) {
					}
					
					// The object value is the converted string when the conversion succeeded,
					// otherwise the original variable.
					pdu.setObjectValue(vb.getVariable());
					pdu.setTagString("STRING: "+vb.toValueString());
				} else if (vb.getVariable() instanceof BitString) {
					pdu.setValueType("STRING");
					pdu.setByteValue(((OctetString)vb.getVariable()).getValue());
					//translate colon separated hex strings to readable ASCII strings
					try {
						if (vb.toValueString().startsWith(":", 2)) {
							String hexString = vb.toValueString();
							if (hexString.endsWith(":00")) {
								hexString = hexString.substring(0, vb.toValueString().length() - 3);
							}
							OctetString hexOct = new OctetString(OctetString.fromHexString(hexString, ':').toASCII((char) 167).replaceAll(Character.toString((char) 167), "").getBytes());
							if (!StringUtils.isNullOrEmpty(hexOct.toString())) {
								vb = new VariableBinding(vb.getOid(), hexOct);
							}
							pdu.setValue(vb.toValueString());
						}
					} catch (Exception ex) {
					}
					pdu.setObjectValue(vb.getVariable().toString());
					pdu.setTagString("BITSTRING: "+vb.toValueString());
				} else if (vb.getVariable() instanceof IpAddress) {
					pdu.setValueType("IPADDRESS");
					// IP addresses are stored as InetAddress objects, not as strings.
					pdu.setObjectValue(((IpAddress)vb.getVariable()).getInetAddress());
					pdu.setTagString("IPADDRESS: "+vb.getVariable().toString());
				} else if (vb.getVariable() instanceof Integer32) {
					pdu.setValueType("INTEGER");
					// Integer32 values are stored as int; the counter and time tick branches below
					// store long.
					pdu.setObjectValue(vb.getVariable().toInt());
					pdu.setTagString("INTEGER: "+vb.getVariable().toString());
				} else if (vb.getVariable() instanceof Counter32) {
					pdu.setValueType("COUNTER");
					pdu.setObjectValue(vb.getVariable().toLong());
					pdu.setTagString("COUNTER: "+vb.getVariable().toString());
				} else if (vb.getVariable() instanceof Counter64) {
					pdu.setValueType("COUNTER");
					pdu.setObjectValue(vb.getVariable().toLong());
					pdu.setTagString("COUNTER: "+vb.getVariable().toString());
				} else if (vb.getVariable() instanceof TimeTicks) {
					pdu.setValueType("TIMETICKS");
					pdu.setObjectValue(vb.getVariable().toLong());
					pdu.setTagString("TIMETICKS: "+vb.getVariable().toString());
				} else if (vb.getVariable() instanceof Gauge32) {
					pdu.setValueType("GAUGE");
					pdu.setObjectValue(vb.getVariable());
					pdu.setTagString("GAUGE: "+vb.toValueString());
				} else if (vb.getVariable() instanceof OID) {
					pdu.setValueType("OBJID");
					// Object-identifier values get a leading dot, and the tag shows the translated
					// name when a translator is present.
					pdu.setValue("."+vb.getVariable().toString());
					pdu.setObjectValue("."+vb.getVariable().toString());
					if (mibTranslator != null)
						pdu.setTagString("OBJID: "+mibTranslator.translateToNames("."+vb.getVariable().toString()));
					else
						pdu.setTagString("OBJID: ."+vb.getVariable().toString());
				} else {
					// Any other syntax uses SNMP4J's syntax string as both the type and the tag
					// prefix.
					pdu.setValueType(vb.getVariable().getSyntaxString());
					pdu.setObjectValue(vb.getVariable());
					pdu.setTagString(vb.getVariable().getSyntaxString()+": "+vb.getVariable().toString());
				}
			}
			if (pdu != null)
				pdu.setRequestId(result.getRequests());
		}
	}
	/**
	 * Does nothing for a null response; a response event without a PDU throws with a
	 * TimeoutException cause carrying the agent IP.
	 */
	public static void generateResultFromResponse(SnmpPDU pdu, Logger log, SnmpRequest request, ResponseEvent response, SnmpResult result, MibTranslator mibTranslator) throws SnmpException {
		if (response != null) {
			PDU res_pdu = response.getResponse();
			if (res_pdu == null)
				throw new SnmpException("SNMP Request did not receive any result. (possible decryption Error)", new TimeoutException(result.getAgentIp()));
				
			// The request id is stored before the bindings are processed, because
			// generateResultFromVB copies it into each new PDU.
			result.setRequests(response.getRequest().getRequestID().toInt());
				
			if (res_pdu instanceof ScopedPDU) {
				// For SNMPv3 scoped PDUs the context name is kept in the result's community field.
				result.setCommunity(((ScopedPDU)res_pdu).getContextName().toString());
			}
			// A nonzero error status records its code and text on result, and the bindings are
			// then skipped.
			if (res_pdu.getErrorStatus() != 0) {
				result.setErrorCode(res_pdu.getErrorStatus());
				result.setError(res_pdu.getErrorStatusText());
				new SnmpException("SNMP protocol error Error: "+result.getErrorCode()+" - " + result.getError(), result.getAgentIp());
			} else {
				for (Enumeration<?> e=res_pdu.getVariableBindings().elements(); e.hasMoreElements(); ) {
					VariableBinding vb=(VariableBinding)e.nextElement();
					SnmpCommonSnmp4J.generateResultFromVB(vb, result, mibTranslator);
					// The debug line looks up the result entry by the caller's OID number; any
					// failure while building it is swallowed, so logging cannot stop the loop.
					try {
						if (log != null && request.isEnableDebug())
							log.info("Result for OID: "+pdu.getOidName()+ " from: " +request.getTargetIP()+ " -> ("+vb.getSyntax()+") "+result.getResultList().get(pdu.getOidNumber()).getTagString());
					} catch (Exception ex) {
					}
				}
			}
		}
	}
	
	/**
	 * Maps SNMP4J version numbers 0, 1 and 3 to the enum; any other number falls back to V1.
	 */
	public static SnmpVersionEnum translateSnmpVersion(int version) {
		switch (version) {
			case 0: {
				return SnmpVersionEnum.V1;
			}
			case 1: {
				return SnmpVersionEnum.V2c;
			}
			case 3: {
				return SnmpVersionEnum.V3;
			}
			default: {
				return SnmpVersionEnum.V1;
			}
		}
	}

	/**
	 * V2c_V1 and any unlisted value map to 1, the same number as V2c.
	 */
	public static byte translateSnmpVersion(SnmpVersionEnum version) {
		switch (version) {
			case V1: {
				return 0;
			}
			case V2c: {
				return 1;
			}
			case V2c_V1: {
				return 1;
			}
			case V3: {
				return 3;
			}
			default: {
				return 1;
			}
		}
	}
	
	/**
	 * Any PDU type other than the two listed is treated as a V1 trap.
	 */
	public static SnmpTrapReceiver.SnmpTrapVersion translateSnmpTrapVersion(int version) {
		switch (version) {
			//PDU.V1TRAP
			case -92: {
				return SnmpTrapReceiver.SnmpTrapVersion.V1;
			}
			//PDU.TRAP
			case -89: {
				return SnmpTrapReceiver.SnmpTrapVersion.V2;
			}
			default: {
				return SnmpTrapReceiver.SnmpTrapVersion.V1;
			}
		}
	}
	
	/**
	 * Returns the SNMP4J privacy protocol OID; NO_PRIV and unlisted values give null.
	 */
	public static org.snmp4j.smi.OID translatePrivProtocol(PrivacyProtocolEnum proto) {
		switch (proto) {
			case CBC_DES: {
				return PrivDES.ID;
			}
			case CFB_AES_128: {
				return PrivAES128.ID;
			}
			case CFB_AES_192: {
				return PrivAES192.ID;
			}
			case CFB_AES3DES_192: {
				return PrivAES192With3DESKeyExtension.ID;
			}
			case CFB_AES_256: {
				return PrivAES256.ID;
			}
			case CFB_AES3DES_256: {
				return PrivAES256With3DESKeyExtension.ID;
			}
			case CBC_3DES: {
				return Priv3DES.ID;
			}
			case NO_PRIV: {
				return null;
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * Returns the SNMP4J authentication protocol OID; NO_AUTH and unlisted values give null.
	 */
	public static org.snmp4j.smi.OID translateAuthProtocol(AuthenticationProtocolEnum proto) {
		switch (proto) {
			case MD5_AUTH: {
				return AuthMD5.ID;
			}
			case SHA_AUTH: {
				return AuthSHA.ID;
			}
			case SHA2_224_AUTH: {
				return AuthHMAC128SHA224.ID;
			}
			case SHA2_256_AUTH: {
				return AuthHMAC192SHA256.ID;
			}
			case SHA2_384_AUTH: {
				return AuthHMAC256SHA384.ID;
			}
			case SHA2_512_AUTH: {
				return AuthHMAC384SHA512.ID;
			}
			case NO_AUTH: {
				return null;
			}
			default: {
				return null;
			}
		}
	}

}
