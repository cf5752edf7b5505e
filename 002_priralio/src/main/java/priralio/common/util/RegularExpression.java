package priralio.common.util;

/**
 * 로그에 남기는 전화번호 가리기
 */
public class RegularExpression {

	/**
	 * 전화번호의 가운데 숫자를 '*' 로 바꾼다. (01012345678 -> 010****5678, 010-1234-5678 -> 010-****-5678)
	 * 숫자 아닌 글자('-' 등)는 그대로 둔다.
	 * @param hide : false 이면 그대로 돌려준다 (ConfigInfo.IS_LOG_HIDE_PHONENUMBER)
	 * @param phone
	 * @return
	 */
	public static String convertPNFromNumToStar(boolean hide, String phone) {
		if(hide == false || phone == null)
			return phone;

		String digits = phone.replaceAll("[^0-9]", "");
		int n = digits.length();
		if(n == 0)
			return phone;

		// 앞자리(지역번호/식별번호)와 끝 4자리는 남긴다. 짧은 번호는 앞뒤 1/3 만 남긴다.
		int head = digits.startsWith("02") ? 2 : 3;
		int tail = 4;
		if(n < head + tail + 2) {
			head = n / 3;
			tail = n / 3;
		}

		StringBuilder sb = new StringBuilder(phone.length());
		int idx = 0;	// 숫자 순번
		for(int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if(c >= '0' && c <= '9') {
				sb.append(idx >= head && idx < n - tail ? '*' : c);
				idx++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
