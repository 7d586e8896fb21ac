/*
 * Extension contract for receiving key and value string pairs, where each call may throw
 * ExtensionException.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.Extension;
import de.dorrevia.extension.ExtensionException;

public interface KeyHandler extends Extension
{
    void handleKey(String key, String value) throws ExtensionException;
}
