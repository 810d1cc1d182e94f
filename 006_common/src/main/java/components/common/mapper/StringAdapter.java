/*
 * JAXB adapter that passes strings through unchanged, except that marshalling writes null, empty
 * or single-NUL-byte values as an empty string.
 */
package components.common.mapper;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringAdapter extends XmlAdapter<String, String> {;

	@Override
	public String marshal(String v) throws Exception {
		if (v == null) {
			return "";
		}
		if (v.getBytes().length == 0) {
			return "";
		}

		// A one-byte encoding that is zero becomes empty; any other value reaches the final return
		// unchanged.
		if (v.getBytes().length == 1) {
			if (v.getBytes()[0] == 0) {
				return "";
			}

			if (v.getBytes().length == 2) {
				if ((v.getBytes()[0] == 0) && (v.getBytes()[1] == 0)) {
					return "";
				}

				if (v.getBytes().length == 3) {
					if ((v.getBytes()[0] == 0) && (v.getBytes()[1] == 0)
							&& (v.getBytes()[2] == 0)) {
						return "";
					}

					if (v.getBytes().length == 4) {
						return v;
					}

					if ((v.getBytes()[0] == 0) && (v.getBytes()[1] == 0)
							&& (v.getBytes()[2] == 0) && (v.getBytes()[3] == 0)) {
						return "";
					}
				}
			}
		}

		return v;
	}

	@Override
	public String unmarshal(String v) throws Exception {
		return v;
	}

	private byte[] escapeXml(byte c) {
		byte[] r = null;
		// The 0xff mask reads the byte unsigned, so 0x7F–0xFF and controls 0x00–0x1F become
		// escapes like \0x0A.
		if (c >= 0x0 && c <= 0x1F || (c & 0xff) >= 0x7F) {
			r = String.format("\\0x%02X", c).getBytes();
		} else {
			r = new byte[1];
			r[0] = c;
		}
		
		return r;
	}
}
