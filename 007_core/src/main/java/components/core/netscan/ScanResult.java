/*
 * Counts and status of one scan, which can be summed across several scans with add.
 */
package components.core.netscan;

public class ScanResult {
	
	public int newPrintDevices;
	public int offlinePrintDevices;	// number of offline devices
	public int printDevices;		// number of found print devices
	public int missingPrintDevices;	// number of expected print devices not found
	public int otherDevices;
	public int totalDevices;
	
	public int resultCode = 0;
	public String resultMessage;
	
	public ScanResult(int printDevices, int otherDevices, int resultCode) {
		initVars(printDevices,otherDevices,resultCode,"");
	}
	public ScanResult(int printDevices, int otherDevices, int resultCode, String message) {
		initVars(printDevices,otherDevices,resultCode,message);
	}
	
	/**
	 * newPrintDevices starts equal to printDevices, totalDevices is printers plus others, and
	 * offlinePrintDevices stays 0.
	 */
	private void initVars(int printDevices, int otherDevices, int resultCode, String message) {
		this.newPrintDevices = printDevices;
		this.printDevices = printDevices;
		this.otherDevices = otherDevices;
		this.totalDevices = printDevices + otherDevices;
		this.resultCode = resultCode;
		this.resultMessage = message;
		this.missingPrintDevices = 0;
	}
	
	/**
	 * Sums the counts and keeps the lowest result code, so an error such as -500 survives merging
	 * with a 0 result; newPrintDevices grows by the other result's printDevices.
	 */
	public void add(ScanResult result) {
		this.newPrintDevices += result.printDevices;
		this.offlinePrintDevices += result.offlinePrintDevices;
		this.printDevices += result.printDevices;
		this.otherDevices += result.otherDevices;
		this.missingPrintDevices += result.missingPrintDevices;
		this.totalDevices = this.printDevices + this.otherDevices;
		if (result.resultCode < this.resultCode) this.resultCode = result.resultCode;
	}
	

}
