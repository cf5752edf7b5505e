package priralio.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;

/**
 * LG U+ 보안 접속 (SMS encryptProtocol 1/2, MMS secure auth) 에 쓰는 값
 * - getPwd : service ack 로 받은 challenge 값으로 bind 비밀번호를 만든다.
 * - getSessionKey : bind ack 의 RSA 로 암호화된 세션키 (128 byte) 를 개인키(PEM) 로 푼다.
 */
public class SessionEncrypt {
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	public SessionEncrypt() {
	}

	/**
	 * bind 에 넣을 비밀번호
	 * @param authMode : 인증 방식 (bind 의 AUTH 필드 값)
	 *                   0 = 평문 그대로
	 *                   1 = MD5( 비밀번호 + challenge ) hex 32 자
	 *                   2 = SHA-256( 비밀번호 + challenge ) 앞 16 byte hex 32 자
	 *                   (SMS PWD 40 byte, MMS UserPwd 32 byte 에 들어가는 길이)
	 * @param challenge : service ack 의 값 (SMS RESULT, MMS Code)
	 * @param plainPwd : 평문 비밀번호
	 * @return 만든 비밀번호, 실패하면 null
	 */
	public String getPwd(int authMode, int challenge, String plainPwd) {
		String pwd = plainPwd == null ? "" : plainPwd;
		if(authMode <= 0)
			return pwd;

		try {
			byte[] src = (pwd + challenge).getBytes(StandardCharsets.UTF_8);
			byte[] digest;
			if(authMode == 1) {
				digest = MessageDigest.getInstance("MD5").digest(src);
			} else {
				byte[] sha = MessageDigest.getInstance("SHA-256").digest(src);
				digest = new byte[16];
				System.arraycopy(sha, 0, digest, 0, 16);
			}
			return toHex(digest);
		} catch(Exception e) {
			mLogSys.error("can't make password. auth=[%s] err=[%s]", authMode, e.toString());
			return null;
		}
	}

	/**
	 * bind 응답의 암호화된 세션키를 개인키로 복호화한다. (RSA/ECB/PKCS1Padding)
	 * @param pemPath : 개인키 PEM 파일 (PKCS#8 "BEGIN PRIVATE KEY" 또는 PKCS#1 "BEGIN RSA PRIVATE KEY", 암호 없는 것)
	 * @param encryptedKey : 암호화된 세션키 (RSA-1024 이면 128 byte)
	 * @return 세션키 (AES 키), 실패하면 null
	 */
	public byte[] getSessionKey(String pemPath, byte[] encryptedKey) {
		if(pemPath == null || encryptedKey == null) {
			mLogSys.error("can't get session key. pem=[%s] key is null=[%s]", pemPath, encryptedKey == null);
			return null;
		}

		try {
			PrivateKey key = readPrivateKey(pemPath);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(encryptedKey);
		} catch(Exception e) {
			mLogSys.error("can't get session key. pem=[%s] err=[%s]", pemPath, e.toString());
			return null;
		}
	}

	static PrivateKey readPrivateKey(String pemPath) throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get(pemPath)), StandardCharsets.US_ASCII);
		boolean pkcs1 = pem.contains("BEGIN RSA PRIVATE KEY");
		if(pem.contains("ENCRYPTED"))
			throw new IllegalArgumentException("encrypted PEM is not supported");

		String b64 = pem.replaceAll("-----(BEGIN|END) [A-Z ]+-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(b64);
		if(pkcs1)
			der = pkcs1ToPkcs8(der);

		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	// PKCS#1 RSAPrivateKey -> PKCS#8 PrivateKeyInfo { version 0, rsaEncryption, OCTET STRING }
	static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
		byte[] head = { 0x02, 0x01, 0x00,
				0x30, 0x0D, 0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(head);
		body.write(0x04);
		body.writeBytes(derLength(pkcs1.length));
		body.writeBytes(pkcs1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x30);
		out.writeBytes(derLength(body.size()));
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	static byte[] derLength(int len) {
		if(len < 0x80)
			return new byte[] { (byte)len };
		if(len < 0x100)
			return new byte[] { (byte)0x81, (byte)len };
		if(len < 0x10000)
			return new byte[] { (byte)0x82, (byte)(len >> 8), (byte)len };
		return new byte[] { (byte)0x83, (byte)(len >> 16), (byte)(len >> 8), (byte)len };
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for(int i = 0; i < b.length; i++)
			sb.append(String.format("%02x", b[i] & 0xff));
		return sb.toString();
	}
}
