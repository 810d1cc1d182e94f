package components.core.snmp;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TrackingWarningFlags;
import components.core.handler.LogHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.core.manager.NetworkManager;
import components.snmp.MibTranslator;
import components.snmp.SnmpAPI;
import components.snmp.SnmpConfiguration;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import components.snmp.SnmpVersionEnum;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class SnmpCore {
	public boolean finalized = false;
	private Logger snmpLog = null;
	private SnmpAPI snmpAPI;
	private DeviceDefinition defaultDefinition;
	private SnmpConfiguration defaultConfig;

    public static Instrumentation instrumentation;

	public boolean setSNMPOperator(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		if (device.snmpDebug) {
            snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
        }

		SnmpResult result;
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);

			request.resetOIDs();

			request.addOIDValueByte(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), device.printDevice.operator.getBytes(device.printDevice.encoding), "STRING");

			result = snmpAPI.snmpSet(request);

			if (result.getErrorCode() == 10) {
				// On a wrong-value error, replace umlauts in the operator name and try again
				request.resetOIDs();
				String operator = StringUtils.substituteUmlauts(device.printDevice.operator);
				request.addOIDValue(deviceDefinition.oidPrtCurrentOperator.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), operator, "STRING");
				result = snmpAPI.snmpSet(request);
			}
			if (!StringUtils.isNullOrEmpty(result.getError())) {
				if (result.getErrorCode() == 17 || result.getError().contains("There is no such object in this MIB")) {
                    throw new SnmpException("SNMPOperator -> " + result.getError(), true);
				} else {
                    throw new SnmpException("SNMPOperator -> " + result.getError(), false);
				}
			}

		} finally {
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}

		return successFlag;

	}

	public boolean setSNMPHostname(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;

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
					.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);

			request.resetOIDs();

			request.addOIDValue(deviceDefinition.oidDeviceHostname.replace("?", String.valueOf(device.mainDeviceIndex)).replace(".*", ""), device.name, "STRING");
			snmpAPI.snmpSet(request);

		} finally {
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}

		return successFlag;

	}

	public SnmpRequest getNewRequest(NetworkDevice device) throws UnknownHostException, SnmpException {
		return getNewRequest(device, device.getSnmpSetting());
	}


	public SnmpRequest getNewValidatedRequest(NetworkDevice device, SnmpConfiguration config) throws Exception {
		SnmpRequest request = null;
		request = getNewRequest(device, config);

		SnmpSetting v1config = null;
		// Check reachability; V2c_V1 settings fall back to SNMPv1
		if (!checkDeviceIsReachable(device, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue(), 0)) {
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
				// Try again with SNMPv1:
				v1config = new SnmpSetting((SnmpSetting) request.getConfig());
				v1config.setVersion(SnmpVersionEnum.V1.getValue());

				// Close first session
				if (request != null) {
					request.closeSession();
				}

				// Create new session
				request = getNewRequest(device, v1config);

				// Try again:
				if (!checkDeviceIsReachable(device, request, true, 0)) {
					return null;
				}
			} else {
				return null;
			}

		}

		if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
			request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
		}

		if (AgentManager
				.getInstance()
				.getConfigHandler(ConfigManager.getCurrentConfig().getAgentId())
				.getSnmpConfig().isValidateMacOnTrack()
				&& !validateDevice(device, request)) {
			return null;
		}

		return request;
	}

	public SnmpRequest getNewRequest(NetworkDevice device, SnmpConfiguration config) throws UnknownHostException, SnmpException {
		SnmpRequest request = null;
        // Fall back to the default configuration when none is given
		if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		} else {
			request = snmpAPI.getNewRequestInstance(config);
		}
		InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);
		request.setTarget(target.getHostAddress());
		request.setEnableDebug(device.snmpDebug);
		request.setBroadcast(false);
		request.openSession(false);
		return request;
	}
	
	public SnmpRequest getNewValidatedRequest(String ip, SnmpConfiguration config) throws Exception {
		SnmpRequest request = null;
		request = getNewRequest(ip, config);

		SnmpSetting v1config = null;
		// Check reachability; V2c_V1 settings fall back to SNMPv1
		if (!checkIpIsReachable(ip, request, request.getConfig().getVersion() != SnmpVersionEnum.V2c_V1.getValue())) {
			if (request.getConfig().getVersion() == SnmpVersionEnum.V2c_V1.getValue()) {
				// Try again with SNMPv1:
				v1config = new SnmpSetting((SnmpSetting) request.getConfig());
				v1config.setVersion(SnmpVersionEnum.V1.getValue());

				// Close first session
				if (request != null) {
					request.closeSession();
				}

				// Create new session
				request = getNewRequest(ip, v1config);

				// Try again:
				if (!checkIpIsReachable(ip, request, true)) {
					return null;
				}
			} else {
				return null;
			}

		}

		if (((SnmpSetting) request.getConfig()).isUsePhase2Timeout()) {
			request.setTimeout(((SnmpSetting) request.getConfig()).getSnmpPhase2Timeout());
		}

		return request;
	}	

	public SnmpRequest getNewRequest(String ip, SnmpConfiguration config) throws UnknownHostException, SnmpException {
	    SnmpRequest request = null;
		// Fall back to the default configuration when none is given
	    if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
	    } else {
	        request = snmpAPI.getNewRequestInstance(config);
	    }
		InetAddress target = InetAddress.getByName(ip);
	    request.setTarget(target.getHostAddress());
		request.setBroadcast(false);
		request.openSession(false);
	    return request;
	}

	public SnmpRequest getNewRequest(String ip) throws UnknownHostException, SnmpException {
	    return getNewRequest(ip, null);
	}

	public SnmpRequest getNewWriteRequest(NetworkDevice device) throws UnknownHostException, SnmpException {
		return getNewWriteRequest(device, device.getSnmpSetting());
	}
	
	
	public SnmpRequest getNewWriteRequest(NetworkDevice device, SnmpConfiguration config) throws UnknownHostException, SnmpException {
		SnmpRequest request = null;
		// Fall back to the default configuration when none is given
		if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		} else {
			request = snmpAPI.getNewRequestInstance(config);
		}
		InetAddress target = NetworkManager.getInstance().getUpdatedIp(device);
		request.setTarget(target.getHostAddress());
		request.setEnableDebug(device.snmpDebug);
		request.setBroadcast(false);
		request.openSession(true);
		return request;
	}
	
	public SnmpRequest getNewWriteRequest(String ip, SnmpConfiguration config) throws UnknownHostException, SnmpException {
		SnmpRequest request = null;
        // Fall back to the default configuration when none is given
		if (config == null) {
			request = snmpAPI.getNewRequestInstance(defaultConfig);
		} else {
	        request = snmpAPI.getNewRequestInstance(config);
		}
		InetAddress target = InetAddress.getByName(ip);
		request.setTarget(target.getHostAddress());
		request.setBroadcast(false);
		request.openSession(true);
		return request;
	}	

	public SnmpRequest getNewWriteRequest(String ip) throws UnknownHostException, SnmpException {
	    return getNewWriteRequest(ip, null);
	}
	
	private void loadDefaultDefinition() throws Exception {
		defaultDefinition = DeviceDefinition.loadDefaultDefinition(AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isEnableCrypt(), ConfigManager.getCurrentConfig().getAgentId());
	}

	private MibTranslator mibTranslator;

	private void initSnmpAPI(boolean logVersion) throws Exception {

		mibTranslator = MibTranslator.getNewInstance(ConfigManager.getCurrentConfig().getSystemConfig().getPublicMibFilePath());
		for (String mibFile : ConfigManager.getCurrentConfig().getMibConfig().getMibFiles()) {
			mibTranslator.loadMibFile(mibFile);
		}
		String snmpImplementation = "v1";
		if (!StringUtils.isNullOrEmpty(ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation())) {
			snmpImplementation = ConfigManager.getCurrentConfig().getSnmpConfig().getSnmpImplementation();
		}

        try {
		    snmpAPI = SnmpAPI.getNewInstance(mibTranslator, snmpImplementation, logVersion, instrumentation);
        } catch (UnsupportedClassVersionError e) {
            String snmpFallback = "v1";
            if (snmpImplementation.equalsIgnoreCase("v1")) {
                snmpFallback = "v2";
            }
            LogHandler.getHandler(LogManager.logger).getLog().warning("Failed to initialize snmp implemenation: " + snmpImplementation + " Trying fallback version: " + snmpFallback);
            snmpAPI = SnmpAPI.getNewInstance(mibTranslator, snmpFallback, logVersion, instrumentation);
        }
		snmpAPI.setLog(snmpLog);
		defaultConfig = ConfigManager.getCurrentConfig().getSnmpConfig().getDefaultSetting();
		finalized = false;
	}

	private int parseManufacturer(NetworkDevice device) throws XMLStreamException, IOException {
		String manufacturer = "";
		int ret = 0;
		if (!StringUtils.isNullOrEmpty(device.sysDescription)) {
			manufacturer = device.sysDescription;
			if (manufacturer.startsWith("Linux")) {
				manufacturer = manufacturer.replaceFirst("Linux", "");
			}
			if (StringUtils.isNullOrEmpty(manufacturer)) {
				manufacturer = " ";
			}
			manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(manufacturer, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();

			if (!AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).isKnownManufacturer(manufacturer)) {
				if (!StringUtils.isNullOrEmpty(device.deviceDescription)) {
					/* If no known manufacturer is found in the SysDescription,
					 * a second try is done with the DeviceDescription. */
					manufacturer = device.deviceDescription;
					manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(manufacturer, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();

				}
			}
		} else {
			if (!StringUtils.isNullOrEmpty(device.deviceDescription)) {
                snmpLog.warning(String.format("Empty SysDescription detected for Device: %s/%s. Parsing manufacturer/model may fail!!!", device.name, device.ipAddress));
				manufacturer = device.deviceDescription;
				manufacturer = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getManufacturerCleaner().clean(manufacturer, ConfigManager.getCurrentConfig().getPreferredBrands().getPreffered()).trim();

			}
		}
		if (!StringUtils.isNullOrEmpty(device.cmanufacturer)) {
			manufacturer = device.cmanufacturer;
		}
		if (manufacturer.equals("")) {
			device.manufacturer = "not parsable";
			device.trackingWarningFlags |= TrackingWarningFlags.Manufacturer.getValue();
            snmpLog.warning(String.format("Device manufacturer not parsable for Device: %s/%s", device.name, device.ipAddress));
			return -1;
		}
		device.trackingWarningFlags &= ~TrackingWarningFlags.Manufacturer.getValue();
		device.manufacturer = manufacturer;
		if (manufacturer.equalsIgnoreCase("DEVELOP")) {
			ret = 2;
		}
		if (manufacturer.equalsIgnoreCase("KATUN")) {
			ret = 3;
		}
		return ret;
	}

	private boolean parseModel(NetworkDevice device, String description1, String description2, int mode)
			throws XMLStreamException, IOException {
		if (!StringUtils.isNullOrEmpty(description1) && mode == 0) {
			device.model = description1.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
			device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();

			device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

			device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
            if (snmpLog.getLevel() == Level.FINE) {
                snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);
            }
			//Here we override the detected values
			if (!StringUtils.isNullOrEmpty(device.cmodel)) {
				device.model = device.cmodel;
			}
			return true;
		} else {
			if (StringUtils.isNullOrEmpty(description2) && mode <= 0) {
				device.model = "not parsable";
				device.trackingWarningFlags |= TrackingWarningFlags.Model.getValue();
				if (snmpLog.getLevel() == Level.FINE) {
					snmpLog.warning(String.format("Device model: %s not parsable for Device: %s/%s", description1, device.name, device.ipAddress));
				}
				//Here we override the detected values
				if (!StringUtils.isNullOrEmpty(device.cmodel)) {
					device.model = device.cmodel;
					return true;
				} else {
					return false;
				}
			} else {
				device.model = description2.replaceAll("\\/P", "").replaceAll("\\\\", "_").replaceAll("\\/", "_").trim();
				device.model = device.model.replaceAll("(?i)" + device.manufacturer, "").trim();

				device.model = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId()).getModelCleaner().clean(device.model, device.manufacturer).trim();

				device.trackingWarningFlags &= ~TrackingWarningFlags.Model.getValue();
                if (snmpLog.getLevel() == Level.FINE) {
                    snmpLog.fine("Model Parsed for Device: " + device.ipAddress + " as " + device.model);
                }
				//Here we override the detected values
				if (!StringUtils.isNullOrEmpty(device.cmodel)) {
					device.model = device.cmodel;
				}
				return true;
			}
		}
	}

	public List<OidPair> doWalk(NetworkDevice device, SnmpRequest request, String oid, List<SnmpPDU> extraPDUList, List<SnmpPDU> privateExtraSinglePDUs) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;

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
			return doWalk(device.ipAddress, request, oid, extraPDUList, privateExtraSinglePDUs);
		} finally {
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}

	}

	public List<OidPair> doWalk(String ip, SnmpRequest request, String oid, List<SnmpPDU> extraPDUList, List<SnmpPDU> privateExtraSinglePDUs) throws UnknownHostException, SnmpException, Exception {
		
		List<OidPair> resultList = new ArrayList<OidPair>();
		boolean sessionFlag = false;
		
        if (snmpLog.getLevel() == Level.FINE) {
            snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + ip);
        }
		
		try {

			if (request == null) {
				request = getNewRequest(ip, null);
				sessionFlag = true;
			}
			
			request.resetOIDs();
			
			request.addOID(oid);
			if (extraPDUList != null) {
				for (SnmpPDU extraPDU : extraPDUList) {
					request.addOID(extraPDU.getOid(), extraPDU.getRootOid());
				}
			}
			SnmpResult result = snmpAPI.snmpWalk(request);
			for (SnmpPDU p : result.getResultList().values()) {
				OidPair op = new OidPair(
						shortenTextOid(p.getOidName()),
						p.getOidNumber(),
						p.getValueType(),
						p.getValue(),
						getCleanTagString(p),
						p.getValueType() == "STRING" && p.getByteValue().length == 4 ? String.valueOf(p.getHexValueAsFloat()) : null);
				if (p.getValueType().toUpperCase().equals("TIMETICKS")) {
					op.value = p.getObjectValue().toString();
				}
				resultList.add(op);
			}

			if (privateExtraSinglePDUs != null) {
				request.resetOIDs();
				for (SnmpPDU extraPDU : privateExtraSinglePDUs) {
					request.addOID(extraPDU.getOid());
				}
				result = snmpAPI.snmpGet(request);
				for (SnmpPDU p : result.getResultList().values()) {
					OidPair op = new OidPair(
							shortenTextOid(p.getOidName()),
							p.getOidNumber(),
							p.getValueType(),
							p.getValue(),
							getCleanTagString(p),
							p.getValueType() == "STRING" && p.getByteValue().length == 4 ? String.valueOf(p.getHexValueAsFloat()) : null	
					);
					if (p.getValueType().toUpperCase().equals("TIMETICKS")) {
						op.value = p.getObjectValue().toString();
					}
					resultList.add(op);
				}
			}
				
		} finally { 
			if (request != null) {
				if (sessionFlag) {
					request.closeSession();
				}
			}
		}	
		return resultList;
	}
	
	private String getCleanTagString(SnmpPDU snmpPDU) {
		String res = snmpPDU.getTagString().replace("Object ID: " + snmpPDU.getOidName(), "");
		res = res.replace("\n","");
		return res;
	}

	private String shortenTextOid(String oid) {
		if (!oid.startsWith(".")) {
			oid = "." + oid;
		}
		oid = oid.replaceAll("(?i)\\.iso", "");
		oid = oid.replaceAll("(?i)\\.org", "");
		oid = oid.replaceAll("(?i)\\.dod", "");
		oid = oid.replaceAll("(?i)\\.internet", "");
		oid = oid.replaceAll("(?i)\\.mgmt", "");
		oid = oid.replaceAll("(?i)\\.mib-2", "");
		oid = oid.replaceAll("(?i)\\.mib-1", "");
		oid = oid.replaceAll("(?i)\\.mib", "");
		if (oid.startsWith(".")) {
			oid = oid.substring(1);
		}
		return oid;
	}
}
