/*
 * Groups static text helpers used by the agent: charset re-encoding of message text by numbered
 * conversion type, remapping of one block of UTF-16 characters through EUC-KR, current and shifted
 * timestamps in yyyyMMddHHmmss form, phone number cleaning and null-to-default checks. encodeMsg
 * is the main entry point and calls convertToAscii and convertToKsc for types 4 and 9. Each method
 * is stateless, and the charset methods catch UnsupportedEncodingException and then return the
 * input unchanged. main prints one fixed test string under conversion types 1 to 10.
 */
package priralio.common.util;

import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import yoyozo.util.Hex;
import yoyozo.util.Util;

public class CharConverter {
	
	/**
	 *	입력받은 conversionType의 타입을 스트링으로 변환하여 반환-테스트용
	 *	@param ntype 
	 *	@return 캐릭셋형식
	 */
	public static String conversionTypeToString(int ntype) {
		// Any number outside 1..8, including 9 and 10 that encodeMsg accepts, returns an empty
		// string.
		String type = "";
		switch(ntype){
		case 1 :	type = "NO_CONVERSION";	break;
		case 2 :	type = "KSC5601 => 8859_1";	break;
		case 3 :	type = "ISO8859_1 => EUC_KR";	break;
		case 4 :	type = "ASCII => KOR";	break;
		case 5 :	type = "UTF-8 => UTF-8";	break;
		case 6 :	type = "ISO8859_1 => UTF-8";	break;
		case 7 :	type = "CP1252 => UTF-8";	break;
		case 8 :	type = "UTF-16BE"; break;
		}
		return type;
	}
	
	/**
	 *	메세지 데이터에 대한 인코딩 및 문자셋 변환
	 *	@param msg String 변환시킬 메세지			
	 *   @param conversionType int 변환 타입
	 *	@return 결과문자열
	 */
	public static String encodeMsg(String msg, int conversionType) {
		// A null msg reaches only the default case without an exception and then returns null;
		// every other case calls a method on msg first.
		String sndMsg = "";

		try {
			switch( conversionType ) {
			case 3:
				// Each char up to U+00FF becomes one byte under ISO8859_1 and those bytes are
				// decoded as EUC-KR, so text holding raw EUC-KR bytes as Latin-1 chars comes back
				// as Korean text.
				sndMsg = new String( msg.getBytes("ISO8859_1"), "EUC_KR");
				// When decoding leaves an empty string, the last byte is dropped and decoding
				// retried; an empty input hits the length guard and the result stays empty.
				if ( sndMsg != null && sndMsg.length() != 0 ) break;
				
				// 결과가 비면 마지막 바이트를 빼고 다시 변환
				byte []orgData = msg.getBytes("ISO8859_1");
				if ( orgData.length < 1 ) break;
				byte []newData = new byte[orgData.length -1];
				
				System.arraycopy(orgData, 0, newData, 0, newData.length);
				sndMsg = new String( newData, "EUC_KR");
				
				break;	
			case 4:
				// Encodes to EUC-KR and spreads the bytes as Latin-1 chars, then reverses that, so
				// text EUC-KR can encode comes back unchanged and other chars come back as '?'.
				sndMsg = convertToAscii( msg );
				sndMsg = convertToKsc( sndMsg );				
				break;
			case 2:
				sndMsg = new String( msg.getBytes("EUC_KR"), "8859_1" );				
				break;
			case 5:
				sndMsg = new String( msg.getBytes("UTF-8"), "UTF-8");
				break;
			case 6:
				sndMsg = new String( msg.getBytes("ISO8859_1"), "UTF-8");
				break;
			case 7:
				sndMsg = new String( msg.getBytes("CP1252"), "UTF-8");
				break;
				
			case 8:
				// Each UTF-16 char becomes four uppercase hex digits; "A" gives "0041", and a
				// surrogate pair gives eight digits.
				for ( int i = 0 ; i < msg.length(); i++ ) {
					sndMsg += String.format("%04X", (int)msg.charAt(i));
				}				
				break;
				
			case 9:
				sndMsg = convertToKsc(msg);
			    break;
			    
			case 10:
				// Round-trips through UTF-8 and then through EUC-KR, so characters EUC-KR cannot
				// encode come back as '?'.
				byte []raw = msg.getBytes("UTF-8");
				char [] c = new String( raw , "UTF-8").toCharArray();
				byte [] eucKrRaw = new String(c).getBytes("EUC_KR");
				sndMsg = new String( eucKrRaw, "EUC_KR");
				break;
				
			case 1: default:	sndMsg = msg; 
			}		
		} catch ( UnsupportedEncodingException e )	{
			System.err.println( e.toString());			
			// On an unknown charset name the original text is returned, so callers always receive
			// a string for non-null input.
			sndMsg = msg;
		}
		return sndMsg;
	}
	
