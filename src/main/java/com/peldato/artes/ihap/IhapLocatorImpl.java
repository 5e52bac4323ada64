package com.peldato.artes.ihap;

/**
 * This is the default implementation used to call remote services via ARTES IHAP. It
 * uses HTTP as transport protocol.
 */
public class IhapLocatorImpl extends AbstractLocator {

	/**
	 * Protected; LocatorFactory creates instances reflectively through setAccessible.
	 */
	protected IhapLocatorImpl() {
	}

	@Override
	protected < T > AbstractProxy getAbstractProxy( final String url, final boolean strictCompatibility ) {
		return new IhapProxy( url, getCallListeners(), strictCompatibility );
	}
}
