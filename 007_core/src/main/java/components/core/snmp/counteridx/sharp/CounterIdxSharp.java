/*
 * Reads indexed counters from a device over SNMP and writes them into a PrintCounter. Each method
 * takes an OID template from the DeviceDefinition, fills in row, cell and column numbers, and
 * reads a type column and a value column per cell. It adds up the value of every cell whose type
 * text contains the configured lookup text. The shared SnmpRequest is cleared and refilled for
 * each cell, so callers should not rely on its OIDs afterwards. SNMP failures propagate as
 * exceptions.
 */
package components.core.snmp.counteridx.sharp;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DeviceDefinition;
import components.core.handler.LogHandler;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

public class CounterIdxSharp {

	public static void getPageCounters(
		SnmpAPI snmpAPI, 
		final NetworkDevice device, 
		SnmpRequest snmpRequest, 
		final DeviceDefinition deviceDefinition, 
		PrintCounter pageCounter
	) throws SnmpException, Exception {
		String oid, oidIdx, oidValue;
		SnmpPDU idxPDU, valuePDU;
		SnmpResult result;
		boolean found;

		// Getting INDEX Faxmono counter
		if (deviceDefinition.oidFaxMonoIdx != null) {
			if(device.snmpDebug) {
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidFaxMonoIdx: for Device: "+device.ipAddress);
			}
			// Starts at zero because matching cells are added together rather than overwritten.
			pageCounter.faxMono = 0L;
			
			found = false;
			
			// Every row in lookupRange is crossed with every cell in assignCells, so two rows and
			// three cells cost six separate SNMP gets.
			for(int r : deviceDefinition.oidFaxMonoIdx.lookupRange) {
				for(int c : deviceDefinition.oidFaxMonoIdx.assignCells) {
					oid = deviceDefinition.oidFaxMonoIdx.oid;
					// Placeholders are filled in order: with template "1.3.6.*.#.?", r=2, c=5,
					// typeCol=1 and valCol=3, the type OID becomes "1.3.6.2.5.1" and the value OID
					// "1.3.6.2.5.3".
					oid = oid.replace(".*", "."+String.valueOf(r)); // range
					oid = oid.replace(".#", "."+String.valueOf(c)); // cell
					
					// Clears the previous cell's OIDs so each get asks for exactly this cell's
					// type and value.
					snmpRequest.resetOIDs();
					oidIdx   = snmpRequest.addOID(oid.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxMonoIdx.typeCol))); // type
					oidValue = snmpRequest.addOID(oid.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxMonoIdx.valCol))); // value
					
					result = snmpAPI.snmpGet(snmpRequest);

					// A cell counts only if the device answered both OIDs; a missing answer is
					// skipped, not treated as zero.
					if(result.getResultList().containsKey(oidIdx) && result.getResultList().containsKey(oidValue)) {
						idxPDU = result.getResultList().get(oidIdx);
						valuePDU = result.getResultList().get(oidValue);

						// Substring match, so any type text that contains lookupText qualifies and
						// several cells can add to the total.
						if( !StringUtils.isNullOrEmpty(idxPDU.getValue()) && idxPDU.getValue().contains(deviceDefinition.oidFaxMonoIdx.lookupText)) {
							pageCounter.faxMono += valuePDU.getValueAsLong();
							found = true;
						}
					}
				}
			}

			if(!found) {
				// The -99999 marker tells later code that no cell matched, as opposed to a real
				// count of zero.
				pageCounter.faxMono = -99999L;
			}
			
		}			
	}

	public static void getScanCounters(
		SnmpAPI snmpAPI, 
		final NetworkDevice device, 
		SnmpRequest snmpRequest, 
		final DeviceDefinition deviceDefinition, 
		PrintCounter pageCounter
	) throws SnmpException, Exception {
		String oid, oidIdx, oidValue;
		SnmpPDU idxPDU, valuePDU;
		SnmpResult result;
		boolean found;

		// Getting INDEX Scancounter counter
		if (deviceDefinition.oidScannerOtherIdx != null) {
			if(device.snmpDebug) {
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidScannerOtherIdx: for Device: "+device.ipAddress);
			}
			// Same row, cell and column scheme as the fax counter, summed into scannerOther.
			pageCounter.scannerOther = 0L;
			
			found = false;
			
			for(int r : deviceDefinition.oidScannerOtherIdx.lookupRange) {
				for(int c : deviceDefinition.oidScannerOtherIdx.assignCells) {
					oid = deviceDefinition.oidScannerOtherIdx.oid;
					oid = oid.replace(".*", "."+String.valueOf(r)); // range
					oid = oid.replace(".#", "."+String.valueOf(c)); // cell
					
					snmpRequest.resetOIDs();
					oidIdx   = snmpRequest.addOID(oid.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerOtherIdx.typeCol))); // type
					oidValue = snmpRequest.addOID(oid.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerOtherIdx.valCol))); // value
					
					result = snmpAPI.snmpGet(snmpRequest);

					if(result.getResultList().containsKey(oidIdx) && result.getResultList().containsKey(oidValue)) {
						idxPDU = result.getResultList().get(oidIdx);
						valuePDU = result.getResultList().get(oidValue);

						if( !StringUtils.isNullOrEmpty(idxPDU.getValue()) && idxPDU.getValue().contains(deviceDefinition.oidScannerOtherIdx.lookupText)) {
							pageCounter.scannerOther += valuePDU.getValueAsLong();
							found = true;
						}
					}
				}
			}

			if(!found) {
				// No cell matched the lookup text, so the same -99999 marker is set.
				pageCounter.scannerOther = -99999L;
			}
			
		}			
	}

}
