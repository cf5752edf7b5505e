package priralio.common.util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 허용 시간대 검사 (발송 시간대, MO 알람 주간/야간 시간대)
 * 시각은 "HH:mm". 시작과 끝이 같으면 (00:00~00:00) 하루 종일.
 * 끝이 시작보다 앞이면 자정을 넘는 시간대 (22:00~06:00).
 */
public class TimeChecker {
	// "HH:mm" 또는 "HHmm"
	static final Pattern TIME = Pattern.compile("\\s*(\\d{1,2}):?(\\d{2})\\s*");
	// "HH:mm-HH:mm" (MO_MAP.ALARM_*_TIME, VARCHAR(11)). 구분자는 '-', '~', ','
	static final Pattern RANGE = Pattern.compile("\\s*(\\d{1,2}:?\\d{2})\\s*[-~,]\\s*(\\d{1,2}:?\\d{2})\\s*");

	int mStart = -1;	// 분 (0 ~ 1440), -1 = 설정 안됨
	int mEnd = -1;

	public TimeChecker() {
	}

	/**
	 * @param start : "HH:mm"
	 * @param end : "HH:mm"
	 * @return 형식이 틀리면 false (이후 isAllowedTime() 은 false)
	 */
	public boolean setTime(String start, String end) {
		mStart = toMinutes(start);
		mEnd = toMinutes(end);
		if(mStart < 0 || mEnd < 0) {
			mStart = mEnd = -1;
			return false;
		}
		return true;
	}

	/**
	 * @param range : "HH:mm-HH:mm"
	 * @return 형식이 틀리거나 비어 있으면 false (이후 isAllowedTime() 은 false)
	 */
	public boolean setTime(String range) {
		Matcher m = range == null ? null : RANGE.matcher(range);
		if(m == null || !m.matches()) {
			mStart = mEnd = -1;
			return false;
		}
		return setTime(m.group(1), m.group(2));
	}

	/**
	 * 지금이 허용 시간대 안인지. 시작은 포함, 끝은 제외.
	 */
	public boolean isAllowedTime() {
		if(mStart < 0 || mEnd < 0)
			return false;
		if(mStart % 1440 == mEnd % 1440)
			return true;

		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		if(mStart < mEnd)
			return now >= mStart && now < mEnd;

		// 자정을 넘는 시간대
		return now >= mStart || now < mEnd;
	}

	// "HH:mm" -> 분, 틀리면 -1 (24:00 까지 허용)
	static int toMinutes(String hhmm) {
		if(hhmm == null)
			return -1;
		Matcher m = TIME.matcher(hhmm);
		if(!m.matches())
			return -1;
		int h = Integer.parseInt(m.group(1));
		int mi = Integer.parseInt(m.group(2));
		if(h > 24 || mi > 59 || (h == 24 && mi > 0))
			return -1;
		return h * 60 + mi;
	}
}
