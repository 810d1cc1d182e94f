/*
 * Wraps an output stream. Each array write builds a filtered copy in a ByteArrayOutputStream and
 * hands it to FilterOutputStream's write. escapeInvalidBytes decides whether control bytes 0x00 to
 * 0x1F, apart from tab, LF and CR, are dropped or replaced with text. All other bytes, including
 * negative (high-bit) ones, pass through unchanged.
 */
package components.base.xml;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Drops or escapes control characters that are not allowed in XML while writing
public class XMLWriterFilter extends FilterOutputStream
{
	/**
	 * Read on every write, so the mode can change between writes.
	 */
	public boolean escapeInvalidBytes = false;
	
	public XMLWriterFilter(OutputStream outputStream)
	{
		super(outputStream);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (escapeInvalidBytes) {
			escapeInvalid(b, off, len);
		} else {
			skipInvalid(b, off, len);
		}
	}
	
	public void write(byte[] b) throws IOException {
		if (escapeInvalidBytes) {
			escapeInvalid(b);
		} else {
			skipInvalid(b);
		}
	}

	private void skipInvalid(byte[] b, int off, int len) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		for (int i = off; i < off + len; i++) {
			byteOut.write(skipInvalidXml(b[i]));
		}
		// FilterOutputStream.write(byte[], int, int) writes each byte through write(int), which
		// this class leaves alone, so the bytes are not filtered again.
		super.write(byteOut.toByteArray(), 0, byteOut.size());
		byteOut.close();
	}
	
	private void skipInvalid(byte[] b) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			byteOut.write(skipInvalidXml(b[i]));
		}
		// FilterOutputStream.write(byte[]) forwards to the overridden write(byte[], int, int), so
		// the copy passes through the filter a second time. That changes nothing, because no
		// control bytes are left in it.
		super.write(byteOut.toByteArray());
		byteOut.close();
	}

	private void escapeInvalid(byte[] b, int off, int len) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		for (int i = off; i < off + len; i++) {
			byteOut.write(escapeXml(b[i]));
		}
		super.write(byteOut.toByteArray(), 0, byteOut.size());
		byteOut.close();
	}
	
	private void escapeInvalid(byte[] b) throws IOException {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			byteOut.write(escapeXml(b[i]));
		}
		super.write(byteOut.toByteArray());
		byteOut.close();
	}
	
	private byte[] escapeXml(byte c) {
		byte[] r = null;
        if (c >= 0x00 && c <= 0x1f && (c != 0x0a && c != 0x0d && c != 0x09)) {
        	// Byte 0x01 becomes the six ASCII bytes "\0x01", and 0x1B becomes "\0x1B".
        	r = String.format("\\0x%02X", c).getBytes();
        } else {
        	r = new byte[1];
        	r[0] = c;
        }
		return r;
	}
	
	private byte[] escapeXml2(byte c) {
		byte[] r = null;
        if (c >= 0x00 && c <= 0x1f && (c != 0x0a && c != 0x0d && c != 0x09)) {
        	r = String.format("&#x%02X;", c).getBytes();
        } else {
        	r = new byte[1];
        	r[0] = c;
        }
		return r;
	}
	
	/**
	 * Returns an empty array for a dropped byte, so writing it to byteOut adds nothing.
	 */
	private byte[] skipInvalidXml(byte c) {
		byte[] r = null;
        if (c >= 0x00 && c <= 0x1f && (c != 0x0a && c != 0x0d && c != 0x09)) {
        	r = new byte[0];
        } else {
        	r = new byte[1];
        	r[0] = c;
        }
		return r;
	}
}
