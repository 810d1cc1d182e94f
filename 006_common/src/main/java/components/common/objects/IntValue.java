package components.common.objects;

// A number with its name (and display name), e.g. one slice of a statistics chart
public class IntValue {

	public int value;
	public String name;
	public String displayName;

	public IntValue() {
	}

	public IntValue(int value) {
		this(value, null, null);
	}

	public IntValue(int value, String name) {
		this(value, name, name);
	}

	public IntValue(int value, String name, String displayName) {
		this.value = value;
		this.name = name;
		this.displayName = displayName;
	}
}
