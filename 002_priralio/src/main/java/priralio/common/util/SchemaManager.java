/*
 * Adds to a table the columns that its CREATE TABLE statement defines but the live table lacks.
 * alterTable runs the steps in order: parseColumns turns the statement into an ordered map of
 * upper-cased column name to definition text, readColumns reads the table's current column names
 * from the metadata of a one-row query, and makeAddColumn builds one ALTER statement for each
 * missing column. readColumns must run before makeAddColumn, because it stores the database
 * product name in mProduct, and that name picks the ALTER syntax. The result is the number of
 * columns added, or one of the negative ERROR_ constants naming the stage that failed.
 */
package priralio.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;
import yoyozo.mybatis.SqlSessionx;

/**
 * 테이블 컬럼을 CREATE TABLE 문과 비교해서 없는 컬럼을 ALTER TABLE ... ADD 로 추가한다.
 */
public class SchemaManager {

	/**
	 * Negative results of alterTable, one per failing stage. Zero or more means success, and zero
	 * means no column was missing.
	 */
	public static final int ERROR_INVALID_ARGS	= -1;
	public static final int ERROR_PARSE			= -2;
	public static final int ERROR_READ_COLUMNS	= -3;
	public static final int ERROR_ALTER			= -4;

	/**
	 * Matches CREATE, then any run of modifier words, then TABLE, ignoring case. The lazy repeat
	 * stops at the first TABLE, so "create global temporary table" matches.
	 */
	static final Pattern CREATE_TABLE = Pattern.compile("\\bCREATE\\s+(?:[A-Z_]+\\s+)*?TABLE\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Takes in the whitespace before NOT, so replaceAll drops the phrase cleanly: "CNT INT NOT
	 * NULL" becomes "CNT INT".
	 */
	static final Pattern NOT_NULL = Pattern.compile("\\s+NOT\\s+NULL\\b", Pattern.CASE_INSENSITIVE);
	static final Pattern DEFAULT = Pattern.compile("\\bDEFAULT\\b", Pattern.CASE_INSENSITIVE);

	/** 컬럼이 아닌 항목(제약조건, 인덱스)의 첫 단어 */
	static final String[] NOT_COLUMN = { "CONSTRAINT", "PRIMARY", "UNIQUE", "KEY", "INDEX", "FOREIGN", "CHECK",
			"FULLTEXT", "SPATIAL", "PERIOD", "EXCLUDE", "LIKE" };

	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	/** DB 제품명 (getDatabaseProductName, 소문자) */
	String mProduct = "";

	/**
	 * @param s 세션
	 * @param table 테이블 이름
	 * @param createTableSql 그 테이블의 CREATE TABLE 문 (매퍼에서 ${TNAME} 치환된 것)
	 * @param selectOneRowQueryId 한 행을 읽는 문장 id (TNAME, CNAME=*)
	 * @return 추가한 컬럼 수, 실패는 음수
	 */
	public int alterTable(SqlSessionx s, String table, String createTableSql, String selectOneRowQueryId) {
		if (s == null || table == null || table.length() == 0 || createTableSql == null) {
			mLogSys.error("[CD-1003]can't alter table. invalid argument. T=[%s] sql=[%s]", table, createTableSql);
			return ERROR_INVALID_ARGS;
		}

		LinkedHashMap<String, String> columns = parseColumns(createTableSql);
		if (columns.size() == 0) {
			mLogSys.error("[CD-1003]can't find columns in create table sql. T=[%s] sql=[%s]", table, createTableSql);
			return ERROR_PARSE;
		}

		// A null set means no connection. An empty set comes from a null query id, a query holding
		// '?', or a failed query. Both stop the run before any ALTER.
		HashSet<String> existing = readColumns(s, table, selectOneRowQueryId);
		if (existing == null || existing.size() == 0) {
			mLogSys.error("[CD-1003]can't read columns of table=[%s]", table);
			return ERROR_READ_COLUMNS;
		}

		int added = 0;
		// Insertion order of the LinkedHashMap, so missing columns are added in the order the
		// CREATE statement lists them.
		for (Map.Entry<String, String> e : columns.entrySet()) {
			if (existing.contains(e.getKey())) {
				continue;
			}

			String def = e.getValue();
			String sql = makeAddColumn(table, def);
			int n_res = s.create(sql);

			// 행이 있는 테이블에는 기본값 없는 NOT NULL 컬럼을 더할 수 없으므로 NULL 허용으로 다시 해 본다
			if (n_res < 0 && NOT_NULL.matcher(def).find() && !DEFAULT.matcher(def).find()) {
				mLogSys.warn("can't add column. retry without NOT NULL. Q=[%s] err=[%s]", sql, s.getErrMsg());
				sql = makeAddColumn(table, NOT_NULL.matcher(def).replaceAll(""));
				n_res = s.create(sql);
			}

			// Stops at the first column that can't be added. Columns added earlier stay in the
			// table, but their count is not returned.
			if (n_res < 0) {
				mLogSys.error("[CD-1003]can't add column. Q=[%s] err=[%s]", sql, s.getErrMsg());
				return ERROR_ALTER;
			}

			mLogSys.info("add column. table=[%s] Q=[%s]", table, sql);
			added++;
		}

		return added;
	}

	/** 제품별 ALTER TABLE ... ADD 형식 */
	String makeAddColumn(String table, String def) {
		// mProduct comes from JDBC metadata in readColumns. When it is empty, the configured
		// vendor name decides.
		String product = mProduct.length() > 0 ? mProduct : ConfigInfo.DB_VENDOR_NAME.toLowerCase();

		if (product.contains("altibase")) {
			return "ALTER TABLE " + table + " ADD COLUMN (" + def + ")";
		}
		if (product.contains("oracle") || product.contains("tibero") || product.contains("informix")) {
			return "ALTER TABLE " + table + " ADD (" + def + ")";
		}
		// Any other product gets the plain form, e.g. "ALTER TABLE T ADD C1 INT".
		return "ALTER TABLE " + table + " ADD " + def;
	}

	/**
	 * CREATE TABLE 문에서 컬럼 정의를 꺼낸다.
	 * @return 대문자 컬럼 이름 → 컬럼 정의 원문 (작성 순서)
	 */
	LinkedHashMap<String, String> parseColumns(String createTableSql) {
		LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();

		// Comments are removed first, so a '(' or ',' inside a comment can't shift the depth count
		// or split an item.
		String sql = stripComments(createTableSql);
		Matcher m = CREATE_TABLE.matcher(sql);
		if (!m.find()) {
			return columns;
		}

		// The first '(' after TABLE opens the column list. The table name before it is never read.
		int open = sql.indexOf('(', m.end());
		if (open < 0) {
			return columns;
		}

		// 괄호 짝을 맞춰 본문을 구하고 최상위 ',' 로 나눈다
		ArrayList<String> items = new ArrayList<String>();
		int depth = 0;
		char quote = 0;
		int start = open + 1;
		int close = -1;
		// Scanning starts at the opening '(', so it raises depth to 1. The loop ends at the
		// matching ')', and any text after it (table options) is ignored.
		for (int i = open; i < sql.length() && close < 0; i++) {
			char c = sql.charAt(i);
			// Inside a quoted run, every character is skipped until its closer, so a comma or
			// parenthesis in a default value or quoted name can't end an item. '[' closes with
			// ']'.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
				continue;
			}
			switch (c) {
			case '\'':
			case '"':
			case '`':
				quote = c;
				break;
			case '[':
				quote = ']';
				break;
			case '(':
				depth++;
				break;
			case ')':
				depth--;
				if (depth == 0) {
					items.add(sql.substring(start, i));
					close = i;
				}
				break;
			case ',':
				// Only commas at depth 1 split items: "A NUMBER(10,2), B INT" gives "A
				// NUMBER(10,2)" and " B INT".
				if (depth == 1) {
					items.add(sql.substring(start, i));
					start = i + 1;
				}
				break;
			default:
				break;
			}
		}
		// An unbalanced list gives an empty map, which alterTable reports as ERROR_PARSE.
		if (close < 0) {
			return columns;
		}

		for (String item : items) {
			String def = item.trim();
			if (def.length() == 0 || def.charAt(0) == '(') {
				continue;
			}
			String name = columnName(def);
			if (name == null || isNotColumn(name, def)) {
				continue;
			}
			// The key is upper-cased to match readColumns' upper-cased set. A repeated name keeps
			// the later definition in the first position.
			columns.put(name.toUpperCase(), def);
		}

		return columns;
	}

