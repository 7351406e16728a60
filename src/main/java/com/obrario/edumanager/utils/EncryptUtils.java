/*
 * Thin wrappers that hand a key and a data string to AESUtils and let any exception propagate.
 */
package com.obrario.edumanager.utils;

public class EncryptUtils {

	public static String decryption(String key, String data) throws Exception {
		return AESUtils.decrypt(key, data);
	}

	public static String encryption(String key, String data) throws Exception {
		return AESUtils.encrypt(data, key);
	}

}