	/**
	 *	메세지 변환
	 *	@param sndMsg String 변환시킬 메세지
	 *	@return 변환된문자열
	 */
	public static String convertToKsc( String sndMsg ) {
		
		String result = null;
		
		try {
			
			// Reads each char as one ISO-8859-1 byte and decodes the bytes as EUC-KR; this
			// reverses convertToAscii.
			byte []rawBytes = sndMsg.getBytes("8859_1");
			result = new String( rawBytes, "EUC_KR" );
			
		}
		catch (UnsupportedEncodingException e) {
						
			System.err.println( e.getMessage() );
			result = sndMsg;
		} 
			
		return result;
		
	}
	

	/**
	 * Encodes as EUC-KR and keeps each byte as one Latin-1 char, so a two-byte Korean character
	 * becomes two chars in the result.
	 */
	public static String convertToAscii(String sndMsg){
		
		String result = null;
		
		try {
		
			byte [] kscBytes = sndMsg.getBytes("EUC_KR");
			result =  new String(kscBytes, "8859_1");
		
		}catch (UnsupportedEncodingException e) {
						
			System.err.println( e.getMessage() );
			result = sndMsg;
		} 
				
		return result;
		
		
	}
	
	/**
	 * 유니코드 12 -> 유니코드 20으로 변환
	 */
	public static String fromUni12ToUni20(String uni12){
		// Chars outside 0x3400..0x4DFF pass through; 0x3D2E..0x4DFF become U+FFFD; the rest map to
		// two EUC-KR bytes.
		if( uni12 == null) return null;
		
		int len = uni12.length();
		char [] out = new char[len];
		byte [] ksc = new byte[2];
		for( int i=0; i < len; i++){
			char c = uni12.charAt(i);
			if( c < 0x3400 || c > 0x4dff ){
				out[i] = c;
			}
			else if( c >= 0x3d2e ){
				out[i] = 0xfffd;
			}
			else{
				try{
					// The offset from 0x3400 is split into 94-column rows starting at byte pair
					// 0xB0,0xA1; 0x3400 gives 0xB0 0xA1 and 0x345E, offset 94, gives 0xB1 0xA1.
					ksc[0] = (byte)((c - 0x3400) / 94 + 0xb0);
					ksc[1] = (byte)((c - 0x3400) % 94 + 0xa1);
					out[i] = new String(ksc, "EUC_KR").charAt(0);
				}
				catch( UnsupportedEncodingException e ){
					return null;
				}
			}
		}
		
		return new String(out);
		
	}
	
	/**
	 * Uses the default time zone and a fourteen-digit pattern, so each call gives a timestamp with
	 * no separators.
	 */
	public static String getCurrentTime(){
		Format format = new SimpleDateFormat ( "yyyyMMddHHmmss" );
        Calendar calendar = Calendar.getInstance ();
        return format.format(calendar.getTime());
	}
	
	public static String getCurrentTime(String format){
		Format f = new SimpleDateFormat ( format );
        return f.format(Calendar.getInstance().getTime());
	}
	
	
	/**
	 * Calendar.add carries into the day, so 23 o'clock plus 2 gives 01 on the next date.
	 */
	public static String getHourPlusTime(int hour){
		Format format = new SimpleDateFormat ( "yyyyMMddHHmmss" );
        Calendar calendar = Calendar.getInstance ();
        calendar.add(Calendar.HOUR, hour);
        return format.format(calendar.getTime());
        
	}
	
