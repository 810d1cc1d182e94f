package components.common.objects;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

// AES keys of the encrypted device definition files and of the local agent's answers
public class KeyHolder {

	private static final String DEFINITION_PASSPHRASE = "SimpleClicks.DeviceDefinitions";
	private static final String LOCALAGENT_PASSPHRASE = "SimpleClicks.LocalAgent";

	public static Key getDefinitionKey() throws NoSuchAlgorithmException {
		return buildKey(DEFINITION_PASSPHRASE);
	}

	public static Key getLocalAgentKey() throws NoSuchAlgorithmException {
		return buildKey(LOCALAGENT_PASSPHRASE);
	}

	// 128 bit AES key: the first 16 bytes of the SHA-256 hash of the pass phrase
	public static Key buildKey(String passphrase) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
