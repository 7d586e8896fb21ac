/*
 * Declares a context that resolves an icon resource file name, looked up against an array of base
 * folders, to a URL string handed to a callback.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.function.Consumer;

public interface ResourceLoaderImageContext extends Context {

    void resolveIconURL(FolderName[] base, String resourceFileName, Consumer<String> callback);
}
