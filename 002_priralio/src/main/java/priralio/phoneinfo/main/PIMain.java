package priralio.phoneinfo.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.main.XMain;
import priralio.phoneinfo.module.PIFlint;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.Util;

/**
 * phone info operator 의 메인 쓰레드 클래스
 */
public class PIMain extends Statex implements Runnable {
	final int mModuleType = 2; //PI 모듈구분
	int mTableSeq = 1; //partition 번호
	public PIFlint mFlint = null; //PI 쓰레드및 데이터를 관리하기 위한객체
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger()); //시스템 로그

	/**
	 * PI 모듈을 테이블시퀀스로 구분해서 생성자 호출
	 * @param table_seq - 테이블 시퀀스
	 */
	public PIMain(int table_seq){
		mTableSeq = table_seq;
		//메인쓰레드명을 구성한다. => PIMain1
		setName(PIMain.class.getSimpleName() + mTableSeq);
		setStatus(888001);
	}

	public void doAbnormal(){
		mLogSys.info("Phone Info Service=[%s] starts.",getName());
		mFlint = new PIFlint(mModuleType, mTableSeq);
		mLogSys.info("application info is [%s]",ConfigInfo.APP_INFO);
		if(ConfigInfo.IS_AGENT_USE_PI){
			//info seg. PI sender 를 구동한다.
			if(mFlint.launchSRClient() < 0)
				return;
			//info seg. db updater 는 설정에 따라 선택적으로 구동한다.
			if(ConfigInfo.IS_PI_DBUPDATE_BATCH){
				//info seg. delivery db updater 를 구동한다.
				mFlint.launchDlvUpdater();

				//info seg. report db updater 를 구동한다.
				mFlint.launchRptUpdater();
			}

			//info seg. collector 를 구동한다.
			mFlint.launchCollector();

			//info seg. carer 를 구동한다.
			mFlint.launchCarer();
		}
		setStatus(888000);
	}

	public void doNormal(){
		Util.sleep(3000);
		//현재 자신의 상태를 체크한다.
        if(mFlint.mStatexManager.checkStatex()<0){
        	mLogSys.info("pi check statex false......");
        	setStatus(888002);
        }
	}

	/**
	 * 외부에서 자신의 프로세스를 멈추려고 할때 호출한다.
	 * PI 모듈을 shutdown 한후 상태변경
	 */
	public void doRequestStop() {
		shutdown();
		setStatus(888003);
	}

	/**
	 * PI 모듈에 대한 구동을 중지한다.
	 */
	public void shutdown(){
		setStatus(888002);
		mLogSys.info("starting shutdown.......");
		mFlint.mStatexManager.stopStatex();
		//쓰레드가 실행될 시간을 고려
		Util.sleep(10 * 1000);
		mLogSys.info("[%s] pi service is stop.", getName());
	}

	/**
	 * PI 모듈을 실제 시작하는 메인함수
	 * 설정은 -Dconfig, -Dprocess_id 시스템 속성으로 전달받는다.
	 * @param args - 사용하지 않음
	 */
	public static void main(String[] args){
		try{
			String config_file = System.getProperty("config");
			String process_id = System.getProperty("process_id");

			if(config_file != null && process_id != null) {
				//전역으로 사용할 ConfigInfo 설정파일을 로딩한다.
				if(ConfigInfo.initialize(config_file, process_id) < 0) return;
				if (Config.addConfig(config_file) < 0) return;
				if (!ConfigInfo.reload()) return;

				LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
				LogPool.level(ConfigInfo.LOG_SET_LEVEL);
				LogPool.setMode(LogPool.MODE_SIMPLE);
				LogPool.sysPrefix("sys");
				LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION); // root tree 하위의 로그를 특정 로그위치로 옮길 때

				/// 전역 로거 설정
				ConfigInfo.setLog(LogPool.getSysLogger());
				ConfigInfo.writeLog();

				//info seg. db 접속시 드라이버, DB 접속 IP, 계정정보, 비밀번호 등을 설정한다.
				int n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER,ConfigInfo.DB_URL,ConfigInfo.DB_USER, ConfigInfo.DB_PASS, ConfigInfo.DB_MAX_ACTIVE , ConfigInfo.DB_MAX_IDLE , ConfigInfo.DB_VALIDATION_QUERY, "/priralio/repository/mybatis.xml", false);
				if( n_res < 0){
					Debug.log("can't create datasource. err=[%s]",MybatisDBPool.getLastErrorMessage());
					return;
				}

				//PI 모듈 사용시에만 필요한 mapper 파일을 로딩한다.
				if(ConfigInfo.IS_AGENT_USE_PI) {
					String mapper_file = ConfigInfo.HOME_DIR + "/conf/pi/" + ConfigInfo.SCHEMA_TYPE + "/sql-pi-" + ConfigInfo.DB_VENDOR_NAME.toLowerCase() + "-mybatis.xml";
					n_res = MybatisDBPool.addMappers(mapper_file);
					if( n_res < 0) {
						Debug.log("can't find mapper file=[%s]", mapper_file);
						return;
					}
				}

				//info seg. 동시 구동되는 pi table 의 개수만큼 구동한다.
				for (int i = 1; i <= ConfigInfo.PI_TABLE_COUNT; i++) {
					PIMain main = new PIMain(i);
					//프로세스 종료시 등록한 business(doRequestStop) 가 실행되도록 설정한다.
					Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
					//쓰레드를 시작한다.
					new Thread(main).start();
				}
			}
			else {
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "+ XMain.class.getName());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
