package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.device.NetworkDevice;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.definition.TonerLevelTranslation;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class SnmpCore {
	private Logger snmpLog;
	private SnmpAPI snmpAPI;

	public String cleanTonerDescription(NetworkDevice device, String tonerDescription)
			throws XMLStreamException, IOException {
		tonerDescription = AgentManager.getInstance().getDefinitionHandler(ConfigManager.getCurrentConfig().getAgentId())
				.getSupplyCleaner().clean(tonerDescription, device.manufacturer).trim();
		tonerDescription = tonerDescription.replaceAll(";", ",");
		tonerDescription = tonerDescription.replaceAll(" : ", " ");
		tonerDescription = tonerDescription.replaceAll(": ", " ");
		tonerDescription = tonerDescription.replaceAll(":", " ");
		return tonerDescription;
	}

	public boolean getDeviceTonersLevels(NetworkDevice device, SnmpRequest request)
			throws UnknownHostException, SnmpException, Exception {
		return getDeviceTonersLevels(device, request, null, false, false);
	}

	public boolean getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, List<Toner> toners)
			throws UnknownHostException, SnmpException, Exception {
		boolean result = true;
		for (Toner toner : toners) {
			result &= getDeviceTonersLevels(device, request, toner.tonerId, false, false);
		}
		return result;
	}

	public boolean getDeviceTonersLevels(NetworkDevice device, SnmpRequest request, String tonerId, boolean forceAccept,
			boolean forceChanged) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;
		boolean inconsistentFlag = false;
		if (this.snmpLog.getLevel() == Level.FINE) {
			this.snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			device.getWriteLock(this.snmpLog);
			if ((ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover())
					&& (device.hasDoorOpen())) {
				this.snmpLog.info("Skipping getDeviceTonersLevels for device: " + device.getDeviceLogShort()
						+ " Device has open cover/door.");
				device.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
				return false;
			}
			device.trackingWarningFlags &= (TrackingWarningFlags.CoverOpenNoSupplies.getValue() ^ 0xFFFFFFFF);
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}
			DeviceDefinition deviceDefinition = DefinitionCache
					.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);

			int prtMarkerIndex = device.mainDeviceIndex;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
				prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
			}
			boolean firstRun = true;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceTonerUpdate)) {
				request.addOID(deviceDefinition.oidForceTonerUpdate);
				this.snmpAPI.snmpWalk(request);
				Thread.sleep(1000L);
			}
			request.resetOIDs();
			for (Toner toner : device.printDevice.toners) {
				if ((!StringUtils.isNullOrEmpty(tonerId)) && (!toner.tonerId.equals(tonerId))) {
					inconsistentFlag |= toner.isTonerLevelInvalid;
					TonerLevel level = toner.tonerLevels.getMaxLevel();
					if ((level != null) && (level.tonerPercentLevel == -99999)) {
						successFlag &= false;
					}
					firstRun = false;
				} else {
					SupplyPart part = toner.getPart();
					if ((part == null || (part != null && part.querySupply))) {
						request.resetOIDs();
						String oid1 = deviceDefinition.oidTonerLevel.replace("?", String.valueOf(prtMarkerIndex))
								.replace("*", String.valueOf(toner.tonerIndex));
						String oid2 = deviceDefinition.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex))
								.replace("*", String.valueOf(toner.tonerIndex));
						String oid3 = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex))
								.replace("*", String.valueOf(toner.tonerIndex));
						TonerLevel level = new TonerLevel(ConfigManager.getCurrentConfig().getAgentId());
						level.deviceId = device.deviceId;
						level.tonerId = toner.tonerId;
						level.updateLevelDate();
						level.updateCheckDate();
						level.updateTimestamp();
						CustomTonerLevel ul = null;
						ul = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);
						if (ul == null) {
							TonerColors tColor = TonerColors.get(toner.tonerColor);
							TonerTypes tType = TonerTypes.get(toner.tonerType);
							if ((tColor != null) && (tType != null)) {
								ul = deviceDefinition.getCustomTonerLevel(tColor.getName(), tType.getValue());
							}
							if ((ul == null) && (tColor != null) && (toner.isColoredSupply())) {
								ul = deviceDefinition.getCustomTonerLevel(tColor.getName());
							}
						}
						String brotherPointer = "";
						String brotherPointerOid = "";
						if (ul != null) {
							if (!StringUtils.isNullOrEmpty(ul.oidTonerLevelPointer)) {
								brotherPointer = ul.oidTonerLevelPointer;
								if (!StringUtils.isNullOrEmpty(ul.oidTonerLevel)) {
									brotherPointerOid = ul.oidTonerLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								}
								if (!StringUtils.isNullOrEmpty(ul.oidTonerMaxLevel)) {
									oid2 = ul.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								} else if (!StringUtils.isNullOrEmpty(ul.tonerMaxLevel)) {
									oid2 = "";
									level.tonerMaxLevel = Integer.parseInt(ul.tonerMaxLevel);
									toner.tonerMaxLevel = level.tonerMaxLevel;
								}
							} else {
								if (!StringUtils.isNullOrEmpty(ul.oidTonerLevel)) {
									oid1 = ul.oidTonerLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								} else if (!StringUtils.isNullOrEmpty(ul.tonerLevel)) {
									oid1 = "";
									level.tonerLevel = Integer.parseInt(ul.tonerLevel);
								}
								if (!StringUtils.isNullOrEmpty(ul.oidTonerMaxLevel)) {
									oid2 = ul.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex))
											.replace("*", String.valueOf(toner.tonerIndex));
								} else if (!StringUtils.isNullOrEmpty(ul.tonerMaxLevel)) {
									oid2 = "";
									level.tonerMaxLevel = Integer.parseInt(ul.tonerMaxLevel);
									toner.tonerMaxLevel = level.tonerMaxLevel;
								}
							}
							if (!StringUtils.isNullOrEmpty(ul.oidTonerDescription)) {
								oid3 = ul.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
										String.valueOf(toner.tonerIndex));
							} else if (!StringUtils.isNullOrEmpty(ul.tonerDescription)) {
								oid3 = "";
								toner.tonerDescription = ul.tonerDescription;
							}
						}
						if (!StringUtils.isNullOrEmpty(oid1)) {
							oid1 = request.addOID(oid1);
						}
						if (!StringUtils.isNullOrEmpty(brotherPointerOid)) {
							brotherPointerOid = request.addOID(brotherPointerOid);
						}
						if (!StringUtils.isNullOrEmpty(oid2)) {
							oid2 = request.addOID(oid2);
						}
						if (!StringUtils.isNullOrEmpty(oid3)) {
							oid3 = request.addOID(oid3);
						}
						String oid4 = "";
						if ((ul != null) && (!StringUtils.isNullOrEmpty(ul.oidTonerSerial))) {
							oid4 = ul.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
									String.valueOf(toner.tonerIndex));
						}
						if ((!StringUtils.isNullOrEmpty(deviceDefinition.oidTonerSerial))
								&& (StringUtils.isNullOrEmpty(oid4))) {
							oid4 = deviceDefinition.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex))
									.replace("*", String.valueOf(toner.tonerIndex));
						} else if ((device.isManufacturer("xerox")) && (StringUtils.isNullOrEmpty(oid4))) {
							oid4 = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex))
									.replace("*", String.valueOf(toner.tonerIndex));
						}
						// Lexmark: no serial numbers for non-colored supplies
						if ((!device.isManufacturer("lexmark")) && (!deviceDefinition.isLexmarkBrand())
								|| (Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType)))) {
						} else {
							oid4 = "";
							toner.tonerSerialNo = "";
						}
						if (!StringUtils.isNullOrEmpty(oid4)) {
							oid4 = request.addOID(oid4);
						}
						SnmpResult result = this.snmpAPI.snmpGet(request);
						int newLevel = level.tonerLevel;
						if (result.getResultList().containsKey(oid1)) {
							newLevel = -99999;
							if ((!StringUtils.isNullOrEmpty(brotherPointer))
									&& (result.getResultList().containsKey(brotherPointerOid))) {
								String hex = ((SnmpPDU) result.getResultList().get(brotherPointerOid)).getHexString();
								String[] hexArray = hex.split("(?<=\\G.{2})");
								long value = getPointerValueBrother(hexArray, brotherPointer, 2);
								if (value == -99999L) {
									newLevel = ((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt();
								} else {
									newLevel = Integer.parseInt(Long.toString(value)) / 100;
								}
							} else {
								newLevel = ((SnmpPDU) result.getResultList().get(oid1)).getValueAsInt();
							}
						}
						boolean reassign = false;
						boolean invalidMaxOrDescription = false;
						if (result.getResultList().containsKey(oid2)) {
							int maxLevel = ((SnmpPDU) result.getResultList().get(oid2)).getValueAsInt();
							level.tonerMaxLevel = maxLevel;
							if (maxLevel != toner.tonerMaxLevel) {
								if (((toner.tonerMaxLevel > 0) && (maxLevel > 0)) || (toner.tonerMaxLevel == -99999)) {
									toner.tonerMaxLevel = maxLevel;
									reassign = true;
								} else if ((toner.tonerMaxLevel <= 0) && (maxLevel > 0)) {
									toner.tonerMaxLevel = maxLevel;
									reassign = true;
								} else {
									this.snmpLog.warning(String.format(
											"Ignoring invalid Maxlevel: %d/%d received for Device: %s/%s - %s/%s and Supply %d - %s",
											new Object[] { Integer.valueOf(maxLevel), Integer.valueOf(toner.tonerMaxLevel), device.name,
													device.ipAddress, device.manufacturer, device.model,
													Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
									invalidMaxOrDescription = true;
								}
							}
						}
						String tonerDescription;
						if (result.getResultList().containsKey(oid3)) {
							tonerDescription = getEncodedString(
									((SnmpPDU) result.getResultList().get(oid3)).getByteValue(),
									device.printDevice.encoding, true);
							if (!StringUtils.isNullOrEmpty(tonerDescription)) {
								tonerDescription = cleanTonerDescription(device, tonerDescription);
								if (toner.tonerDescription == null) {
									toner.tonerDescription = "";
								}
								if (!toner.tonerDescription.equalsIgnoreCase(tonerDescription)) {
									toner.tonerDescription = tonerDescription;
									reassign = true;
								}
							} else if (!StringUtils.isNullOrEmpty(toner.tonerDescription)) {
								this.snmpLog.warning(String.format(
										"Ignoring invalid SupplyDescription: %s received for Device: %s/%s - %s/%s and Supply %d - %s",
										new Object[] { tonerDescription, device.name, device.ipAddress,
												device.manufacturer, device.model, Integer.valueOf(toner.tonerIndex),
												toner.tonerDescription }));
								invalidMaxOrDescription |= true;
							}
						}
						boolean invalidLevel = false;
						if ((device.printDevice.counters.getMaxCounter() != null)
								&& (device.printDevice.counters.getMaxCounter().lifeCount == 0L) && (newLevel == 0)) {
							invalidMaxOrDescription |= true;
						}
						if ((invalidMaxOrDescription) && (newLevel == 0)) {
							this.snmpLog.warning(String.format(
									"Assumning invalid Supplylevel: %d received for Device: %s/%s - %s/%s and Supply %d - %s",
									new Object[] { Integer.valueOf(newLevel), device.name, device.ipAddress,
											device.manufacturer, device.model, Integer.valueOf(toner.tonerIndex),
											toner.tonerDescription }));
							invalidLevel = true;
						} else {
							level.tonerLevel = newLevel;
						}
						if (reassign) {
							device.reassignPart(toner);
						}
						boolean xerox0EmptySerial = false;
						boolean xerox0InvalidLevel = false;
						if (result.getResultList().containsKey(oid4)) {
							if (device.isManufacturer("xerox")) {
								tonerDescription = getEncodedString(
										((SnmpPDU) result.getResultList().get(oid4)).getByteValue(),
										device.printDevice.encoding, false);
								if (!StringUtils.isNullOrEmpty(tonerDescription)) {
									try {
										int idx = tonerDescription.indexOf(";SN");
										if (idx > 0) {
											String serialNo = tonerDescription.substring(idx + 1);
											if (!StringUtils.isNullOrEmpty(serialNo)) {
												if (serialNo.toUpperCase().contains("SNUNKNOWN")) {
													this.snmpLog.warning(String.format(
															"Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s",
															new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																	device.model, Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
													if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
														toner.tonerSerialNo = "";
													}
												} else if (serialNo.toUpperCase().startsWith("SN00000000000000")) {
													if (level.tonerPercentLevel == 0) {
														this.snmpLog.warning(String.format(
																"Invalid Supply SerialNo %s and tonerLevel = 0 received for Device: %s/%s - %s/%s and Supply %d - %s",
																new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																		device.model, Integer.valueOf(toner.tonerIndex),
																		toner.tonerDescription }));
														xerox0InvalidLevel = true;
														xerox0EmptySerial = true;
														level.tonerSerialNo = serialNo;
													}
												} else {
													if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
														if (!toner.tonerSerialNo.equalsIgnoreCase(serialNo)) {
															this.snmpLog.info(String.format(
																	"New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s",
																	new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																			device.model, Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
														}
													} else {
														this.snmpLog.info(String.format(
																"New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s",
																new Object[] { serialNo, device.name, device.ipAddress, device.manufacturer,
																		device.model, Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
													}
													toner.tonerSerialNo = serialNo;
												}
											}
										} else {
											if (level.tonerLevel > 0) {
												toner.tonerSerialNo = "";
												xerox0EmptySerial = true;
											}
										}
									} catch (Exception e) {
									}
								}
							} else {
								toner.tonerSerialNo = ((SnmpPDU) result.getResultList().get(oid4)).getValue();
								if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
									toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);
									if (toner.tonerSerialNo.equalsIgnoreCase(device.manufacturer)) {
										toner.tonerSerialNo = "";
									}
								}
							}
						} else {
							toner.tonerSerialNo = "";
						}
						if ((ul != null) && (ul.tonerLevelTranslation != null)) {
							Iterator iterator = ul.tonerLevelTranslation.iterator();
							while (iterator.hasNext()) {
								TonerLevelTranslation tr = (TonerLevelTranslation) iterator.next();
								if (tr.level == level.tonerLevel) {
									level.tonerLevel = tr.translatedLevel;
									break;
								}
							}
						}
						if (!xerox0EmptySerial) {
							level.tonerSerialNo = toner.tonerSerialNo;
						}
						level.calcTonerLevel(deviceDefinition, toner);
						if (level.tonerPercentLevel == -99999) {
							this.snmpLog.warning(String.format(
									"Unable to receive Supply Level for Device: %s/%s - %s/%s and Supply %d - %s",
									new Object[] { device.name, device.ipAddress, device.manufacturer, device.model,
											Integer.valueOf(toner.tonerIndex), toner.tonerDescription }));
							successFlag &= false;
						}
						int addRes = 0;
						if ((xerox0InvalidLevel) || (invalidLevel)) {
							addRes = 2;
							toner.setDownIncLevel(device, level, toner.tonerLevels.getMaxLevel());
						} else {
							addRes = toner.tonerLevels.addTonerLevel(level, forceAccept | forceChanged, deviceDefinition,
									this.snmpLog);
						}
						if (addRes == 2) {
							this.snmpLog.warning(String.format(
									"Received inconsistent Supply Level for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d",
									new Object[] { device.name, device.ipAddress, device.manufacturer, device.model,
											Integer.valueOf(toner.tonerIndex), toner.tonerDescription,
											Integer.valueOf(toner.tonerLevels.getMaxLevel().tonerPercentLevel),
											Integer.valueOf(level.tonerPercentLevel) }));
							inconsistentFlag |= true;
						} else if (addRes == 3) {
							this.snmpLog.info(String.format(
									"Waiting for possible Supply Change for Device: %s/%s - %s/%s and Supply %d - %s. LastLevel: %d -> NewLevel: %d, possibleChangeCount: %d -> lifeCount: %d",
									new Object[] { device.name, device.ipAddress, device.manufacturer, device.model,
											Integer.valueOf(toner.tonerIndex), toner.tonerDescription,
											Integer.valueOf(toner.tonerLevels.getMaxLevel().tonerPercentLevel),
											Integer.valueOf(level.tonerPercentLevel),
											Long.valueOf(toner.possibleChangeLifecount),
											Long.valueOf(device.printDevice.counters.getMaxCounter().lifeCount) }));
							toner.updateTimestamp();
							firstRun = false;
						} else if ((toner.isTonerChanged) || (forceChanged)) {
							updateSupplyDescription(device, request, toner, deviceDefinition);
						}
						toner.updateTimestamp();
						firstRun = false;
					}
				}
			}
			if (successFlag) {
				device.trackingWarningFlags
						&= (TrackingWarningFlags.TonerLevels.getValue() ^ 0xFFFFFFFF);
			} else {
				device.trackingWarningFlags |= TrackingWarningFlags.TonerLevels.getValue();
			}
			if (inconsistentFlag) {
				device.trackingWarningFlags |= TrackingWarningFlags.TonerLevelsInconsistent.getValue();
			} else {
				device.trackingWarningFlags &= (TrackingWarningFlags.TonerLevelsInconsistent
						.getValue() ^ 0xFFFFFFFF);
			}
			device.printDevice.lastTonerLevelUpdate = new Timestamp(new Date().getTime());
		} finally {
			if ((request != null) && (sessionFlag)) {
				request.closeSession();
			}
			device.releaseWriteLock(this.snmpLog);
		}
		return successFlag;
	}
}
