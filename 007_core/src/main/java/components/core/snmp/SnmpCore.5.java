package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.common.enums.FillingTypes;
import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.definition.CustomTonerLevel;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.manager.AgentManager;
import components.core.manager.ConfigManager;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnmpCore {
	private Logger snmpLog = null;

	private SnmpAPI snmpAPI;

	private Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");

	/**
	 * Get active Toner for Device
	 * 
	 * @param device
	 * @param request SnmpRequest reference, a new one is created and closed if null
	 * @return true if all toners were received
	 * @throws UnknownHostException
	 * @throws SnmpException
	 */
	public boolean getDeviceToners(NetworkDevice device, SnmpRequest request) throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			device.getWriteLock(snmpLog);
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isSkipSuppliesOnOpenCover()  && device.hasDoorOpen()) {
				// skip supplies check for this device.
				snmpLog.info("Skipping getDeviceToners for device: " + device.getDeviceLogShort() + " Device has open cover/door.");
				device.trackingWarningFlags |= TrackingWarningFlags.CoverOpenNoSupplies.getValue();
				return false;
			}
			device.trackingWarningFlags &= ~TrackingWarningFlags.CoverOpenNoSupplies.getValue();

			// Create an own request if none was given
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId()).getDeviceDefinition(device);
			int prtMarkerIndex = device.mainDeviceIndex;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
				prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
			}

			if (deviceDefinition.isScanner()) {
				device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
				return true;
			}

			/*
			 * Force a supply status update on devices whenever it is supported.
			 */
			request.resetOIDs();
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceTonerUpdate)) {
				request.addOID(deviceDefinition.oidForceTonerUpdate);
				snmpAPI.snmpWalk(request);
				Thread.sleep(1000);
			}

			/*
			 * Query Toner types to get all installed toners.
			 */
			request.resetOIDs();
			String oid = deviceDefinition.oidTonerTyp.replace("?", String.valueOf(prtMarkerIndex)).replace(".*", "");
			request.addOID(oid);
			SnmpResult result = snmpAPI.snmpWalk(request);

			if(snmpLog.getLevel() == Level.FINE) {
				snmpLog.fine("Device: " +device.ipAddress + " -> TonerType Oid request: " + oid +" returned " + result.getResultList().size() + " entries");
			}

			/*
			 * If walk is not working use get to query toners.
			 */
			if (result.getResultList().size() == 0) {
				request.resetOIDs();
				for (int i=1; i<=20; i++) {
					oid = deviceDefinition.oidTonerTyp.replace("?", String.valueOf(prtMarkerIndex)).replace("*",
							String.valueOf(i));
					request.addOID(oid);
				}
				result = snmpAPI.snmpGet(request);
			}

			int entry = 0;
			for (SnmpPDU p : result.getResultList().values()) {
				entry++;
				TonerTypes type = TonerTypes.get(p.getValueAsInt());
				Toner t = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
				t.deviceId = device.deviceId;
				t.tonerType = type.getValue();

				// Get Toner Index from OID
				Matcher matcher = indexPattern.matcher(p.getOidNumber());
				matcher.find();
				t.tonerIndex = Integer.parseInt(matcher.group(1));
				
				if(snmpLog.getLevel() == Level.FINE) {
					snmpLog.fine("Device: " +device.ipAddress + " -> TonerType entry: " + entry + " is of type:" + type.getName());
				}

				// Store Toner in Device
				if (t.tonerType != -1 && t.tonerIndex != -1) {
					Toner old = device.printDevice.toners.getByIndex(t.tonerIndex);
					if (old == null) {
						device.printDevice.toners.add(t);
					} else {
						if (t.tonerType != old.tonerType) {
							old.tonerType = t.tonerType;
						}
					}

				}
			}

			// Sanity check
			if (device.printDevice.toners.size() == 0 || device.printDevice.toners.getByTypeSet(Toner.coloredTonerSet).size() < (device.printDevice.numberOfProcessColors + device.printDevice.numberOfSpotColors)) {
				snmpLog.warning(String.format("Unable to receive Toners for Device: %s/%s - %s/%s", device.name, device.ipAddress, device.manufacturer, device.model));
				device.trackingWarningFlags |= TrackingWarningFlags.Toners.getValue();
				successFlag &= false;
			} else {
				device.trackingWarningFlags &= ~TrackingWarningFlags.Toners.getValue();
			}

			/*
			 * Check for additional Toners that we might not have found with 
			 * default queries and add them (Check for Tonerindex).
			 */
			for (CustomTonerLevel ul : deviceDefinition.customTonerLevels) {
				if (!StringUtils.isNullOrEmpty(ul.tonerIndex)) {
					Toner old = device.printDevice.toners.getByIndex(Integer.parseInt(ul.tonerIndex));
					if (old == null) {
						Toner t = new Toner(device, ConfigManager.getCurrentConfig().getAgentId());
						t.deviceId = device.deviceId;
						t.tonerIndex = Integer.parseInt(ul.tonerIndex);

						// add type info if available from definitions
						if (!StringUtils.isNullOrEmpty(ul.tonerTyp)) {
							t.tonerType = Integer.parseInt(ul.tonerTyp);
						}
						device.printDevice.toners.add(t);
					}
				}
			}

			/*
			 * Clean up store handlers of the agent.
			 */
			AgentManager.getInstance().getAgentHandlerHolder(ConfigManager.getCurrentConfig().getAgentId()).cleanupStoreHandlers();

			/*
			 * Query Details for each Toner
			 */
			for (Toner toner : device.printDevice.toners) {
				CustomTonerLevel ul = null;
				// get supply level custom definitions by index
				ul = deviceDefinition.getCustomTonerLevel(toner.tonerIndex);

				/*
				 * Query Color for each Toner
				 */
				request.resetOIDs();
				oid = deviceDefinition.oidTonerColorIndex.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				if (ul != null) {
					if (!StringUtils.isNullOrEmpty(ul.oidTonerColorIndex)) {
						oid = ul.oidTonerColorIndex.replace("?", String.valueOf(prtMarkerIndex));

					} else if (!StringUtils.isNullOrEmpty(ul.tonerColorIndex)) {
						oid = "";
						toner.colorIndex = Integer.parseInt(ul.tonerColorIndex);
					}
				}
				if (!StringUtils.isNullOrEmpty(oid)) {
					oid = request.addOID(oid);
					result = snmpAPI.snmpGet(request);
					if (result.getResultList().containsKey(oid)) {
						toner.colorIndex = result.getResultList().get(oid).getValueAsInt();
					}
				}

				/*
				 * If toner is a colored supply -> set color corresponding to colorIndex.
				 */
				if (toner.isColoredSupply()) {

					if (toner.colorIndex == -99999 || toner.colorIndex == -1 || toner.colorIndex == 0) {
						toner.colorIndex = 1;	// fall back to the first color index
					}

					/*
					 * Check for Toner and OID Colors
					 */
					request.resetOIDs();
					oid = deviceDefinition.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex))
							.replace("*", String.valueOf(toner.colorIndex));

					if (ul != null) {
						if (!StringUtils.isNullOrEmpty(ul.oidTonerColor)) {
							oid = ul.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex));
						} else if (!StringUtils.isNullOrEmpty(ul.tonerColor)) {
							oid = "";
							toner.tonerColor = TonerColors.get(ul.tonerColor).getValue();

							// overwrite if an explicit def says so
							if (!StringUtils.isNullOrEmpty(ul.isColorant) && ul.isColorant.equalsIgnoreCase("true")) {
								toner.isColorant = true;
							}
						}

					}

					// get supplycolor from device if no custom definitions were found.
					if (!StringUtils.isNullOrEmpty(oid)) {
						oid = request.addOID(oid);
						result = snmpAPI.snmpGet(request);
						if (result.getResultList().containsKey(oid)) {
							String color = result.getResultList().get(oid).getValue().trim().toLowerCase();
							if (snmpLog.getLevel() == Level.FINE) {
								snmpLog.fine("Received SupplyColor: " + color + " for Device: " + device.ipAddress + " SupplyIndex: " + toner.tonerIndex);
							}
							if (device.snmpDebug) {
								snmpLog.info("Received SupplyColor: " + color + " for Device: " + device.ipAddress + " ColorIndex: " + toner.colorIndex);
							}
							if (color.equals("")) {
								toner.tonerColor = TonerColors.black.getValue();
							} else {
								toner.tonerColor = TonerColors.getFromText(color).getValue();
							}
						} else {
							toner.tonerColor = TonerColors.black.getValue();
						}
					}

					// set toner color to black if no color was found
					if (toner.tonerColor == TonerColors.unknownColor.getValue()) {
						toner.tonerColor = TonerColors.black.getValue();
					}

					toner.isColorant = true;
				} else if (toner.colorIndex > 0) {
					toner.isColorant = false;
					request.resetOIDs();
					oid = deviceDefinition.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.colorIndex));

					if (ul != null) {
						if (!StringUtils.isNullOrEmpty(ul.oidTonerColor)) {
							oid = ul.oidTonerColor.replace("?", String.valueOf(prtMarkerIndex));
						} else if (!StringUtils.isNullOrEmpty(ul.tonerColor)) {
							oid = "";
							toner.tonerColor = TonerColors.get(ul.tonerColor).getValue();
						}
					}

					if (!StringUtils.isNullOrEmpty(oid)) {
						oid = request.addOID(oid);
						result = snmpAPI.snmpGet(request);
						if (result.getResultList().containsKey(oid)) {
							String color = result.getResultList().get(oid).getValue().trim().toLowerCase();
							if(snmpLog.getLevel() == Level.FINE) {
								snmpLog.fine("Received SupplyColor: " + color +" for Device: " + device.ipAddress + " SupplyIndex: " + toner.tonerIndex);
							}
							if (device.snmpDebug) {
								snmpLog.info("Received SupplyColor: " + color + " for Device: " + device.ipAddress + " ColorIndex: " + toner.colorIndex);
							}
							toner.tonerColor = TonerColors.getFromText(color).getValue();
						}
					}
				} else {
					toner.isColorant = false;
				}

				// Query Description, Material, Supply unit, type, serialno and max level
				request.resetOIDs();
				String oidTonerDescription = deviceDefinition.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String oidTonerFillingType = deviceDefinition.oidTonerFillingType.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String oidTonerUnitType = deviceDefinition.oidTonerSupplyUnit.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
				String oidTonerType = "";
				String oidTonerSN = "";
				String oidTonerMaxLevel = deviceDefinition.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));

				if (!StringUtils.isNullOrEmpty(deviceDefinition.oidTonerSerial)) {
					oidTonerSN = deviceDefinition.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
					// lexmark devices: only query serialno for colored supplies
					if (device.isManufacturer("lexmark") || deviceDefinition.isLexmarkBrand()) {
						if (!Toner.coloredTonerSet.contains(TonerTypes.get(toner.tonerType))) {
							oidTonerSN = "";
							toner.tonerSerialNo = "";
						}
					}
				}

				// fall back to custom definitions by color
				if (ul == null) {
					TonerColors tcolor = TonerColors.get(toner.tonerColor);
					if (tcolor != null) {
						ul = deviceDefinition.getCustomTonerLevel(tcolor.getName());
					}
				}

				if (ul != null) {
					if (!StringUtils.isNullOrEmpty(ul.oidTonerDescription)) {
						oidTonerDescription = ul.oidTonerDescription.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerDescription)) {
						oidTonerDescription = "";
						toner.tonerDescription = ul.tonerDescription;
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerFillingType)) {
						oidTonerFillingType = ul.oidTonerFillingType.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerFillingType)) {
						oidTonerFillingType = "";
						toner.tonerFillingType = FillingTypes.get(Integer.parseInt(ul.tonerFillingType)).getValue();
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerSupplyUnit)) {
						oidTonerUnitType = ul.oidTonerSupplyUnit.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerSupplyUnit)) {
						oidTonerUnitType = "";
						toner.tonerUnitType = TonerUnitTypes.get(Integer.parseInt(ul.tonerSupplyUnit)).getValue();
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerTyp)) {
						oidTonerType = ul.oidTonerTyp.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerTyp)) {
						oidTonerType = "";
						toner.tonerType = TonerTypes.get(Integer.parseInt(ul.tonerTyp)).getValue();
					}

					if (!StringUtils.isNullOrEmpty(ul.oidTonerSerial)) {
						oidTonerSN = ul.oidTonerSerial.replace("?", String.valueOf(prtMarkerIndex)).replace("*", String.valueOf(toner.tonerIndex));
					}

					/*
					 * Overwrite tonerMaxLevel only when we have a custom def.
					 */
					if (!StringUtils.isNullOrEmpty(ul.oidTonerMaxLevel)) {
						oidTonerMaxLevel = ul.oidTonerMaxLevel.replace("?", String.valueOf(prtMarkerIndex));
					} else if (!StringUtils.isNullOrEmpty(ul.tonerMaxLevel)) {
						oidTonerMaxLevel = "";
						toner.tonerMaxLevel = Integer.parseInt(ul.tonerMaxLevel);
					}

				}

				if (!StringUtils.isNullOrEmpty(oidTonerDescription)) {
					oidTonerDescription = request.addOID(oidTonerDescription);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerFillingType)) {
					oidTonerFillingType = request.addOID(oidTonerFillingType);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerUnitType)) {
					oidTonerUnitType = request.addOID(oidTonerUnitType);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerType)) {
					oidTonerType = request.addOID(oidTonerType);
				}
				
				if (!StringUtils.isNullOrEmpty(oidTonerSN)) {
					oidTonerSN = request.addOID(oidTonerSN);
				}

				if (!StringUtils.isNullOrEmpty(oidTonerMaxLevel)) {
					oidTonerMaxLevel = request.addOID(oidTonerMaxLevel);
				}

				result = snmpAPI.snmpGet(request);

				if (result.getResultList().containsKey(oidTonerDescription)) {
					String tonerDescription = getEncodedString(result.getResultList().get(oidTonerDescription).getByteValue(), device.printDevice.encoding, true);
					if (!StringUtils.isNullOrEmpty(tonerDescription)) {
						toner.tonerDescription = tonerDescription;

						// take the xerox serialno from the description
						if (device.isManufacturer("xerox")) {
							try {
								int idx = toner.tonerDescription.indexOf(";SN");
								if (idx > 0) {
									String serialNo = toner.tonerDescription.substring(idx + 1);
									if (!StringUtils.isNullOrEmpty(serialNo)) {
										if (!serialNo.toUpperCase().contains("SNUNKNOWN") && !serialNo.toUpperCase().startsWith("SN00000000000000")) {
											if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
												if (!toner.tonerSerialNo.equalsIgnoreCase(serialNo)) {
													snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", serialNo, device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
												}
											} else {
												snmpLog.info(String.format("New Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", serialNo, device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
											}
											toner.tonerSerialNo = serialNo;
										} else {
											snmpLog.warning(String.format("Invalid Supply SerialNo %s received for Device: %s/%s - %s/%s and Supply %d - %s", serialNo, device.name, device.ipAddress, device.manufacturer, device.model, toner.tonerIndex, toner.tonerDescription));
											if (toner.tonerSerialNo.toUpperCase().contains("SNUNKNOWN")) {
												toner.tonerSerialNo = "";
											}
										}
									}
								} else {
									toner.tonerSerialNo = "";
								}
							} catch (Exception e) {
								// ignore silently here
							}
						} // xerox end

						// clean description
						toner.tonerDescription = cleanTonerDescription(device, toner.tonerDescription);

						for (TonerColors col : TonerColors.values()) {
							// take the color of other colored supplies from the description
							if (toner.isOtherColoredSupply()) {
								if (toner.tonerDescription.toLowerCase().contains(col.getName().toLowerCase())) {
									toner.tonerColor = col.getValue();
									break;
								}
								// also match the german color name
								else if (toner.tonerDescription.toLowerCase().contains(TonerColors.translateColorStringToGerman(col.getName()))) {
									toner.tonerColor = col.getValue();
									break;
								}
							}
						}

					}
				}

				if (result.getResultList().containsKey(oidTonerFillingType)) {
					FillingTypes e = FillingTypes.get(result.getResultList().get(oidTonerFillingType).getValueAsInt(-1));
					if (e != null) {
						toner.tonerFillingType = e.getValue();
					}
				}

				if (result.getResultList().containsKey(oidTonerUnitType)) {
					TonerUnitTypes e = TonerUnitTypes.get(result.getResultList().get(oidTonerUnitType).getValueAsInt(-1));
					if (e != null) {
						toner.tonerUnitType = e.getValue();
					}
				}

				if (result.getResultList().containsKey(oidTonerType)) {
					TonerTypes e = TonerTypes.get(result.getResultList().get(oidTonerType).getValueAsInt(-1));
					if (e != null) {
						toner.tonerType = e.getValue();
					}
				}

				if (result.getResultList().containsKey(oidTonerMaxLevel)) {
					if ((toner.tonerMaxLevel > 0 && result.getResultList().get(oidTonerMaxLevel).getValueAsInt() > 0) || toner.tonerMaxLevel == -99999) {
						toner.tonerMaxLevel = result.getResultList().get(oidTonerMaxLevel).getValueAsInt();
					} else if (toner.tonerMaxLevel < 0 && result.getResultList().get(oidTonerMaxLevel).getValueAsInt() > 0) {
						toner.tonerMaxLevel = result.getResultList().get(oidTonerMaxLevel).getValueAsInt();
					}
				}

				try {
					if (result.getResultList().containsKey(oidTonerSN)) {
						toner.tonerSerialNo = result.getResultList().get(oidTonerSN).getValue();
						if (!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
							// Clean serialno String
							toner.tonerSerialNo = StringUtils.cleanMibString(toner.tonerSerialNo);
							// drop the serialno if the device returned the manufacturer instead
							if (toner.tonerSerialNo.equalsIgnoreCase(device.manufacturer)) {
								toner.tonerSerialNo = "";
							}
						}
					} else {
						// don't keep serialno that we may have had
						toner.tonerSerialNo = "";
					}
				} catch (Exception e) {
					AgentErrorHandler.handleException(snmpLog, e, device, true);
				}

				toner.updateTimestamp();

			}
			
			device.printDevice.toners.sortGeneral();
			
			if(successFlag) {
				device.printDevice.lastTonerUpdate = new Timestamp(new Date().getTime());
			}
			
		} finally {
			if (request != null && sessionFlag) {
				request.closeSession();
			}
			device.releaseWriteLock(snmpLog);
		}
		return successFlag;
	}
}
