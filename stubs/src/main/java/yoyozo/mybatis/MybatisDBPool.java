/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: static registry of MyBatis DB pools.
 *
 * A pool = a PooledDataSource + a SqlSessionFactory whose Configuration comes from the classpath
 * resource given to addDataSourceInfo ("/priralio/repository/mybatis.xml") plus the mapper files added with
 * addMappers.
 * The pool added without a name is "maindb" (XMain adds the mappers to "maindb" by name).
 * Adding a pool again replaces it (new Configuration with the pool's mapper files; the data source is
 * kept when the connection settings are the same). Adding a mapper file builds a new Configuration with all the
 * pool's files, so a half-read file never stays behind; the same unchanged file again is a no-op.
 */
package yoyozo.mybatis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.pooled.PoolState;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

import yoyozo.sql.error.DBVendorName;
import yoyozo.util.Filex;
import yoyozo.util.Util;

public class MybatisDBPool {

	private static final String DEFAULT_POOL = "maindb";

	/** 한 pool 의 설정과 상태 */
	private static final class Pool {
		String name;
		String vendor;
		String[] settings; // driver, url, user, pass, maxActive, maxIdle, query, timeout (같으면 data source 재사용)
		String resource;
		boolean flag;
		PooledDataSource ds;
		volatile SqlSessionFactory factory;
		LinkedHashMap<String, Long> mappers = new LinkedHashMap<String, Long>(); // 정규 경로 → 읽은 때의 수정 시각
	}

	private static final Map<String, Pool> sPools = new LinkedHashMap<String, Pool>();

	/** 호출한 thread 의 마지막 오류 ("" 면 없음) */
	private static final ThreadLocal<String> sLastError = ThreadLocal.withInitial(() -> "");

	// ------------------------------------------------------------------ pools

	/** 기본 pool "maindb". flag 는 뜻을 알 수 없다 (늘 false): 보관만 한다. 실패 -1 */
	public static int addDataSourceInfo(String driver, String url, String user, String pass, int maxActive, int maxIdle,
			String validationQuery, String mybatisConfig, boolean flag) {
		return addPool(DEFAULT_POOL, driver, url, user, pass, maxActive, maxIdle, validationQuery, mybatisConfig, flag, null);
	}

	/** 이름 있는 pool (예: "webtemplate") */
	public static int addDataSourceInfo(String poolName, String driver, String url, String user, String pass, int maxActive,
			int maxIdle, String validationQuery, String mybatisConfig, boolean flag) {
		return addPool(poolName, driver, url, user, pass, maxActive, maxIdle, validationQuery, mybatisConfig, flag, null);
	}

	/** 기본 pool + 접속/읽기 timeout (ms 문자열, Oracle driver 속성으로 쓴다) */
	public static int addDataSourceInfo(String driver, String url, String user, String pass, int maxActive, int maxIdle,
			String validationQuery, String mybatisConfig, boolean flag, String timeoutMs) {
		return addPool(DEFAULT_POOL, driver, url, user, pass, maxActive, maxIdle, validationQuery, mybatisConfig, flag,
				timeoutMs);
	}

