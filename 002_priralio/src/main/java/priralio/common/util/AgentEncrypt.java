package priralio.common.util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import priralio.common.conf.ConfigInfo;

/**
 * 설정 파일 / DB 에 저장하는 비밀번호의 암호화, 복호화
 * AES-128/GCM, 결과는 base64( IV 12 byte + 암호문 + tag ).
 * 키는 agent 고정 문자열에서 만든다. ConfigInfo.IS_ENCRYPTION_USE_HOSTNAME 이면 호스트 이름도 섞는다
 * (다른 서버로 옮긴 설정 파일의 비밀번호는 풀리지 않는다).
 */
public class AgentEncrypt {
	static final String KEY_SEED = "priralio.agent.pwd";
	static final int IV_LEN = 12;
	static final int TAG_BITS = 128;

	static final SecureRandom RANDOM = new SecureRandom();

	public AgentEncrypt() {
	}

	/**
	 * @param plain : 평문 (null 이면 null)
	 * @return base64 문자열
	 */
	public String encrypt(String plain) throws GeneralSecurityException {
		if(plain == null)
			return null;

		byte[] iv = new byte[IV_LEN];
		RANDOM.nextBytes(iv);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

		byte[] out = new byte[IV_LEN + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LEN);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * @param encrypted : encrypt() 의 결과
	 * @return 평문. 복호화 할 수 없는 값 (평문으로 적힌 비밀번호, 다른 키) 이면 받은 값을 그대로 돌려준다.
	 */
	public String getDecryptedString(String encrypted) {
		if(encrypted == null || encrypted.length() == 0)
			return encrypted;

		try {
			byte[] in = Base64.getDecoder().decode(encrypted.trim());
			if(in.length <= IV_LEN + TAG_BITS / 8)
				throw new GeneralSecurityException("too short");

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, makeKey(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LEN));
			byte[] plain = cipher.doFinal(in, IV_LEN, in.length - IV_LEN);
			return new String(plain, StandardCharsets.UTF_8);
		} catch(IllegalArgumentException | GeneralSecurityException e) {
			System.out.println("can't decrypt password. it is used as it is. E=[" + e.getMessage() + "]");
			return encrypted;
		}
	}

	// 고정 문자열 (+ 호스트 이름) 의 SHA-256 앞 16 byte
	SecretKeySpec makeKey() throws GeneralSecurityException {
		String seed = KEY_SEED;
		if(ConfigInfo.IS_ENCRYPTION_USE_HOSTNAME)
			seed += "@" + getHostName();

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			String name = System.getenv("HOSTNAME");
			if(name == null)
				name = System.getenv("COMPUTERNAME");
			return name == null ? "" : name;
		}
	}
}
