/*
 * Checks TimeChecker windows built relative to the current clock: the all-day 00:00-00:00 case,
 * windows that cross midnight, the single start-end string form and refused input.
 */
package priralio.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;

/** 발송 시간대 (Collector) 와 MO 알람 시간대 (MoMapHandler) */
class TimeCheckerTest {

	/**
	 * Gives the wall clock shifted by the given minutes as HH:MM; LocalTime wraps, so 23:30 plus
	 * 60 gives 00:30.
	 */
	static String at(int minutesFromNow) {
		LocalTime t = LocalTime.now().plusMinutes(minutesFromNow);
		return String.format("%02d:%02d", t.getHour(), t.getMinute());
	}

	@Test
	void windowsAroundNow() {
		TimeChecker tc = new TimeChecker();
		assertTrue(tc.setTime("00:00", "00:00"));
		assertTrue(tc.isAllowedTime(), "00:00-00:00 is all day");

		assertTrue(tc.setTime(at(-60), at(60)));
		assertTrue(tc.isAllowedTime());

		assertTrue(tc.setTime(at(60), at(120)));
		assertFalse(tc.isAllowedTime());

		// 끝이 시작보다 앞이면 자정을 넘는 시간대: 지금을 뺀 나머지 하루
		assertTrue(tc.setTime(at(5), at(-5)));
		assertFalse(tc.isAllowedTime());
		// now-5 to now-10 crosses midnight and leaves out only the five minutes before now, so now
		// is inside.
		assertTrue(tc.setTime(at(-5) + "-" + at(-10)));
		assertTrue(tc.isAllowedTime());
	}

	@Test
	void badFormatIsRefusedAndClosesTheWindow() {
		TimeChecker tc = new TimeChecker();
		assertFalse(tc.setTime("25:00", "06:00"));
		// A refused value, such as hour 25 or null, leaves the window closed.
		assertFalse(tc.isAllowedTime());
		assertFalse(tc.setTime(null));
		assertFalse(tc.isAllowedTime());
	}
}
