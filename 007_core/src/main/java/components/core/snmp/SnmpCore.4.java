package components.core.snmp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.TechnologieTypes;
import components.core.handler.LogHandler;
import components.core.locale.ThreadLocalizer;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {
	private Logger snmpLog = null;
	private SnmpAPI snmpAPI;

	public void getPrintDeviceInformations(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		SnmpResult result = null;

		String oidHost, newName, oid2, oid3, oid4, oid5, oid6, oid7, oid8, oid9, oid10;

		boolean sessionFlag = false; // Wurde ein Request übergeben? Dann die Session nicht schließen, wenn wir fertig sind

		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		try {
			device.getWriteLock(snmpLog);

			if (request == null) {
				request = this.getNewRequest(device);
				sessionFlag = true;
			}

			// Laden der DeviceDefinition
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			//SNMP GET des Gerätenamens
			request.resetOIDs();
			oidHost = request.addOID(deviceDefinition.oidDeviceHostname);
			newName = "";

			result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oidHost)) {
				newName = result.getResultList().get(oidHost).getValue();
			}

			// Device Name nur ändern, wenn ein Gerätename ermittelt wurde
			if (!StringUtils.isNullOrEmpty(newName)) {
				device.name = newName;
			}

			String serialNo = getDeviceSerialNo(device, request);
			if (!StringUtils.isNullOrEmpty(serialNo)) {
				device.printDevice.serialNo = serialNo;
			}

			request.resetOIDs();
			oid2 = request.addOID(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid3 = request.addOID(deviceDefinition.oidPrtServicePerson.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid4 = request.addOID(deviceDefinition.oidPrtTechnologie.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid5 = request.addOID(deviceDefinition.oidPrtCounterUnit.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid6 = request.addOID(deviceDefinition.oidPrtNoProcessColors.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid7 = request.addOID(deviceDefinition.oidPrtNoSpotColors.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid8 = request.addOID(deviceDefinition.oidPrtPowerCount.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid9 = request.addOID(deviceDefinition.oidPrtGeneralPrinterName.replace("?", String.valueOf(device.mainDeviceIndex)));
			oid10 = request.addOID(deviceDefinition.oidDeviceInventory);

			result = snmpAPI.snmpGet(request);
			if (result.getResultList().containsKey(oid2) && result.getResultList().get(oid2).getByteValue() != null) {
				if (StringUtils.isNullOrEmpty(device.printDevice.operator) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
					device.printDevice.operator = this.getEncodedString((byte[]) result.getResultList().get(oid2).getByteValue(), device.printDevice.encoding,true);
				}
			}

			if (result.getResultList().containsKey(oid3) && result.getResultList().get(oid3).getByteValue() != null) {
				if (StringUtils.isNullOrEmpty(device.printDevice.servicePerson) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
					device.printDevice.servicePerson = this.getEncodedString((byte[]) result.getResultList().get(oid3).getByteValue(), device.printDevice.encoding, true);
				}
			}

			// Ermitteln des Druckertyps
			if (result.getResultList().containsKey(oid4)) {
				TechnologieTypes e = TechnologieTypes.get(result.getResultList().get(oid4).getValueAsInt());
				if (e != null) {
					device.printDevice.technologieType = e.getValue();
				}
			}

			// Ermitteln der Zählereinheit
			if (result.getResultList().containsKey(oid5)) {
				CounterUnitTypes e = CounterUnitTypes.get(result.getResultList().get(oid5).getValueAsInt());
				if (e != null) {
					device.printDevice.counterUnitType = e.getValue();
				}
			}

			// Anzahl der prozesse Farben
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtNoProcessColors)) { // Statischer Wert aus der DeviceDefinition
				device.printDevice.numberOfProcessColors = Integer.parseInt(deviceDefinition.prtNoProcessColors);
			} else if (result.getResultList().containsKey(oid6)) { // Dynamischer Wert aus OID
				device.printDevice.numberOfProcessColors = result.getResultList().get(oid6).getValueAsInt();
			}

			// Anzahl Spotfarben
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtNoSpotColors)) { // Statischer Wert aus der DeviceDefinition
				device.printDevice.numberOfSpotColors = Integer.parseInt(deviceDefinition.prtNoSpotColors);
			} else if (result.getResultList().containsKey(oid7)) { // Dynamischer Wert aus OID
				device.printDevice.numberOfSpotColors = result.getResultList().get(oid7).getValueAsInt();
			}

			// Power On Count
			if (result.getResultList().containsKey(oid8)) {
				try { // Erst als Long, sonst als Int lesen
					device.printDevice.powerOnCount = result.getResultList().get(oid8).getValueAsLong();
				} catch (Exception e) {
					try {
						device.printDevice.powerOnCount = result.getResultList().get(oid8).getValueAsInt();
					} catch (Exception e1) {
					}
				}
			}

			// General Printer Name
			if (result.getResultList().containsKey(oid9) && result.getResultList().get(oid9).getByteValue() != null) {
				// Der Name wird ohne Bereinigung übernommen
				device.printDevice.printerName = this.getEncodedString((byte[]) result.getResultList().get(oid9).getByteValue(), device.printDevice.encoding, false);
			}

			// Inventarnummer
			if (result.getResultList().containsKey(oid10) && result.getResultList().get(oid10).getByteValue() != null) {
				if (StringUtils.isNullOrEmpty(device.printDevice.inventoryNo) || ConfigManager.getCurrentConfig().getSnmpConfig().isAllowDataOverwrite()) {
					device.printDevice.inventoryNo = this.getEncodedString((byte[]) result.getResultList().get(oid10).getByteValue(), device.printDevice.encoding, true);
				}
			}
			device.lastDescriptionUpdate = new Timestamp((new Date()).getTime());

			if (LogHandler.getHandler(LogManager.logger).logScan != null) {
				LogHandler.getHandler(LogManager.logger).logScan.info(String.format(ThreadLocalizer.getRestLocalizer().printerFound, device.name, device.ipAddress, device.manufacturer, device.model));
			} else {
				snmpLog.info(String.format(ThreadLocalizer.getRestLocalizer().printerFound, device.name, device.ipAddress, device.manufacturer, device.model));
			}
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
	}

	/**
	 * Einige Hersteller liefern die Seriennummer mit Trenner o.ä. im snmp string wir hier geschaut was man da am besten
	 * rausstampelt.
	 * 
	 * @param device NetworkDevice
	 * @param rawSerialNo Seriennummer wie aus snmp gelesen
	 * @param pattern Pattern (regexp) um rawSerialNo zu zerlegen.
	 * @return Die bereinigte Seriennummer
	 */
	public String cleanSerialNp(NetworkDevice device, String rawSerialNo, String pattern) {
		String serialNo = "";
		rawSerialNo = StringUtils.cleanMibString(rawSerialNo);
		if (!StringUtils.isNullOrEmpty(rawSerialNo)) {
			if (!StringUtils.isNullOrEmpty(pattern)) {
				try {
					Matcher fm = Pattern.compile(pattern).matcher(rawSerialNo);
					if (fm.matches()) {
						serialNo = fm.group(1);
					} else {
						snmpLog.warning("Failed to match device serial : " + rawSerialNo + " Pattern: " + pattern);
					}
				} catch (Exception ex) {
					snmpLog.warning("Failed to match device serial : " + rawSerialNo + " Pattern: " + pattern);
				}
			} else {
				serialNo = rawSerialNo;
			}
		}
		serialNo = serialNo.trim();
		if (device.isManufacturer("SHARP")) {
			if (serialNo.endsWith("00")) {
				serialNo = serialNo.substring(0, serialNo.length() - 2);
			}
		}
		return serialNo;
	}

	/**
	 * String aus SNMP dekodieren und optional bereinigen
	 * 
	 * @param bytes Input
	 * @param encoding Welches Encoding aus der Definition angegeben wurde
	 * @param clean Entfernt vorne und hinten Müll und Ersetzt Umlaute gegen Zeichensatzsichere ISO Varianten
	 * @return Bearbeiteter String
	 */
	public String getEncodedString(byte bytes[], String encoding, boolean clean) {
		String res = "";
		try {
			if (encodingIsCorrect(bytes, Charset.defaultCharset().name())) {
				res = new String(bytes, Charset.defaultCharset()).trim();
			} else {
				boolean foundEnc = false;
				String[] testEncodings = new String[] { "UTF-8", "Cp1252", "US-ASCII", "ISO-8859-1", "Cp850", "Cp852" };
				for (String enc : testEncodings) {
					if (!encoding.equalsIgnoreCase(enc)) {
						if (encodingIsCorrect(bytes, enc)) {
							res = new String(bytes, enc).trim();
							foundEnc = true;
							break;
						} else {
							if (!foundEnc) {
								res = new String(bytes).trim();
							}
						}
					}
				}
			}

		} catch (UnsupportedEncodingException e) {
			res = new String(bytes).trim();
		}
		if (clean) {
			if (res.equalsIgnoreCase("NULL")) {
				res = "";
			}
			res = StringUtils.replaceCharsetUmlauts(StringUtils.cleanMibString(res));
		}
		return res;
	}

	/**
	 * Prüft ob das Encoding korrekt ist
	 * 
	 * @param bytes Input
	 * @param charset Name des Encoding
	 * @return true, wenn die Bytes mit diesem Encoding fehlerfrei dekodiert werden können
	 */
	private boolean encodingIsCorrect(byte bytes[], String charset) {
		try {
			CharsetDecoder decoder = Charset.forName(charset).newDecoder();
			decoder.decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
