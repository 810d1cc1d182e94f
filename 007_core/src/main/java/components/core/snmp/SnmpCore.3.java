package components.core.snmp;

import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CharSets;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SnmpCore {

	private Logger snmpLog = null;
	private SnmpAPI snmpAPI;
	private DeviceDefinition defaultDefinition;

	/**
	 * Looks up the index of the network interface that carries the given IP
	 * address. The request parameter allows an existing SnmpRequest to be reused,
	 * if null the method starts a new request.
	 * 
	 * @param ipAddress The IP of the device
	 * @param request   A previous created SnmpRequest object to use.
	 * @return The interface index, or 0 if the device did not report one.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public int getDeviceNetInterfaceIndex(String ipAddress, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		boolean sessionFlag = false;
		int interfaceIndex = 0;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(ipAddress);
				sessionFlag = true;
			}

			request.resetOIDs();
			String oid1 = request.addOID(this.defaultDefinition.oidDeviceInterfaceIndexIp.replace("$Ip", ipAddress));

			SnmpResult result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid1)) {
				interfaceIndex = Integer.parseInt(((SnmpPDU) result.getResultList().get(oid1)).getValue());
			}
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}

		}
		return interfaceIndex;
	}

	/**
	 * Retrieves the serial number from the given device. If the device does not
	 * report one, an empty string is returned and the serial number warning flag
	 * is set. The request parameter allows an existing SnmpRequest to be reused,
	 * if null the method starts a new request.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public String getDeviceSerialNo(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		boolean sessionFlag = false;
		String serialNo = "";
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();
			String oid1 = request.addOID(
					deviceDefinition.oidPrtDeviceSerialNo.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid1)) {
				serialNo = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
				if (!StringUtils.isNullOrEmpty(serialNo)) {
					serialNo = cleanSerialNp(device, serialNo, deviceDefinition.serialNoPattern);
					device.trackingWarningFlags &= ~TrackingWarningFlags.SerialNo.getValue();
				} else {
					device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
				}
			} else {
				device.trackingWarningFlags |= TrackingWarningFlags.SerialNo.getValue();
			}
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}

		}
		return serialNo;
	}

	/**
	 * Retrieves the MAC address from the given device. If no MAC address can be
	 * determined, an empty string is returned. The request parameter allows an
	 * existing SnmpRequest to be reused, if null the method starts a new request.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public String getDeviceMacAddress(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		boolean sessionFlag = false;
		String macAddress = "";
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex)) {
				device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
				device.trackingWarningFlags &= ~TrackingWarningFlags.NetInterface.getValue();
			}

			if (!deviceDefinition.oidDeviceMacAddress.equalsIgnoreCase(defaultDefinition.oidDeviceMacAddress)) {
				request.resetOIDs();
				String oid1 = request.addOID(deviceDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));

				SnmpResult result = snmpAPI.snmpGet(request);
				if (result.getResultList().containsKey(oid1)) {
					byte[] macBytes = ((SnmpPDU) result.getResultList().get(oid1)).getByteValue();
					StringBuilder sb = new StringBuilder();
					for (byte b : macBytes) {
						sb.append(String.format("%02X:", b));
					}

					if (sb.length() > 17) {
						macAddress = sb.substring(0, 17);
					} else {
						macAddress = sb.toString();
					}

					if (!StringUtils.isNullOrEmpty(macAddress)) {
						device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
					} else {
						device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
					}
				} else {
					device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
				}

			} else {
				if (device.updateOptions != null && device.updateOptions.macAddress) {
					// force updating the network interface index
					device.netInterfaceIndex = 0;
				}

				if (device.netInterfaceIndex == 0) {
					device.netInterfaceIndex = getDeviceNetInterfaceIndexFastMode(device, request);
				}

				if (device.netInterfaceIndex == 0) {
					device.netInterfaceIndex = getDeviceNetInterfaceIndex(device, request);
				}

				if (!StringUtils.isNullOrEmpty(deviceDefinition.netInterfaceIndex)) {
					device.netInterfaceIndex = Integer.parseInt(deviceDefinition.netInterfaceIndex);
					device.trackingWarningFlags &= ~TrackingWarningFlags.NetInterface.getValue();
				}

				if (device.netInterfaceIndex > 0) {
					request.resetOIDs();
					String oid1 = request.addOID(
							defaultDefinition.oidDeviceMacAddress.replace("?", String.valueOf(device.netInterfaceIndex)));
					SnmpResult result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						byte[] macBytes = ((SnmpPDU) result.getResultList().get(oid1)).getByteValue();
						StringBuilder sb = new StringBuilder();
						for (byte b : macBytes) {
							sb.append(String.format("%02X:", b));
						}

						if (sb.length() > 17) {
							macAddress = sb.substring(0, 17);
						} else {
							macAddress = sb.toString();
						}

						if (!StringUtils.isNullOrEmpty(macAddress)) {
							device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
						} else {
							device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
						}
					} else {
						device.trackingWarningFlags |= TrackingWarningFlags.Mac.getValue();
					}
				}

			}

			if (!StringUtils.isNullOrEmpty(device.manufacturer) && StringUtils.isNullOrEmpty(macAddress))
				if (device.isManufacturer("samsung")) {
					// try to fetch mac
					String samsungFixOID1 = "private.enterprises.236.11.5.11.53.51.14.1.1.4.1.1";
					String samsungFixOID2 = "private.enterprises.236.11.5.1.12.7.4.0";
					String samsungFixOID3 = "private.enterprises.236.11.5.11.53.51.57.1.2.0";
					request.resetOIDs();
					String oid1 = request.addOID(samsungFixOID1);
					String oid2 = request.addOID(samsungFixOID2);
					String oid3 = request.addOID(samsungFixOID3);

					SnmpResult result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid1)) {
						macAddress = parseSamsungMacText(((SnmpPDU) result.getResultList().get(oid1)).getValue());
					}

					if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(oid2)) {
						macAddress = parseSamsungMacText(((SnmpPDU) result.getResultList().get(oid2)).getValue());
					}

					if (StringUtils.isNullOrEmpty(macAddress) && result.getResultList().containsKey(oid3)) {
						macAddress = parseSamsungMacText(((SnmpPDU) result.getResultList().get(oid3)).getValue());
					}

					if (!StringUtils.isNullOrEmpty(macAddress)) {
						device.trackingWarningFlags &= ~TrackingWarningFlags.Mac.getValue();
					}
				}

		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}

		}
		return macAddress;
	}

	/**
	 * Extracts the MAC address from a text that contains it after "(SEC" and
	 * formats it as colon separated byte pairs.
	 * 
	 * @param macText The text reported by the device.
	 * @return The MAC address, or an empty string if none was found.
	 */
	private String parseSamsungMacText(String macText) {
		String macAddress = "";
		if (!StringUtils.isNullOrEmpty(macText)) {
			int startIdx = macText.indexOf("(SEC");
			
			if(startIdx >= 0) {
				macText = macText.substring(startIdx + 4, macText.length() - 1);
				StringBuilder sb = new StringBuilder();
				// split into pairs of two characters
				for (String mb : macText.split("(?<=\\G..)")) {
					sb.append(String.format("%s:", mb));
				}

				if (sb.length() > 17) {
					macAddress = sb.substring(0, 17);
				} else {
					macAddress = sb.toString();
				}
			}
		}

		return macAddress;
	}

	/**
	 * Builds an identifier for a Kyocera local agent from its IP address and the
	 * host name it reports; if no host name is reported, the IP address alone is
	 * returned.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws SnmpException
	 * @throws UnknownHostException
	 * @throws Exception
	 */
	public String getKyoLocalAgentMacAddress(NetworkDevice device, SnmpRequest request) throws SnmpException, UnknownHostException, Exception {
		boolean sessionFlag = false;
		String macAddress = "";
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			device.getWriteLock(snmpLog);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition("KYOCERA", "KYOLOCALAGENT_165", device);

			request.resetOIDs();
			String oid1 = request.addOID(
					deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid1)) {
				macAddress = device.ipAddress + "_" + ((SnmpPDU) result.getResultList().get(oid1)).getValue();
			} else {
				macAddress = device.ipAddress;
			}
			return macAddress;
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);

		}
	}

	/**
	 * Retrieves the device location and contact information from the given
	 * device. If the device reports them, the "location" and "contact" fields of
	 * the device are set with the fetched information, otherwise they stay
	 * unchanged. The request parameter allows an existing SnmpRequest to be
	 * reused, if null the method starts a new request.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 * @throws UnknownHostException
	 * @throws SnmpException
	 * @throws Exception
	 */
	public void getDeviceInformations(NetworkDevice device, SnmpRequest request)
			throws UnknownHostException, SnmpException, Exception {
		DeviceDefinition localDefinition = null;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		
		boolean sessionFlag = false;
		try {
			device.getWriteLock(snmpLog);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			if (device.mainDeviceIndex == 0) {
				getDeviceTypeAndIndex(device, request);
			}
			
			if(localDefinition == null) {
				localDefinition = this.defaultDefinition;
			}

			request.resetOIDs();

			String oid3 = request.addOID(localDefinition.oidDeviceLocation.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid4 = request.addOID(localDefinition.oidDeviceContact.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);

			String encoding = "UTF-8";
			
			if(device.printDevice != null) {
				encoding = device.printDevice.encoding;
			}

			if (result.getResultList().containsKey(oid3) && result.getResultList().get(oid3) != null && (StringUtils.isNullOrEmpty(device.location) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())) {
				device.location = getEncodedString(((SnmpPDU) result.getResultList().get(oid3)).getByteValue(), encoding, true);
			}

			if (result.getResultList().containsKey(oid4) && result.getResultList().get(oid4) != null && (StringUtils.isNullOrEmpty(device.contact) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite())) {
				device.contact = getEncodedString(((SnmpPDU) result.getResultList().get(oid4)).getByteValue(), encoding, true);
			}

			if (StringUtils.isNullOrEmpty(device.macAddress)) {
				device.macAddress = getDeviceMacAddress(device, request);
			}

			device.lastDescriptionUpdate = new Timestamp(new Date().getTime());
			
			device.updateTimestamp();
		} finally {

			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
			
		}
	}

	/**
	 * Reads the general and console locale of a print device and stores the
	 * matching encodings and languages in the device's print data.
	 * 
	 * @param device  The device to query.
	 * @param request A previous created SnmpRequest object to use.
	 */
	public void getPrintDeviceEncoding(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			device.getWriteLock(snmpLog);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			request.resetOIDs();
			String oid1 = request.addOID(
					deviceDefinition.oidGeneralLocale.replace("?", String.valueOf(device.mainDeviceIndex)));
			String oid2 = request.addOID(
					deviceDefinition.oidConsoleLocale.replace("?", String.valueOf(device.mainDeviceIndex)));

			SnmpResult result = snmpAPI.snmpGet(request);

			int localeIdP = -99999;
			int localeIdC = -99999;
			String consoleLanguage = "DE";
			String generalLanguage = "DE";

			if (result.getResultList().containsKey(oid1)) {
				localeIdP = ((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt();
			}

			if (result.getResultList().containsKey(oid2)) {
				localeIdC = ((SnmpPDU) result.getResultList().get(oid2)).getValueAsInt();
			}

			if (localeIdP != -99999) {
				request.resetOIDs();
				oid1 = request.addOID(deviceDefinition.oidLocaleCharset
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdP)));
				oid2 = request.addOID(deviceDefinition.oidLocaleLanguage
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdP)));

				result = snmpAPI.snmpGet(request);
				if (result.getResultList().containsKey(oid1)) {
					if (((SnmpPDU) result.getResultList().get(oid1)).getValueType().equals("STRING")) {
						try {
							// only accept charset names the JVM knows
							@SuppressWarnings("unused")
							Charset cs = Charset
									.forName(((SnmpPDU) result.getResultList().get(oid1)).getValue());
							device.printDevice.encoding = ((SnmpPDU) result.getResultList().get(oid1)).getValue();
						} catch (Exception uex) {
							
						}
					} else if (((SnmpPDU) result.getResultList().get(oid1)).getValueType().equals("INTEGER")) {
						CharSets charset = CharSets
								.get(((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt(-1));
						device.printDevice.encoding = charset.getEncoding();
					}
				}

				if (result.getResultList().containsKey(oid2)) {
					generalLanguage = ((SnmpPDU) result.getResultList().get(oid2)).getValue();
					device.printDevice.deviceLanguage = generalLanguage;
				}
			}

			if (localeIdC != -99999) {
				request.resetOIDs();
				oid1 = request.addOID(deviceDefinition.oidLocaleCharset
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdC)));
				oid2 = request.addOID(deviceDefinition.oidLocaleLanguage
						.replace("?", String.valueOf(device.mainDeviceIndex))
						.replace("*", String.valueOf(localeIdC)));
				result = snmpAPI.snmpGet(request);

				if (result.getResultList().containsKey(oid1)) {
					if (((SnmpPDU) result.getResultList().get(oid1)).getValueType().equals("STRING")) {
						try {
							@SuppressWarnings("unused")
							Charset cs = Charset
									.forName(((SnmpPDU) result.getResultList().get(oid1)).getValue());
							device.printDevice.consoleEncoding = ((SnmpPDU) result.getResultList().get(oid1))
									.getValue();
						} catch (Exception uex) {
							
						}
					} else if (((SnmpPDU) result.getResultList().get(oid1)).getValueType().equals("INTEGER")) {
						CharSets charset = CharSets
								.get(((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt(-1));
						device.printDevice.consoleEncoding = charset.getEncoding();
					}
				}

				if (result.getResultList().containsKey(oid2)) {
					consoleLanguage = ((SnmpPDU) result.getResultList().get(oid2)).getValue();
					device.printDevice.consoleLanguage = consoleLanguage;
				}
			}

			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Language for Device: " + device.ipAddress + " is " + device.printDevice.deviceLanguage);
			}
			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Encoding for Device: " + device.ipAddress + " is " + device.printDevice.encoding);
			}
			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Console Language for Device: " + device.ipAddress + " is "
						+ device.printDevice.consoleLanguage);
			}
			if (snmpLog.getLevel() == Level.FINE) {
				snmpLog.finer("Console Encoding for Device: " + device.ipAddress + " is "
						+ device.printDevice.consoleEncoding);
			}
		} finally {
			device.releaseWriteLock(snmpLog);

			if (request != null && sessionFlag) {
				request.closeSession();
			}
		}
	}
}
