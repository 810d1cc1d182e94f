package components.core.device.enums;

/**
 * Type definition for the printer paper types.
 * If not taken from the media table and we have so guess them from the given width and height
 * 
 * 
 */
public enum PaperFormats {
	unknownPaperFormat(-2, 0, 0),
	unset(-1, 0, 0),
	A0(1, 841, 1189),
	A1(2, 594, 841),
	A2(3, 420, 594),
	A3(4, 297, 420),
	A4(5, 210, 297),
	A5(6, 148, 210),
	A6(7, 105, 148),
	A7(8, 74, 105),		// Cash register / digital minilab media 
	A8(9, 52, 74),		// Cash register / digital minilab media
	A9(10, 37, 52),		// Cash register / digital minilab media
	A10(11, 26, 37);	// Cash register / digital minilab media
	
	private int value;
	private int mmDimX;
	private int mmDimY;
	
	public int getValue() {
		return this.value;
	}
	public int getMMDimX() {
		return this.mmDimX;
	}
	public int getMMDimY() {
		return this.mmDimY;
	}
	
	public String getName() {
		return name();
	}
	
	private PaperFormats(int value, int mmDimX, int mmDimY) {
		this.value = value;
		this.mmDimX = mmDimX;
		this.mmDimY = mmDimY;
	}
	
	public static PaperFormats get(int value) {
		for(PaperFormats l: PaperFormats.values()) {
			if(l.value==value) return l;
		}
		return PaperFormats.unknownPaperFormat;
	}
}
