/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: AES with a given transformation
 * (e.g. "AES/CBC/PKCS5Padding") on top of javax.crypto. Errors: null/-1 and getErrMsg().
 */
package yoyozo.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import yoyozo.template.InnerMsg;

public class AES extends InnerMsg {

	private final String mTransformation;
	private volatile SecretKeySpec mKey = null;

	public AES(String transformation) {
		mTransformation = (transformation == null || transformation.length() == 0) ? "AES/CBC/PKCS5Padding"
				: transformation;
	}

	/** 16/24/32 바이트 키. 아니면 -1 */
	public int setKey(byte[] key) {
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
			setErrMsg("invalid AES key length=[{}]", key == null ? "null" : String.valueOf(key.length));
			return -1;
		}
		mKey = new SecretKeySpec(key.clone(), "AES");
		return 0;
	}

	public byte[] encrypt(byte[] data, IvParameterSpec iv) {
		return run(Cipher.ENCRYPT_MODE, data, iv);
	}

	public byte[] decrypt(byte[] data, IvParameterSpec iv) {
		return run(Cipher.DECRYPT_MODE, data, iv);
	}

	private byte[] run(int mode, byte[] data, IvParameterSpec iv) {
		SecretKeySpec key = mKey;
		if (key == null) {
			setErrMsg("AES key is not set");
			return null;
		}
		if (data == null) {
			setErrMsg("AES input is null");
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(mTransformation);
			if (iv == null || mTransformation.toUpperCase().contains("/ECB")) {
				cipher.init(mode, key);
			} else {
				cipher.init(mode, key, iv);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			setErrMsg(e);
			return null;
		}
	}
}
