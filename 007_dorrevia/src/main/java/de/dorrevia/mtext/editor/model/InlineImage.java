/*
 * Represents an image embedded in a paragraph as one leaf element. The constructor fills its own
 * property set, fixes a stored size from the width and height properties, and uses the given image
 * data or builds it from the url property. getImageSize combines that stored size with the image
 * data size and the rotation. getRotation and isBordered read the properties and fall back to 0
 * and false. toMTextString writes the element back as an img tag with its properties.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValuesWriter;

public class InlineImage extends ParentedLeafElement implements ParagraphElement, ImageInfo
{
    /**
     * Created here and filled by the constructor through setFrom; getProperties hands out this
     * same instance.
     */
    private final InlineImageProperties mProperties = new InlineImageProperties();

    private ImageData mImageData;

    /**
     * Only stored and returned here; callers set it through setRenderingError.
     */
    private boolean mRenderingError;
    
    private Point mImageSize;

    public InlineImage(AbstractDocumentPart parent, FontData font, InlineImageProperties properties,
                       ImageData imageData)
    {
        super(parent, font);
        
        if (properties != null)
            mProperties.setFrom(properties);
        
        // The stored size is the width and height property in twips, 0 where one is not set.
        UnitValue width = mProperties.getValue(InlineImageProperties.WIDTH);
        UnitValue height = mProperties.getValue(InlineImageProperties.HEIGHT);
        mImageSize = new Point(width == null ? 0 : (int)width.getValue(UnitValue.INTERNAL),
                               height == null ? 0 : (int)height.getValue(UnitValue.INTERNAL));
        
        PropertyValue<String> url = mProperties.get(InlineImageProperties.URL);
        // Given image data takes precedence; otherwise it is built from the url property, with an
        // empty string when no url is set.
        if (imageData == null)
            mImageData = BitmapImageData.createFromURIString(url == null ? "" : url.getValue(), parent.getDocument());
        else
            mImageData = imageData;
    }

    @Override
    public ElementType getType()
    {
        return ElementType.INLINE_IMAGE_INSTANCE;
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public boolean isProtected()
    {
        return getFont().isProtected();
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position)
    {
        // Deleting the image is undone by an insert operation carrying its font, properties and
        // image data.
        return new UndoInsertInlineImage(true, position, getFont(), mProperties, mImageData);
    }
    
    @Override
    public char getCharacter()
    {
        return '\uF031';
    }

    @Override
    public ImageData getImageData()
    {
        return mImageData;
    }

    public InlineImageProperties getProperties()
    {
        return mProperties;
    }

    public String toMTextString()
    {
        StringBuilder result = new StringBuilder();
        
        result.append("<img");
        // With no properties the result is just <img>; otherwise the writer appends them after the
        // tag name and before the closing bracket.
        if (!mProperties.isEmpty()) {
            PropertyValuesWriter writer = new PropertyValuesWriter();
            writer.write(result, mProperties);
        }
        result.append(">");
        return result.toString();
    }

    @Override
    public String toString()
    {
        return toMTextString();
    }

    /**
     * A stored size is used only when both sides are positive. Otherwise the image data size gives
     * the sides not set, keeping its aspect ratio when one side is set, with width and height
     * swapped for rotations of 90 or 270.
     */
    @Override
    public Point getImageSize()
    {
        int w = 0;
        int h = 0;
        
        if (mImageSize != null) {
            w = mImageSize.getX();
            h = mImageSize.getY();
        }
        if (w > 0 && h > 0)
            return mImageSize;

        // Negative angles are moved into range, so -90 becomes 270; 270 % 180 is 90, so the data
        // width and height are swapped.
        int rot = getRotation();
        if (rot < 0)
            rot += 360;
        int dataW;
        int dataH;
        if (rot % 180 == 90) {
            dataW = mImageData.getHeight();
            dataH = mImageData.getWidth();
        }
        else {
            dataW = mImageData.getWidth();
            dataH = mImageData.getHeight();
        }

        // Neither side is set, so the image data size, already swapped for rotation, is used as it
        // is.
        if (w <= 0 && h <= 0)
            return new Point(dataW, dataH);
        
        // Derive the missing dimension from the aspect ratio of the image data
        if (w <= 0)
            w = (int)Math.round(((double)dataW) * h / dataH);
        // For example, a stored width of 200 with height 0 and data of 400 by 300 gives h =
        // round(300 * 200 / 400) = 150.
        if (h <= 0)
            h = (int)Math.round(((double)dataH) * w / dataW);
        
        return new Point(w, h);
    }

    @Override
    public boolean isBordered()
    {
        // Returns the stored border value when it is present, and false otherwise.
        if (getProperties() != null) {
            if (getProperties().get(InlineImageProperties.BORDER) != null) {
                PropertyValue<Boolean> borderValue = getProperties().get(InlineImageProperties.BORDER);
                return borderValue.getValue();
            }
        }
        return false;
    }

    @Override
    public int getImageDataType()
    {
        return mImageData.getImageDataType();
    }

    @Override
    public int getRotation()
    {
        // Returns the stored rotation when it is present, and 0 otherwise; getImageSize depends on
        // this value to decide whether to swap sides.
        if (getProperties() != null) {
            if (getProperties().get(InlineImageProperties.ROTATION) != null) {
                PropertyValue<Integer> borderValue = getProperties().get(InlineImageProperties.ROTATION);
                return borderValue.getValue();
            }
        }
        return 0;
    }

    @Override
    public boolean isRenderingError()
    {
        return mRenderingError;
    }

    @Override
    public void setRenderingError(boolean value)
    {
        mRenderingError = value;
    }

    @Override
    public int getStartOffset()
    {
        // The start offset is the element's offset in the whole document.
        return getDocumentOffset();
    }

}
