/*
 * DES-encrypts a text into a hex string and turns such a string back into text, both using the
 * key's UTF-8 bytes as the DES key. Either method prints the stack trace and returns null on any
 * failure.
 */
package com.ralvitec.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/*
 * Encrypt
 * 配置文件中账户和密码的DES加解密，密文为一行16进制字符串
 */
public class Encrypt {
	public static String desEncrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES");
			// DESKeySpec takes the key's first 8 bytes and throws on fewer, so a key under 8 UTF-8
			// bytes ends in null.
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			return CommFuncs.byte2hex(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 不是有效的密文时返回null
	public static String desDecrypt(String value, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			return new String(cipher.doFinal(CommFuncs.hex2byte(value.getBytes())), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
