/*
 * Runs the periodic upkeep pass for the MMS module. doNormal does its daily work once per calendar
 * day, keyed on mUpdatedDay versus today's yyyyMMdd, and then does the per-pass work: trimming the
 * image cache, the service step, and a DB connection check. The daily work rebuilds DB resources,
 * deletes image files older than the configured day count through the ImageDownloader, and prunes
 * retry records for the "mms" module.
 */
package priralio.js.module.mms;

import java.util.Calendar;

import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Carer;
import priralio.common.resource.ResourceManager;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSCarer extends Carer{
	
	int mImgExpireDay = 0;
	int mImgCacheCnt =0;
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

		// mUpdatedDay is advanced only after the rebuild succeeds, so a failed rebuild is tried
		// again on the next pass.
		if(!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			if(rebuildDBResources() < 0) {
				setStatus(888001);
				return;
			}
			if(mImageDownloader!=null){
				int n_res = expireImgFiles(mImgExpireDay);
				if(n_res<0){
					mLogSys.info("expire Image Files failed. E[%s]",getErrMsg());
				}else if(n_res>0){
					mLogSys.info("success expire [%s]Image Files.",String.valueOf(n_res));
				}
				
			}
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
			
			if("mms".equals(mModuleName)) {
			// The prune span is one day in milliseconds: 24*60*60*1000 = 86,400,000.
			ResourceManager.getRetryMgr(mModuleName,mTableSeq).pruner(24*60*60*1000);
			}
		}
		if(mImageDownloader!=null){
			if(mImageDownloader.clearHtUrlImg(mImgCacheCnt)==0){
				mLogSys.info("Image Cache[size: [%s]] is expired.",String.valueOf(mImgCacheCnt));
			}
		}
		
		doNormalService();
		Util.sleep(2000);
		
		b_res = mDBLogic.checkConnection();
		if(!b_res) {
			setStatus(888001);
			return;
		}

	}
	
	
	/**
	 * Returns the downloader's result, which is negative on failure; in that case the downloader's
	 * error message is copied here so doNormal can log it.
	 */
	int expireImgFiles(int imgExpireDay){
		Calendar nowDate = Calendar.getInstance();
		nowDate.add(Calendar.DATE, -imgExpireDay);
		String year = Integer.toString(nowDate.get(Calendar.YEAR));
		// Calendar months are zero-based, so March yields 2+1=3, which is padded below to "03".
		String month = Integer.toString((int)nowDate.get(Calendar.MONTH)+1);
		String day = Integer.toString(nowDate.get(Calendar.DAY_OF_MONTH));
		if(month.length()==1){
			month="0"+month;
		}
		if(day.length()==1){
			day="0"+day;
		}
		String yyyyMMdd=year+month+day;
		int n_res = mImageDownloader.deleteImageFiles(yyyyMMdd);
		if(n_res<0){
			setErrMsg(mImageDownloader.getErrMsg());
		}
		return n_res;
	
	}

}
