package com.peldato.artes.ihap;

/**
 * Interface for jobs which are executed with an {@link IhapLocator}
 */
public interface IManagementJob {

	/**
	 * Runs the job against the given locator.
	 */
	void execute( IhapLocator locator );

}
