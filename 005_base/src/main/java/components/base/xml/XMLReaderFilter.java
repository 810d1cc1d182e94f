/*
 * Wraps an input stream. Each array read fills a zeroed scratch array, copies only the allowed
 * bytes into the caller's array packed at the front, and zeroes the rest of the range.
 */
package components.base.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Drops control characters that are not allowed in XML while reading
public class XMLReaderFilter extends FilterInputStream
{
	public XMLReaderFilter(InputStream inputStream)
	{
		super(inputStream);
	}

	/**
	 * The scratch array has b's length and is read at the same offset, so indices match. The
	 * result can be 0 without end of stream, for example when every byte read was a control byte.
	 * Reading 'a', 0x01, 'b' stores 'a', 'b', 0 and returns 2.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		byte[] r = new byte[b.length];
		int n = super.read(r, off, len);
		if (n < 0) {
			return -1;
		}
		return skipInvalid(r, b, off, n);
	}
	
	public int read(byte[] b) throws IOException {
		byte[] r = new byte[b.length];
		int n = super.read(r);
		if (n < 0) {
			return -1;
		}
		return skipInvalid(r, b);
	}

	private int skipInvalid(byte[] r, byte[] b, int off, int len) throws IOException {
		int p = off;
		byte[] t = null;
		for (int i = off; i < off + len; i++) {
			t = skipInvalidXml(r[i]);
			if (t.length > 0) {
				b[p] = t[0];
				p++;
			}
		}
		for (int i = p; i < off + len; i++) {
			b[i] = 0;
		}
		return p - off;
	}
	
	private int skipInvalid(byte[] r, byte[] b) throws IOException {
		int p = 0;
		byte[] t = null;
		// Scanning all of b.length is fine because scratch bytes past the count read are zeros,
		// which the filter drops.
		for (int i = 0; i < b.length; i++) {
			t = skipInvalidXml(r[i]);
			if (t.length > 0) {
				b[p] = t[0];
				p++;
			}
		}
		for (int i = p; i < b.length; i++) {
			b[i] = 0;
		}
		return p;
	}

	private byte[] skipInvalidXml(byte c) {
		byte[] r = null;
        // byte is signed, so 0x80 to 0xFF are negative and always kept, which leaves multi-byte
        // UTF-8 sequences whole.
        if (c >= 0x00 && c <= 0x1f && (c != 0x0a && c != 0x0d && c != 0x09)) {
        	r = new byte[0];
        } else {
        	r = new byte[1];
        	r[0] = c;
        }
		return r;
	}
}