	public static String getHourMinusTime(int hour){
		Format format = new SimpleDateFormat ( "yyyyMMddHHmmss" );
        Calendar calendar = Calendar.getInstance ();
        calendar.add(Calendar.HOUR, -hour);
      		
        return format.format(calendar.getTime());
	}
	
	/**
	 * Cuts to 15 chars before stripping dashes and spaces, so separators count toward that limit;
	 * "010-1234-5678" gives "01012345678".
	 */
	public static String chekPhoneNumber( String phoneNumber) {
	
		if ( phoneNumber == null ) return null;
		if ( phoneNumber.length() > 15 ) {			
			phoneNumber = phoneNumber.substring(0, 15);
		}
		
		StringBuffer sf = new StringBuffer("");
		for ( int i = 0 ; i < phoneNumber.length() ; i++) {			
			if ( phoneNumber.charAt(i) == '-' || phoneNumber.charAt(i) == ' ' ) {
				continue;
			}
			// Any other non-digit character rejects the whole number with null.
			if ( phoneNumber.charAt(i) < '0' || phoneNumber.charAt(i) > '9'  ) {
				return null;
			}
			sf.append(phoneNumber.charAt(i));
		}
		
		// Three digits or fewer, including an input made only of separators, also returns null.
		if ( sf.length() <= 3 ) return null;			
		
		return sf.toString();
	}
	

	public static String nullCheck( String str ) {
		if( str == null ) return "";
		return str;
	}
	
	public static String nullCheck( String str, String defaultValue ) {
		if( str == null ) return defaultValue;
		return str;
	}
	
	public static boolean nullCheckYn ( String str ) {
		if ( str == null ) return true; 
		return false;
	}
	
	/**
	 * Empty text gives 0; non-numeric text makes parseInt throw NumberFormatException, and null
	 * makes length() throw NullPointerException.
	 */
	public static int checkInt ( String msg ) {
		if ( msg.length() == 0 ) return 0;
		return Integer.parseInt(msg);
	}

	/**
	 * Decodes the fixed bytes as UTF-8, logs them as hex and prints the result of each conversion
	 * type 1 to 10 for comparison.
	 */
	public static void main( String[] args ) {
		byte [] bytes = {(byte)0xec,(byte)0x9c,(byte)0xa0,(byte)0xed,(byte)0x8b,(byte)0xb0
				,(byte)0xec,(byte)0x97,(byte)0x90,(byte)0xed,(byte)0x94,(byte)0x84,(byte)0x38};
		try {
			
			String msg = new String(bytes, "UTF-8");		
			Util.llog("msg byte =[{}]",Hex.getHexStr(bytes,0,bytes.length));
			
			System.out.println("1 : NO_CONVERSION ["	+ encodeMsg(msg, 1)	+"]");
			System.out.println("2 : KSC5601 => 8859_1 ["	+ encodeMsg(msg,2) +"]");
			System.out.println("3 : ISO8859_1 => EUC_KR (ex.MSSQL) ["+ encodeMsg(msg,3)+"]");
			System.out.println("4 : ASCII => KOR (ex.MYSQL) ["		+ encodeMsg(msg,4)		+"]");
			System.out.println("5 : UTF-8 => UTF-8 ["		+ encodeMsg(msg,5)		+"]");
			System.out.println("6 : ISO8859_1 => UTF-8 ["	+ encodeMsg(msg,6)	+"]");
			System.out.println("7 : CP1252 => UTF-8 ["		+ encodeMsg(msg,7)	+"]");
			System.out.println("8 : CP1252 => UTF-8 ["		+ encodeMsg(msg,8)	+"]");
			System.out.println("9 : CP1252 => UTF-8 ["		+ encodeMsg(msg,9)	+"]");
			System.out.println("10 : UTF-8 => EUC_KR ["		+ encodeMsg(msg,10)	+"]");
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}	
	}
}
