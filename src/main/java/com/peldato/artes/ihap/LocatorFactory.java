/*
 * Keeps one process-wide IhapLocator, built by reflection from a class name in a system property
 * (IhapLocatorImpl by default) and initialized with a ClusterNodesManager over a local nodes file.
 * getLocator rebuilds it whenever it is missing or reports not initialized. The nodes file lives
 * in the temp directory, named from the app id and an Adler-32 checksum of the default cluster
 * node URLs, so the name changes with the configured node list.
 */
package com.peldato.artes.ihap;

import com.peldato.artes.ArtesRuntimeException;
import com.peldato.artes.ArtesSettings;
import com.peldato.artes.ihap.nodes.ClusterNodesManager;
import com.peldato.artes.ihap.nodes.ILocalNodesFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.zip.Adler32;

/**
 * Factory to create a new ihap locator.
 * 
 * @see {@link IhapLocator}
 */
public class LocatorFactory {

	protected static ILocalNodesFile localNodesFile;
	protected static IhapLocator locator;
	

	protected LocatorFactory() {
	}

	/**
	 * Returns the locator, creating it if it does not exist or is not initialized
	 */
	public static IhapLocator getLocator() {
		synchronized (LocatorFactory.class) {
			// A locator that reports not initialized is replaced by a new one on the next call.
			if ((locator == null) || !locator.isInitialized()) {
				locator = createLocator();
			}
		}
		return locator;
	}

	public static boolean isLocatorInitialized() {
		return ( locator != null && locator.isInitialized() );
	}

	/**
	 * creates a locator from the configured class name
	 * 
	 */
	static IhapLocator createLocator() {
		IhapLocator result = null;
		final String locatorClassname = System.getProperty( "itac.artes.ihap.locator.classname", "com.peldato.artes.ihap.IhapLocatorImpl" );
		try {
			if (localNodesFile == null) {
				localNodesFile = new LocalNodesFile();
			}
			final Class< ? > clazz = Class.forName( locatorClassname );
			// The class needs a no-argument constructor and must extend AbstractLocator;
			// setAccessible lets a protected constructor such as IhapLocatorImpl's be used. Any
			// failure becomes ArtesRuntimeException.
			final Constructor< ? > constr = clazz.getDeclaredConstructor();
			constr.setAccessible( true );
			result = (AbstractLocator)constr.newInstance();
			((AbstractLocator) result).init( new ClusterNodesManager(localNodesFile) );
		} catch (final Exception ex) {
			throw new ArtesRuntimeException( "Unable to create IhapLocator", ex );
		}
		return result;
	}

	protected static class LocalNodesFile implements ILocalNodesFile {

		@Override
		public PrintWriter getNodeWriter() throws IOException {
			if ( !getNodesFile().getParentFile().exists() ) {
				getNodesFile().getParentFile().mkdirs();
			}
			return new PrintWriter( new BufferedWriter( new FileWriter( getNodesFile() ) ) );
		}

		@Override
		public BufferedReader getNodesReader() throws IOException {
			return new BufferedReader( new FileReader( getNodesFile() ) );
		}

		@Override
		public boolean exists() {
			return getNodesFile().exists();
		}

		@Override
		public String getPath() {
			return getNodesFile().getAbsolutePath();
		}

	}

	private static File nodesFile;

	protected static File getNodesFile() {
		// Computed once; later changes to the node URLs or app id do not move the file.
		if (nodesFile == null) {
			final StringBuilder sb = new StringBuilder();
			for (final URL url : ArtesSettings.getDefaultClusterNodeURLs()) {
				sb.append(url.toString());
			}
			final Adler32 adler = new Adler32();
			adler.update(sb.toString().getBytes());
			// %8x pads with spaces, not zeros, so a checksum of 0x1a2b3c puts two spaces into the
			// name.
			final String hexHash = String.format("%8x", adler.getValue());
			nodesFile = new File( ArtesSettings.getTempDir(), ".nodes_" + ArtesSettings.getAppId() + "_" + hexHash );
		}
		return nodesFile;
	}
}
