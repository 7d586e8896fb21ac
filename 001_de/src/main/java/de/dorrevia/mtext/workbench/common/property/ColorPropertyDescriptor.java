/*
 * Offers a color property whose cell editor is an MTextColorCellEditor, built with flags for
 * showing the default and none options, and whose label shows a small swatch plus the color's
 * property string. Swatch images are drawn on first request and then kept in the shared JFace
 * image registry, so each distinct color string is drawn once.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ColorPropertyDescriptor extends PropertyDescriptor {

	/**
	 * Set to the parent of the most recently created editor.
	 */
	protected Composite mEditorParent;
	private boolean mShowDefaultColorOption;
	private boolean mShowNoneColorOption;

	public ColorPropertyDescriptor(Object id,
			String displayName,
			boolean showDefaultColorOption,
			boolean showNoneColorOption) {
		super(id, displayName);
		mShowDefaultColorOption = showDefaultColorOption;
		mShowNoneColorOption = showNoneColorOption;
	}

	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		mEditorParent = parent;
		// Any validator set on the descriptor is passed on to the new editor.
		CellEditor editor = new MTextColorCellEditor(parent, mShowDefaultColorOption, mShowNoneColorOption);
		if (getValidator() != null)
			editor.setValidator(getValidator());
		return editor;
	}

	@Override
	public ILabelProvider getLabelProvider() {
		return new ColorLabelProvider();
	}

	/**
	 * Used as the swatch background and marked as the transparent pixel, so the area around the
	 * square is not painted.
	 */
	private static final RGB TRANSPARENT_WHITE_RGB = new RGB(254, 254, 254);
	private static final Color TRANSPARENT_WHITE = ResourceHelper.getColor(TRANSPARENT_WHITE_RGB);

	public static class ColorLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			if (element instanceof de.dorrevia.mtext.editor.device.Color c) {
				ImageRegistry imageRegistry = JFaceResources.getImageRegistry();
				// The key combines the class name with the color's string, so colors with equal
				// strings share one image.
				String key = ColorPropertyDescriptor.class.getName() + c.toString();
				Image image = imageRegistry.get(key);

				if (image != null) {
					return image;
				}

				Device device = PlatformUI.getWorkbench().getDisplay();
				// The blank image only supplies image data whose palette gives the transparent
				// pixel; it is disposed once the real image has been made from that data.
				Image img = new Image(device, 14, 14);
				try {
					ImageData data = img.getImageData();
					data.transparentPixel = data.palette.getPixel(TRANSPARENT_WHITE_RGB);
					image = new Image(device, data);
				} finally {
					img.dispose();
				}

				GC gc = new GC(image);
				Color bgColor = ResourceHelper.getColor(new RGB(c.r(), c.g(), c.b()));
				try {
					gc.setBackground(TRANSPARENT_WHITE);
					gc.fillRectangle(new Rectangle(0, 0, 14, 14));
					// A black 8 by 8 outline at (2,4), with the color filling 7 by 7 from (3,5),
					// just inside the outline's top and left edges.
					Rectangle area = new Rectangle(2, 4, 8, 8);
					Rectangle fillArea = new Rectangle(3, 5, 7, 7);
					gc.setForeground(SystemColor.BLACK);
					gc.setBackground(bgColor);
					gc.drawRectangle(area);
					gc.fillRectangle(fillArea);
				} finally {
					// The color is only needed while drawing, so it is released before the image
					// is registered.
					ResourceHelper.destroyColor(bgColor);
					gc.dispose();
				}
				imageRegistry.put(key, image);
				return image;
			}
			// Elements that are not colors get no image.
			return null;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof de.dorrevia.mtext.editor.device.Color)
				return ((de.dorrevia.mtext.editor.device.Color) element).toColorPropertyString();
			else
				return super.getText(element);
		}
	}
}
