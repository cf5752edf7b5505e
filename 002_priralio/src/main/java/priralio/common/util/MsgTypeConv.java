package priralio.common.util;

public class MsgTypeConv
{

   
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Agent의 msg type을 Dispatch할 Msg type으로 변경
	//
	// *** 주의 - Agent 메시지 타입이 추가되면 아래 분기문에 추가해야한다. ***
	//
	// return 	: dispatch할 msg type ( 'e' for error, 알 수 없는 타입이면 null )
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String conv( String agent_msg_type, int msg_len )
	{
	
		if( msg_len < 1 ) return "e"; 		// 0 byte 문자열이 있으면 에러
		
		if( "0".equals(agent_msg_type) || "4".equals(agent_msg_type) ) 		return "p";
		else if( "1".equals(agent_msg_type) ) {                               return "u";}
		else if( "7".equals(agent_msg_type) ) {                               return "c";}
		else if( "2".equals(agent_msg_type) || "3".equals(agent_msg_type) )   return "p";

		// ==> Agent메시지 타입이 추가되면 적당히 분기를 추가시키시오.. 
		
		return null;				
	}
	
	
	
	
	public static final String convSMS( String agent_msg_type )
	{
		if( "0".equals(agent_msg_type) )      return "0";
		else if( "1".equals(agent_msg_type) ) return "1";
		else if( "2".equals(agent_msg_type) ) return "2";
		else if( "3".equals(agent_msg_type) ) return "3";		
				
		return "0";				
	}
	
	
	
	public static final String convForXroshot( String agent_msg_type, int msg_len )
	{
		
		if( msg_len < 1 ) return "-1"; 		// 0 byte 문자열이 있으면 에러
		
		if( "0".equals(agent_msg_type) ) 		return "1";
		else if( "1".equals(agent_msg_type) ) {                     return "2";}
		else if( "7".equals(agent_msg_type) ) {                     return "7";}

		return null;				
	}
	
	
	public static final String convForInfobank( String agent_msg_type, int msg_len )
	{
		if( msg_len < 1 ) return "9"; 		// 0 byte 문자열이 있으면 에러
		if( "0".equals(agent_msg_type) ) 	  return "0";
		else if( "1".equals(agent_msg_type) ) return "1";                     
		else if( "7".equals(agent_msg_type) ) return "7";    
		return null;
	}
	
	
}
