/*
 * Shared monitoring constants: the default interval, bean registration result codes, delimiters,
 * and default strings for statistic grouping.
 */
package com.peldato.artes.imon;

public interface IMonitoringConstants {
	
	public static final int DEFAULT_INTERVAL = 60;
	
	public static final int RESULT_BEAN_NOT_REGISTERED = 0;
	
	/**
	 * Result, meaning that registering a bean can be skipped.
	 */
	public static final int RESULT_SKIP_BEAN = 1;
	
	public static final char STATISTIC_INFO_NAME_DELIMITER = ',';
	
	/**
	 * This is a regular expression for a literal '|', because a bare '|' would mean alternation.
	 */
	public static final String STATISTIC_GROUP_DELIMITER = "\\|";
	
	public static final String STATISTIC_CATGROUP_DEFAULT = "direction|interface,method";
	
	public static final String STATISTIC_INTGROUP_DEFAULT = "*|60";
}
