/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: class of the last DB error of a SqlSessionx.
 */
package yoyozo.sql.error;

public enum DBErrorType {
	/** 오류 없음 */
	NONE,
	/** 연결 끊김, 접속 불가 (다시 연결하면 나을 수 있다) */
	CONNECTION,
	/** 잘못된 접속 정보: driver, url, 사용자, 암호, database 이름 */
	INVALID_DB_INFORMATION,
	/** 테이블 없음 (errCode F0005) */
	NOT_EXIST_TABLE,
	/** 중복 키 (errCode I0001) */
	DUPLICATE_KEY,
	/** 그 밖의 SQL 오류 */
	SQL,
	/** mapper 오류: 없는 statement id, parameter binding 등 */
	MAPPING
}