	/** 컬럼 정의의 첫 단어 (따옴표 제거) */
	String columnName(String def) {
		// A quoted name returns the text between its quotes. An empty "" gives pos 1 and so null,
		// which skips the item.
		char c = def.charAt(0);
		char end = 0;
		if (c == '"' || c == '`') {
			end = c;
		} else if (c == '[') {
			end = ']';
		}
		if (end != 0) {
			int pos = def.indexOf(end, 1);
			return pos > 1 ? def.substring(1, pos) : null;
		}

		int i = 0;
		// An unquoted name ends at whitespace or '(': "ID INT" gives "ID".
		while (i < def.length() && !Character.isWhitespace(def.charAt(i)) && def.charAt(i) != '(') {
			i++;
		}
		return i > 0 ? def.substring(0, i) : null;
	}

	boolean isNotColumn(String name, String def) {
		char c = def.charAt(0);
		// A quoted name is never taken as a constraint keyword, so a column written "KEY" in
		// quotes is kept.
		if (c == '"' || c == '`' || c == '[') {
			return false;
		}
		for (String word : NOT_COLUMN) {
			if (word.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** '--' 줄 주석과 블록 주석을 지운다 (따옴표 안은 그대로) */
	String stripComments(String sql) {
		StringBuilder sb = new StringBuilder(sql.length());
		char quote = 0;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (quote != 0) {
				sb.append(c);
				if (c == quote) {
					quote = 0;
				}
				i++;
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
				sb.append(c);
				i++;
			} else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
				int eol = sql.indexOf('\n', i);
				i = eol < 0 ? sql.length() : eol;
			} else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
				int eoc = sql.indexOf("*/", i + 2);
				i = eoc < 0 ? sql.length() : eoc + 2;
				sb.append(' ');
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * 현재 컬럼 이름(대문자)을 읽는다.
	 * 한 행 select 문을 JDBC 로 실행해서 결과의 메타데이터를 본다 (행이 없어도 컬럼을 알 수 있다).
	 * (DBLogicMyBatis.createTable 이 같은 문장으로 checkTable 을 마친 뒤에 부른다)
	 */
	HashSet<String> readColumns(SqlSessionx s, String table, String selectOneRowQueryId) {
		Connection conn = null;
		try {
			conn = s.getConnection();
		} catch (Exception e) {
			mLogSys.error("[CD-1001]can't get connection. err=[%s]", e);
			return null;
		}
		if (conn == null) {
			mLogSys.error("[CD-1001]can't get connection. err=[%s]", s.getErrMsg());
			return null;
		}

		try {
			// String.valueOf turns a null product name into "null", which matches no vendor branch
			// in makeAddColumn.
			mProduct = String.valueOf(conn.getMetaData().getDatabaseProductName()).toLowerCase();
		} catch (Exception e) {
			mProduct = "";
		}

		HashSet<String> columns = new HashSet<String>();

		String sql = null;
		if (selectOneRowQueryId != null) {
			// Binds TNAME to the table and CNAME to "*", so the mapped query selects every column
			// of that table.
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("TNAME", table);
			hm.put("CNAME", "*");
			sql = s.getSql(selectOneRowQueryId, hm);
		}

		// A statement still holding '?' would need bind values, so it is not run and the set stays
		// empty.
		if (sql != null && sql.indexOf('?') < 0) {
			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.createStatement();
				// One row at most is fetched. The result-set metadata lists the columns even when
				// the table has no rows.
				stmt.setMaxRows(1);
				rs = stmt.executeQuery(sql.trim());
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String name = md.getColumnName(i);
					// Falls back to the column label when the driver gives no name.
					if (name == null || name.length() == 0) {
						name = md.getColumnLabel(i);
					}
					columns.add(name.toUpperCase());
				}
			} catch (SQLException e) {
				mLogSys.warn("can't read columns by [%s]. T=[%s] err=[%s]", selectOneRowQueryId, table, e.getMessage());
			} finally {
				close(rs, stmt);
			}
		}

		return columns;
	}

	/**
	 * Closes the result set before its statement. Each close has its own catch, so a failure in
	 * the first still runs the second.
	 */
	void close(ResultSet rs, Statement stmt) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			// ignore
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// ignore
		}
	}
}
