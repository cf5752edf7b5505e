/*
 * Small stand-in for Shinhan Card's library class com.shcard.security.SHEncAriaEmail
 * (not available), written from the project's callers: it encrypts/decrypts phone numbers.
 * ARIA-128/CBC/PKCS7 through BouncyCastle's lightweight API, zero IV, Base64 text
 * (so even "" gives 24 chars, more than the 15 the callers test for).
 * The real key and exact scheme cannot be had: KEY below is a fixed stand-in key,
 * so values encrypted by the real library can not be decrypted here (and vice versa).
 */
package com.shcard.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SHEncAriaEmail {

	// stand-in key (16 bytes), not Shinhan Card's key
	private static final byte[] KEY = "PriraLio-Stub-K1".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = new byte[16];

	/** 암호화 + Base64. null 이나 (고정 키라 생기지 않는) 실패는 null */
	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		try {
			byte[] out = run(true, plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			return null;
		}
	}

	/** encrypt 의 역. 잘못된 값이면 Exception */
	public static String decrypt(String enc) throws Exception {
		if (enc == null) {
			throw new IllegalArgumentException("null input");
		}
		byte[] in = Base64.getDecoder().decode(enc.trim());
		return new String(run(false, in), StandardCharsets.UTF_8);
	}

	private static byte[] run(boolean encrypt, byte[] in) throws Exception {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new ARIAEngine()),
				new PKCS7Padding());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int n = cipher.processBytes(in, 0, in.length, out, 0);
		n += cipher.doFinal(out, n);
		if (n == out.length) {
			return out;
		}
		byte[] res = new byte[n];
		System.arraycopy(out, 0, res, 0, n);
		return res;
	}
}
