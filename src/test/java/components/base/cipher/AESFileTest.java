/*
 * Encrypts a small XML text through AESFile with a key derived from a password. The test checks
 * that the plain value does not show in the output and that a second key, derived from the same
 * password, decrypts it back byte for byte.
 */
package components.base.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import org.junit.jupiter.api.Test;

class AESFileTest {

	@Test
	void encryptThenDecryptGivesTheTextBack() throws Exception {
		byte[] text = "<smtpConfig><smtpPasswd>secret</smtpPasswd></smtpConfig>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (OutputStream out = AESFile.encryptOutputStream(file, AESFile.generateKeyFromPassword("agent-id".toCharArray()))) {
			out.write(text);
		}
		// Reading the bytes as ISO-8859-1 maps each byte to one char, so the search for the plain
		// value cannot trip over invalid UTF-8 sequences.
		assertFalse(new String(file.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret"));

		// a key derived again from the same password reads it
		Key key = AESFile.generateKeyFromPassword("agent-id".toCharArray());
		try (InputStream in = AESFile.decryptInputStream(new ByteArrayInputStream(file.toByteArray()), key)) {
			assertArrayEquals(text, in.readAllBytes());
		}
	}
}
