/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: wrapper of one MyBatis SqlSession (from MybatisDBPool).
 * Errors are never thrown: selectList gives null, update/insert/delete/create give -1,
 * and getErrCode/getErrMsg/getErrCodeType tell what happened.
 *   getErrCode: "" no error, "F0005" table does not exist, "I0001" duplicate key,
 *               "F0001" connection lost, "F0002" invalid DB information (user, password, database, driver),
 *               "E0001" other SQL error, "E0002" mapper error (unknown statement id, parameter binding).
 */
package yoyozo.mybatis;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.executor.BatchExecutor;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;

import yoyozo.sql.error.DBErrorType;
import yoyozo.util.Util;

public class SqlSessionx {

	private final SqlSession mSession;
	private final String mVendor;
	private boolean mClosed = false;

	private String mErrCode = "";
	private String mErrMsg = "";
	private DBErrorType mErrType = DBErrorType.NONE;
	private long mElapseTime = 0;
	private long mLastActiveTime = System.currentTimeMillis();
	private long mStart = 0;

	/** vendor: DBVendorName 의 이름 (오류 분류에 쓴다) */
	SqlSessionx(SqlSession session, String vendor) {
		mSession = session;
		mVendor = vendor == null ? "" : vendor;
	}

	public <E> List<E> selectList(String id) {
		return selectList(id, null);
	}

	/** 결과 행은 MyBatis 가 resultType map/hashmap 으로 만든 map. 오류면 null */
	public <E> List<E> selectList(String id, Object param) {
		if (!begin()) {
			return null;
		}
		try {
			return mSession.selectList(id, param);
		} catch (Exception e) {
			fail(e);
			return null;
		} finally {
			// 오래 쓰는 session 이라 1차 cache 를 남기면 같은 select 가 옛 결과를 돌려준다
			clearCache();
			end();
		}
	}

	/** 바뀐 행 수, 오류면 -1 (batch session 에서는 flush 전이라 0) */
	public int update(String id, Object param) {
		if (!begin()) {
			return -1;
		}
		try {
			return count(mSession.update(id, param));
		} catch (Exception e) {
			return fail(e);
		} finally {
			end();
		}
	}

	/** MyBatis 의 insert/delete 도 update 와 같은 일을 한다 */
	public int insert(String id, Object param) {
		return update(id, param);
	}

	public int delete(String id, Object param) {
		return update(id, param);
	}

	/** mapper 의 DDL (create table …) 실행. 0 이상 성공, 오류면 -1 */
	public int create(String id, Object param) {
		return update(id, param);
	}

	/** SQL 문장을 그대로 실행 (index DDL 조각). 0 이상 성공, 오류면 -1 */
	public int create(String sql) {
		if (!begin()) {
			return -1;
		}
		try (Statement st = mSession.getConnection().createStatement()) {
			st.execute(sql.trim());
			return Math.max(st.getUpdateCount(), 0);
		} catch (Exception e) {
			return fail(e);
		} finally {
			end();
		}
	}

	/** ${} 를 채운 SQL (#{} 는 ?), 없는 id 면 null */
	public String getSql(String id, Object param) {
		try {
			Configuration conf = mSession.getConfiguration();
			if (!conf.hasStatement(id)) {
				return null;
			}
			MappedStatement ms = conf.getMappedStatement(id);
			return ms.getBoundSql(param).getSql();
		} catch (Exception e) {
			fail(e);
			return null;
		}
	}

	public String getErrCode() {
		return mErrCode;
	}

	public String getErrMsg() {
		return mErrMsg;
	}

	public DBErrorType getErrCodeType() {
		return mErrType;
	}

	/** 마지막 문장의 실행 시간 (ms) */
	public long getElapseTime() {
		return mElapseTime;
	}

	/** 마지막 문장을 마친 시각 (epoch ms), 처음에는 만든 시각 */
	public long getLastActiveTime() {
		return mLastActiveTime;
	}

	/** 연결의 autoCommit 을 바꾼다 */
	public void setAutoCommit(boolean autoCommit) {
		try {
			Connection c = mSession.getConnection();
			if (c.getAutoCommit() != autoCommit) {
				c.setAutoCommit(autoCommit);
			}
		} catch (Exception e) {
			fail(e);
		}
	}

	/** session 의 JDBC 연결, 얻지 못하면 null */
	public Connection getConnection() {
		try {
			return mSession.getConnection();
		} catch (Exception e) {
			fail(e);
			return null;
		}
	}

	/** 연결이 autoCommit 이 아니면 commit (batch 면 쌓인 문장을 먼저 보낸다) */
	public void commit() {
		if (!begin()) {
			return;
		}
		try {
			mSession.commit(true);
		} catch (Exception e) {
			fail(e);
		} finally {
			end();
		}
	}

	public void rollback() {
		if (!begin()) {
			return;
		}
		try {
			mSession.rollback(true);
		} catch (Exception e) {
			fail(e);
		} finally {
			end();
		}
	}

	/** batch 에 쌓인 문장을 보낸다. 오류면 null */
	public List<BatchResult> flushStatements() {
		if (!begin()) {
			return null;
		}
		try {
			return mSession.flushStatements();
		} catch (Exception e) {
			fail(e);
			return null;
		} finally {
			end();
		}
	}

	/** 연결을 pool 에 돌려준다. 여러 번 불러도 된다 */
	public synchronized void close() {
		if (mClosed) {
			return;
		}
		mClosed = true;
		try {
			mSession.close();
		} catch (Exception e) {
			// 닫기 실패는 무시 (연결은 pool 이 정리한다)
		}
	}

