/*
 * Maps the stored integer codes of output formats to constants; get returns unknownRenderType for
 * a code that is not listed, e.g. 5.
 */
package components.common.tplRenderer;

/**
 * Output format of attachments and exports
 */
public enum RenderType {
	unknownRenderType(-1),
	csv(0),
	excel(1);

	private int value;

	public int getValue() {
		return this.value;
	}

	private RenderType(int value) {
		this.value = value;
	}

	public static RenderType get(int value) {
		for (RenderType t : RenderType.values()) {
			if (t.value == value) return t;
		}
		return RenderType.unknownRenderType;
	}
}
