package components.base.license;

/**
 * CRC-32 (reflected polynomial 0xEDB88320) with seed 0 and no final inversion, as 4 little endian bytes
 */
class LicenseCRC32 {
	static byte[] byte2crc32sum_bytes(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xff);
			for (int k = 0; k < 8; k++) {
				crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
			}
		}
		return new byte[] { (byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24) };
	}
}
