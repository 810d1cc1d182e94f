/*
 * Decodes a printer error bit mask into the list of constants whose bits are set. It keeps only
 * those whose threshold is met by the given host status. The codes -1 and -2 short-circuit to a
 * one-element list.
 */
package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Bit values for the Printer status
 * 
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum PrinterErrorStatus {
	unknownErrorStatus(-2, 0),	// SNMP state of our own internal mapping
	unset(-1, 0),								// SNMP state
	unknown(0, 0),
	lowPaper(0x0080, 3),
	noPaper(0x0040, 5),
	lowToner(0x0020, 3),
	noToner(0x0010, 5),
	doorOpen(0x0008, 5),
	jammed(0x0004, 5),
	offline(0x0002, 5),
	serviceRequested(0x0001, 3);
	
	private int value;
	/**
	 * Minimum host status, 3 or 5, at which this error is included in the decoded list.
	 */
	private int hostStatus;
	/**
	 * Translates the argument, not this constant, so any constant can serve as the receiver.
	 */
	public String getDisplayValue(PrinterErrorStatus status) {
		return ThreadLocalizer.getEnumLocalizer().translate(status);
	}	
	public int getValue() {
		return this.value;
	}
	public int getStatus() {
		return this.hostStatus;
	}
	public String getName() {
		return name();
	}
	
	private PrinterErrorStatus(int value, int hostStatus) {
		this.value = value;
		this.hostStatus = hostStatus;
	}
	
	public static List<PrinterErrorStatus> get(int value, int hostStatus) {
		List<PrinterErrorStatus> resList = new ArrayList<PrinterErrorStatus>();
		
		if (value==-1) {
			resList.add(PrinterErrorStatus.unset);
			return resList;
		}
		if (value==-2) {
			resList.add(PrinterErrorStatus.unknownErrorStatus);
			return resList;
		}		
		for(PrinterErrorStatus l: PrinterErrorStatus.values()) {
			// Entries with a value below 1 are skipped. For example, mask 0x0084 with hostStatus 3
			// sets the lowPaper and jammed bits, but jammed needs 5, so only lowPaper is returned.
			// Mask 0 gives an empty list.
			if(l.value>= 0x0001 && (value&l.value)==l.value && hostStatus >= l.hostStatus) {
				resList.add(l);
            }
		}
		return resList;
	}	
}
