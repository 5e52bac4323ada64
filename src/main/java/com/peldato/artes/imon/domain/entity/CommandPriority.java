/*
 * Command priorities declared from IDLE up to HIGH, with ordinals 0 to 3.
 */
package com.peldato.artes.imon.domain.entity;

public enum CommandPriority {
	
	IDLE,
	LOW, 
	NORMAL, 
	HIGH;
}
