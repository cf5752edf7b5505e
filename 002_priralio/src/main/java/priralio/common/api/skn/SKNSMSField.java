/*
 * Defines string constants that name the fields of an SMS protocol message, such as login
 * credentials, receiver number, callback and content type, with no state or methods.
 */
package priralio.common.api.skn;

/**
 * SKSMS protocol과 관련하여 LGU+ USER 들이 쓸수 있는 필드를 정의한다. 
 * @see SKNMMSField
 *
 */

public class SKNSMSField
{
	/**
	 * trim() on these literals returns the same text, but because each value comes from a method
	 * call it is not a compile-time constant, so it cannot serve as a switch case label.
	 */
	public final static String HeaderType= "HeaderType".trim();
	public final static String ID		=	"ID".trim();
	public final static String PASSWORD	=	"PASSWORD".trim();
	public final static String REPORTLINE=	"REPORTLINE".trim();
	public final static String VERSION	=	"VERSION".trim();
	public final static String CODE		=	"CODE".trim();
	public final static String SUBJECT	=	"SUBJECT".trim();
	public final static String RECEIVERNUM	=	"RECEIVERNUM".trim();
	public final static String DATA		=	"DATA".trim();
	public final static String DATE		=	"DATE".trim();
	public final static String CALLBACK	=	"CALLBACK".trim();
	public final static String KEY		=	"KEY".trim();
	public final static String CONTENTTYPE	=	"CONTENTTYPE".trim();
	// image에 사용해야 할 필드이다.
	public final static String IMAGE	=	"IMAGE".trim();
	public final static String NET = "NET".trim();
	

}
