/*
 * Reads page, paper-format and scan counters from a network device by walking SNMP table columns
 * and adding up value-column cells whose rows pass one to three column filters. For each
 * configured counter definition, the public methods build column OIDs from the definition's OID
 * template. They walk a type column, an optional second type column, an optional size column and a
 * value column, then pass the walk results to a buildResultSum overload that writes one long into
 * a PrintCounter field. Walk results and their OID prefixes sit in local variables that every
 * block of a call shares. A later counter whose column resolves to the OID already walked for that
 * role reuses the earlier walk instead of querying again. A counter whose filters add no row gets
 * the sentinel -99999, which getScanCounters uses to retry with a fallback type list.
 */
package components.core.snmp.counteridx;

import components.base.log.LogManager;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.definition.DeviceDefinition;
import components.core.handler.LogHandler;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no instance state. The only static field is the compiled index pattern. Every walk result
 * and cache prefix is a local variable of the public method that uses it, so nothing carries over
 * from one call to the next. The SnmpRequest passed in is shared with the caller: each method
 * resets it and adds a column before every walk, so after a call it holds whatever column was
 * added last.
 */
public class CounterIdxSnmp {

	/**
	 * Captures everything after the last dot of an OID number, because the greedy leading .* takes
	 * as much as it can before the final literal dot; for 1.2.3.4.17, group(1) is 17. That
	 * trailing component is the row index used to pair cells of different columns. A cell in
	 * another column is found only when that column's prefix, a dot and this component together
	 * equal the cell's full OID.
	 */
	private static Pattern indexPattern = Pattern.compile("^.*\\.(.*$)");
		
	/**
	 * Fills the per-function page counters: printer, copier and fax in mono and colour, duplex and
	 * stapples, plus three colour-level counters when the device enables them. A block is skipped
	 * when its definition is null, which leaves that counter field as it was. Otherwise it walks
	 * the type column, then the size column if sizeCol > 0 and the second type column if typeCol2
	 * > 0, then the value column, and sums through the 13-argument buildResultSum. A failed walk
	 * throws out of the method and leaves the fields already assigned in place.
	 */
	public static void getPageCounters(SnmpAPI snmpAPI, NetworkDevice device, SnmpRequest request, DeviceDefinition deviceDefinition, PrintCounter counter) throws SnmpException, Exception{

		// Prefixes returned by addOID for the last walk of each column role. Each one is both the
		// cache key that decides whether a new walk is needed and the key prefix that
		// buildResultSum puts in front of a row index. A prefix changes only when a walk of its
		// role runs, so after a block it may still describe a column walked by an earlier block.
		String oidSizeLast = "";
		String oidTypeLast = "";
		String oidType2Last = "";
		String oidValueLast = "";
		
		// Walk results per role, shared by every block below. Each result is updated together with
		// its prefix above, so a result and its prefix always describe the same walk. A block that
		// skips a walk, because of a cache hit or a non-positive sizeCol or typeCol2, passes the
		// earlier result on to buildResultSum.
		SnmpResult sizes = null;
		SnmpResult flags = null;
		SnmpResult flags2 = null;
		SnmpResult values = null;
		
		// printerMono block. Every later block repeats this walk-then-sum sequence against its own
		// definition, and writes its sum to a different counter field.
		if(deviceDefinition.oidPrinterMonoIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidPrinterMonoIdx: for Device: "+device.ipAddress);
			
			// Resets the request's OID list before a column is added. Every walk in this class
			// does this, so each walk is made for one column at a time.
			request.resetOIDs();
			// Builds the column OID from the definition's template with literal, non-regex
			// String.replace calls: .* is removed, then .? becomes a dot followed by the column
			// number. For template 1.2.3.?.* and typeCol 4 this gives 1.2.3.? and then 1.2.3.4.
			// Every occurrence of each marker is replaced.
			String oidType = deviceDefinition.oidPrinterMonoIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterMonoIdx.typeCol));
			
