/*
 * Encode packs bytes into a bit buffer and emits one table character per 5 bits, zero-fills the
 * last group and pads to a multiple of 8 characters; Decode reverses this. For example, the single
 * byte 0xFF gives indices 31 and 28, then six padding characters.
 */
package components.base.utils;

import java.io.ByteArrayOutputStream;

// Base32 (RFC 4648 by default) with a replaceable alphabet and padding character
public class Base32 {

	private final String encodingTable;
	private final char padding;

	public Base32() {
		this("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", '=');
	}

	public Base32(String encodingTable, char padding) {
		this.encodingTable = encodingTable;
		this.padding = padding;
	}

	public String Encode(byte[] input) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : input) {
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(encodingTable.charAt((buffer >> (bits - 5)) & 31));
				bits -= 5;
			}
		}
		if (bits > 0) {
			sb.append(encodingTable.charAt((buffer << (5 - bits)) & 31));
		}
		while (sb.length() % 8 != 0) {
			sb.append(padding);
		}
		return sb.toString();
	}

	public byte[] Decode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (char c : data.toCharArray()) {
			// Decoding stops at the first padding character, upper-cases input before the table
			// lookup and drops leftover bits under 8, so indices 31 then 28 yield just 0xFF.
			if (c == padding) {
				break;
			}
			int value = encodingTable.indexOf(Character.toUpperCase(c));
			if (value < 0) {
				throw new IllegalArgumentException("Invalid Base32 character: " + c);
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xff);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}
}
