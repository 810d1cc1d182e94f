/*
 * Flattens a NetworkDevice and its optional print device into a flat record that Jackson writes as
 * JSON and JAXB writes as XML, and can rebuild a partial NetworkDevice from it. The constructor
 * copies identity, location and contract fields. When a print device exists, it also copies that
 * device's status codes, its highest counter reading and its colored and waste toners. Three
 * getters turn the stored status integers into display text through the status enums, and Jackson
 * emits them as extra properties. getNetworkDevice copies back only the descriptive fields, not
 * status, counters, toners or service info.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.core.device.enums.DeviceStatus;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Unknown JSON properties are ignored, so payloads with extra fields still deserialize. A public
 * field added here must also be listed in propOrder, because JAXB rejects mapped properties that
 * are missing from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlType(propOrder = { 
	"agentId", "deviceId", "managed", "name", "hostName", "ipAddress", "macAddress", "manufacturer", "model",
	"location", "printerName", "serialNo", "operator",
	"serviceId", "inventoryNo", "costCentre", "groupId", "contractType", "contractNo", "contact", "servicePartner", 
	"locationId", "building", "floor", "room", "reference1", "reference2", "reference3",
	"printerStatus", "deviceStatus", "errorStatus", "counterTotal", "counterMono", "counterColor",
	"serviceInfo", "serviceInfoShort", "serviceInfoStatus", "toners", "servicePerson"
	})
@XmlRootElement
public class DeviceInfoShort {
	public String agentId;
	public String deviceId;

	public boolean managed = false;

	public String name;
	public String hostName;
	public String ipAddress;
	public String macAddress;

	public String manufacturer;
	public String model;

	public String location;
	// These fields default to empty text, so a device without a print device serialises them as ""
	// rather than null. Fields without a default, such as name or contractNo, stay null unless the
	// constructor copies a value.
	public String printerName = "";
	public String serialNo = "";
	public String operator = "";
	public String serviceId = "";
	public String inventoryNo = "";
	public String costCentre = "";
	public String groupId = "";
	public int contractType;
	public String contractNo;
	public String contact = "";
	public String servicePartner = "";
	public String locationId = "";
	public String building = "";
	public String floor = "";
	public String room = "";
	public String reference1 = "";
	public String reference2 = "";
	public String reference3 = "";

	public String servicePerson = "";

	// These are raw codes that stay 0 when the source has no print device; the *Desc methods map
	// them to text.
	public int printerStatus;
	public int deviceStatus;
	public int errorStatus;

	// These are filled from the print counter with the highest reading and stay 0 when there is
	// none.
	public long counterTotal;
	public long counterMono;
	public long counterColor;

	public String serviceInfo = "";
	public String serviceInfoShort = "";
	public int serviceInfoStatus = 0;

	public List<TonerInfoShort> toners = new ArrayList<TonerInfoShort>();

	// Jackson writes this as a deviceStatusDesc property whose text comes from the DeviceStatus
	// entry looked up for the current code.
	@JsonProperty
	public String deviceStatusDesc() {
		return DeviceStatus.get(deviceStatus).getDisplayValue();
	}

	@JsonProperty
	public String printerStatusDesc() {
		return PrinterStatus.get(printerStatus).getDisplayValue();
	}

	@JsonProperty
	public String errorStatusDesc() {
		// The lookup uses deviceStatus as well as errorStatus. Matching statuses are joined with
		// ", ": two matches A and B give "A, B", and no match gives "".
		String result = "";
		List<PrinterErrorStatus> l = PrinterErrorStatus.get(errorStatus,
				deviceStatus);
		int i = 0;
		for (PrinterErrorStatus es : l) {
			if (i > 0)
				result += ", ";
			result += es.getDisplayValue(es);
			i++;
		}
		result = result.trim();
		return result;
	}

	// This no-argument constructor lets the JSON and XML frameworks create the object before
	// setting its fields.
	@SuppressWarnings("unused")
	protected DeviceInfoShort() {
	};

	public DeviceInfoShort(NetworkDevice srcDev) throws InterruptedException {
		super();

		this.agentId = srcDev.agentId;
		this.deviceId = srcDev.deviceId;
		this.managed = srcDev.managed;
		this.name = srcDev.name;
		this.hostName = srcDev.hostName;
		this.ipAddress = srcDev.ipAddress;
		this.macAddress = srcDev.macAddress;

		this.manufacturer = srcDev.manufacturer;
		this.model = srcDev.model;

		// The source's contactId is stored as locationId, and getNetworkDevice maps it back the
		// same way.
		this.locationId = srcDev.contactId;
		this.groupId = srcDev.groupId;
		this.contractNo = srcDev.contractNo;
		this.contractType = srcDev.contractType;
		this.contact = srcDev.contact;
		this.servicePartner = srcDev.servicePartner;
		this.location = srcDev.location;
		this.building = srcDev.building;
		this.floor = srcDev.floor;
		this.room = srcDev.room;
		this.reference1 = srcDev.reference1;
		this.reference2 = srcDev.reference2;
		this.reference3 = srcDev.reference3;

		this.serviceInfo = srcDev.serviceInfo;
		this.serviceInfoShort = srcDev.serviceInfoShort;
		this.serviceInfoStatus = srcDev.serviceInfoStatus;

		// Without a print device, every printer field keeps its default: empty strings, zero codes
		// and counters, and an empty toner list.
		if (srcDev.printDevice != null) {
			this.printerName = srcDev.printDevice.printerName;
			this.serialNo = srcDev.printDevice.serialNo;
			this.operator = srcDev.printDevice.operator;
			this.servicePerson = srcDev.printDevice.servicePerson;
			this.serviceId = srcDev.printDevice.serviceId;
			this.inventoryNo = srcDev.printDevice.inventoryNo;
			this.costCentre = srcDev.printDevice.costCentre;
			this.printerStatus = srcDev.printDevice.printerStatus;
			this.errorStatus = srcDev.printDevice.errorStatus;
			this.deviceStatus = srcDev.printDevice.deviceStatus;
			// Only one counter set is kept; if getMaxCounter returns null, the three counters stay
			// 0.
			PrintCounter printCounter = srcDev.printDevice.counters.getMaxCounter();
			if (printCounter != null) {
				this.counterTotal = printCounter.total;
				this.counterMono = printCounter.totalMono;
				this.counterColor = printCounter.totalColor;
			}
						
			// Toners that are neither colored nor waste supplies are left out of the list.
			for (Toner toner : srcDev.printDevice.toners) {
				if (toner.isColoredSupply() || toner.isWasteSupply()) {
					this.toners.add(new TonerInfoShort(toner));
				}
			}
		}
	}

	@XmlTransient
	public NetworkDevice getNetworkDevice() {
		// initPrintDevice is called before any printDevice field is assigned, because the
		// assignments below dereference result.printDevice.
		NetworkDevice result = new NetworkDevice(agentId);
		result.initPrintDevice();
		result.agentId = agentId;

		result.managed = managed;
		result.name = name;
		result.hostName = hostName;
		result.ipAddress = ipAddress;
		result.macAddress = macAddress;

		result.manufacturer = manufacturer;
		result.model = model;

		result.contactId = locationId;
		result.groupId = groupId;
		result.contractNo = contractNo;
		result.contractType = contractType;
		result.contact = contact;
		result.servicePartner = servicePartner;
		result.location = location;
		result.building = building;
		result.floor = floor;
		result.room = room;
		result.reference1 = reference1;
		result.reference2 = reference2;
		result.reference3 = reference3;

		// Only descriptive print fields are restored; printer, error and device status, counters,
		// toners, deviceId and service info are not set on the result.
		result.printDevice.printerName = printerName;
		result.printDevice.serialNo = serialNo;
		result.printDevice.operator = operator;
		result.printDevice.servicePerson = servicePerson;
		result.printDevice.serviceId = serviceId;
		result.printDevice.inventoryNo = inventoryNo;
		result.printDevice.costCentre = costCentre;

		return result;
	}
}
