package com.peldato.util.monitoring;

/**
 * How a measured call ended: with a reply or with an exception.
 */
public enum CompletionType {
	REPLY,
	EXCEPTION
}
