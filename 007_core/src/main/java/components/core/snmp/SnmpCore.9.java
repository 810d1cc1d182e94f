package components.core.snmp;
import components.base.utils.StringUtils;
import components.base.utils.TraceUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.CounterIndex;
import components.core.device.definition.DefinitionCache;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.CounterTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.manager.ConfigManager;
import components.core.snmp.counteridx.CounterIdxSnmp;
import components.core.snmp.counteridx.sharp.CounterIdxSharp;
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

public class SnmpCore {
	private Logger snmpLog = null;
	private SnmpAPI snmpAPI;

	/**
	 * Get printer/mfp counters
	 * 
	 * @param device  - device object
	 * @param request - the request context to use
	 * @param reCtx   - true if re-try context invocation step
	 * @return boolean
	 * @throws Exception
	 */
	public boolean getDevicePrintCounters(NetworkDevice device, SnmpRequest request, boolean reCtx)
			throws UnknownHostException, SnmpException, Exception {
		boolean sessionFlag = false;
		boolean successFlag = true;
		boolean useTotalOids = false;

		// --- Trace current method.
		if (snmpLog.getLevel() == Level.FINE) {
			snmpLog.fine("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}

		// --- Log in info channel only if in debugging mode.
		if (device.snmpDebug) {
			snmpLog.info("Executing " + TraceUtils.getMethodName(0) + " for Device: " + device.ipAddress);
		}
		try {
			if (request == null) {
				request = getNewRequest(device);
				sessionFlag = true;
			}

			// --- Load the device definition for this device
			DeviceDefinition deviceDefinition = DefinitionCache.getInstance(ConfigManager.getCurrentConfig().getAgentId())
					.getDeviceDefinition(device);

			// --- Obtain numeric Printer index value to be used if an OID
			// contains questionmark (?) as index character
			int prtMarkerIndex = device.mainDeviceIndex;
			if (!StringUtils.isNullOrEmpty(deviceDefinition.prtMarkerIndex)) {
				prtMarkerIndex = Integer.parseInt(deviceDefinition.prtMarkerIndex);
			}

			// --- Check if to force update of device internal counters
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidForceCounterUpdate)) {
				request.addOID(deviceDefinition.oidForceCounterUpdate);
				snmpAPI.snmpGet(request);
			}

			// --- Determine the counter index context
			CounterIndex ctx = CounterIndex.getCounterIndex(snmpAPI, request, device, deviceDefinition);

			// --- Determine the A3 counter mode
			request.resetOIDs();
			if (deviceDefinition.oidA3CounterMode != null
					&& !StringUtils.isNullOrEmpty(deviceDefinition.oidA3CounterMode.oid)) {
				String a3Oid = request.addOID(deviceDefinition.oidA3CounterMode.oid);
				SnmpResult result = snmpAPI.snmpGet(request);
				if (result.getResultList().containsKey(a3Oid)) {
					if (deviceDefinition.oidA3CounterMode.a3CounterDoubleInt.intValue() != -99999
							&& deviceDefinition.oidA3CounterMode.a3CounterSingleInt.intValue() != -99999) {
						if (((SnmpPDU) result.getResultList().get(a3Oid)).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt
								.intValue()) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								useTotalOids = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else if (((SnmpPDU) result.getResultList().get(a3Oid)).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterSingleInt
								.intValue()) {
							useTotalOids = false;
							device.printDevice.a3CounterMode = A3CounterMode.singleCount.getValue();
						} else {
							useTotalOids = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					} else if (deviceDefinition.oidA3CounterMode.a3CounterDoubleInt.intValue() != -99999) {
						if (((SnmpPDU) result.getResultList().get(a3Oid)).getValueAsInt() == deviceDefinition.oidA3CounterMode.a3CounterDoubleInt
								.intValue()) {
							if (deviceDefinition.oidA3CounterMode.forceTotalOids) {
								useTotalOids = true;
							}
							device.printDevice.a3CounterMode = A3CounterMode.doubleCount.getValue();
						} else {
							useTotalOids = false;
							device.printDevice.a3CounterMode = A3CounterMode.unknown.getValue();
						}
					}
				}
			}
			request.resetOIDs();

			// --- If OID-Counter-pointer is set, counters are read through the pointer
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidCounterPointer)) {
				return this.getDevicePrintCountersFromPointer(device, request, deviceDefinition);
			}

			// --- Setup individual OID requests for the basic counters
			OidRequestList oid1 = new OidRequestList(device, request,
					deviceDefinition.oidPrtLifeCount.replace("?", String.valueOf(prtMarkerIndex)));
			OidRequestList oid2 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterMono));
			OidRequestList oid3 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColor));
			OidRequestList oid4 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierMono));
			OidRequestList oid5 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColor));
			OidRequestList oid6 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxMono));
			OidRequestList oid7 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColor));
			OidRequestList oid8 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidScannerCopier));
			OidRequestList oid9 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidScannerFax));
			OidRequestList oid10 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidScannerOther));
			OidRequestList oid11 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidDuplex));
			OidRequestList oid12 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidStapples));
			OidRequestList oid13t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesA3));
			OidRequestList oid13 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoA3));
			OidRequestList oid14 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3));
			OidRequestList oid15t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesA4));
			OidRequestList oid15 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoA4));
			OidRequestList oid16 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4));
			OidRequestList oid17t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesA5));
			OidRequestList oid17 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoA5));
			OidRequestList oid18 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5));
			OidRequestList oid19t = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesOther));
			OidRequestList oid19 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesMonoOther));
			OidRequestList oid20 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOther));

			// --- Additional OID requests for color level counters
			OidRequestList oid21 = null;
			OidRequestList oid22 = null;
			OidRequestList oid23 = null;
			OidRequestList oid24 = null;
			OidRequestList oid25 = null;
			OidRequestList oid26 = null;
			OidRequestList oid27 = null;
			OidRequestList oid28 = null;
			OidRequestList oid29 = null;
			OidRequestList oid30 = null;
			OidRequestList oid31 = null;
			OidRequestList oid32 = null;
			OidRequestList oid33 = null;
			OidRequestList oid34 = null;
			OidRequestList oid35 = null;
			OidRequestList oid36 = null;
			OidRequestList oid37 = null;
			OidRequestList oid38 = null;
			OidRequestList oid39 = null;
			OidRequestList oid40 = null;
			OidRequestList oid41 = null;
			OidRequestList oid42 = null;
			OidRequestList oid43 = null;
			OidRequestList oid44 = null;
			OidRequestList oid45 = null;
			OidRequestList oid46 = null;
			OidRequestList oid47 = null;
			OidRequestList oid48 = null;

			// --- Detailed color level OIDs (levels 0-3) for print, copy, fax and page formats
			// Fetch only if counters for level breakdown are desired
			if (device.isFetchColorLevelCounters()) {
				oid21 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel1));
				oid22 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel2));
				oid23 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel3));
				oid24 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPrinterColorLevel0));
				oid25 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel1));
				oid26 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel2));
				oid27 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel3));
				oid28 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidCopierColorLevel0));
				oid29 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel1));
				oid30 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel2));
				oid31 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel3));
				oid32 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidFaxColorLevel0));
				oid33 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level1));
				oid34 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level2));
				oid35 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level3));
				oid36 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA3Level0));
				oid37 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level1));
				oid38 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level2));
				oid39 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level3));
				oid40 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA4Level0));
				oid41 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level1));
				oid42 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level2));
				oid43 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level3));
				oid44 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorA5Level0));
				oid45 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel1));
				oid46 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel2));
				oid47 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel3));
				oid48 = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidPagesColorOtherLevel0));
			}

			// --- Additional total counter OIDs
			String oidT = "";
			String oidPT = "";

			// --- Total mono/color OIDs, if total OIDs are to be used
			OidRequestList oidTM = null;
			OidRequestList oidTC = null;
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs() || useTotalOids) {
				oidTM = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidTotalMono));
				oidTC = new OidRequestList(device, request, ctx.prepareOid(deviceDefinition.oidTotalColor));
			}

			// --- Check if to obtain total counters from extra OIDs
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidTotal)) {
				oidT = request.addOID(
						ctx.prepareOid(deviceDefinition.oidTotal.replace("?", String.valueOf(prtMarkerIndex))));
			}
			if (!StringUtils.isNullOrEmpty(deviceDefinition.oidPagesTotal)) {
				oidPT = request.addOID(ctx.prepareOid(
						deviceDefinition.oidPagesTotal.replace("?", String.valueOf(prtMarkerIndex))));
			}

			// --- Perform request
			SnmpResult result = this.snmpAPI.snmpGet(request);

			// ---Parse request results
			PrintCounter c = new PrintCounter();
			c.deviceId = device.deviceId;
			c.counterType = CounterTypes.ReadOut.getValue();

			// --- Basic counters
			oid1.fillResults(result);
			c.lifeCount = oid1.calcResult();
			oid2.fillResults(result);
			c.printerMono = oid2.calcResult();
			oid3.fillResults(result);
			c.printerColor = oid3.calcResult();
			oid4.fillResults(result);
			c.copierMono = oid4.calcResult();
			oid5.fillResults(result);
			c.copierColor = oid5.calcResult();
			oid6.fillResults(result);
			c.faxMono = oid6.calcResult();
			oid7.fillResults(result);
			c.faxColor = oid7.calcResult();
			oid8.fillResults(result);
			c.scannerCopier = oid8.calcResult();
			oid9.fillResults(result);
			c.scannerFax = oid9.calcResult();
			oid10.fillResults(result);
			c.scannerOther = oid10.calcResult();
			oid11.fillResults(result);
			c.duplex = oid11.calcResult();
			oid12.fillResults(result);
			c.stapples = oid12.calcResult();
			oid13t.fillResults(result);
			c.pagesTotalA3 = oid13t.calcResult();
			oid13.fillResults(result);
			c.pagesMonoA3 = oid13.calcResult();
			oid14.fillResults(result);
			c.pagesColorA3 = oid14.calcResult();
			oid15t.fillResults(result);
			c.pagesTotalA4 = oid15t.calcResult();
			oid15.fillResults(result);
			c.pagesMonoA4 = oid15.calcResult();
			oid16.fillResults(result);
			c.pagesColorA4 = oid16.calcResult();
			oid17t.fillResults(result);
			c.pagesTotalA5 = oid17t.calcResult();
			oid17.fillResults(result);
			c.pagesMonoA5 = oid17.calcResult();
			oid18.fillResults(result);
			c.pagesColorA5 = oid18.calcResult();
			oid19t.fillResults(result);
			c.pagesTotalOther = oid19t.calcResult();
			oid19.fillResults(result);
			c.pagesMonoOther = oid19.calcResult();
			oid20.fillResults(result);
			c.pagesColorOther = oid20.calcResult();

			// --- Extended (color level) counters
			if (device.isFetchColorLevelCounters()) {
				oid21.fillResults(result);
				c.printerColorLevel1 = oid21.calcResult();
				oid22.fillResults(result);
				c.printerColorLevel2 = oid22.calcResult();
				oid23.fillResults(result);
				c.printerColorLevel3 = oid23.calcResult();
				oid24.fillResults(result);
				c.printerColorLevel0 = oid24.calcResult();
				oid25.fillResults(result);
				c.copierColorLevel1 = oid25.calcResult();
				oid26.fillResults(result);
				c.copierColorLevel2 = oid26.calcResult();
				oid27.fillResults(result);
				c.copierColorLevel3 = oid27.calcResult();
				oid28.fillResults(result);
				c.copierColorLevel0 = oid28.calcResult();
				oid29.fillResults(result);
				c.faxColorLevel1 = oid29.calcResult();
				oid30.fillResults(result);
				c.faxColorLevel2 = oid30.calcResult();
				oid31.fillResults(result);
				c.faxColorLevel3 = oid31.calcResult();
				oid32.fillResults(result);
				c.faxColorLevel0 = oid32.calcResult();
				oid33.fillResults(result);
				c.pagesColorA3Level1 = oid33.calcResult();
				oid34.fillResults(result);
				c.pagesColorA3Level2 = oid34.calcResult();
				oid35.fillResults(result);
				c.pagesColorA3Level3 = oid35.calcResult();
				oid36.fillResults(result);
				c.pagesColorA3Level0 = oid36.calcResult();
				oid37.fillResults(result);
				c.pagesColorA4Level1 = oid37.calcResult();
				oid38.fillResults(result);
				c.pagesColorA4Level2 = oid38.calcResult();
				oid39.fillResults(result);
				c.pagesColorA4Level3 = oid39.calcResult();
				oid40.fillResults(result);
				c.pagesColorA4Level0 = oid40.calcResult();
				oid41.fillResults(result);
				c.pagesColorA5Level1 = oid41.calcResult();
				oid42.fillResults(result);
				c.pagesColorA5Level2 = oid42.calcResult();
				oid43.fillResults(result);
				c.pagesColorA5Level3 = oid43.calcResult();
				oid44.fillResults(result);
				c.pagesColorA5Level0 = oid44.calcResult();
				oid45.fillResults(result);
				c.pagesColorOtherLevel1 = oid45.calcResult();
				oid46.fillResults(result);
				c.pagesColorOtherLevel2 = oid46.calcResult();
				oid47.fillResults(result);
				c.pagesColorOtherLevel3 = oid47.calcResult();
				oid48.fillResults(result);
				c.pagesColorOtherLevel0 = oid48.calcResult();
			}

			// --- Extended T counters
			if (device.isFetchExtendedCounters()) {
				this.getDeviceTCounters(device, c, request);
			}

			// --- Index-Pointer - numeric values 'hidden' behind an index need additional
			// requests to the printer
			if ((deviceDefinition.oidPrinterMonoIdx != null)
					|| (deviceDefinition.oidPrinterColorIdx != null)
					|| (deviceDefinition.oidFaxMonoIdx != null)) {

				// - Determine the right Index Type
				int type = 0;
				if (deviceDefinition.oidPrinterMonoIdx != null) {
					type = deviceDefinition.oidPrinterMonoIdx.idxType;
				}
				if (deviceDefinition.oidPrinterColorIdx != null) {
					type = deviceDefinition.oidPrinterColorIdx.idxType;
				}
				if (deviceDefinition.oidFaxMonoIdx != null) {
					type = deviceDefinition.oidFaxMonoIdx.idxType;
				}
				if (type == 0) {
					CounterIdxSnmp.getPageCounters(this.snmpAPI, device, request, deviceDefinition, c);
				} else if (type == 1) {
					CounterIdxSharp.getPageCounters(this.snmpAPI, device, request, deviceDefinition, c);
				}
			}

			// - Separate counters by paper format
			if ((deviceDefinition.oidPagesMonoA4Idx != null)
					|| (deviceDefinition.oidPagesColorA4Idx != null)) {
				// - (always standard Index Type)
				CounterIdxSnmp.getPageFormatCounters(this.snmpAPI, device, request, deviceDefinition, c);
			}

			// - Separate scan counters (Other, Fax & Copier)
			if ((deviceDefinition.oidScannerOtherIdx != null)
					|| (deviceDefinition.oidScannerFaxIdx != null)
					|| (deviceDefinition.oidScannerCopierIdx != null)) {
				// - Determine the right Index Type
				int type = 0;
				if (deviceDefinition.oidScannerOtherIdx != null) {
					type = deviceDefinition.oidScannerOtherIdx.idxType;
				}
				if (deviceDefinition.oidScannerFaxIdx != null) {
					type = deviceDefinition.oidScannerFaxIdx.idxType;
				}
				if (deviceDefinition.oidScannerCopierIdx != null) {
					type = deviceDefinition.oidScannerCopierIdx.idxType;
				}
				if (type == 0) {
					CounterIdxSnmp.getScanCounters(this.snmpAPI, device, request, deviceDefinition, c);
				} else if (type == 1) {
					CounterIdxSharp.getScanCounters(this.snmpAPI, device, request, deviceDefinition, c);
				}
			}

			// --- Update counter date, check date and timestamp
			c.updateCounterDate();
			c.updateCheckDate();
			c.updateTimestamp();

			// --- Calculate totals
			c.calculateTotals(deviceDefinition);

			// --- Replace totals with total OID values if activated
			if (ConfigManager.getCurrentConfig().getSnmpConfig().isUseTotalOIDs() || useTotalOids) {
				oidTM.fillResults(result);
				long totalMono = oidTM.calcResult();
				if (totalMono != -99999) {
					c.totalMono = totalMono;
				}

				oidTC.fillResults(result);
				long totalColor = oidTC.calcResult();
				if (totalColor != -99999) {
					c.totalColor = totalColor;
				}

				// --- Recalulate total using new OID-retrieved values
				if ((totalMono != -99999) || (totalColor != -99999)) {
					c.calculateOIDTotal();
				}
			}

			// --- Parse total oids if set, gets the number directly from the result
			if (result.getResultList().containsKey(oidT)) {
				c.total = ((SnmpPDU) result.getResultList().get(oidT)).getValueAsLong();
			}
			if (result.getResultList().containsKey(oidPT)) {
				c.pagesTotalA4 = ((SnmpPDU) result.getResultList().get(oidPT)).getValueAsLong();
			}

			// --- Validate ctx index is not corrupt - retry count if wrong value is obtained
			if (!reCtx && (ctx.validateCtx(c) == false)) {
				ctx.resetCtx(device);
				return this.getDevicePrintCounters(device, request, true);
			}

			// --- Canon devices without a total: retry once with the "T" definition file,
			// switch back to "auto" if that did not help either
			if (device.isManufacturer("canon") && !deviceDefinition.isScanner() && c.total <= 0) {
				String detectedName = DeviceDefinition.getDefinitionFileName(device.manufacturer, device.model,
						ConfigManager.getCurrentConfig().getAgentId());
				if (device.printDevice.detectedDefinitionFile.equalsIgnoreCase(detectedName)
						&& device.printDevice.deviceDefinitionFile.equalsIgnoreCase("auto")) {
					device.printDevice.deviceDefinitionFile = detectedName + "T";

					return this.getDevicePrintCounters(device, request, false);
				} else if (device.printDevice.deviceDefinitionFile.equalsIgnoreCase(detectedName + "T")) {
					device.printDevice.deviceDefinitionFile = "auto";
				}
			}

			// --- Store counter on the device
			try {
				device.getWriteLock(this.snmpLog);
				device.printDevice.counters.addMaxCounter(c);

				// --- Log counter check issues
				if (c.total <= 0 && !((deviceDefinition.isScanner() || deviceDefinition.isScannerVBM())
						&& c.scannerTotal > 0)) {
					this.snmpLog.warning(String.format("Unable to receive Counters for Device: %s/%s - %s/%s", device.name, device.ipAddress,
							device.manufacturer, device.model));
					device.trackingWarningFlags |= TrackingWarningFlags.Counters.getValue();
					successFlag &= false;
				} else {
					device.trackingWarningFlags &= ~TrackingWarningFlags.Counters.getValue();
				}
				device.printDevice.lastCounterUpdate = new Timestamp(new Date().getTime());

			} // end try
			finally {
				device.releaseWriteLock(this.snmpLog);
			}
		} // end try
		finally {
			if ((request != null) && sessionFlag) {
				request.closeSession();
			}
		}

		// --- Return success flag
		return successFlag;
	}

}
