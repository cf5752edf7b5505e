/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: reads a record schema file ($HOME/conf/<m>/ad-dbque.schema).
 *
 * Format: one field a line, "FIELD LENGTH" (blank or tab separated, length in bytes),
 * '#' starts a comment. Example:
 *   SQL_ID   64
 *   TNAME    32
 *   TR_NUM   20
 */
package yoyozo.queue;

import java.nio.charset.StandardCharsets;

import yoyozo.util.Filex;

public class RecordSchemaMaker {

	/** schema 를 읽는다. 파일이 없거나(null 포함) 못 읽으면 field 없는 schema (recordSize 0) */
	public static RecordSchema getSchema(String schemaFile) {
		RecordSchema schema = new RecordSchema();
		byte[] data = Filex.getFile(schemaFile);
		if (data == null) {
			return schema;
		}
		for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r\n|\r|\n")) {
			int sharp = line.indexOf('#');
			if (sharp >= 0) {
				line = line.substring(0, sharp);
			}
			String[] tok = line.trim().split("[\\s=:,]+");
			if (tok.length < 2) {
				continue;
			}
			try {
				schema.addField(tok[0], Integer.parseInt(tok[1]));
			} catch (NumberFormatException e) {
				// 길이가 숫자가 아닌 줄은 건너뛴다
			}
		}
		return schema;
	}
}
