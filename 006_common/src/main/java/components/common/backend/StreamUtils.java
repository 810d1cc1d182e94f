package components.common.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class StreamUtils {

	/**
	 * Reads the body of a request (e.g. posted json) as string. A form post keeps its body for the
	 * request parameters and gives "".
	 */
	public static String getStringFromRequest(HttpServletRequest req) throws IOException {
		String contentType = req.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			return "";
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = req.getInputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		String encoding = req.getCharacterEncoding();
		return encoding == null ? bout.toString(StandardCharsets.UTF_8.name()) : bout.toString(encoding);
	}
}