	// ------------------------------------------------------------------

	private boolean begin() {
		mErrCode = "";
		mErrMsg = "";
		mErrType = DBErrorType.NONE;
		mStart = System.currentTimeMillis();
		if (mClosed) {
			setError(DBErrorType.CONNECTION, "session is closed");
			end();
			return false;
		}
		return true;
	}

	private void end() {
		mLastActiveTime = System.currentTimeMillis();
		mElapseTime = mLastActiveTime - mStart;
	}

	private void clearCache() {
		try {
			mSession.clearCache();
		} catch (Exception e) {
			// 닫힌 executor
		}
	}

	private static int count(int n) {
		return n == BatchExecutor.BATCH_UPDATE_RETURN_VALUE ? 0 : n;
	}

	/** 오류를 기록하고 -1 */
	private int fail(Throwable e) {
		SQLException sql = null;
		Throwable root = e;
		int depth = 0;
		for (Throwable t = e; t != null && depth < 20; t = t.getCause(), depth++) {
			if (sql == null && t instanceof SQLException) {
				sql = (SQLException) t;
			}
			root = t;
		}
		if (sql != null) {
			setError(classify(sql, mVendor), Util.format("{} [SQLState={}, code={}]",
					oneLine(sql.getMessage()), sql.getSQLState(), sql.getErrorCode()));
		} else {
			setError(DBErrorType.MAPPING, root.getClass().getSimpleName() + ": " + oneLine(root.getMessage()));
		}
		return -1;
	}

	private void setError(DBErrorType type, String msg) {
		mErrType = type;
		mErrMsg = msg;
		switch (type) {
		case NONE:
			mErrCode = "";
			break;
		case NOT_EXIST_TABLE:
			mErrCode = "F0005";
			break;
		case DUPLICATE_KEY:
			mErrCode = "I0001";
			break;
		case CONNECTION:
			mErrCode = "F0001";
			break;
		case INVALID_DB_INFORMATION:
			mErrCode = "F0002";
			break;
		case MAPPING:
			mErrCode = "E0002";
			break;
		default:
			mErrCode = "E0001";
			break;
		}
	}

	private static String oneLine(String s) {
		return s == null ? "" : s.trim().replaceAll("\\s*[\r\n]+\\s*", " ");
	}

	/** SQLState 와 제품별 오류 번호로 오류 종류를 나눈다 */
	static DBErrorType classify(SQLException e, String vendor) {
		String state = e.getSQLState() == null ? "" : e.getSQLState().toUpperCase();
		int code = e.getErrorCode();
		String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();

		// 접속 정보 오류: 사용자/암호, database 이름, driver, url
		if (state.startsWith("28") || state.equals("3D000") || msg.contains("no suitable driver")
				|| msg.contains("error setting driver") || codeIn(vendor, code, "Mysql", 1044, 1045, 1049)
				|| codeIn(vendor, code, "Oracle", 1017, 1005, 12505, 12514, 28000)
				|| codeIn(vendor, code, "Mssql", 18456, 4060) || codeIn(vendor, code, "Sybase", 4002, 911)
				|| codeIn(vendor, code, "Informix", -951, -329, -387) || codeIn(vendor, code, "DB2", -4214)) {
			return DBErrorType.INVALID_DB_INFORMATION;
		}
		// 테이블 없음
		if (state.equals("42S02") || state.equals("S0002") || state.equals("42P01") || msg.contains("ora-00942")
				|| codeIn(vendor, code, "Mysql", 1146) || codeIn(vendor, code, "Oracle", 942)
				|| codeIn(vendor, code, "Mssql", 208) || codeIn(vendor, code, "Sybase", 208)
				|| codeIn(vendor, code, "DB2", -204) || codeIn(vendor, code, "Informix", -206)
				|| codeIn(vendor, code, "Tibero", -8033) || codeIn(vendor, code, "Altibase", 0x31031)) {
			return DBErrorType.NOT_EXIST_TABLE;
		}
		// 중복 키
		if (state.equals("23505") || (state.startsWith("23") && (msg.contains("duplicate") || msg.contains("unique")))
				|| codeIn(vendor, code, "Mysql", 1062) || codeIn(vendor, code, "Oracle", 1)
				|| codeIn(vendor, code, "Mssql", 2627, 2601) || codeIn(vendor, code, "Sybase", 2627, 2601)
				|| codeIn(vendor, code, "Informix", -239, -268) || codeIn(vendor, code, "Tibero", -10007)
				|| codeIn(vendor, code, "Altibase", 0x11058)) {
			return DBErrorType.DUPLICATE_KEY;
		}
		// 연결 끊김
		if (state.startsWith("08") || e instanceof SQLNonTransientConnectionException
				|| e instanceof SQLTransientConnectionException || e instanceof SQLRecoverableException
				|| msg.contains("connection is invalid") || msg.contains("connection is closed")
				|| msg.contains("communications link failure")
				|| codeIn(vendor, code, "Oracle", 17002, 17008, 17410, 3113, 3114, 1033, 1034, 1089)) {
			return DBErrorType.CONNECTION;
		}
		return DBErrorType.SQL;
	}

	private static boolean codeIn(String vendor, int code, String forVendor, int... codes) {
		if (!forVendor.equals(vendor)) {
			return false;
		}
		return Arrays.stream(codes).anyMatch(c -> c == code);
	}
}
