/*
 * Downloads images from URLs into per-day folders under the configured home directory and records
 * each URL's saved file path in a map, so a repeated URL whose file still exists is served from
 * disk. Downloads use the configured connect and read timeout and stop above 200 KiB.
 */
package priralio.common.api.lgu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.resource.ResourceManager;

import yoyozo.template.InnerMsg;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class ImageDownloader extends InnerMsg { // NO_UCD
	String	mUrlImgRootPath	= null;
	int		mUrlTimeout		= 0;
	HashMap<URL, String> mHtUrlImg = null;
	
	public ImageDownloader() {
		mUrlImgRootPath	= ConfigInfo.HOME_DIR + "/urlImage";
		mHtUrlImg		= ResourceManager.getUrlImgHashMap (URL.class.getSimpleName(), "mms");
		mUrlTimeout		= ConfigInfo.MMS_IMGDOWNLOAD_TIMEOUT;
	}
	
	/**
	 * Returns the number of files deleted from the yyyyMMdd folder, 0 if the folder cannot be
	 * listed, or -1 at the first failed delete, which leaves any later files in place. The folder
	 * itself is kept.
	 */
	public int deleteImageFiles (String yyyyMMdd) {
		
		
		File ff = new File (mUrlImgRootPath + File.separator + yyyyMMdd);
		String[] fileList = ff.list ();
		if (fileList == null) {
			return 0;
		}
		
		boolean b_res = false;
		int n_res = 0;
		for (n_res = 0; n_res < fileList.length; n_res++) {
			File f = new File (mUrlImgRootPath + File.separator + yyyyMMdd + File.separator + fileList [n_res]);
			b_res = f.delete ();
			if (b_res == false) {
				setErrMsg ("Delete image files failed.");
				return -1;
			}
		}
		return n_res;
	}

	/**
	 * Clears the map only once it holds at least imgCacheCnt entries. With a limit of 100, 99
	 * entries return -1 and 100 entries are cleared and return 0.
	 */
	public int clearHtUrlImg (int imgCacheCnt) {
		if (mHtUrlImg.size() < imgCacheCnt) {
			return -1; //대기
		}
		mHtUrlImg.clear();
		return 0;
	}
	
	public String downloadFromUrl (URL url, String cli_key, String sufix) throws Exception {
		
		// A cached path is reused only while its file exists; otherwise the image is downloaded
		// again.
		String filePath = mHtUrlImg.get(url);
		if (filePath != null) {
			File imgFile = new File(filePath);
			if (imgFile.exists() == true ) {
				return filePath;
			}
		}
		
		String fileName = url.getFile ();

		// The last four characters of the URL's file part become the extension, so "/a/b.jpg" ends
		// in ".jpg".
		filePath	= mUrlImgRootPath + File.separator + Timex.toFormat ("yyyyMMdd") + 
					      File.separator + Timex.toFormat14(System.currentTimeMillis()) + 
						"_" + cli_key + "_" + sufix + fileName.substring(fileName.length() - 4, fileName.length());

		Filex.makeDir (new File (mUrlImgRootPath + File.separator + Timex.toFormat ("yyyyMMdd")).getCanonicalPath());

		URLConnection urlconn = url.openConnection ();
		urlconn.setConnectTimeout (mUrlTimeout);
		urlconn.setReadTimeout (mUrlTimeout);
		
		int sum = 0;
		try (InputStream in = urlconn.getInputStream (); OutputStream out = new FileOutputStream (filePath)) {
			byte[] buf = new byte [4096 /* buffer-size */];
			
			int n = 0;
			while (-1 != (n=in.read (buf))) {
				sum += n;
				// 200 * 1024 is 204800 bytes. Passing it returns null without caching the URL.
				if (sum > 200 * 1024) {
					setErrMsg ("Image Size Violation. U[http://{}], P[%s]", url.getHost() + url.getPath(), filePath);
					return null;
				}
				out.write (buf, 0, n);
			}
		}

		if (sum < 0) { filePath = null; }
		else { mHtUrlImg.put(url, filePath); }
		
		return filePath;
	}
	public static void main (String [] args) {
		@SuppressWarnings("unused")
		ImageDownloader id = new ImageDownloader ();
		
		try {
			URL url = new URL ("htp://static.naver.net/www/u/2012/0106/nmms_164844537c.jpg");
			String fileName = url.getFile();
			Util.llog ("url [http://{}]", url.getHost() + url.getPath());
			Util.llog ("url=[%s]", url);
			Util.llog ("extention = [%s]", 
					"/" +
					Timex.toFormat14(System.currentTimeMillis()) +
					fileName.substring(fileName.length() - 4, fileName.length()));			
		} catch (MalformedURLException e) {
			Util.llog ("can't init URL. err=[%s]", e.getMessage ());
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
}
