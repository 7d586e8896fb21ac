/*
 * Key handler that is also told when pages, page sequences and documents start and end, and each
 * of these notices may throw ExtensionException.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionException;

public interface ScopeAwareKeyHandler extends KeyHandler
{
    void pageStarted() throws ExtensionException;
    void pageEnded() throws ExtensionException;
    void documentStarted() throws ExtensionException;
    void documentEnded() throws ExtensionException;
    void pageSequenceStarted() throws ExtensionException;
    void pageSequenceEnded() throws ExtensionException;
}
