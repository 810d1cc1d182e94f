package components.common.objects;

import java.util.Objects;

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

	// lists of distinct values (e.g. the locations of the devices) compare by value and display value
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StringValue)) {
			return false;
		}
		StringValue other = (StringValue) obj;
		return Objects.equals(value, other.value) && Objects.equals(displayValue, other.displayValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, displayValue);
	}
}
