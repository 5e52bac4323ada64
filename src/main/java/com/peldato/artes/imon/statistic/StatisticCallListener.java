/*
 * Builds one statistics record per outgoing call. startCall stores a TransactionInfo in
 * activeCalls under its CallInfo. The wait, write and read hooks look that record up and mark the
 * start and end of each phase. finishCall removes the record, completes it and adds it to
 * ArtesCallStatistic. A hook does nothing if startCall did not register the call, so each call
 * must enter through startCall and then pass the same CallInfo key to every later hook.
 */
package com.peldato.artes.imon.statistic;

import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.CallInfo;
import com.peldato.artes.ihap.CallListener;
import com.peldato.artes.ihap.MonitorReflectionHelper;
import com.peldato.util.monitoring.CompletionType;
import com.peldato.util.monitoring.Direction;
import com.peldato.util.monitoring.TransactionInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Call listener implementation to calculate statistics for the local monitoring
 * of calls.
 *
 */
public class StatisticCallListener implements CallListener {

	// Synchronized: each proxy holds its own copy of the listener list, so calls through different
	// proxies reach this one instance at once.
	private final Map<CallInfo, TransactionInfo> activeCalls = Collections.synchronizedMap(new HashMap<CallInfo, TransactionInfo>());

	@Override
	public void startCall(CallInfo callInfo) {
		// Since && binds tighter than ||, debug mode records every call, IMSApiService.msgCallback
		// included; otherwise only calls off the monitoring thread that are not msgCallback are
		// recorded.
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread() && !(callInfo.getMethod().getDeclaringClass().getSimpleName().equals("IMSApiService") && callInfo.getMethod().getName().equals("msgCallback"));
		if (doTraceLog) {
			// create new statistic element for the call life cycle
			TransactionInfo info = new TransactionInfo(Direction.OUT, callInfo.getContext(), callInfo.getMethod().getDeclaringClass().getSimpleName(), callInfo.getMethod().getName(), callInfo.getRemoteHost(), callInfo.getRemotePort(), 0, 0);
			activeCalls.put(callInfo, info);
		}
	}
	
	@Override
	public void finishCall(CallInfo callInfo, Object result, Throwable th) {
		// The entry is removed before doTraceLog is checked, so a finished call never stays in the
		// map, even if the debug setting changed while it ran.
		TransactionInfo info = activeCalls.remove(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		// info is null when startCall skipped the call, for example msgCallback outside debug
		// mode, and then nothing reaches the statistics.
		if (info != null && doTraceLog) {
			// A null throwable yields REPLY and any non-null one yields EXCEPTION, whatever the
			// result value is.
			CompletionType completionType = CompletionType.REPLY;
			if (th != null) {
				completionType = CompletionType.EXCEPTION;
			}
			info.endRequest(completionType);
			info.setReceivedBytes(callInfo.getReceivedBytes());
			info.setSentBytes(callInfo.getSentBytes());
 
			// the statistic element is appended after the finish of the call life cycle
			ArtesCallStatistic.getInstance().addTransaction(info);
		}
	}
	
	@Override
	public void startRemoteWaiting(CallInfo callInfo) {
		// Uses get rather than remove because the record must stay in the map until finishCall
		// completes it.
		TransactionInfo info = activeCalls.get(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		if (info != null && doTraceLog) {
			info.startRemoteWaitTime();
		}
	}

	@Override
	public void finishRemoteWaiting(CallInfo callInfo) {
		TransactionInfo info = activeCalls.get(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		if (info != null && doTraceLog) {
			info.endRemoteWaitTime();
		}
	}

	@Override
	public void startWriteRequest(CallInfo callInfo) {
		TransactionInfo info = activeCalls.get(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		if (info != null && doTraceLog) {
			info.startWriteTime();
		}
	}

	@Override
	public void finishWriteRequest(CallInfo callInfo) {
		TransactionInfo info = activeCalls.get(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		if (info != null && doTraceLog) {
			info.endWriteTime();
		}
	}

	@Override
	public void startReadResponse(CallInfo callInfo) {
		TransactionInfo info = activeCalls.get(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		if (info != null && doTraceLog) {
			info.startReadTime();
		}
	}

	@Override
	public void finishReadResponse(CallInfo callInfo) {
		TransactionInfo info = activeCalls.get(callInfo);
		
		boolean doTraceLog = ArtesSettings.isMonitoringDebugOn() || !MonitorReflectionHelper.isMonitoringThread();
		if (info != null && doTraceLog) {
			info.endReadTime();
		}
	}

}
