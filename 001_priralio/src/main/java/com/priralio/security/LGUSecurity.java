/*
 * Encrypts and decrypts byte arrays with an AES cipher whose algorithm name and key are read from
 * a configuration file. initialize must succeed with a non-empty path before encrypt or decrypt is
 * called, because only it builds the shared cipher field. Failures are reported by a false or null
 * return, with the reason stored through setErrMsg. main round-trips one file through encrypt and
 * decrypt.
 */
package com.priralio.security;

import com.priralio.conf.ConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.spec.IvParameterSpec;

import yoyozo.security.AES;
import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

public class LGUSecurity extends InnerMsg 
{
	/**
	 * Cipher shared by encrypt and decrypt; it is set only after the configuration reloads.
	 */
	AES aes;
	
	public boolean initialize(String file_path)
	{
		 
		// A null or empty path returns true without loading configuration or building the cipher.
		if(file_path == null || file_path.length() == 0) {
			Util.llog("file_path is empty. by pass.");
			return true;
		}
		
		// The path has to be set before reload reads it.
		ConfigInfo.setFile(file_path);
		
		if(ConfigInfo.reload() == false) {
			this.setErrMsg("fail to load configration!");
			return false;
		}
		
		
		aes = new AES(ConfigInfo.SESSION_KEY_ENCRYPT_ALG); 
		// A negative result from setKey means the configured key was rejected.
		if(aes.setKey(ConfigInfo.SESSION_KEY.getBytes()) < 0) {
			this.setErrMsg("fail to set session key E[{}]" +  aes.getErrMsg());
			return false;
		}
		
		return true;
	}
	
	public byte[] decrypt(byte[] data) 
	{
		// Encrypt builds the same 16-byte IV array, so its output decrypts here.
		byte[] Iv = new byte[16];
		IvParameterSpec iv = new IvParameterSpec(Iv);
		
		// Rounds up to the next multiple of 16, adding a full block when already aligned: 20 gives
		// 32, and 32 gives 48.
		int decBuffLengh = data.length + 16 - data.length % 16;
		
		byte[] decBuffer = new byte[decBuffLengh];		
		decBuffer = aes.decrypt(data, iv);
		
		// A null result from the cipher is turned into an error message and a null return.
		if ( decBuffer == null )
		{
			this.setErrMsg("fail to decrypt E[{}]", aes.getErrMsg());
			return null;
		} 
		
		return decBuffer;
	}
	
	public byte[] encrypt(byte[] data) 
	{	
		byte[] Iv = new byte[16];
		byte[] encBuffer = new byte[data.length];
		IvParameterSpec iv = new IvParameterSpec(Iv);
			
		encBuffer = aes.encrypt(data, iv);
			
		if ( encBuffer == null ) 
		{
			this.setErrMsg("fail to encrypt E[{}]", aes.getErrMsg());
			return null;
		}
		
		return encBuffer;
	}
	
	
	/**
	 * Reads a file into memory, then encrypts it, writes the result, decrypts it and writes that
	 * too.
	 */
	public static void main(String[] args) 
	{
		byte[] encData;
		try {
			//이미지파일을 바이트배열로 읽어온다.
			byte[] orginData = null;
			try{
				File imgFile  = new File("c:/14.jpg");
				FileInputStream fis = new FileInputStream(imgFile);
	
				long length = imgFile.length();			 
				orginData = new byte[(int) length];
			
				int offset = 0;
				int numRead = 0;
				// A single read may return fewer bytes, so reading repeats until the array is full
				// or the stream ends with -1.
				while (offset < orginData.length&& (numRead = fis.read(orginData, offset,orginData.length - offset)) >= 0) {	
					offset += numRead;
				}

				if (offset < orginData.length) {
					System.out.println("파일을 읽을수 없습니다.");	
				}

				fis.close();
			}catch(Exception e){
				e.printStackTrace();
			}

			String security_conf_file = "C:/Users/devuser/workspace/priralio-client-security/conf/Security.conf";
			LGUSecurity security = new LGUSecurity();
			security.initialize(security_conf_file);

			//암호화
			encData = null;
			encData = security.encrypt(orginData);
			// A failed encryption ends the run before any output file is written.
			if ( encData == null ) {	
				Util.llog("error occured E=[{}]", security.getErrMsg());
				return;
			}          
			try{
				FileOutputStream fos = new FileOutputStream("c:/test_enc.jpg");
				fos.write(encData);	
				fos.close();
			}catch(Exception e){
				e.printStackTrace();
			}

			//복호화
			byte[] decData=null;
			decData = security.decrypt(encData);
			if ( decData == null ) {
				Util.llog("error occured E=[{}]", security.getErrMsg());
				return;
			}
			try{
				FileOutputStream fos = new FileOutputStream("c:/test_dec.jpg");
				fos.write(decData);	
				fos.close();
			}catch(Exception e){
				e.printStackTrace();
			}		
			
			System.out.println("Client Test Success!!");	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
