/*
 * Renders the value column: the property's value string as text and, for Color or Color[] values,
 * a small image of colored squares. Images are cached per color, or per color array, and are
 * disposed together with the provider. Colors based on named constants are resolved against the
 * StyleConstantsContext from the ContextRegistry when one is registered. Each resolution is
 * remembered, so a square can still show the resolved color later when no context is available.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;

import java.util.HashMap;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * A label provider for properties, which draws the value of the property.
 *
 */
public class StylePropertyValueLabelProvider extends StyledCellLabelProvider
{
    /**
     * Swatch images keyed by a single Color or by a Color[]. A Color[] key matches only the same
     * array instance, because Java arrays compare by identity. The provider owns these images and
     * disposes them in dispose.
     */
    private final HashMap<Object, Image> mImageCache = new HashMap<Object, Image>();
    /**
     * Last color each constant-based color resolved to. It is the fallback when the constants
     * context is missing.
     */
    private final HashMap<Constants.ConverterBasedSupportsConstants<Color>, Color> mResolvedConstants = new HashMap<Constants.ConverterBasedSupportsConstants<Color>, Color>();

    public StylePropertyValueLabelProvider()
    {
        setOwnerDrawEnabled(false);
    }

    @Override
    public void update(ViewerCell cell)
    {
        Object element = cell.getElement();
        // String elements are category rows; this method sets no text or image on them.
        if (element instanceof String == false)
        {
            String textString = "";
            if (element instanceof AbstractPropertyObject)
            {
                AbstractPropertyObject propertyObject = (AbstractPropertyObject)element;
                textString = propertyObject.getValueString();

                Object value = propertyObject.getValue();
                // The image is skipped only for a constant-based value whose constant name is
                // empty. Values of every other kind go to getImage, which returns null for
                // anything but colors.
                if (value instanceof Constants.ConverterBasedSupportsConstants == false || ((Constants.ConverterBasedSupportsConstants<?>)value).getConstantName().isEmpty() == false)
                {
                    cell.setImage(getImage(((AbstractPropertyObject)element).getValue()));
                }
            }

            // A null value string is shown as empty text.
            StyledString text = new StyledString(textString != null ? textString : "");
            cell.setStyleRanges(text.getStyleRanges());
            cell.setText(text.getString());
        }
        super.update(cell);
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // The cached images belong to this provider, so they are disposed here and the cache is
        // emptied.
        for (Image image : mImageCache.values())
        {
            image.dispose();
        }

        mImageCache.clear();
    }

    private Image getImage(Object value)
    {
        Image image = null;

        if (value instanceof Color || value instanceof Color[])
        {
            // A single Color is wrapped in a one-element array so the same loops handle both
            // cases.
            Color[] colors = (value instanceof Color) ? new Color[]{(Color)value} : (Color[])value;

            // try to resolve possible converter based supports constants
            Constants.StyleConstantsContext constants = ContextRegistry.getInstance()
                    .get(Constants.StyleConstantsContext.class);
            if (constants != null)
            {
                // If a constant fails to resolve, its entry stays unchanged and no fallback is
                // recorded for it.
                for (int i = 0; i < colors.length; i++)
                {
                    Color color = colors[i];
                    if (color instanceof Constants.ConverterBasedSupportsConstants)
                    {
                        try
                        {
                            colors[i] = ((Constants.ConverterBasedSupportsConstants<Color>)color).resolve(constants.getConstants());
                            mResolvedConstants.put((Constants.ConverterBasedSupportsConstants<Color>)color, colors[i]);
                        }
                        catch (SerializationException e1)
                        {
                            // ignore
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < colors.length; i++)
                {
                    Color color = colors[i];
                    if (color instanceof Constants.ConverterBasedSupportsConstants)
                    {
                        Color replacement = mResolvedConstants.get((Constants.ConverterBasedSupportsConstants<Color>)color);
                        if (replacement != null)
                            colors[i] = replacement;
                    }
                }
            }

            // One color is keyed by the Color itself, so equal colors share one image. Several
            // colors are keyed by the array.
            Object cacheKey = colors.length == 1 ? colors[0] : colors;
            image = mImageCache.get(cacheKey);
            if (image == null)
            {
                int imageHeight;

                // The square size comes from the font ascent of the tree. The GC is disposed in
                // finally even if reading the metrics fails.
                GC gc = new GC(((TreeViewer)getViewer()).getTree());
                FontMetrics fm;
                try
                {
                    fm = gc.getFontMetrics();
                    imageHeight = fm.getAscent();
                }
                finally
                {
                    gc.dispose();
                }

                // The arguments are indent 2, cell width equal to the ascent, and cell height 16.
                // With an ascent of 12 and two colors, this gives two 12-pixel squares in a 26x16
                // image.
                image = new Image(Display.getCurrent(), createColorImage(2, imageHeight, 16, colors));
                mImageCache.put(cacheKey, image);
            }
        }
        return image;
    }

    /**
     * Creates a horizontal array of color images, each having the cellWidth and cellHeight, with the specified
     * indent added to the total width. If cellWidth > cellHeight, cellWidth is reduced to cellHeight.
     * In case of multiple color, the sequence is from left to right.
     */
    public static ImageData createColorImage(int indent, int cellWidth, int cellHeight, Color[] colors)
    {
        ImageData data;

        // Keeps each square within the image height. An ascent of 20 with height 16 gives 16-pixel
        // squares.
        if (cellWidth > cellHeight)
            cellWidth = cellHeight;

        // Squares are laid out from x=0, so the indent pixels sit after the last square.
        int width = indent + cellWidth * colors.length;
        int height = cellHeight;
        int xoffset = 0;
        // Centers the squares vertically: with height 16 and width 12, yoffset = 8 - 6 = 2.
        int yoffset = height / 2 - cellWidth / 2;

        // The palette uses index 0 for white, index 1 for the black border, and index i+2 for
        // color i.
        PaletteData dataPalette = new PaletteData(new RGB[colors.length + 2]);
        dataPalette.colors[0] = new RGB(255, 255, 255);
        dataPalette.colors[1] = new RGB(0, 0, 0);
        int depth = 2;
        // Picks the smallest indexed depth that holds colorCount entries. One color gives 3
        // entries and depth 2; three colors give 5 entries and depth 4.
        int colorCount = colors.length + 2;
        if (colorCount > 16777216) {
            depth = 32;
        } else if (colorCount > 65536) {
            depth = 24;
        } else if (colorCount > 256) {
            depth = 16;
        } else if (colorCount > 16) {
            depth = 8;
        } else if (colorCount > 4) {
            depth = 4;
        }

        data = new ImageData(width, height, depth, dataPalette);
        for (int i = 0; i < colors.length; i++)
        {
            Color color = colors[i];

            dataPalette.colors[i+2] = new RGB(color.getR(), color.getG(), color.getB());
            int alpha = color.getAlpha();
            int end = cellWidth - 1;
            for(int y = 0; y < cellWidth; y++) {
                for(int x = 0; x < cellWidth; x++) {
                    // The outer ring of each square is painted as a fully opaque black border. The
                    // interior takes the color's palette index and the color's own alpha.
                    if (x == 0 || y == 0 || x == end || y == end)
                    {
                        data.setPixel(x + xoffset, y + yoffset, 1);
                        data.setAlpha(x + xoffset, y + yoffset, 255);
                    }
                    else
                    {
                        data.setPixel(x + xoffset, y + yoffset, i + 2);
                        data.setAlpha(x + xoffset, y + yoffset, alpha);
                    }
                }
            }
            xoffset = xoffset + cellWidth;
        }
        return data;
    }
}
