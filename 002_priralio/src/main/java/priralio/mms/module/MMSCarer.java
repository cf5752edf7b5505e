/*
 * Daily and per-pass upkeep for one MMS table. Once per calendar day doNormal rebuilds the DB
 * resources, deletes image files older than the configured expiry, and prunes the "mms" retry
 * manager. On every pass it then trims the image URL cache, runs the base service step, waits 2
 * seconds and checks the DB connection, setting 888001 if that check or the rebuild fails.
 */
package priralio.mms.module;

import java.util.Calendar;

import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Carer;
import priralio.common.resource.ResourceManager;

import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * MMSCarer.java
 * 
 * MMS 서비스의 각 Flint를 감시하고 전체 상태를 관리해주는 Carer class.
 *
 */
public class MMSCarer extends Carer {

	int mImgExpireDay = 0;
	int mImgCacheCnt = 0;
	ImageDownloader mImageDownloader = null;
	
	public MMSCarer(int module_type, int table_seq) {
		super(module_type, table_seq);
				
		mImgExpireDay = ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE;
		mImgCacheCnt = ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT;
		mImageDownloader = new ImageDownloader();
	}

	@Override
	public void doNormal() {
		
		boolean b_res = false;
		
		// mUpdatedDay is compared with today's yyyyMMdd. A failed rebuild returns before
		// mUpdatedDay is updated, so the daily block is tried again on the next pass.
		if (!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			if (rebuildDBResources() < 0) {
				setStatus(888001);
				return;
			}
			
			// Image Files 삭제
			if (mImageDownloader != null) {
				int n_res = expireImgFiles(mImgExpireDay);
				if (n_res < 0) {
					mLogSys.info("expire Image Files failed. E[%s]", getErrMsg());
				} else if (n_res > 0) {
					mLogSys.info("success expire [%s]Image Files.", String.valueOf(n_res));
				}
			}
			
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
			
			if ("mms".equals(mModuleName)) {
				// 1000*60*60*24 = 86,400,000 ms, one day, is the age passed to the retry manager's
				// pruner.
				ResourceManager.getRetryMgr(mModuleName, mTableSeq).pruner(1000 * 60 * 60 * 24);
			}
			
		}
		
		// Image Cache 정리
		if (mImageDownloader != null) {
			// A return of 0 from clearHtUrlImg is what triggers the expiry log line.
			if ( mImageDownloader.clearHtUrlImg(mImgCacheCnt) == 0) {
				mLogSys.info("Image Cache[size: [%s]] is expired.", String.valueOf(mImgCacheCnt));
			}
			
		}
		
		doNormalService();
		
		Util.sleep(1000 * 2);

		b_res = mDBLogic.checkConnection();
		if (b_res == false) {
			setStatus(888001);
			return;
		}
	}

	/**
	 * Builds a yyyyMMdd cutoff that is imgExpireDay days before now. Calendar months count from 0,
	 * hence the +1, and month and day are padded to two digits, so month 3 and day 5 become "03"
	 * and "05".
	 */
	int expireImgFiles(int imgExpireDay) {
		Calendar nowDate = Calendar.getInstance();
		nowDate.add(Calendar.DATE, -imgExpireDay);
		String year = Integer.toString(nowDate.get(Calendar.YEAR));
		String month = Integer.toString(nowDate.get(Calendar.MONTH)+1);
		String day = Integer.toString(nowDate.get(Calendar.DATE));
		if (month.length() == 1) {					
			month =  "0" + month;
		}
		if (day.length() == 1) {
			day = "0" + day;
		}
		
		String yyyyMMdd = year + month + day;
		int n_res = mImageDownloader.deleteImageFiles(yyyyMMdd);
		if (n_res < 0) {
			// On failure the downloader's message is copied so doNormal can log it through
			// getErrMsg.
			setErrMsg(mImageDownloader.getErrMsg());
		}
		
		return n_res;
	}
}
