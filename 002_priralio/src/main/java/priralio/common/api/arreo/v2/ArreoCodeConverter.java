package priralio.common.api.arreo.v2;

/*
 * Arreo API 메시지 타입 및 결과 코드를 LG U+ 코드로 변환
 */

public class ArreoCodeConverter {
	private static final String Arr_SMS = "A";
	private static final String Arr_URL_SMS = "B";
	private static final String Arr_NATIONAL_SMS = "C";

	public static String convertMsgType(String lgMsgType) {

		if (lgMsgType.equalsIgnoreCase("1")) {
			// 장문 URL
			return Arr_URL_SMS;
		} else if (lgMsgType.equalsIgnoreCase("2")) {
			// 국제 SMS (LMS)
			return Arr_NATIONAL_SMS;
		} else {
			// SMS
			return Arr_SMS;
		}
	}

	public static String convertMsgType2Arr(String msgType) {

		if (msgType.equalsIgnoreCase("0")) {
			// SMS
			return Arr_SMS;
		} else if (msgType.equalsIgnoreCase("1")) {
			// 장문 URL
			return Arr_URL_SMS;
		} else {
			// 국제장문
			return Arr_NATIONAL_SMS;
		}
	}

	// Arreo Code to LG U+ Code, int.
	public static int convetCode2LG(int arreoCode) {
		switch (arreoCode) {
		case 0:
			return 0;// 보류 메세지
		case 1:
			return 1;// pending
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;// inqueue
		case 10:
			return 18;
		case 11:
			return 19;

		default:
			return 20;// 기타
		}
	}
	
	/**
	 * arreo reportcode => priralio code
	 * @param arreoCode
	 * @return priralio resultcode
	 */
	// Arreo Code to LG U+ Code, int.
	public static int convetReportCode2LG(int arreoCode) {
		switch (arreoCode) {
		case -100:
			return 6;// 전송 실패. Arreo 에러, queue에 적재 안됨..
		case 2:
			return 7;// LGU+ 미가입자
		case 3:
			return 7;// LGU+ 수신거부
		case 4:
			return 7;// LGU+가입, 미수신가능
		
		case 10:// 번호
		case 11://죽은메세지
		case 12:// 단말 단위 비가용
		case 13:// 국번 단위 비가용
		case 15:// 국번 비가용
		case 20:// 콜백 오류
		case 97:// MNP 체크 오류
			return 13;// 이통사 실패(밤 실패)
		
		case 71:// HLR 조회 오류
			return 3;
		case 70:// RCSID 정책 확인(특징기종)
			return 24;
		case 89:// 발송제한(SKT)
			return 17;
		case 90:// 미승인 캐릭터-90 , 메시지 길이 초과-90
			return 10;// 길이초과		
		case 91:// 수신 거부+지원하지 않는 단말기
			return 23;
		case 92:
			return 10;
		case 93:
			return 8;
		case 94:
			return 9;
		case 95:// Arreo Queue에 적재되지 않은 메시지
			return 40;
		case 5:
		case 60:
		case 61:// 번호이동 미가입자(hlr 조회 실패된 케이스)
		case 96:// JSON Mapping 오류 []
			return 20;

		default:
			return 20;// 기타
		}
	}

	public static void main(String[] args) {
		System.out.println(ArreoCodeConverter.convetReportCode2LG(-100));
		System.out.println(ArreoCodeConverter.convetReportCode2LG(60));
		System.out.println(ArreoCodeConverter.convetReportCode2LG(11));
		System.out.println(ArreoCodeConverter.convetReportCode2LG(14));
	}
}
