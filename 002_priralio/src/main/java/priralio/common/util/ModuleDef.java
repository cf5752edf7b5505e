/*
 * Maps between small int module type codes and short module name strings in both directions using
 * fixed constants. Any listed type converted to a name and back returns the same code. Codes
 * outside the list map to the empty name, and unmatched names map to MODULE_TYPE_UNKNOWN.
 */
package priralio.common.util;

// 모듈의 이름으로 Module Type을 결정한다.
//
// 기능이나 서비스별로 모듈에게 서로 다른 번호를 부여한다.
////////////////////////////////////////////////////////////////////

public class ModuleDef
{
	
	// 모듈Type define
	//
	////////////////////////
	public static final int MODULE_TYPE_SMS 		= 0;	// sms
	public static final int MODULE_TYPE_MMS			= 1;	// mms
	public static final int MODULE_TYPE_PI			= 2;	// 위치정보
	public static final int MODULE_TYPE_AI			= 3;	// Agent-Interface
	
	public static final int MODULE_TYPE_UNKNOWN 	= 4;	// 정의되지 않은 타입
	
	// 모듈 이름.
	//////////////////////////
	public static final String MODULE_NAME_SYSTEMLOG 	= "syslog";
	public static final String MODULE_NAME_SMS			= "sms";
	public static final String MODULE_NAME_MMS			= "mms";
	public static final String MODULE_NAME_PI			= "pi";
	public static final String MODULE_NAME_AI			= "ai";
	
	/**
	 * convertTypeToName returns this for any code outside 0 to 3, including MODULE_TYPE_UNKNOWN
	 * itself.
	 */
	public static final String MODULE_NAME_UNKNOWN 	= "";
	
	
	
	//////////////////////////////////////////////////////////////////////////////////////
	// Module Type을 String으로 변환
	//
	// return : module name
	//////////////////////////////////////////////////////////////////////////////////////
	public static String convertTypeToName( int module_type )
	{
		// The result starts at the unknown name, so the default branch needs no assignment; for
		// example, 7 falls through to default and returns MODULE_NAME_UNKNOWN.
		String	result = MODULE_NAME_UNKNOWN;
		
		switch( module_type )
		{
		case MODULE_TYPE_SMS:	  result = MODULE_NAME_SMS;     break;
		case MODULE_TYPE_MMS:	  result = MODULE_NAME_MMS;     break;
		case MODULE_TYPE_PI:	  result = MODULE_NAME_PI;      break;
		case MODULE_TYPE_AI:	  result = MODULE_NAME_AI;      break;

		default:
			break;
		}
		
		return result;
		
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// Module Name을 모듈타입 번호로 변환
	//
	// return : module_type
	/////////////////////////////////////////////////////////////////////////////////////////
	public static int convertNameToType( String module_name )
	{
		int result = MODULE_TYPE_UNKNOWN;
		
		// Calling equals on the constant keeps a null argument from throwing, and matching is
		// case-sensitive. Null, "SMS", "syslog" and any other unmatched name all give
		// MODULE_TYPE_UNKNOWN.
		if( MODULE_NAME_SMS.equals(module_name) )
		{
			result = MODULE_TYPE_SMS;
		} else if( MODULE_NAME_MMS.equals(module_name) )
		{
			result = MODULE_TYPE_MMS;
		} else if( MODULE_NAME_PI.equals(module_name) )
		{
			result = MODULE_TYPE_PI;
		} else if( MODULE_NAME_AI.equals(module_name) )
		{
			result = MODULE_TYPE_AI;	
		} else             
		{
			result = MODULE_TYPE_UNKNOWN;
		}
		
		return result;
	}
	
	
	

}
