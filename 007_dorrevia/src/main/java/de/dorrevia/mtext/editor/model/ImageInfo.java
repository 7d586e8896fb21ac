/*
 * Declares what can be queried about an image: size, data and data type, rotation, border,
 * protection and start offset. It also has a settable rendering-error flag.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;

public interface ImageInfo
{
   Point getImageSize();
   ImageData getImageData();
   boolean isBordered();
   int getImageDataType();
   int getRotation();
   boolean isRenderingError();
   void setRenderingError(boolean value);
   boolean isProtected();
   int getStartOffset();
   
}
