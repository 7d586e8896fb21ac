/*
 * Supplies the folder base and the bitmap resolver that BitmapImageData uses.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.resource.FolderName;

public interface BitmapImageResolverProvider
{
    FolderName getBase();
    
    BitmapImageResolver getBitmapResolver();
}
