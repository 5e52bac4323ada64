package com.peldato.artes.ihap.nodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p/>
 * <code>com.peldato.artes.ihap.nodes.ILocalNodesFile</code> is the public
 * interface of nodes file to enable us to test it.
 */
public interface ILocalNodesFile {

    /**
     * Controls the file existence.
     *
     * @return true if the nodes file exists.
     */
    public boolean exists();

    /**
     * Will get the file name.
     *
     * @return the path of the nodes file.
     */
    public String getPath();

    /**
     * Gets a {@link BufferedReader} for the node file.
     *
     * @return a reader for the node file.
     * @throws IOException
     */
    public BufferedReader getNodesReader() throws IOException;

    /**
     * Gets a {@link  PrintWriter} for node file.
     *
     * @return a writer for the node file.
     * @throws IOException
     */
    public PrintWriter getNodeWriter() throws IOException;
}
