package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Type definition for the cost internal counter types.
 *
 * 
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum CounterTypes {
	ReadOut, // Current readout
	PeriodSum, // Hardware Counter SUM whole month
	ContingentSum, // VirtualCounter SUM whole month
	TotalSum, // Total SUM
	PeriodStart, // Hardware Counter whole month Start
	TotalStart, // Total SUM Start
	ContingentStart, // VirtualCounter SUM Start
	PeriodEnd, // Hardware Counter whole month End
	ContingentEnd; // VirtualCounter SUM End

	public int getValue() {
		return this.value;
	}
	public String getName() {
		return name();
	}

	
	private int value;
	private CounterTypes() {
        this.value = this.ordinal();
    }	
	
	public static CounterTypes get(int value) {
		for(CounterTypes l: CounterTypes.values()) {
			if(l.value==value) return l;
		}
		return null;
	}	
}
