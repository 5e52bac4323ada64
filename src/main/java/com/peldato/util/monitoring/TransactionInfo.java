package com.peldato.util.monitoring;

/**
 * Measures one call: the total time from construction up to endRequest, and the write,
 * remote-wait and read times between their start and end calls. An end without a start, or a
 * second end, changes nothing. Times are in milliseconds, -1 while not measured.
 */
public class TransactionInfo {

	private static final int WRITE = 0;
	private static final int REMOTE_WAIT = 1;
	private static final int READ = 2;
	private static final int TOTAL = 3;

	private final Direction direction;
	private final String context;
	private final String interfaceName;
	private final String methodName;
	private final String remoteHost;
	private final int remotePort;
	private long sentBytes;
	private long receivedBytes;
	private CompletionType completionType;
	private long endTime;
	/** System.nanoTime() at the start of each phase, 0 while not started. */
	private final long[] starts = new long[4];
	/** Nanoseconds each phase took, -1 while not ended. */
	private final long[] times = { -1, -1, -1, -1 };

	/**
	 * Starts the measurement of the total time.
	 *
	 * @param sentBytes bytes sent so far
	 * @param receivedBytes bytes received so far
	 */
	public TransactionInfo(Direction direction, String context, String interfaceName, String methodName,
			String remoteHost, int remotePort, int sentBytes, int receivedBytes) {
		this.direction = direction;
		this.context = context;
		this.interfaceName = interfaceName;
		this.methodName = methodName;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.sentBytes = sentBytes;
		this.receivedBytes = receivedBytes;
		start(TOTAL);
	}

	/**
	 * Ends the call; only the first end counts.
	 */
	public void endRequest(CompletionType type) {
		if (end(TOTAL)) {
			completionType = type;
			endTime = System.currentTimeMillis();
		}
	}

	public void startWriteTime() {
		start(WRITE);
	}

	public void endWriteTime() {
		end(WRITE);
	}

	public void startRemoteWaitTime() {
		start(REMOTE_WAIT);
	}

	public void endRemoteWaitTime() {
		end(REMOTE_WAIT);
	}

	public void startReadTime() {
		start(READ);
	}

	public void endReadTime() {
		end(READ);
	}

	private void start(int phase) {
		if (times[phase] < 0) {
			starts[phase] = System.nanoTime();
		}
	}

	private boolean end(int phase) {
		if (starts[phase] == 0 || times[phase] >= 0) {
			return false;
		}
		times[phase] = System.nanoTime() - starts[phase];
		return true;
	}

	private double millis(int phase) {
		return times[phase] < 0 ? -1 : times[phase] / 1e6;
	}

	public double getDuration() {
		return millis(TOTAL);
	}

	public double getWriteTime() {
		return millis(WRITE);
	}

	public double getRemoteWaitTime() {
		return millis(REMOTE_WAIT);
	}

	public double getReadTime() {
		return millis(READ);
	}

	/**
	 * @return System.currentTimeMillis() at the end of the call, 0 while running
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @return how the call ended, null while running
	 */
	public CompletionType getCompletionType() {
		return completionType;
	}

	public Direction getDirection() {
		return direction;
	}

	public String getContext() {
		return context;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public long getSentBytes() {
		return sentBytes;
	}

	public void setSentBytes(long sentBytes) {
		this.sentBytes = sentBytes;
	}

	public long getReceivedBytes() {
		return receivedBytes;
	}

	public void setReceivedBytes(long receivedBytes) {
		this.receivedBytes = receivedBytes;
	}
}
