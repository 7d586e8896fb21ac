/*
 * Extension contract that receives OCL operation strings plus start and end notices for pages and
 * documents, and every callback may throw ExtensionException.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.Extension;
import de.dorrevia.extension.ExtensionException;

public interface OCLHandler extends Extension
{
    void handleOCL(String op) throws ExtensionException;
    void pageStarted() throws ExtensionException;
    void pageEnded() throws ExtensionException;
    void documentStarted() throws ExtensionException;
    void documentEnded() throws ExtensionException;
}
