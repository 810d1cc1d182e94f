/*
 * Encodes a text as a QR code and writes it as a PNG to the given stream. ZXing turns the text
 * into a bit matrix, which is copied pixel by pixel into a one-bit image before ImageIO encodes
 * it.
 */
package components.common.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

// QR code of the agent id as PNG image (for the mobile app), drawn with ZXing
public class QRCode {

	/**
	 * Requested width and height in pixels; the image takes its size from the returned matrix, not
	 * from this value.
	 */
	private static final int SIZE = 250;

	public static void generateQr(String text, OutputStream out) throws WriterException, IOException {
		// The margin hint sets the quiet zone to 2 modules.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, Map.of(EncodeHintType.MARGIN, 2));
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int x = 0; x < matrix.getWidth(); x++) {
			for (int y = 0; y < matrix.getHeight(); y++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		// The stream is left open; it belongs to the caller.
		ImageIO.write(image, "png", out);
	}
}
