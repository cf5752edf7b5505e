/*
 * Checks that LGUSecurity loads a Security.conf, keeps only the first 32 characters of SessionKey
 * as ConfigInfo.SESSION_KEY and sets ConfigInfo.HOME_DIR to the folder above conf with forward
 * slashes. It then checks that the same instance encrypts and decrypts data both ways, returns
 * null with an error message for bad input, and fails on a missing file.
 */
package com.priralio.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.priralio.conf.ConfigInfo;

/** MMS MO 첨부 파일 암복호화: Security.conf 의 CipherType 만큼 SessionKey 를 잘라 AES 키로 쓴다 */
class LGUSecurityTest {

	@Test
	void roundTripWithKeyCutByCipherTypeAndBadDataRefused(@TempDir Path home) throws Exception {
		// HOME_DIR is expected to be home, the parent of this conf folder, so the file must sit
		// one level below the temp dir.
		Path conf = Files.createDirectories(home.resolve("conf")).resolve("Security.conf");
		Files.write(conf, ("CipherType = 2\nSessionKey = 0123456789abcdef0123456789ABCDEF-tail\n"
				+ "SessionKeyEncryptAlg = AES/CBC/PKCS5Padding\n").getBytes(StandardCharsets.US_ASCII));

		LGUSecurity security = new LGUSecurity();
		assertTrue(security.initialize(conf.toString()), security.getErrMsg());
		assertEquals("0123456789abcdef0123456789ABCDEF", ConfigInfo.SESSION_KEY);
		assertEquals(home.toString().replace('\\', '/'), ConfigInfo.HOME_DIR);

		byte[] image = "GIF89a image bytes".getBytes(StandardCharsets.US_ASCII);
		byte[] enc = security.encrypt(image);
		// With PKCS5 padding the 18 image bytes grow to two 16-byte blocks, so 32 bytes come back
		// and nothing else is added to the output.
		assertEquals(32, enc.length);
		assertArrayEquals(image, security.decrypt(enc));

		// Three bytes are not a whole 16-byte block, so decrypt gives null and the reason is left
		// in getErrMsg.
		assertNull(security.decrypt(new byte[] { 1, 2, 3 }));
		assertTrue(security.getErrMsg().startsWith("fail to decrypt"));

		// 없는 설정 파일: 앞의 파일로 다시 읽지 않고 실패를 알린다
		LGUSecurity missing = new LGUSecurity();
		assertFalse(missing.initialize(home.resolve("conf/none.conf").toString()));
		assertEquals("fail to load configration!", missing.getErrMsg());
	}
}
