/*
 * Scans rows of an SNMP table for the row whose type column matches a lookup text, and returns the
 * OID of that row's value column, or an empty string if no row matches. The XML-bound fields give
 * the OID template, the column numbers, the match text and the row range, and getFirmwareIndex
 * reads them from the definition.
 */
package components.core.device.definition;

import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.handler.LogHandler;
import components.snmp.SnmpAPI;
import components.snmp.SnmpException;
import components.snmp.SnmpRequest;
import components.snmp.SnmpResult;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement
public class IdxOidFirmware
{
	@XmlAttribute(name="idxType")
	public int idxType = 0;
	
	@XmlValue
	public String oid = "";
	
	@XmlAttribute(name="typeCol")
	public int typeCol = 0;	
	
	@XmlAttribute(name="valCol")
	public int valCol = 0;	

	@XmlAttribute(name="lookupText")
	public String lookupText;
	
	@XmlAttribute(name="startIdx")
	public int startIdx = 0;
	
	@XmlAttribute(name="endIdx")
	public int endIdx = 0;
	
	
	public static String getFirmwareIndex(SnmpAPI snmpAPI, NetworkDevice device, SnmpRequest request, DeviceDefinition deviceDefinition) throws SnmpException, Exception
	{	
		// Check if idxOid exists
		if(deviceDefinition.oidDeviceFirmwareIdx != null)
		{
			if(device.snmpDebug)
				LogHandler.getHandler(LogManager.logger).logSnmp.info("Getting FirmwareIdx oidDeviceFirmwareIdx: for Device: " + device.ipAddress);
			
			// The range is inclusive; with the defaults 0..0 exactly one row is queried, and if
			// endIdx is below startIdx no request is sent.
			for(int r=deviceDefinition.oidDeviceFirmwareIdx.startIdx;r <= deviceDefinition.oidDeviceFirmwareIdx.endIdx;r++)
			{
				// Replace "#" with r
				String baseOid = deviceDefinition.oidDeviceFirmwareIdx.oid.replace(".#", "." + String.valueOf(r));
				request.resetOIDs();
				String typeOid = request.addOID(baseOid.replace(".?", "." + String.valueOf(deviceDefinition.oidDeviceFirmwareIdx.typeCol)));
				String valueOid = request.addOID(baseOid.replace(".?","." + String.valueOf(deviceDefinition.oidDeviceFirmwareIdx.valCol)));
				
				SnmpResult result = snmpAPI.snmpGet(request);
				if(result.getResultList().containsKey(typeOid))
				{
					if(!StringUtils.isNullOrEmpty(result.getResultList().get(typeOid).getValue()))
					{
						// A null lookupText never matches, so every row is skipped.
						if(result.getResultList().get(typeOid).getValue().equalsIgnoreCase(deviceDefinition.oidDeviceFirmwareIdx.lookupText))
						{
							// The OID is returned, not the fetched value.
							return valueOid;
						}
					}
				}
			}
		}
		
		return "";
	}
}
