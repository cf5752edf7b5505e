/*
 * Translates message-type strings and numeric result codes from one coding scheme to another,
 * using static lookups with no shared state. Each method falls back to a fixed default for any
 * value it does not list.
 */
package priralio.common.api.arreo.v3;

public class ArreoCodeConverter {

	private static final String Arr_SMS = "A";
	private static final String Arr_URL_SMS = "B";
	private static final String Arr_NATIONAL_SMS = "C";

	/**
	 * "1" gives B, "2" gives C, and anything else, including "0", gives A. A null argument throws
	 * NullPointerException because equalsIgnoreCase is called on it.
	 */
	public static String convertMsgType(String lgMsgType) {
		if (lgMsgType.equalsIgnoreCase("1")) {
			return Arr_URL_SMS;
		} else if (lgMsgType.equalsIgnoreCase("2")) {
			return Arr_NATIONAL_SMS;
		} else {
			return Arr_SMS;
		}
	}

	
	
	/**
	 * Unlike convertMsgType, "0" gives A, "1" gives B, and every other value, not just "2", gives
	 * C.
	 */
	public static String convertMsgType2Arr(String msgType) {
		if (msgType.equalsIgnoreCase("0")) {
			return Arr_SMS;
		} else if (msgType.equalsIgnoreCase("1")) {
			return Arr_URL_SMS;
		} else {
			return Arr_NATIONAL_SMS;
		}
	}

	/**
	 * Codes 0 to 4 pass through unchanged, and 10 and 11 become 18 and 19. Any other code, e.g. 5,
	 * becomes 20.
	 */
	public static int convetCode2LG(int arreoCode) {
		switch (arreoCode) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 10:
			return 18;
		case 11:
			return 19;		
		default:
			return 20;
		}
	}

	/**
	 * Many codes share a result: 10 to 13, 15, 20 and 97 give 13, and 2 to 4 give 7. Unlisted
	 * codes such as 14 give 20, the same as the explicit 5, 60, 61 and 96 group.
	 */
	public static int convetReportCode2LG(int arreoCode) {
		switch (arreoCode) {
		case 10:
			return 13;
		case 11:
		case 12:
		case 13:
		case 15:
		case 20:
		case 97:
			return 13;
		case 2:
			return 7;
		case 3:
			return 7;
		case 4:
			return 7;
		case 90:
			return 10;
		case 92:
			return 10;
		case 89:
			return 17;
		case 93:
			return 8;
		case 71:
			return 3;
		case 94:
			return 9;
		case 70:
			return 24;
		case 91:
			return 23;
		case 95:
			return 40;
		case -100:
			return 6;
		case 5:
		case 60:
		case 61:
		case 96:
			return 20;
		default:
			return 20;
		}
	}

	/**
	 * Prints 6, 20, 13 and 20 for these four codes.
	 */
	public static void main(String[] args) {
		System.out.println(convetReportCode2LG(-100));
		System.out.println(convetReportCode2LG(60));
		System.out.println(convetReportCode2LG(11));
		System.out.println(convetReportCode2LG(14));
	}

}
