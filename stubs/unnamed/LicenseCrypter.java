/*
 * Stand-in for the app store licensing client's cipher for stored values, which can't be had
 * here. It decrypts for real: AES-GCM under a key derived from the salt, the package name and the
 * device id, with the value's name bound in as associated data.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class LicenseCrypter {
	private static final int NONCE_LENGTH = 12;
	private final SecretKeySpec key;

	public LicenseCrypter(byte[] salt, String packageName, String deviceId) {
		try {
			char[] password = (packageName + deviceId).toCharArray();
			byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded();
			key = new SecretKeySpec(keyBytes, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decrypts a Base64 value of nonce and ciphertext that was stored under name; null gives null.
	 * A value that was not made with this key and name throws.
	 */
	public String decrypt(String value, String name) throws GeneralSecurityException {
		if (value == null) {
			return null;
		}
		byte[] data = Base64.getDecoder().decode(value);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOf(data, NONCE_LENGTH)));
		cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
		byte[] plain = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
