package priralio.common.util;

import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;

/**
 * heap dump 를 파일로 남긴다. (WatchDogThread 에서 hang 감지시)
 */
public class HeapDumper {
	static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	static volatile HotSpotDiagnosticMXBean hotspotMBean;

	/**
	 * @param fileName : 만들 파일. JDK 가 .hprof 확장자만 받으므로 없으면 붙인다 (heap-xxx.bin -> heap-xxx.bin.hprof). 이미 있으면 실패
	 * @param live : true 이면 살아있는 객체만
	 * 실패해도 예외를 던지지 않는다 (watchdog 이 계속 돌도록). 로그만 남긴다.
	 */
	public static void dumpHeap(String fileName, boolean live) {
		String target = fileName;
		if(target != null && !target.endsWith(".hprof"))
			target += ".hprof";
		try {
			if(hotspotMBean == null) {
				hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
						HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
			}
			hotspotMBean.dumpHeap(target, live);
		} catch(Exception e) {
			new AgentLog(LogPool.getSysLogger()).error("heap dump fail. file=[%s] err=[%s]", target, e.toString());
		}
	}
}
