/*
 * Copies a file into parts of up to chunkSize bytes through a buffer of at most 64 KiB and returns
 * the part names in order.
 */
package components.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Splits a file into numbered parts (file.part1, file.part2, ...) of at most chunkSize bytes
public class FileSplitter {

	public static boolean needsSplitting(String fileName, int chunkSize) {
		return chunkSize > 0 && new File(fileName).length() > chunkSize;
	}

	public static List<String> splitFile(String fileName, int chunkSize) throws IOException {
		List<String> parts = new ArrayList<String>();
		byte[] buffer = new byte[Math.min(chunkSize, 65536)];
		try (InputStream in = new FileInputStream(fileName)) {
			int n = in.read(buffer);
			while (n > 0) {
				String part = fileName + ".part" + (parts.size() + 1);
				try (OutputStream out = new FileOutputStream(part)) {
					int written = 0;
					while (n > 0) {
						out.write(buffer, 0, n);
						written += n;
						// Reads at most what the part still lacks; once written reaches chunkSize
						// the length is 0, read returns 0 and the part closes. With 150000 bytes
						// at chunkSize 100000, part1 gets 65536 + 34464 bytes and part2 gets
						// 50000; an empty file gives no parts.
						n = in.read(buffer, 0, Math.min(buffer.length, chunkSize - written));
					}
				}
				parts.add(part);
				n = in.read(buffer);
			}
		}
		return parts;
	}
}
