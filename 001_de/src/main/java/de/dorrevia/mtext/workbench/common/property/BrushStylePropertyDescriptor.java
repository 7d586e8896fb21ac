/*
 * Converts between brush styles and indices into a combo box of eight style names, each shown with
 * a 16-pixel preview icon. The icons are drawn once, while the class is initialized, so an SWT
 * display must be reachable at that point. Editor index i is turned back into a style by parsing
 * label i, and a style's name is looked up in the same array to get its index.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class BrushStylePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

	/**
	 * Order matters: index i here, image i from getImage(i) and the editor index all refer to the
	 * same style.
	 */
	private static final String[] mLabels = {
			"bsClear", "bsSolid", "bsHorizontal", "bsBDiagonal", "bsVertical", "bsFDiagonal", "bsCross", "bsDiagCross"
	};

	private static final int iconSize = 16;
	/**
	 * Filled by getImages, with each icon stored under its index as a string key, "0" to "7".
	 */
	private static ImageRegistry IMAGE_REGISTRY;

	/**
	 * Images for all the default {@code bs*} styles in {@link BrushStyle}.
	 */
	private static final Image[] mImages = getImages();

	/**
	 * Creates an IPropertyDescriptor for the given property.
	 */
	public BrushStylePropertyDescriptor(Object id, String displayName) {
		super(id, displayName, mLabels, mImages);
	}

	private static final Image[] getImages() {
		IMAGE_REGISTRY = new ImageRegistry();
		// Eight images, one per label, so the loop bound has to match the label count.
		Image[] images = new Image[8];
		for (int i = 0; i < 8; i++) {
			Image image = getImage(i);
			images[i] = image;
			IMAGE_REGISTRY.put(Integer.toString(i), image);
		}
		return images;
	}

	private static Image getImage(int style) {
		// getCurrent is null off the UI thread, so the default display is used then.
		Device device = Display.getCurrent();
		if (device == null) {
			device = Display.getDefault();
		}
		Image image = new Image(device, iconSize, iconSize);
		GC gc = new GC(image);
		try {
			// Style 0 leaves the image as created; the cross styles combine two hatches, e.g.
			// style 6 draws vertical lines (2) and then horizontal lines (0).
			switch (style) {
				case 0:
					break;
				case 1:
					gc.setBackground(SystemColor.BLACK);
					gc.fillRectangle(0, 0, iconSize, iconSize);
					break;
				case 2:
					drawHatch(gc, 0);
					break;
				case 3:
					drawHatch(gc, 1);
					break;
				case 4:
					drawHatch(gc, 2);
					break;
				case 5:
					drawHatch(gc, 3);
					break;
				case 6:
					drawHatch(gc, 2);
					drawHatch(gc, 0);
					break;
				case 7:
					drawHatch(gc, 3);
					drawHatch(gc, 1);
				default:
					break;
			}
		} finally {
			gc.dispose();
		}
		return image;
	}

	private static void drawHatch(GC gc, int style) {
		final int half = iconSize / 2;
		switch (style) {
			// Lines every 5 pixels, at 0, 5, 10 and 15, across the whole icon.
			case 0:
				for (int i = 0; i < iconSize; i += 5) {
					gc.drawLine(0, i, iconSize, i);
				}
				break;
			case 1:
				gc.drawLine(0, 0, 0, 0);
				gc.drawLine(0, half, half, 0);
				gc.drawLine(0, iconSize, iconSize, 0);
				gc.drawLine(half, iconSize, iconSize, half);
				gc.drawLine(iconSize, iconSize, iconSize, iconSize);
				break;
			case 2:
				for (int i = 0; i < iconSize; i += 5) {
					gc.drawLine(i, 0, i, iconSize);
				}
				break;
			case 3:
				gc.drawLine(0, iconSize, 0, iconSize);
				gc.drawLine(0, half, half, iconSize);
				gc.drawLine(0, 0, iconSize, iconSize);
				gc.drawLine(half, 0, iconSize, half);
				gc.drawLine(iconSize, 0, iconSize, 0);
		}
	}

	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// The value must be an Integer from 0 to 7; any other index throws.
		return BrushStyle.parse(mLabels[((Integer) value).intValue()]);
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
		final List<String> labels = Arrays.asList(mLabels);
		if (value instanceof BrushStyle) {
			String name = ((BrushStyle) value).toString();
			int index = labels.indexOf(name);
			if (index >= 0) {
				return Integer.valueOf(index);
			}
		}
		// Unknown names and values that are not a BrushStyle show as index 0, bsClear.
		return 0;
	}
}
