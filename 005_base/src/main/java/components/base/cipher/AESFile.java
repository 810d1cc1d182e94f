/*
 * AES encryption with a password-derived key, plus stream wrappers that write and read the IV.
 * generateKeyFromPassword turns a password into the Key that both stream methods take.
 * encryptOutputStream writes a fresh IV ahead of the cipher text. decryptInputStream reads that IV
 * back before decrypting, so a stream is decrypted with the same Key it was encrypted with.
 */
package components.base.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of files and streams (config files, sync archives, device definitions).
 * Stream format: a random 16 byte IV, then AES/CBC/PKCS5Padding cipher text.
 */
public class AESFile {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final byte[] SALT = { 83, 67, 45, 65, 103, 101, 110, 116, 45, 75, 101, 121, 45, 83, 97, 108 };
	private static final int ITERATIONS = 1000;

	// derives a 128 bit AES key from a password (PBKDF2, fixed salt: the same password gives the same key)
	public static Key generateKeyFromPassword(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] keyBytes = factory.generateSecret(new PBEKeySpec(password, SALT, ITERATIONS, 128)).getEncoded();
		return new SecretKeySpec(keyBytes, "AES");
	}

	/**
	 * Each call draws a new random IV, so encrypting the same data twice gives different bytes;
	 * the caller must close the returned stream so that the final padded block is written.
	 */
	public static OutputStream encryptOutputStream(OutputStream out, Key key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// The IV goes to the underlying stream before it is wrapped, so it stays in plain form
		// where decryptInputStream expects the first 16 bytes.
		out.write(iv);
		return new CipherOutputStream(out, cipher);
	}

	public static InputStream decryptInputStream(InputStream in, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		byte[] iv = new byte[16];
		int read = 0;
		// A single read may return fewer than 16 bytes, so this loops until the IV is full; a
		// stream that ends sooner fails instead of being decrypted with a partly zero IV.
		while (read < iv.length) {
			int n = in.read(iv, read, iv.length - read);
			if (n < 0) {
				throw new IOException("Encrypted stream too short");
			}
			read += n;
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		} catch (InvalidAlgorithmParameterException e) {
			// Rethrown as InvalidKeyException so the method keeps its declared exception list.
			throw new InvalidKeyException(e);
		}
		return new CipherInputStream(in, cipher);
	}
}
