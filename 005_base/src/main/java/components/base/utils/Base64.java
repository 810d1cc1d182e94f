package components.base.utils;

import java.nio.charset.StandardCharsets;

// Base64 of the update requests and local agent answers; decoding skips line breaks
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
