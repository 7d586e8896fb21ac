/*
 * Supplies labels for device colours: the text is the colour's property string, and the image is a
 * small swatch. Swatches are cached in a static registry keyed by the RGB string, so each distinct
 * colour is built once and shared by all instances of this provider.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Color;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorLabelProvider extends BaseLabelProvider implements ILabelProvider
{
	private final static int DEFAULT_EXTENT = 9;
	
	private static ImageRegistry IMAGE_REGISTRY = new ImageRegistry();

	/**
	 * Builds a 15x12, 4-bit image holding a 9x9 swatch. The swatch has a black one-pixel border
	 * (palette index 1) and an interior in the given colour (index 2), and index 0 is the
	 * transparent background. The x offset of 3 centres it horizontally. The y offset of (9-9)/2 +
	 * 4 - 1 = 3 puts its last row on row 11, the image's bottom edge.
	 */
	public ImageData createImage(RGB colorValue)
	{
		int indent = 6; 
		int width = DEFAULT_EXTENT + indent;
		int height = DEFAULT_EXTENT;
		int xOffset = indent / 2;
		int yOffset = (height - DEFAULT_EXTENT) / 2 + height / 2 - 1;
		
		RGB black = new RGB(0, 0, 0);
		PaletteData dataPalette = new PaletteData(new RGB[] { black, black, colorValue });
		ImageData data = new ImageData(width, height + height / 2 - 1, 4, dataPalette);
		data.transparentPixel = 0;
		int end = DEFAULT_EXTENT - 1;
		for (int y = 0; y < DEFAULT_EXTENT; y++)
		{
			for (int x = 0; x < DEFAULT_EXTENT; x++)
			{
				if (x != 0 && y != 0 && x != end && y != end)
					data.setPixel(x + xOffset, y + yOffset, 2);
				else
					data.setPixel(x + xOffset, y + yOffset, 1);
			}
		}

		return data;
	}

	@Override
	public Image getImage(Object element)
	{
		if (element == null)
			return null;
		
		if (element instanceof Color)
		{
			RGB rgb = FigureHelper.deviceColorToRGB((Color) element);
			Image image = IMAGE_REGISTRY.get(rgb.toString());
			if (image == null)
			{
				Device device = Display.getDefault();
				ImageData imageData = createImage(rgb);
				// The mask built from transparentPixel 0 leaves every pixel outside the swatch
				// see-through.
				ImageData mask = imageData.getTransparencyMask();
				image = new Image(device, imageData, mask);
				IMAGE_REGISTRY.put(rgb.toString(), image);
			}
			return image;
		}
		else
			return null;
	}

	@Override
	public String getText(Object element)
	{
		if (element == null)
			return null;
		
		if (element instanceof Color)
		{
			Color color = (Color) element;
			return color.toColorPropertyString();
		}
		else
			return element.toString();
	}
}
