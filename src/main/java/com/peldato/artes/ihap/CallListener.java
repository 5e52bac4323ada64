/*
 * Callbacks fired around one remote call: startCall and finishCall bracket it, and the paired
 * methods mark its write, remote-wait and read phases, all sharing one CallInfo.
 */
package com.peldato.artes.ihap;

import java.util.EventListener;

/*
 * Interface for ihap call listener
 */
public interface CallListener extends EventListener {

	public void startCall( CallInfo callInfo );

	public void finishCall( CallInfo callInfo, Object result, Throwable raisedException );

	public void startRemoteWaiting( CallInfo callInfo );

	public void finishRemoteWaiting( CallInfo callInfo );

	public void startWriteRequest( CallInfo callInfo );

	public void finishWriteRequest( CallInfo callInfo );

	public void startReadResponse( CallInfo callInfo );

	public void finishReadResponse( CallInfo callInfo );
}
