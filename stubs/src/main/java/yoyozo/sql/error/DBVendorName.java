/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: DB vendor name from the JDBC driver class.
 * The names are lower-cased into mapper file names (sql-sms-<vendor>-mybatis.xml).
 */
package yoyozo.sql.error;

public class DBVendorName {

	/** driver class → "Oracle", "Mssql", "Mysql", "Tibero", "DB2", "Informix", "Sybase", "Altibase"; 모르면 "" */
	public static String getVendorName(String driverClass) {
		if (driverClass == null) {
			return "";
		}
		String d = driverClass.toLowerCase();
		if (d.contains("oracle")) {
			return "Oracle";
		}
		if (d.contains("sqlserver") || d.contains("jtds") || d.contains("microsoft")) {
			return "Mssql";
		}
		if (d.contains("mysql") || d.contains("mariadb")) {
			return "Mysql";
		}
		if (d.contains("tibero") || d.contains("tmax")) {
			return "Tibero";
		}
		if (d.contains("db2") || d.contains("com.ibm")) {
			return "DB2";
		}
		if (d.contains("informix")) {
			return "Informix";
		}
		if (d.contains("sybase") || d.contains("jconnect")) {
			return "Sybase";
		}
		if (d.contains("altibase")) {
			return "Altibase";
		}
		return "";
	}
}
