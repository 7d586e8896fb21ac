package de.dorrevia.mtext.editor.device;

import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.resource.FolderName;

import java.net.URL;

/**
 * Represents a control which offers background images and also supports a
 * background color.
 */
public interface IImage extends IControl
{
    String getImagePath();

    /**
     * An image is set either by folder and path or by URL, and each form takes a
     * BitmapImageResolver.
     */
    void setImagePath(BitmapImageResolver bitmapImageResolver, FolderName folder, String path);
    
    URL getImageUrl();
    
    void setImageUrl(BitmapImageResolver bitmapImageResolver, URL value);
    
    ImagePosition getImagePosition();
    
    void setImagePosition(ImagePosition value);
    
    Point getImageSize();
}
