package com.peldato.util.monitoring;

/**
 * Direction of a measured call: IN for a call received, OUT for a call made.
 */
public enum Direction {
	IN,
	OUT
}