			// Skips the walk when this column resolves to the same string that addOID returned for
			// the type role's last walk, and keeps flags from the earlier block. In the
			// printerMono block, oidTypeLast is still empty.
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				// The value addOID returns, not the template, becomes both the cache key and the
				// prefix that buildResultSum joins with a dot and a row index to look up cells. So
				// it must match the OID form the walk uses as keys in its result list.
				oidTypeLast = request.addOID(oidType);
				// Walks the single column just added. buildResultSum reads the result list as a
				// map from full cell OID to SnmpPDU, through values(), containsKey and get.
				flags = snmpAPI.snmpWalk(request);
				// With snmpDebug set, every walk in these debug-logged blocks dumps its full
				// result list to the SNMP log, so the raw cells behind a sum can be checked.
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// The size column is optional here. With sizeCol zero or below, no size walk runs, and
			// sizes and oidSizeLast keep whatever an earlier block stored, or null and empty if no
			// block has walked one yet.
			if(deviceDefinition.oidPrinterMonoIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidPrinterMonoIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterMonoIdx.sizeCol));
				
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			// Second type column, also optional. If this walk is skipped, flags2 can still hold an
			// earlier block's walk. buildResultSum applies the second filter only when both the
			// result and this definition's assignTypes2 are non-null, so whether that filter
			// applies depends on assignTypes2.
			if(deviceDefinition.oidPrinterMonoIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPrinterMonoIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterMonoIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			// The value column is walked, or reused on a cache hit, in every block. Its cells are
			// what buildResultSum adds up, looked up by the row index taken from the type cells.
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPrinterMonoIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterMonoIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// Argument slots of the 13-argument overload. flags with assignTypes is the first
			// filter, flags2 with assignTypes2 is the second, and sizes with assignSizes is the
			// third, keyed by oidType2Last and oidSizeLast. substractSizes and multiplySizes are
			// checked against the code of the innermost filter reached.
			counter.printerMono = buildResultSum(flags, flags2, sizes, values, 
												deviceDefinition.oidPrinterMonoIdx.assignTypes,
												deviceDefinition.oidPrinterMonoIdx.assignTypes2,
												deviceDefinition.oidPrinterMonoIdx.assignSizes, 
												deviceDefinition.oidPrinterMonoIdx.substractSizes,
												deviceDefinition.oidPrinterMonoIdx.multiplySizes,
												oidType2Last,
												oidSizeLast,
												oidValueLast,
												device.snmpDebug);
		}
		
		// copierMono block. If the copier definition resolves a role's column to the same OID as
		// printerMono, the printer block's walk is reused with the copier's allowed lists. One
		// column walk can therefore feed several counters with different codes selected.
		if(deviceDefinition.oidCopierMonoIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidCopierMonoIdx: for Device: "+device.ipAddress);
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidCopierMonoIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierMonoIdx.typeCol));
			
			// Example: printerMono and copierMono share template 1.2.3.?.* and typeCol 4, and
			// getOIDNumber returns the string that addOID returned for the printer walk. The
			// comparison is then equal, no walk runs, and the copier sum reads the printer block's
			// flags.
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// A copier definition with no size column reuses sizes from the printer block if one
			// was walked. That result filters rows only when assignSizes is non-null and the
			// second filter is active.
			if(deviceDefinition.oidCopierMonoIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidCopierMonoIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierMonoIdx.sizeCol));
				
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			if(deviceDefinition.oidCopierMonoIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidCopierMonoIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierMonoIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidCopierMonoIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierMonoIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// copierMono becomes -99999, not zero, when no row was added. This keeps a counter
			// with no matching rows apart from one whose matching rows sum to zero.
			counter.copierMono = buildResultSum(flags, flags2, sizes, values, 
												deviceDefinition.oidCopierMonoIdx.assignTypes,
												deviceDefinition.oidCopierMonoIdx.assignTypes2,
												deviceDefinition.oidCopierMonoIdx.assignSizes, 
												deviceDefinition.oidCopierMonoIdx.substractSizes,
												deviceDefinition.oidCopierMonoIdx.multiplySizes,
												oidType2Last,
												oidSizeLast,
												oidValueLast,
												device.snmpDebug);
		}
		
		// faxMono block, same sequence. An exception from one of its walks leaves printerMono and
		// copierMono already written and the later fields unchanged.
		if(deviceDefinition.oidFaxMonoIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidFaxMonoIdx: for Device: "+device.ipAddress);
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidFaxMonoIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxMonoIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			if(deviceDefinition.oidFaxMonoIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidFaxMonoIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxMonoIdx.sizeCol));
								
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			if(deviceDefinition.oidFaxMonoIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidFaxMonoIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxMonoIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidFaxMonoIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxMonoIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// Passes the prefixes that the walks in this method produced last. Because each prefix
			// changes only together with its result, they always belong to the SnmpResult objects
			// passed beside them.
			counter.faxMono = buildResultSum(flags, flags2, sizes, values, 
											deviceDefinition.oidFaxMonoIdx.assignTypes,
											deviceDefinition.oidFaxMonoIdx.assignTypes2,
											deviceDefinition.oidFaxMonoIdx.assignSizes, 
											deviceDefinition.oidFaxMonoIdx.substractSizes,
											deviceDefinition.oidFaxMonoIdx.multiplySizes,
											oidType2Last,
											oidSizeLast,
											oidValueLast,
											device.snmpDebug);
		}
		
		// printerColor block. Its walks may hit the caches filled by the mono blocks, because the
		// cache is keyed only on the resolved OID and not on which counter asked.
		if(deviceDefinition.oidPrinterColorIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidPrinterColorIdx: for Device: "+device.ipAddress);
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidPrinterColorIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			if(deviceDefinition.oidPrinterColorIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidPrinterColorIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorIdx.sizeCol));
				
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			if(deviceDefinition.oidPrinterColorIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPrinterColorIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorIdx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPrinterColorIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}

			// A row that passes all three filters adds the value cell at valueOid plus the row
			// index, doubled when its size code is in multiplySizes. If assignSizes is null, the
			// size column is not consulted and the second type code decides the multiplier and
			// subtraction.
			counter.printerColor = buildResultSum(flags, flags2, sizes, values, 
												deviceDefinition.oidPrinterColorIdx.assignTypes,
												deviceDefinition.oidPrinterColorIdx.assignTypes2,
												deviceDefinition.oidPrinterColorIdx.assignSizes, 
												deviceDefinition.oidPrinterColorIdx.substractSizes,
												deviceDefinition.oidPrinterColorIdx.multiplySizes,
												oidType2Last,
												oidSizeLast,
												oidValueLast,
												device.snmpDebug);
		}
		
		// copierColor block. It reads only deviceDefinition.oidCopierColorIdx, so its walks differ
		// from earlier blocks only where its template or column numbers differ.
		if(deviceDefinition.oidCopierColorIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidCopierColorIdx: for Device: "+device.ipAddress);
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidCopierColorIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierColorIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			if(deviceDefinition.oidCopierColorIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidCopierColorIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierColorIdx.sizeCol));
				
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			if(deviceDefinition.oidCopierColorIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidCopierColorIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierColorIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidCopierColorIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidCopierColorIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}

			// Example: rows 1 and 2 pass the filters with values 500 and 40 and size codes 5 and
			// 7. With multiplySizes [7] and substractSizes null, the sum is 500 + 40*2 = 580.
			counter.copierColor = buildResultSum(flags, flags2, sizes, values, 
													deviceDefinition.oidCopierColorIdx.assignTypes,
													deviceDefinition.oidCopierColorIdx.assignTypes2,
													deviceDefinition.oidCopierColorIdx.assignSizes, 
													deviceDefinition.oidCopierColorIdx.substractSizes,
													deviceDefinition.oidCopierColorIdx.multiplySizes,
													oidType2Last,
													oidSizeLast,
													oidValueLast,
													device.snmpDebug);
		}
		
		// faxColor block, same four-role sequence. Its size and second type walks are optional,
		// while its type and value walks always run unless the cache matches.
		if(deviceDefinition.oidFaxColorIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidFaxColorIdx: for Device: "+device.ipAddress);
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidFaxColorIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxColorIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			if(deviceDefinition.oidFaxColorIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidFaxColorIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxColorIdx.sizeCol));
								
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			if(deviceDefinition.oidFaxColorIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidFaxColorIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxColorIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidFaxColorIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidFaxColorIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// Example with subtraction: values 900 and 100 with size codes 5 and 6, and
			// substractSizes [6], give 900 - 100 = 800. If only the code-6 row had matched, the
			// result would be -99999, because subtracted rows do not mark the sum as found.
			counter.faxColor = buildResultSum(flags, flags2, sizes, values, 
														deviceDefinition.oidFaxColorIdx.assignTypes,
														deviceDefinition.oidFaxColorIdx.assignTypes2,
														deviceDefinition.oidFaxColorIdx.assignSizes,
														deviceDefinition.oidFaxColorIdx.substractSizes,
														deviceDefinition.oidFaxColorIdx.multiplySizes,
														oidType2Last,
														oidSizeLast,
														oidValueLast,
														device.snmpDebug);
		}
		
		// duplex block. The caches are compared per role, so a duplex definition that shares only
		// the value column with an earlier block still walks its own type columns but reuses the
		// values walk.
		if(deviceDefinition.oidDuplexIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidDuplexIdx: for Device: "+device.ipAddress);
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidDuplexIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidDuplexIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			
			if(deviceDefinition.oidDuplexIdx.sizeCol>0){
				request.resetOIDs();
				String oidSize = deviceDefinition.oidDuplexIdx.oid.replace(".*", "");
				oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidDuplexIdx.sizeCol));
				
				if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
					oidSizeLast = request.addOID(oidSize);
					sizes = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
				
			}
			
			if(deviceDefinition.oidDuplexIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidDuplexIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidDuplexIdx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidDuplexIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidDuplexIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}

			// A row that passes the filters but has no cell in values is left out without error. A
			// walk that returns only some rows therefore gives a smaller sum rather than a
			// failure.
			counter.duplex = buildResultSum(flags, flags2, sizes, values, 
											deviceDefinition.oidDuplexIdx.assignTypes,
											deviceDefinition.oidDuplexIdx.assignTypes2,
											deviceDefinition.oidDuplexIdx.assignSizes, 
											deviceDefinition.oidDuplexIdx.substractSizes,
											deviceDefinition.oidDuplexIdx.multiplySizes,
											oidType2Last,
											oidSizeLast,
											oidValueLast,
											device.snmpDebug);
		}
		
		// stapples block. It has no size walk, so sizes may still hold a column walked by an
		// earlier block, and null is passed in the sizes slot below instead.
		if(deviceDefinition.oidStapplesIdx!=null){
			if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx oidStapplesIdx: for Device: "+device.ipAddress);						
			
			request.resetOIDs();
			String oidType = deviceDefinition.oidStapplesIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidStapplesIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType:"+oidType+" for Device: "+device.ipAddress);
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) flags.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			if(deviceDefinition.oidStapplesIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidStapplesIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidStapplesIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
					if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidStapplesIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidStapplesIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidValue:"+oidValue+" for Device: "+device.ipAddress);
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
				if (device.snmpDebug) values.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
			}
			
			// With flags3 null, the 13-argument overload stops at the second type filter, so
			// assignSizes and oidSizeLast have no effect here. substractSizes and multiplySizes
			// are then checked against the second type code, or against the first type code when
			// the second filter is inactive.
			counter.stapples = buildResultSum(flags, flags2, null, values, 
												deviceDefinition.oidStapplesIdx.assignTypes,
												deviceDefinition.oidStapplesIdx.assignTypes2,
												deviceDefinition.oidStapplesIdx.assignSizes, 
												deviceDefinition.oidStapplesIdx.substractSizes,
												deviceDefinition.oidStapplesIdx.multiplySizes,
												oidType2Last,
												oidSizeLast,
												oidValueLast,
												device.snmpDebug);
		}

		//ColorLevels
		if(device.isFetchColorLevelCounters()){
			
			// Colour-level counters are read only when the device enables them. Their type and
			// value walks log nothing even with snmpDebug set, while their size and second type
			// walks still log.
			if(deviceDefinition.oidPrinterColorLevel1Idx!=null){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPrinterColorLevel1Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel1Idx.typeCol));
				
				// The caches are still the ones the page-counter blocks filled. A colour-level
				// definition sharing a column with, for example, printerColor reuses that walk.
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
				
				if(deviceDefinition.oidPrinterColorLevel1Idx.sizeCol>0){
					request.resetOIDs();
					String oidSize = deviceDefinition.oidPrinterColorLevel1Idx.oid.replace(".*", "");
					oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel1Idx.sizeCol));
					
					if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
						if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
						oidSizeLast = request.addOID(oidSize);
						sizes = snmpAPI.snmpWalk(request);
						if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
					
				}
				
				if(deviceDefinition.oidPrinterColorLevel1Idx.typeCol2>0){
					request.resetOIDs();
					String oidType2 = deviceDefinition.oidPrinterColorLevel1Idx.oid.replace(".*", "");
					oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel1Idx.typeCol2));
					if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
						if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
						oidType2Last = request.addOID(oidType2);
						flags2 = snmpAPI.snmpWalk(request);
						if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
				}
				
				request.resetOIDs();
				String oidValue = deviceDefinition.oidPrinterColorLevel1Idx.oid.replace(".*", "");
				oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel1Idx.valCol));
				
				if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
					oidValueLast = request.addOID(oidValue);
					values = snmpAPI.snmpWalk(request);
				}
				// printerColorLevel1 is computed exactly like the page counters, including the
				// -99999 result when no row is added.
				counter.printerColorLevel1 = buildResultSum(flags, flags2, sizes, values, 
						deviceDefinition.oidPrinterColorLevel1Idx.assignTypes,
						deviceDefinition.oidPrinterColorLevel1Idx.assignTypes2,
						deviceDefinition.oidPrinterColorLevel1Idx.assignSizes, 
						deviceDefinition.oidPrinterColorLevel1Idx.substractSizes,
						deviceDefinition.oidPrinterColorLevel1Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}
			
			// Second colour level, same steps. Its result depends on level 1 only through walks
			// reused from the caches.
			if(deviceDefinition.oidPrinterColorLevel2Idx!=null){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPrinterColorLevel2Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel2Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
				
				if(deviceDefinition.oidPrinterColorLevel2Idx.sizeCol>0){
					request.resetOIDs();
					String oidSize = deviceDefinition.oidPrinterColorLevel2Idx.oid.replace(".*", "");
					oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel2Idx.sizeCol));
					
					if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
						if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
						oidSizeLast = request.addOID(oidSize);
						sizes = snmpAPI.snmpWalk(request);
						if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
					
				}
				
				if(deviceDefinition.oidPrinterColorLevel2Idx.typeCol2>0){
					request.resetOIDs();
					String oidType2 = deviceDefinition.oidPrinterColorLevel2Idx.oid.replace(".*", "");
					oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel2Idx.typeCol2));
					if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
						if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
						oidType2Last = request.addOID(oidType2);
						flags2 = snmpAPI.snmpWalk(request);
						if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
				}
				
				request.resetOIDs();
				String oidValue = deviceDefinition.oidPrinterColorLevel2Idx.oid.replace(".*", "");
				oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel2Idx.valCol));
				
				if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
					oidValueLast = request.addOID(oidValue);
					values = snmpAPI.snmpWalk(request);
				}
				// Whatever the role variables hold at this point is passed, either fresh walks for
				// this definition or cached ones whose OID matched.
				counter.printerColorLevel2 = buildResultSum(flags, flags2, sizes, values, 
						deviceDefinition.oidPrinterColorLevel2Idx.assignTypes,
						deviceDefinition.oidPrinterColorLevel2Idx.assignTypes2,
						deviceDefinition.oidPrinterColorLevel2Idx.assignSizes, 
						deviceDefinition.oidPrinterColorLevel2Idx.substractSizes,
						deviceDefinition.oidPrinterColorLevel2Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}
			
			// Third colour level, again guarded only by its definition being non-null.
			if(deviceDefinition.oidPrinterColorLevel3Idx!=null){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPrinterColorLevel3Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel3Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
				
				if(deviceDefinition.oidPrinterColorLevel3Idx.sizeCol>0){
					request.resetOIDs();
					String oidSize = deviceDefinition.oidPrinterColorLevel3Idx.oid.replace(".*", "");
					oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel3Idx.sizeCol));
					
					if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
						if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidSize:"+oidSize+" for Device: "+device.ipAddress);
						oidSizeLast = request.addOID(oidSize);
						sizes = snmpAPI.snmpWalk(request);
						if (device.snmpDebug) sizes.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
					
				}
				
				if(deviceDefinition.oidPrinterColorLevel3Idx.typeCol2>0){
					request.resetOIDs();
					String oidType2 = deviceDefinition.oidPrinterColorLevel3Idx.oid.replace(".*", "");
					oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel3Idx.typeCol2));
					if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
						if (device.snmpDebug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting CounterIdx OidType2:"+oidType2+" for Device: "+device.ipAddress);
						oidType2Last = request.addOID(oidType2);
						flags2 = snmpAPI.snmpWalk(request);
						if (device.snmpDebug) flags2.dumpResultList(LogHandler.getHandler(LogManager.logger).logSnmp);
					}
				}
				
				request.resetOIDs();
				String oidValue = deviceDefinition.oidPrinterColorLevel3Idx.oid.replace(".*", "");
				oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPrinterColorLevel3Idx.valCol));
				
				if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
					oidValueLast = request.addOID(oidValue);
					values = snmpAPI.snmpWalk(request);
				}
				// Last assignment of the method. Nothing is returned, and every result leaves
				// through a counter field.
				counter.printerColorLevel3 = buildResultSum(flags, flags2, sizes, values, 
						deviceDefinition.oidPrinterColorLevel3Idx.assignTypes,
						deviceDefinition.oidPrinterColorLevel3Idx.assignTypes2,
						deviceDefinition.oidPrinterColorLevel3Idx.assignSizes, 
						deviceDefinition.oidPrinterColorLevel3Idx.substractSizes,
						deviceDefinition.oidPrinterColorLevel3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}
		}
		
	}
	
	
	/**
	 * Fills mono and colour page counters for A3, A4, A5 and other formats. It then fills total A4
	 * and A3 counters as a fallback, only when neither the colour nor the mono count for that
	 * format is positive. Unlike getPageCounters, the size column is walked in every block and
	 * both type columns are optional. Each block picks one of three buildResultSum argument
	 * layouts according to which type columns it has. Caches and walk results are local to this
	 * call and shared by its blocks.
	 */
	public static void getPageFormatCounters(SnmpAPI snmpAPI, NetworkDevice device, SnmpRequest request, DeviceDefinition deviceDefinition, PrintCounter counter) throws SnmpException, Exception{
		
		// Same per-role cache prefixes as in getPageCounters, fresh for this call.
		String oidSizeLast = "";
		String oidTypeLast = "";
		String oidType2Last = "";
		String oidValueLast = "";
		
		SnmpResult sizes = null;
		SnmpResult flags = null;
		SnmpResult flags2 = null;
		SnmpResult values = null;
		
		// Mono A3 block, the first to run, so every cache and result variable still has its
		// starting value here.
		if(deviceDefinition.oidPagesMonoA3Idx!=null){

			request.resetOIDs();
			// The size column has no sizeCol guard here. It is built and walked, or reused, for
			// every format block, and always fills one of the filter slots in the block's sum.
			String oidSize = deviceDefinition.oidPagesMonoA3Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA3Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			// The type column is walked only when typeCol is positive. In this first block, a
			// skipped walk leaves flags null, which the layout test below relies on.
			if(deviceDefinition.oidPagesMonoA3Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesMonoA3Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA3Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			// The second type column is optional too, and oidType2Last changes only when it is
			// walked.
			if(deviceDefinition.oidPagesMonoA3Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesMonoA3Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA3Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			// The value column is walked for every block, or reused when its OID matches the last
			// value walk.
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesMonoA3Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA3Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			// Chooses the layout from the walk results, where the later blocks use the column
			// numbers. In this first block, flags and flags2 can be non-null only if this block
			// walked them.
			if(flags==null && flags2==null){
				// No type columns: the size column is the only filter, in the first slot with
				// assignSizes, so substractSizes and multiplySizes are checked against size codes.
				// oidType2Last is passed but unused because flags2 is null.
				counter.pagesMonoA3 = buildResultSum(sizes, 
						null,
						null,
						values, 
						deviceDefinition.oidPagesMonoA3Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesMonoA3Idx.substractSizes,
						deviceDefinition.oidPagesMonoA3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(flags2==null){
				// Only the first type column: sizes moves into the second slot with assignSizes,
				// and oidSizeLast is passed as flags2Oid because the prefix must belong to the
				// result in that slot. The third slot is empty, so oidSizeLast in the flags3Oid
				// position has no effect, and size codes still drive subtraction and doubling.
				counter.pagesMonoA3 = buildResultSum(flags, 
						sizes, 
						null,
						values, 
						deviceDefinition.oidPagesMonoA3Idx.assignTypes, 
						deviceDefinition.oidPagesMonoA3Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesMonoA3Idx.substractSizes,
						deviceDefinition.oidPagesMonoA3Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Both type columns: three filters in the order type, second type, size, the same
				// layout getPageCounters uses. Size codes decide subtraction and doubling when
				// assignSizes is non-null.
				counter.pagesMonoA3 = buildResultSum(flags, 
						flags2, 
						sizes,
						values, 
						deviceDefinition.oidPagesMonoA3Idx.assignTypes, 
						deviceDefinition.oidPagesMonoA3Idx.assignTypes2,
						deviceDefinition.oidPagesMonoA3Idx.assignSizes, 
						deviceDefinition.oidPagesMonoA3Idx.substractSizes,
						deviceDefinition.oidPagesMonoA3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}
		}
		
		// Mono A4 block. From here on the layout is chosen from the definition's typeCol and
		// typeCol2. The caches may reuse the A3 block's size, type or value walks when their OIDs
		// match.
		if(deviceDefinition.oidPagesMonoA4Idx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesMonoA4Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA4Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesMonoA4Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesMonoA4Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA4Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesMonoA4Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesMonoA4Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA4Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesMonoA4Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA4Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			// With typeCol and typeCol2 both zero or below, this block ran no type walk, and flags
			// and flags2 are left out of the sum even if an earlier block set them.
			if(deviceDefinition.oidPagesMonoA4Idx.typeCol<=0 && deviceDefinition.oidPagesMonoA4Idx.typeCol2<=0){
				counter.pagesMonoA4 = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesMonoA4Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesMonoA4Idx.substractSizes,
						deviceDefinition.oidPagesMonoA4Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesMonoA4Idx.typeCol2<=0){
				// Reached when typeCol is positive and typeCol2 is not. flags, walked or reused
				// above for this block's own column, is the first filter, and sizes is the second.
				counter.pagesMonoA4 = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesMonoA4Idx.assignTypes, 
						deviceDefinition.oidPagesMonoA4Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesMonoA4Idx.substractSizes,
						deviceDefinition.oidPagesMonoA4Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Reached whenever typeCol2 is positive. The three-filter layout uses flags2 and
				// its prefix oidType2Last from the walk above.
				counter.pagesMonoA4 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesMonoA4Idx.assignTypes, 
						deviceDefinition.oidPagesMonoA4Idx.assignTypes2,
						deviceDefinition.oidPagesMonoA4Idx.assignSizes, 
						deviceDefinition.oidPagesMonoA4Idx.substractSizes,
						deviceDefinition.oidPagesMonoA4Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Mono A5 block. Each format block writes only its own field, so a null definition leaves,
		// for example, pagesMonoA5 as counter already held it.
		if(deviceDefinition.oidPagesMonoA5Idx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesMonoA5Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA5Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesMonoA5Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesMonoA5Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA5Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesMonoA5Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesMonoA5Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA5Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesMonoA5Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoA5Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			// Example for the size-only layout: size cells 1→4 and 2→5 with assignSizes [4] add
			// only the value at row 1. With assignSizes [4,5] and multiplySizes [5], values 300
			// and 50 give 300 + 100 = 400.
			if(deviceDefinition.oidPagesMonoA5Idx.typeCol<=0 && deviceDefinition.oidPagesMonoA5Idx.typeCol2<=0){
				counter.pagesMonoA5 = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesMonoA5Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesMonoA5Idx.substractSizes,
						deviceDefinition.oidPagesMonoA5Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesMonoA5Idx.typeCol2<=0){
				// Layout with the type filter first and the size filter second, as for A4.
				counter.pagesMonoA5 = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesMonoA5Idx.assignTypes, 
						deviceDefinition.oidPagesMonoA5Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesMonoA5Idx.substractSizes,
						deviceDefinition.oidPagesMonoA5Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Layout with three filters, type, second type and size, as for A4.
				counter.pagesMonoA5 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesMonoA5Idx.assignTypes, 
						deviceDefinition.oidPagesMonoA5Idx.assignTypes2,
						deviceDefinition.oidPagesMonoA5Idx.assignSizes, 
						deviceDefinition.oidPagesMonoA5Idx.substractSizes,
						deviceDefinition.oidPagesMonoA5Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Mono other-format block. Its steps match the A4 block, with results written to
		// pagesMonoOther.
		if(deviceDefinition.oidPagesMonoOtherIdx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesMonoOtherIdx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoOtherIdx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesMonoOtherIdx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesMonoOtherIdx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoOtherIdx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesMonoOtherIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesMonoOtherIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoOtherIdx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesMonoOtherIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesMonoOtherIdx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesMonoOtherIdx.typeCol<=0 && deviceDefinition.oidPagesMonoOtherIdx.typeCol2<=0){
				counter.pagesMonoOther = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesMonoOtherIdx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesMonoOtherIdx.substractSizes,
						deviceDefinition.oidPagesMonoOtherIdx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesMonoOtherIdx.typeCol2<=0){
				// Example for the type-then-size layout: a row with type code 2 in assignTypes and
				// size code 5 in assignSizes adds its value. A row with the same type code but
				// size code 6 is dropped, and so is a row with no cell in sizes.
				counter.pagesMonoOther = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesMonoOtherIdx.assignTypes, 
						deviceDefinition.oidPagesMonoOtherIdx.assignSizes, 
						null,
						deviceDefinition.oidPagesMonoOtherIdx.substractSizes,
						deviceDefinition.oidPagesMonoOtherIdx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Three-filter layout; a row missing from any of flags2, sizes or values adds
				// nothing.
				counter.pagesMonoOther = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesMonoOtherIdx.assignTypes, 
						deviceDefinition.oidPagesMonoOtherIdx.assignTypes2,
						deviceDefinition.oidPagesMonoOtherIdx.assignSizes, 
						deviceDefinition.oidPagesMonoOtherIdx.substractSizes,
						deviceDefinition.oidPagesMonoOtherIdx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Colour blocks start here. Like the mono A4 block, this one tests typeCol and typeCol2
		// rather than the walk results, which matters because flags and flags2 may already hold
		// walks from the mono blocks.
		if(deviceDefinition.oidPagesColorA3Idx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesColorA3Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA3Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorA3Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesColorA3Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA3Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesColorA3Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesColorA3Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA3Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesColorA3Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA3Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorA3Idx.typeCol<=0 && deviceDefinition.oidPagesColorA3Idx.typeCol2<=0){
				counter.pagesColorA3 = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesColorA3Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesColorA3Idx.substractSizes,
						deviceDefinition.oidPagesColorA3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesColorA3Idx.typeCol2<=0){
				counter.pagesColorA3 = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesColorA3Idx.assignTypes, 
						deviceDefinition.oidPagesColorA3Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesColorA3Idx.substractSizes,
						deviceDefinition.oidPagesColorA3Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Example: a row passes with type code 1, second type code 3 and size code 6, and
				// its value is 250. With substractSizes [6] it subtracts 250. The block's result
				// is -99999 unless some other row is added.
				counter.pagesColorA3 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesColorA3Idx.assignTypes, 
						deviceDefinition.oidPagesColorA3Idx.assignTypes2,
						deviceDefinition.oidPagesColorA3Idx.assignSizes, 
						deviceDefinition.oidPagesColorA3Idx.substractSizes,
						deviceDefinition.oidPagesColorA3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Colour A4 block. Its result, together with pagesMonoA4, decides below whether the total
		// A4 fallback runs.
		if(deviceDefinition.oidPagesColorA4Idx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesColorA4Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA4Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorA4Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesColorA4Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA4Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesColorA4Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesColorA4Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA4Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesColorA4Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA4Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorA4Idx.typeCol<=0 && deviceDefinition.oidPagesColorA4Idx.typeCol2<=0){
				counter.pagesColorA4 = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesColorA4Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesColorA4Idx.substractSizes,
						deviceDefinition.oidPagesColorA4Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesColorA4Idx.typeCol2<=0){
				counter.pagesColorA4 = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesColorA4Idx.assignTypes, 
						deviceDefinition.oidPagesColorA4Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesColorA4Idx.substractSizes,
						deviceDefinition.oidPagesColorA4Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				counter.pagesColorA4 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesColorA4Idx.assignTypes, 
						deviceDefinition.oidPagesColorA4Idx.assignTypes2,
						deviceDefinition.oidPagesColorA4Idx.assignSizes, 
						deviceDefinition.oidPagesColorA4Idx.substractSizes,
						deviceDefinition.oidPagesColorA4Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Colour A5 block, built and summed the same way as the colour A4 block.
		if(deviceDefinition.oidPagesColorA5Idx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesColorA5Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA5Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorA5Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesColorA5Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA5Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesColorA5Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesColorA5Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA5Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesColorA5Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorA5Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorA5Idx.typeCol<=0 && deviceDefinition.oidPagesColorA5Idx.typeCol2<=0){
				counter.pagesColorA5 = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesColorA5Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesColorA5Idx.substractSizes,
						deviceDefinition.oidPagesColorA5Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesColorA5Idx.typeCol2<=0){
				counter.pagesColorA5 = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesColorA5Idx.assignTypes, 
						deviceDefinition.oidPagesColorA5Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesColorA5Idx.substractSizes,
						deviceDefinition.oidPagesColorA5Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Three-filter layout again. The arguments share one line but keep the positional
				// order flags, flags2, sizes, values, assignTypes, assignTypes2, assignSizes.
				counter.pagesColorA5 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, deviceDefinition.oidPagesColorA5Idx.assignTypes, deviceDefinition.oidPagesColorA5Idx.assignTypes2, deviceDefinition.oidPagesColorA5Idx.assignSizes, 
						deviceDefinition.oidPagesColorA5Idx.substractSizes,
						deviceDefinition.oidPagesColorA5Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Colour other-format block, the last of the split format counters.
		if(deviceDefinition.oidPagesColorOtherIdx!=null){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesColorOtherIdx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorOtherIdx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorOtherIdx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesColorOtherIdx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorOtherIdx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesColorOtherIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesColorOtherIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorOtherIdx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesColorOtherIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesColorOtherIdx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesColorOtherIdx.typeCol<=0 && deviceDefinition.oidPagesColorOtherIdx.typeCol2<=0){
				counter.pagesColorOther = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesColorOtherIdx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesColorOtherIdx.substractSizes,
						deviceDefinition.oidPagesColorOtherIdx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesColorOtherIdx.typeCol2<=0){
				counter.pagesColorOther = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesColorOtherIdx.assignTypes, 
						deviceDefinition.oidPagesColorOtherIdx.assignSizes, 
						null,
						deviceDefinition.oidPagesColorOtherIdx.substractSizes,
						deviceDefinition.oidPagesColorOtherIdx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				counter.pagesColorOther = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesColorOtherIdx.assignTypes, 
						deviceDefinition.oidPagesColorOtherIdx.assignTypes2,
						deviceDefinition.oidPagesColorOtherIdx.assignSizes, 
						deviceDefinition.oidPagesColorOtherIdx.substractSizes,
						deviceDefinition.oidPagesColorOtherIdx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Total A4 fallback. It runs only when both split A4 fields, as they stand on counter, are
		// zero or below. Example: pagesMonoA4 -99999 and pagesColorA4 0 lead to a walk;
		// pagesMonoA4 1200 skips it. The sentinel counts as not positive here.
		if(deviceDefinition.oidPagesA4Idx!=null && counter.pagesColorA4<=0 && counter.pagesMonoA4<=0){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesA4Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA4Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesA4Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesA4Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA4Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesA4Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesA4Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA4Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesA4Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA4Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesA4Idx.typeCol<=0 && deviceDefinition.oidPagesA4Idx.typeCol2<=0){
				// Same three layouts as the split counters, writing into pagesTotalA4.
				counter.pagesTotalA4 = buildResultSum(sizes, 
						null,
						null, 
						values, 
						deviceDefinition.oidPagesA4Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesA4Idx.substractSizes,
						deviceDefinition.oidPagesA4Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesA4Idx.typeCol2<=0){
				counter.pagesTotalA4 = buildResultSum(flags, 
						sizes,
						null, 
						values, 
						deviceDefinition.oidPagesA4Idx.assignTypes, 
						deviceDefinition.oidPagesA4Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesA4Idx.substractSizes,
						deviceDefinition.oidPagesA4Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				counter.pagesTotalA4 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesA4Idx.assignTypes, 
						deviceDefinition.oidPagesA4Idx.assignTypes2, 
						deviceDefinition.oidPagesA4Idx.assignSizes, 
						deviceDefinition.oidPagesA4Idx.substractSizes,
						deviceDefinition.oidPagesA4Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
		// Total A3 fallback, which tests the split A3 fields in the same way as the A4 fallback
		// does.
		if(deviceDefinition.oidPagesA3Idx!=null && counter.pagesColorA3<=0 && counter.pagesMonoA3<=0){

			request.resetOIDs();
			String oidSize = deviceDefinition.oidPagesA3Idx.oid.replace(".*", "");
			oidSize = oidSize.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA3Idx.sizeCol));
			
			if(!oidSizeLast.equals(request.getOIDNumber(oidSize))){
				oidSizeLast = request.addOID(oidSize);
				sizes = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesA3Idx.typeCol>0){
				request.resetOIDs();
				String oidType = deviceDefinition.oidPagesA3Idx.oid.replace(".*", "");
				oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA3Idx.typeCol));
				
				if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
					oidTypeLast = request.addOID(oidType);
					flags = snmpAPI.snmpWalk(request);
				}
			}
			
			if(deviceDefinition.oidPagesA3Idx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidPagesA3Idx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA3Idx.typeCol2));
				
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidPagesA3Idx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidPagesA3Idx.valCol));
			
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidPagesA3Idx.typeCol<=0 && deviceDefinition.oidPagesA3Idx.typeCol2<=0){
				// Size-only layout for the A3 total, with assignSizes as the only code filter.
				counter.pagesTotalA3 = buildResultSum(sizes, 
						null, 
						null, 
						values, 
						deviceDefinition.oidPagesA3Idx.assignSizes, 
						null,
						null,
						deviceDefinition.oidPagesA3Idx.substractSizes,
						deviceDefinition.oidPagesA3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else if(deviceDefinition.oidPagesA3Idx.typeCol2<=0){
				counter.pagesTotalA3 = buildResultSum(flags, 
						sizes, 
						null, 
						values, 
						deviceDefinition.oidPagesA3Idx.assignTypes, 
						deviceDefinition.oidPagesA3Idx.assignSizes, 
						null,
						deviceDefinition.oidPagesA3Idx.substractSizes,
						deviceDefinition.oidPagesA3Idx.multiplySizes,
						oidSizeLast,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);
			}else{
				// Three-filter layout for the A3 total. This is the last counter this method sets.
				counter.pagesTotalA3 = buildResultSum(flags, 
						flags2, 
						sizes, 
						values, 
						deviceDefinition.oidPagesA3Idx.assignTypes, 
						deviceDefinition.oidPagesA3Idx.assignTypes2, 
						deviceDefinition.oidPagesA3Idx.assignSizes, 
						deviceDefinition.oidPagesA3Idx.substractSizes,
						deviceDefinition.oidPagesA3Idx.multiplySizes,
						oidType2Last,
						oidSizeLast,
						oidValueLast,
						device.snmpDebug);			}
		}
		
	}
	
	/**
	 * Adds value cells for rows whose first-column code is in allowedFlags. When allowedFlags2 and
	 * flags2 are both given, the row's cell at flags2Oid plus the same index must also hold a code
	 * in allowedFlags2. Each added value is doubled when the first-column code is in
	 * multiplyFlags, and there is no subtraction. A row counts as matched once its filters pass,
	 * even with no value cell, so the result is -99999 only when no row passed and 0 when rows
	 * passed but none had a value.
	 */
	private static long buildResultSum(SnmpResult flags, SnmpResult flags2, SnmpResult values, List<Integer> allowedFlags, List<Integer> allowedFlags2,String flags2Oid , String valueOid, List<Integer> multiplyFlags, boolean debug){
		
		long result = 0;
		// The found flag, not the total, decides between a real result and the sentinel, since a
		// real sum can be zero.
		boolean hasFlags = false;
		
		// Visits every cell of the first column. Because the result list is keyed by full OID,
		// each row is visited once, and the order does not change the sum.
		for(SnmpPDU flag : flags.getResultList().values()){
			// Rows with a null value are skipped before getValueAsInt is called. allowedFlags must
			// be non-null, because contains is called on it directly.
			if(flag.getValue()!=null && allowedFlags.contains(flag.getValueAsInt())){
				Matcher matcher = indexPattern.matcher(flag.getOidNumber());
				// find() must succeed before group(1) can be read. An OID number with no dot gives
				// no match, and group(1) then throws IllegalStateException.
				matcher.find();
				if(allowedFlags2!=null && flags2!=null){
					// Looks up the second column's cell for this row by joining flags2Oid, a dot
					// and the captured index. A row missing from flags2 is dropped and does not
					// count as matched.
					if(flags2.getResultList().containsKey(flags2Oid+"."+matcher.group(1))){
						SnmpPDU flag2 = flags2.getResultList().get(flags2Oid+"."+matcher.group(1));
						if(flag2.getValue()!=null && allowedFlags2.contains(flag2.getValueAsInt())){
							// Set before the value lookup, so a row that passes both filters marks
							// the result as found even when values has no cell for it.
							hasFlags = true;
							if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: "+flag.getValueAsInt()+" found in allowed flags and Flag2: "+flag2.getValueAsInt()+" found in allowed flags2.");
							if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :"+valueOid+"."+matcher.group(1));
							if(values.getResultList().containsKey(valueOid+"."+matcher.group(1))){
								if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:"+values.getResultList().get(valueOid+"."+matcher.group(1)).getValueAsLong());
								
								int multiplier = 1;
								
								// The first-column code decides doubling even in the two-filter
								// path.
								if(multiplyFlags!=null && multiplyFlags.contains(flag.getValueAsInt())){
									multiplier = 2;
								}
								
								// The long value times the int multiplier is computed in long
								// arithmetic; a value of 1500 with multiplier 2 adds 3000.
								result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
							}
						}						
					}
				}else{
					// Single-filter path, taken when the second list or the second result is null.
					// Any row whose first code is allowed counts.
					hasFlags = true;
					if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: "+flag.getValueAsInt()+" found in allowed flags.");
					if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :"+valueOid+"."+matcher.group(1));
					if(values.getResultList().containsKey(valueOid+"."+matcher.group(1))){
						if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:"+values.getResultList().get(valueOid+"."+matcher.group(1)).getValueAsLong());
						
						int multiplier = 1;
						
						if(multiplyFlags!=null && multiplyFlags.contains(flag.getValueAsInt())){
							multiplier = 2;
						}
						
						result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
					}
				}
			}
		}
		
		if(hasFlags){
			return result;
		}else{
			// The not-found sentinel that getScanCounters tests to decide whether to retry with
			// fallback types.
			return -99999;
		}
		
	}
	
	/**
	 * Adds value cells for rows that pass a chain of filters. The first column is checked against
	 * allowedFlags. If allowedFlags2 and flags2 are set, the second column is checked too, and if
	 * allowedFlags3 and flags3 are also set, so is the third, each found by joining the column
	 * prefix with the row index from the first column's cell OID. The innermost filter's code
	 * decides doubling through multiplyFlags and subtraction through substractFlags. Only added
	 * rows mark the result as found, so it returns -99999 when nothing was added, even if rows
	 * were subtracted.
	 */
	private static long buildResultSum(SnmpResult flags, SnmpResult flags2, SnmpResult flags3, SnmpResult values, List<Integer> allowedFlags, List<Integer> allowedFlags2, List<Integer> allowedFlags3, List<Integer> substractFlags, List<Integer> multiplyFlags, String flags2Oid , String flags3Oid, String valueOid, boolean debug){
		
		long result = 0;
		// Set only when a value is added, never on a subtraction or for a row whose value cell is
		// missing, unlike the 9-argument overload.
		boolean hasFlags = false;
		
		// Example: first-column rows 1, 2 and 3 have codes 3, 3 and 9, allowedFlags is [3], there
		// is no second filter, rows 1 and 2 have values 500 and 40, and multiplyFlags is [3]. Row
		// 3 is skipped and the sum is 500*2 + 40*2 = 1080.
		for(SnmpPDU flag : flags.getResultList().values()){
			if(flag.getValue()!=null && allowedFlags.contains(flag.getValueAsInt())){
				Matcher matcher = indexPattern.matcher(flag.getOidNumber());
				matcher.find();
				// The third filter sits inside this one, so when the second filter is inactive the
				// third column is never consulted, whatever allowedFlags3 holds.
				if(allowedFlags2!=null && flags2!=null){
					if(flags2.getResultList().containsKey(flags2Oid+"."+matcher.group(1))){
						SnmpPDU flag2 = flags2.getResultList().get(flags2Oid+"."+matcher.group(1));
						if(flag2.getValue()!=null && allowedFlags2.contains(flag2.getValueAsInt())){
							
							// Three-filter path: the row adds or subtracts only if its cells exist
							// in both other columns and carry allowed codes.
							if(allowedFlags3!=null && flags3!=null){
								if(flags3.getResultList().containsKey(flags3Oid+"."+matcher.group(1))){
									SnmpPDU flag3 = flags3.getResultList().get(flags3Oid+"."+matcher.group(1));
									if(flag3.getValue()!=null && allowedFlags3.contains(flag3.getValueAsInt())){
										if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: "+flag.getValueAsInt()+" found in allowed flags and Flag2: "+flag2.getValueAsInt()+" found in allowed flags2 and Flag2: "+flag3.getValueAsInt()+" found in allowed flags3.");
										if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :"+valueOid+"."+matcher.group(1));
										if(values.getResultList().containsKey(valueOid+"."+matcher.group(1))){
											if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:"+values.getResultList().get(valueOid+"."+matcher.group(1)).getValueAsLong());
											
											int multiplier = 1;
											
											// Here flag3, the deepest filter reached, decides
											// doubling.
											if(multiplyFlags!=null && multiplyFlags.contains(flag3.getValueAsInt())){
												multiplier = 2;
											}
											
											// With no subtraction list, every matched value is
											// added. With one, a code in it subtracts the value
											// and leaves hasFlags unchanged.
											if(substractFlags==null){
												result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
												hasFlags = true;
											}else{
												// Example: added rows of 900 and 100 and a
												// subtracted row of 300 give 700. If the 300 row had
												// been the only match, the method would return
												// -99999.
												if(substractFlags.contains(flag3.getValueAsInt())){
													result = result - (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
												}else{
													result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
													hasFlags = true;
												}
											}
										}
									}
								}
							}else{
								// Two-filter path, used when allowedFlags3 or flags3 is null.
								// flag2's code now drives doubling and subtraction.
								if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: "+flag.getValueAsInt()+" found in allowed flags and Flag2: "+flag2.getValueAsInt()+" found in allowed flags2.");
								if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :"+valueOid+"."+matcher.group(1));
								if(values.getResultList().containsKey(valueOid+"."+matcher.group(1))){
									if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:"+values.getResultList().get(valueOid+"."+matcher.group(1)).getValueAsLong());
									
									int multiplier = 1;
									
									if(multiplyFlags!=null && multiplyFlags.contains(flag2.getValueAsInt())){
										multiplier = 2;
									}
									
									if(substractFlags==null){
										result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
										hasFlags = true;
									}else{
										if(substractFlags.contains(flag2.getValueAsInt())){
											result = result - (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
										}else{
											result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
											hasFlags = true;
										}
									}
								}
							}
						}
						
					}
				}else{
					
					// Single-filter path, used when allowedFlags2 or flags2 is null. The
					// first-column code drives doubling and subtraction.
					if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Flag: "+flag.getValueAsInt()+" found in allowed flags.");
					if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value for :"+valueOid+"."+matcher.group(1));
					if(values.getResultList().containsKey(valueOid+"."+matcher.group(1))){
						if(debug) LogHandler.getHandler(LogManager.logger).logSnmp.info("Matching value found:"+values.getResultList().get(valueOid+"."+matcher.group(1)).getValueAsLong());
						
						int multiplier = 1;
						
						if(multiplyFlags!=null && multiplyFlags.contains(flag.getValueAsInt())){
							multiplier = 2;
						}
						
						if(substractFlags==null){
							result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
							hasFlags = true;
						}else{
							if(substractFlags.contains(flag.getValueAsInt())){
								// Subtraction can make the sum negative: 100 added and 250
								// subtracted gives -150, which is returned because the addition
								// set hasFlags.
								result = result - (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
							}else{
								result = result + (values.getResultList().get(valueOid+"."+matcher.group(1))).getValueAsLong()*multiplier;
								hasFlags = true;
							}
						}
					}
				}
			}
		}
		
		if(hasFlags){
			return result;
		}else{
			// Returned both when no row passed and when every passing row was subtracted or had no
			// value cell.
			return -99999;
		}
		
	}

	/**
	 * Fills the scanner copier, fax and other counters from a type column, an optional second type
	 * column and a value column, with no size column, summed by the 9-argument buildResultSum.
	 * When a counter comes back as -99999 and its definition has assignNotFoundTypes, the sum is
	 * run again over the same walks with that list in place of assignTypes. Walk failures
	 * propagate, and counters already set stay set.
	 */
	public static void getScanCounters(SnmpAPI snmpAPI, NetworkDevice device, SnmpRequest request, DeviceDefinition deviceDefinition, PrintCounter counter) throws SnmpException, Exception{
		
		// There is no size role here, so only three cache prefixes, each holding addOID's result
		// for the last walk of its role in this call.
		String oidTypeLast = "";
		String oidType2Last = "";
		String oidValueLast = "";
		
		SnmpResult flags = null;
		SnmpResult flags2 = null;
		SnmpResult values = null;
		
		// Scanner copier block. Its type and value walks run unless their OIDs match a previous
		// walk of the same role.
		if(deviceDefinition.oidScannerCopierIdx!=null){
			request.resetOIDs();
			String oidType = deviceDefinition.oidScannerCopierIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerCopierIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
			}
			
			// If typeCol2 is not positive, flags2 stays null or keeps an earlier block's walk. The
			// 9-argument overload applies the second filter only when assignTypes2 is non-null as
			// well.
			if(deviceDefinition.oidScannerCopierIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidScannerCopierIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerCopierIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidScannerCopierIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerCopierIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			// multiplySizes here doubles by the first-column code, since the 9-argument overload
			// tests the first code for doubling in both of its paths.
			counter.scannerCopier = buildResultSum(flags, flags2, values, 
					deviceDefinition.oidScannerCopierIdx.assignTypes,
					deviceDefinition.oidScannerCopierIdx.assignTypes2, 
					oidType2Last,
					oidValueLast,
					deviceDefinition.oidScannerCopierIdx.multiplySizes,
					device.snmpDebug);
			// -99999 here means no row passed the filters; a zero sum from passing rows does not
			// trigger a retry. The retry reuses flags, flags2 and values without new walks, and
			// may itself return -99999.
			if(counter.scannerCopier==-99999 && deviceDefinition.oidScannerCopierIdx.assignNotFoundTypes!=null){
				counter.scannerCopier = buildResultSum(flags, flags2, values,
						deviceDefinition.oidScannerCopierIdx.assignNotFoundTypes,
						deviceDefinition.oidScannerCopierIdx.assignTypes2,
						oidType2Last,
						oidValueLast,
						deviceDefinition.oidScannerCopierIdx.multiplySizes, 
						device.snmpDebug);
			}
		}
		
		// Scanner fax block. Its type column may reuse the copier block's walk when both resolve
		// to the same OID.
		if(deviceDefinition.oidScannerFaxIdx!=null){
			request.resetOIDs();
			String oidType = deviceDefinition.oidScannerFaxIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerFaxIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidScannerFaxIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidScannerFaxIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerFaxIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidScannerFaxIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerFaxIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			// Same 9-argument sum; a row passes only if its first code and, when the second filter
			// applies, its second code are allowed.
			counter.scannerFax = buildResultSum(flags, flags2, values, 
					deviceDefinition.oidScannerFaxIdx.assignTypes,
					deviceDefinition.oidScannerFaxIdx.assignTypes2, 
					oidType2Last,
					oidValueLast,
					deviceDefinition.oidScannerFaxIdx.multiplySizes,
					device.snmpDebug);
			// Fallback pass for the fax counter, using assignNotFoundTypes with the unchanged
			// second-column list.
			if(counter.scannerFax==-99999 && deviceDefinition.oidScannerFaxIdx.assignNotFoundTypes!=null){
				counter.scannerFax = buildResultSum(flags, flags2, values,
						deviceDefinition.oidScannerFaxIdx.assignNotFoundTypes,
						deviceDefinition.oidScannerFaxIdx.assignTypes2,
						oidType2Last,
						oidValueLast,
						deviceDefinition.oidScannerFaxIdx.multiplySizes, 
						device.snmpDebug);
			}
		}
		
		
		// Scanner other block, the last one. Like the others, it is skipped when its definition is
		// null.
		if(deviceDefinition.oidScannerOtherIdx!=null){
			request.resetOIDs();
			String oidType = deviceDefinition.oidScannerOtherIdx.oid.replace(".*", "");
			oidType = oidType.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerOtherIdx.typeCol));
			
			if(!oidTypeLast.equals(request.getOIDNumber(oidType))){
				oidTypeLast = request.addOID(oidType);
				flags = snmpAPI.snmpWalk(request);
			}
			
			if(deviceDefinition.oidScannerOtherIdx.typeCol2>0){
				request.resetOIDs();
				String oidType2 = deviceDefinition.oidScannerOtherIdx.oid.replace(".*", "");
				oidType2 = oidType2.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerOtherIdx.typeCol2));
				if(!oidType2Last.equals(request.getOIDNumber(oidType2))){
					oidType2Last = request.addOID(oidType2);
					flags2 = snmpAPI.snmpWalk(request);
				}
			}
			
			request.resetOIDs();
			String oidValue = deviceDefinition.oidScannerOtherIdx.oid.replace(".*", "");
			oidValue = oidValue.replace(".?", "."+String.valueOf(deviceDefinition.oidScannerOtherIdx.valCol));
			if(!oidValueLast.equals(request.getOIDNumber(oidValue))){
				oidValueLast = request.addOID(oidValue);
				values = snmpAPI.snmpWalk(request);
			}
			
			// Rows that pass the filters but have no value cell still mark the result as found, so
			// this sum can be 0 rather than -99999.
			counter.scannerOther = buildResultSum(flags, flags2, values, 
					deviceDefinition.oidScannerOtherIdx.assignTypes,
					deviceDefinition.oidScannerOtherIdx.assignTypes2, 
					oidType2Last,
					oidValueLast,
					deviceDefinition.oidScannerOtherIdx.multiplySizes,
					device.snmpDebug);
			// Fallback for the other-scan counter. If assignNotFoundTypes is null, the -99999 from
			// the first pass stays on counter.
			if(counter.scannerOther==-99999 && deviceDefinition.oidScannerOtherIdx.assignNotFoundTypes!=null){
				counter.scannerOther = buildResultSum(flags, flags2, values,
						deviceDefinition.oidScannerOtherIdx.assignNotFoundTypes,
						deviceDefinition.oidScannerOtherIdx.assignTypes2,
						oidType2Last,
						oidValueLast,
						deviceDefinition.oidScannerOtherIdx.multiplySizes, 
						device.snmpDebug);
			}
		}
		
	}
}