	private static synchronized int addPool(String name, String driver, String url, String user, String pass,
			int maxActive, int maxIdle, String query, String resource, boolean flag, String timeoutMs) {
		if (name == null || name.length() == 0) {
			name = DEFAULT_POOL;
		}
		if (driver == null || driver.trim().length() == 0 || url == null || url.trim().length() == 0) {
			return error("pool=[{}] driver or url is empty", name);
		}
		try {
			Class.forName(driver.trim());
		} catch (Throwable e) {
			return error("pool=[{}] can't load driver=[{}]: {}", name, driver, e);
		}

		Pool p = new Pool();
		p.name = name;
		p.vendor = DBVendorName.getVendorName(driver);
		p.settings = new String[] { driver.trim(), url.trim(), user, pass, "" + maxActive, "" + maxIdle, query, timeoutMs };
		p.resource = resource;
		p.flag = flag;

		Pool old = sPools.get(name);
		if (old != null) {
			p.mappers = old.mappers; // SimpleSender 는 mapper 를 더한 뒤에 pool 을 다시 더한다
		}
		if (old != null && Arrays.equals(old.settings, p.settings)) {
			p.ds = old.ds;
		} else {
			p.ds = newDataSource(p, driver.trim(), url.trim(), user, pass, maxActive, maxIdle, query, timeoutMs);
		}
		try {
			p.factory = buildFactory(p, p.mappers);
		} catch (Exception e) {
			if (old == null || p.ds != old.ds) {
				p.ds.forceCloseAll();
			}
			return error("pool=[{}] can't build mybatis configuration from [{}]: {}", name, resource, rootMessage(e));
		}
		sPools.put(name, p);
		if (old != null && old.ds != p.ds) {
			old.ds.forceCloseAll(); // 접속 정보가 바뀌었다: 옛 연결은 닫는다
		}
		sLastError.set("");
		return 0;
	}

	private static PooledDataSource newDataSource(Pool p, String driver, String url, String user, String pass,
			int maxActive, int maxIdle, String query, String timeoutMs) {
		PooledDataSource ds = new PooledDataSource(driver, url, user, pass);
		if (maxActive > 0) {
			ds.setPoolMaximumActiveConnections(maxActive);
		}
		if (maxIdle >= 0) {
			ds.setPoolMaximumIdleConnections(maxIdle);
		}
		if (query != null && query.trim().length() > 0) {
			ds.setPoolPingQuery(query.trim());
			ds.setPoolPingEnabled(true);
			ds.setPoolPingConnectionsNotUsedFor(0); // 꺼낼 때마다 확인 (session 을 오래 쓰므로 드물다)
		}
		int timeout = Util.atoi(timeoutMs);
		if (timeout > 0 && "Oracle".equals(p.vendor)) {
			Properties props = new Properties();
			props.setProperty("oracle.net.CONNECT_TIMEOUT", "" + timeout);
			props.setProperty("oracle.jdbc.ReadTimeout", "" + timeout);
			ds.setDriverProperties(props);
		}
		return ds;
	}

	/** resource 설정 + pool 의 data source + mapper 파일들로 새 factory 를 만든다 */
	private static SqlSessionFactory buildFactory(Pool p, Map<String, Long> mappers) throws Exception {
		Configuration conf;
		try (InputStream is = MybatisDBPool.class.getResourceAsStream(p.resource)) {
			conf = new XMLConfigBuilder(is, p.name, null).parse();
		}
		conf.setEnvironment(new Environment(p.name, new JdbcTransactionFactory(), p.ds));
		for (String file : mappers.keySet()) {
			try (InputStream is = new FileInputStream(file)) {
				new XMLMapperBuilder(is, conf, file, conf.getSqlFragments()).parse();
			}
		}
		conf.getMappedStatementNames(); // 미완성 statement 를 지금 만들어 오류를 여기서 낸다
		return new SqlSessionFactoryBuilder().build(conf);
	}

	// ------------------------------------------------------------------ mappers

	/** 기본 pool 에 mapper 파일을 더한다 */
	public static int addMappers(String mapperFile) {
		return addMappers(DEFAULT_POOL, mapperFile);
	}

	/** pool 에 mapper 파일(파일 시스템 경로)을 더한다. 같은 파일이 바뀌지 않았으면 그대로 0, 실패 -1 */
	public static synchronized int addMappers(String poolName, String mapperFile) {
		Pool p = sPools.get(poolName);
		if (p == null) {
			return error("pool=[{}] doesn't exist", poolName);
		}
		if (!Filex.isFile(mapperFile)) {
			return error("mapper file=[{}] doesn't exist", mapperFile);
		}
		String key = Filex.getCanonicalPath(mapperFile);
		long mtime = new File(mapperFile).lastModified();
		Long loaded = p.mappers.get(key);
		if (loaded != null && loaded.longValue() == mtime) {
			sLastError.set("");
			return 0;
		}
		LinkedHashMap<String, Long> files = new LinkedHashMap<String, Long>(p.mappers);
		files.put(key, mtime);
		try {
			p.factory = buildFactory(p, files);
		} catch (Exception e) {
			return error("pool=[{}] can't load mapper file=[{}]: {}", poolName, mapperFile, rootMessage(e));
		}
		p.mappers = files;
		sLastError.set("");
		return 0;
	}

