/*
 * Reads up to four bytes at the start to spot a byte order mark, then pushes them back, so reading
 * starts at the first byte again. getBOM reports what was found, and skipBOM drops the mark so
 * later reads begin at the text.
 */
package components.base.mapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

// Input stream that recognises a leading Unicode byte order mark and can skip it
public class UnicodeBOMInputStream extends InputStream {

    /**
     * Order matters: UTF_32_LE is tried before UTF_16_LE because FF FE is a prefix of FF FE 00 00,
     * so a stream starting FF FE 00 00 is taken as UTF-32 LE.
     */
    public enum BOM {
        NONE(new byte[] {}),
        UTF_32_LE(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }),
        UTF_32_BE(new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }),
        UTF_8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }),
        UTF_16_LE(new byte[] { (byte) 0xFF, (byte) 0xFE }),
        UTF_16_BE(new byte[] { (byte) 0xFE, (byte) 0xFF });

        final byte[] bytes;

        BOM(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private final PushbackInputStream in;
    private final BOM bom;
    private boolean skipped = false;

    public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
        in = new PushbackInputStream(inputStream, 4);
        byte[] head = new byte[4];
        int read = 0;
        int n;
        // Loops because one read may return fewer bytes; it stops at four bytes or at end of
        // stream.
        while (read < 4 && (n = in.read(head, read, 4 - read)) > 0) {
            read += n;
        }
        BOM found = BOM.NONE;
        for (BOM b : BOM.values()) {
            // The length check stops a short stream from matching on the zero filler of head: a
            // stream of just FF FE has read 2, fails UTF_32_LE, and matches UTF_16_LE.
            if (b != BOM.NONE && read >= b.bytes.length && Arrays.equals(Arrays.copyOf(head, b.bytes.length), b.bytes)) {
                found = b;
                break;
            }
        }
        bom = found;
        // An empty stream has nothing to push back.
        if (read > 0) {
            in.unread(head, 0, read);
        }
    }

    public BOM getBOM() {
        return bom;
    }

    /**
     * Must be called before anything is read, since it skips from the current position; the flag
     * keeps a second call from dropping text, and for NONE it skips 0 bytes.
     */
    public synchronized UnicodeBOMInputStream skipBOM() throws IOException {
        if (!skipped) {
            in.skip(bom.bytes.length);
            skipped = true;
        }
        return this;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
