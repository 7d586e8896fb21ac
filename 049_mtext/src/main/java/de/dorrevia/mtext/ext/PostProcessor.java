/*
 * Extension contract with two steps, supplying an output stream and post-processing, where either
 * step may throw ExtensionException.
 */
package de.dorrevia.mtext.ext;

import de.dorrevia.extension.Extension;
import de.dorrevia.extension.ExtensionException;

import java.io.OutputStream;

public interface PostProcessor extends Extension
{
    OutputStream prepareOutputStream() throws ExtensionException;
    void postProcess() throws ExtensionException;
}