	// ------------------------------------------------------------------ sessions

	/** 기본 pool 의 session (autoCommit). 연결을 얻지 못하면 null + getLastErrorMessage */
	public static SqlSessionx getSqlSession() {
		return open(DEFAULT_POOL, ExecutorType.SIMPLE, true);
	}

	public static SqlSessionx getSqlSession(String poolName) {
		return open(poolName, ExecutorType.SIMPLE, true);
	}

	/** 기본 pool 의 batch session (수동 commit) */
	public static SqlSessionx getSqlBatchSession() {
		return open(DEFAULT_POOL, ExecutorType.BATCH, false);
	}

	private static SqlSessionx open(String poolName, ExecutorType type, boolean autoCommit) {
		Pool p;
		synchronized (MybatisDBPool.class) {
			p = sPools.get(poolName);
		}
		if (p == null) {
			error("pool=[{}] doesn't exist", poolName);
			return null;
		}
		SqlSession session = null;
		try {
			session = p.factory.openSession(type, autoCommit);
			session.getConnection(); // 여기서 연결한다: 안 되면 null
		} catch (Exception e) {
			if (session != null) {
				try {
					session.close();
				} catch (Exception ignore) {
					// 닫기 실패는 무시
				}
			}
			error("pool=[{}] can't get connection: {}", poolName, rootMessage(e));
			return null;
		}
		sLastError.set("");
		return new SqlSessionx(session, p.vendor);
	}

	// ------------------------------------------------------------------ info

	/** 이 thread 의 마지막 오류, 없으면 "" */
	public static String getLastErrorMessage() {
		return sLastError.get();
	}

	/** pool 설명 (이름, DB, 연결 수, mapper 파일, statement 수) */
	public static synchronized String getInfo() {
		StringBuilder sb = new StringBuilder();
		for (Pool p : sPools.values()) {
			PoolState st = p.ds.getPoolState();
			Configuration conf = p.factory.getConfiguration();
			sb.append("pool=[").append(p.name).append("] vendor=[").append(p.vendor).append("] driver=[")
					.append(p.settings[0]).append("] url=[").append(p.settings[1]).append("] user=[").append(p.settings[2])
					.append("] maxActive=[").append(p.ds.getPoolMaximumActiveConnections()).append("] maxIdle=[")
					.append(p.ds.getPoolMaximumIdleConnections()).append("] ping=[").append(p.ds.getPoolPingQuery())
					.append("] active=[").append(st.getActiveConnectionCount()).append("] idle=[")
					.append(st.getIdleConnectionCount()).append("] config=[").append(p.resource).append("] flag=[")
					.append(p.flag).append("] statements=[").append(conf.getMappedStatementNames().stream().filter(n -> n.indexOf('.') >= 0).count())
					.append("] mappers=").append(p.mappers.keySet()).append('\n');
		}
		return sb.length() == 0 ? "no pool" : sb.toString().trim();
	}

	// ------------------------------------------------------------------ helpers

	private static int error(String fmt, Object... args) {
		sLastError.set(Util.format(fmt, args));
		return -1;
	}

	private static String rootMessage(Throwable e) {
		Throwable t = e;
		SQLException sql = null;
		for (int i = 0; t != null && i < 20; i++) {
			if (sql == null && t instanceof SQLException) {
				sql = (SQLException) t;
			}
			if (t.getCause() == null) {
				break;
			}
			t = t.getCause();
		}
		Throwable r = sql != null ? sql : t;
		String msg = r.getMessage() == null ? r.getClass().getName() : r.getMessage();
		return msg.trim().replaceAll("\\s*[\r\n]+\\s*", " ");
	}
}
