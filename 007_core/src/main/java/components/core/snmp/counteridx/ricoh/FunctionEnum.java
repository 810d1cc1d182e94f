/*
 * Maps this vendor's decimal counter codes to named counters covering printer, copier, fax, print,
 * duplex, staple and scan totals. get turns a code read from the device into a constant, and
 * Jackson serialises constants as objects.
 */
package components.core.snmp.counteridx.ricoh;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * The OBJECT shape makes JSON output expose the value and name getters instead of the constant
 * name alone.
 */
@JsonFormat(shape=JsonFormat.Shape.OBJECT)
public enum FunctionEnum {
	unknown(0),
	PrinterTotal(400),
	PrinterMono(401),
	PrinterSingleColor(402),
	PrinterFullColor(403),
	CopierTotal(200),
	CopierMono(201),
	CopierSingleColor(202),
	CopierFullColor(203),
	FaxTotal(300),
	FaxMono(301),
	FaxSingleColor(631),
	ColorLevel1(854),
	ColorLevel2(855),
	ColorLevel3(856),
	PrintsMono(609),
	PrintsColor(608),
	PrintsTotal(1806),
	PrintsMonoA3(672),
	PrintsColorA3(671),
	PrintsTotalA3(1800),
	CounterDuplex(701),
	CounterStaples(702),
	TransmissionFax(872),
	TransmissionScanMono(874),
	TransmissionScanColor(873),
	CounterScansA4(2120),
	CounterScansA3(2121);
	private int value;

	public int getValue() {
		return this.value;
	}

	public String getName() {
		return this.name();
	}
	
	private FunctionEnum(int value) {
		this.value = value;
	}

	/**
	 * Scans every constant in declaration order: get(403) returns PrinterFullColor, while an
	 * unlisted code such as 404 returns unknown.
	 */
	public static FunctionEnum get(int value) {
		for (final FunctionEnum item : FunctionEnum.values()) {
			if (item.value == value)
				return item;
		}
		return FunctionEnum.unknown;
	}
}
