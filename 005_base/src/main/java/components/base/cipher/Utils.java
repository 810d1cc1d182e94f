package components.base.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Login helpers: HMAC digests, random digest keys and the decryption of passwords the GUI encrypts
public class Utils {

	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	// HMAC of msg with key (e.g. "HmacMD5"), as lower case hex
	public static String hmacDigest(String msg, String key, String algorithm) {
		Mac mac;
		try {
			mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(msg.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	// length random ASCII letters and digits
	public static byte[] randomByteString(int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			result[i] = (byte) RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length()));
		}
		return result;
	}

	/**
	 * Decrypts password based AES in the OpenSSL format ("Salted__", 8 byte salt, cipher text; key and IV
	 * from the password by EVP_BytesToKey with MD5), as CryptoJS.AES.encrypt(text, password) produces it.
	 */
	public static byte[] passwordDecrypt(String password, byte[] data) throws Exception {
		if (data.length < 16 || !new String(data, 0, 8, StandardCharsets.US_ASCII).equals("Salted__")) {
			throw new IllegalArgumentException("Not an OpenSSL salted cipher text");
		}
		byte[] salt = Arrays.copyOfRange(data, 8, 16);
		byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] keyIv = new byte[48];
		byte[] block = new byte[0];
		for (int filled = 0; filled < keyIv.length; filled += block.length) {
			md5.update(block);
			md5.update(pwd);
			block = md5.digest(salt);
			System.arraycopy(block, 0, keyIv, filled, Math.min(block.length, keyIv.length - filled));
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
