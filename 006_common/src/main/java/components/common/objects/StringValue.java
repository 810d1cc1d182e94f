package components.common.objects;

// A value with its display name, e.g. an id and the name shown for it in a GUI list
public class StringValue {

	public String value;
	public String displayValue;

	public StringValue() {
	}

	public StringValue(String value) {
		this(value, value);
	}

	public StringValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}
}
