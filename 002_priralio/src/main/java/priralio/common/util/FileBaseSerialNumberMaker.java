/*
 * Hands out increasing int serial numbers that survive restarts by keeping the last issued value
 * as a 4-byte int at the start of one file. The constructor only builds the path, and
 * launchFileSystem must run before nextVal. Each nextVal call rewrites that int under a lock on
 * this object, and close releases the file.
 */
package priralio.common.util;

import java.io.File;
import java.io.RandomAccessFile;

import yoyozo.template.InnerMsg;
import yoyozo.util.Filex;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

// Sequential number를 만들어 내는데 file 을 이용해서.. 


public class FileBaseSerialNumberMaker extends InnerMsg
{
	String	mDir = null;
	String	mName = null;
	String	mFileName = null;
	int		mNextVal = 0;
	
	RandomAccessFile	mRaf = null;
	
	/**
	 * Exclusive upper bound, so issued values run from 1 to 99,999,999 and then wrap to 0.
	 */
	int	MAX_VALUE = 100 * 1000 * 1000;
	
		
	public FileBaseSerialNumberMaker( String path, String fname )
	{
		if( path == null ) path = "./";
		if( fname == null ) fname = "file-base-serial-number-maker.seq";
		
		mDir = path;
		mName = fname;
		
		mFileName = mDir + File.separator + mName;
	}
	
	
	public String getFileName()
	{
		return mFileName;
	}
	
	public int currentVal()
	{
		return mNextVal;
	}
	
	/**
	 * Returns 0 on success or -1 with the error kept through setErrMsg; a new file gets 0 written,
	 * and an existing one seeds mNextVal from its first four bytes.
	 */
	public int launchFileSystem()
	{
		try
		{
			if( Filex.isDirectory( mDir) == false )
			{
				Filex.makeDir(mDir);
			}
			
			
			if( Filex.isFile( mFileName) == false )
			{
				mRaf = new RandomAccessFile( mFileName, "rw");
				mRaf.writeInt( 0 );
			} else
			{
				mRaf = new RandomAccessFile( mFileName, "rw");
				mRaf.seek( 0 );
				mNextVal = mRaf.readInt();
			}
			
			return 0;
		}
		catch( Exception e)
		{
			setErrMsg(e);
		}
		
		return -1;
	}
	
	public int nextVal()
	{
		synchronized( this )
		{
			try
			{
				// Seeking back on every call makes writeInt overwrite the single stored value
				// instead of appending after it.
				mRaf.seek( 0 );
				
				mNextVal++;
				
				// Example: a stored 99,999,999 becomes 100,000,000, meets the bound and is reset,
				// so 0 is written and returned.
				if( mNextVal >= MAX_VALUE )
				{
					mNextVal = 0;
				}
				
				mRaf.writeInt( mNextVal );
				
				return mNextVal;
			}
			catch( Exception e )
			{
			}
			
			
			// Reached when the write fails, or when launchFileSystem was never run and mRaf is
			// still null.
			return -1;
		}
		
	}
	
	
	public void close()
	{
		synchronized(this)
		{
			try
			{
				if( mRaf != null ) mRaf.close();
			}
			catch( Exception e) {}
		}
		
	}
	
	

	public static void main(String[] args) 
	{
		FileBaseSerialNumberMaker sn = new FileBaseSerialNumberMaker( "./sample", "sn.seq" );
		
		sn.launchFileSystem();
		
		SpeedGun sg = new SpeedGun();
		sg.start();
		for( int i  =0; i < 100000; i++ )
		{
			Util.llog( sn.nextVal() );
		}
		sg.stop();
		
		
		Util.llog( "run time=" + sg.getElapsedTime() );
		
		
		
	}

}
