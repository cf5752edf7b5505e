/*
 * Checks CodeMapper on a temp directory of codemap_<company>.txt files, where each company code
 * selects its own file.
 */
package priralio.common.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 결과 코드 매핑: 회사 코드(파일 이름의 '_' 와 '.' 사이)별 codemap 파일 */
class CodeMapperTest {

	@Test
	void mapsByTelcoFileWithDefaultAndIdentity(@TempDir Path dir) throws Exception {
		// The LGU file has a # comment line, spaces around the pipe and a default entry; SKN has
		// none, so its unknown codes pass through unchanged.
		Files.write(dir.resolve("codemap_LGU.txt"), "# LGU codes\n06 | 06\n 07|E7 \ndefault|99\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(dir.resolve("codemap_SKN.txt"), "1|06\n".getBytes(StandardCharsets.US_ASCII));

		CodeMapper cm = new CodeMapper(dir.toString());
		assertTrue(cm.isAvailable());
		assertEquals("06", cm.convert("LGU", "06"));
		assertEquals("E7", cm.convert("LGU", "07"));
		assertEquals("99", cm.convert("LGU", "14"), "unknown code goes to default");
		assertEquals("06", cm.convert("SKN", "1"));
		assertEquals("2", cm.convert("SKN", "2"), "no default: code kept");
		// A null code gives NUL, not the LGU default 99.
		assertEquals("NUL", cm.convert("LGU", null));
	}
}
