/*
 * Sends form-encoded HTTP POST requests and reports how they went. doHttpPost opens the connection
 * and writes the body, and readResponse drains the reply. httpPostCallbyRedirect chains those two
 * and turns the status into a boolean. httpCall performs the whole exchange inline and returns the
 * body text. The static charset, changed through setCharSet, applies only to the doHttpPost path;
 * httpCall always encodes in UTF-8.
 */
package priralio.common.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;
import yoyozo.util.Util;

public class HttpUtil {
	 
	static AgentLog logSys = new AgentLog( LogPool.getSysLogger() );
	/**
	 * Shared by every caller in the JVM. It names both the Content-Type charset and the byte
	 * encoding of the body that doHttpPost writes.
	 */
	static String charset = "utf-8";
	
	public static void setCharSet( String charset )
	{
		HttpUtil.charset = charset;
	}
	
	/**
	 * Returns a connection whose body has already been sent, so the caller reads the status from
	 * it next. Connecting may take up to 1 second and each read up to 3 seconds. On an IOException
	 * it closes the stream, disconnects and rethrows, so a caller never receives a half-opened
	 * connection.
	 */
	private static HttpURLConnection doHttpPost( String targetUrl, String content ) throws IOException
	{
		HttpURLConnection urlConnection = null;
		DataOutputStream dataOutputStream = null;
				
		try
		{
			urlConnection = (HttpURLConnection) (new URL(targetUrl).openConnection()); //open http connection
			urlConnection.setConnectTimeout(1000);
			urlConnection.setReadTimeout(3000);
									
			// Post 방식은 output을 활성화, URL의 GET 파라미터는 URL과 connection을 바로 flush한다.
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);	// default GET
			urlConnection.setRequestProperty( "Content-Type" , "application/x-www-form-urlencoded; charset=" + charset );
			urlConnection.setRequestMethod( "POST" );
			
			dataOutputStream = new DataOutputStream(urlConnection.getOutputStream()); // open output stream
	        dataOutputStream.write(content.getBytes(charset));
	        dataOutputStream.flush();
	        dataOutputStream.close();
			
								
		} catch (IOException ioException) 
		{
			logSys.error( "I/O problems while trying to do a HTTP post." );
			ioException.printStackTrace();
			if (dataOutputStream != null) {try { dataOutputStream.close(); } catch (Throwable ignore) {}}
            if (urlConnection != null) {urlConnection.disconnect();}
			throw ioException;
		}
				
		return urlConnection;
	}		
	
	
	
	
	/**
	 * 결과 리턴 method 
	 * 
	 * @param urlConnection
	 *            Http url connection
	 * @return the result (html or something)
	 * @throws IOException
	 *             something get wrong...
	 */
	private static String readResponse( HttpURLConnection urlConnection ) throws IOException 
	{
		// Lines are appended with no separator, so a reply of "a" and "b" comes back as "ab". The
		// reader is built without a charset, so the platform default decodes it.
		BufferedReader bufferedReader = null;
		
		try 
		{
			bufferedReader = new BufferedReader(new InputStreamReader( urlConnection.getInputStream()));
			urlConnection.connect();
			StringBuilder response = new StringBuilder();
			String responeLine;
			while ((responeLine = bufferedReader.readLine()) != null) {
				response.append(responeLine);
			}
			return response.toString();
		} catch (IOException ioException) 
		{
			logSys.error( "Problems while reading the response. [%s]", ioException.getMessage() );
			throw ioException;
		}
		finally
		{
			if (bufferedReader != null) {try { bufferedReader.close(); } catch (Throwable ignore) {}}			
		}
	}
		
		
	/**
	 * Any status below 400 counts as success. The body is read and thrown away. A 404 is logged
	 * and returns false, and an IOException also returns false.
	 */
	public static boolean httpPostCallbyRedirect( String httpUrl, String parameterString )
	{
		try 
		{
			// This is a static setting, so it changes redirect handling for every
			// HttpURLConnection in the JVM, not just this one.
			HttpURLConnection.setFollowRedirects(true);			// Redirect 설정
			HttpURLConnection urlConnection = doHttpPost( httpUrl, parameterString );
	
			int resCode = urlConnection.getResponseCode();
	
	
			if( resCode < 400 )
			{
				readResponse( urlConnection );
			} else
			{
				logSys.error( "Connection is fail. resCode=[%s]", resCode );
			}
												
			urlConnection.disconnect();
			
			return resCode < 400;
			
		} catch (IOException e) 
		{
			logSys.error( "%s", e.getMessage() );			
			return false;
		}
	}
	
	
	/**
	 * The returned string can be the body, the text "Connection is fail" for a status of 400 or
	 * more, or "message - cause" after an exception. Callers cannot tell these apart by type.
	 */
	public static String httpCall( String httpUrl, String parameterString )
	{
		String result = "";
		
		try 
		{
			URL url = new URL( httpUrl );
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			   conn.setDoOutput(true);
			   conn.setUseCaches(false);
			   conn.setRequestMethod("POST");			  
			   // No read timeout is set here, unlike doHttpPost, so reading the reply can block
			   // indefinitely.
			   conn.setConnectTimeout( 10000);
			   conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=utf-8" ); 
			
			   /* 서버로 값 전송 */
			   DataOutputStream opstream = new DataOutputStream( conn.getOutputStream() );
			    opstream.write(parameterString.getBytes("UTF-8"));
			   opstream.flush();
			   opstream.close();
			
			   
			   int resCode = conn.getResponseCode();
			   
			  
			   if( resCode < 400 )
			   {
				   /* 서버에서 보낸값 받기 */
				   String line = "";
				   result = "";
				   BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
				   // Collect Response Data
				   while ((line = br.readLine()) != null)
				   {
				      // A newline goes in only once result is non-empty. Lines "a" and "b" give
				      // "a\nb", but leading empty lines add nothing.
				      if("".equals(result)==false)
				      {
				         result += "\n";
				      }
				      result += line;
				   }
				   br.close();
			   }else{
				   result = "Connection is fail";				   
			   }
			   
			   conn.disconnect();
			   
		} catch (Exception e) 
		{
			result = e.getMessage() + " - " + e.getCause();			
		}
		
		return result;
	}
	
	
	public static void main( String[] args )
	{
		// The instance is not used; the static httpCall below does the work.
		new HttpUtil();
		
        String agentCallURL = "http://localhost:8080/oapi/client/ConfigInfo.do";
                
        String retVal = httpCall(agentCallURL, "CLIENTID=&JSON_PART=" );
                
        Util.llog( "agentcall = [{}]", retVal );
		
		
	}
	
	
}
