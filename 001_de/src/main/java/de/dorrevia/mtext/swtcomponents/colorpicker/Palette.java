package de.dorrevia.mtext.swtcomponents.colorpicker;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * The palette which contains the available default colors
 */
public class Palette extends Composite {
	/**
	 * The number of colors below which the column count is derived from the
	 * number of colors
	 */
	private final static int cMAX_COLOUR_NUM = 24;

	/**
	 * The list of color fields which should be put in the palette
	 */
	private final Map<Canvas, ColorPickerColor> mColorFields = new HashMap<Canvas, ColorPickerColor>();
	/**
	 * The first field of colour, with the main colour
	 */
	public final Canvas mFirstColorField;
	/**
	 * The last field of colour, with the last current colour
	 */
	public final Canvas mSecondColorField;

	/**
	 * Creates the palette
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style of this composite
	 * @param mainColor
	 *            the color shown in the first and the last color field
	 * @param otherColors
	 *            the palette colors, may be null
	 * @param resourceManager
	 *            the resource manager for the colors
	 */
	public Palette(Composite parent, int style, ColorPickerColor mainColor,
			ColorPickerColor[] otherColors, ResourceManager resourceManager) {
		super(parent, style);

		// This is the size of the two large fields. Their layout hint adds 3, giving 57 pixels.
		int bigSquareSize = 54;
		int firstRowCount = 12;
		// Fewer than 24 colors are spread over two rows with ceil(n / 2) columns, so 7 colors give
		// 4 columns. With 24 or more colors, or null, 12 columns are used.
		if ((otherColors != null) && (otherColors.length < cMAX_COLOUR_NUM)) {
			firstRowCount = (int) Math.ceil(otherColors.length / 2.0);
		}


		// Both large fields start with the main color. Only the first one changes later, through
		// setColor.
		ColorPickerColor lastColor = mainColor;
		mResourceManager = resourceManager;
		ResourceManager rm = resourceManager;

		// create the color fields
		GridLayoutFactory.fillDefaults().margins(0, 0).spacing(3, 3).applyTo(this);

		// first line of palette
		Composite firstLine = new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3).margins(0, 0).spacing(3, 3).applyTo(firstLine);

		// (color) field containing the main colour selected in option panel
		mFirstColorField = new Canvas(firstLine, SWT.BORDER);

		// this color's descriptor will be disposed if the color changes
		mMainColorDescriptor = new RGB(mainColor.getRgb()[0],
				mainColor.getRgb()[1], mainColor.getRgb()[2]);
		// The descriptor is kept so that setColor can release this color from the resource
		// manager.
		mFirstColorField.setBackground(rm.createColor(mMainColorDescriptor));


		// second field contains the last selected colour
		mSecondColorField = new Canvas(firstLine, SWT.BORDER);
		mSecondColorField.setBackground(rm.createColor(new RGB(
				lastColor.getRgb()[0], lastColor.getRgb()[1], lastColor
						.getRgb()[2])));

		// scrolled composite / field containing the rest of PALETTE
		final ScrolledComposite scrollField = new ScrolledComposite(firstLine,
				SWT.H_SCROLL | SWT.V_SCROLL);
		final Composite otherColorFields = new Composite(scrollField, SWT.NONE);
		scrollField.setExpandHorizontal(true);
		scrollField.setExpandVertical(true);
		scrollField.setContent(otherColorFields);

		// Only the vertical bar is shown for the palette area.
		scrollField.getHorizontalBar().setVisible(false);

		GridLayoutFactory.fillDefaults().numColumns(firstRowCount).margins(0, 0).spacing(3, 3).applyTo(otherColorFields);

		// populate fields - at this point it runs through all colors (and not
		// all of them are visible)
		if (otherColors != null) {
			for (int i = 0; i < otherColors.length; i++) {
				Canvas colorField = new Canvas(otherColorFields, SWT.BORDER);

				GridDataFactory.fillDefaults().hint(25, 25).applyTo(colorField);

				// background and tool tip text
				ColorPickerColor colorPickerColor = otherColors[i];
				// A null entry gets a white field with no tooltip. It is still added to the map,
				// with a null color.
				if ((otherColors.length > i) && (colorPickerColor != null)) {
					colorField.setBackground(rm.createColor(new RGB(
							colorPickerColor.getRgb()[0],
							colorPickerColor.getRgb()[1],
							colorPickerColor.getRgb()[2])));

					final StringBuilder toolTipText;
					toolTipText = new StringBuilder();

					if (colorPickerColor.getName() != null) {
						toolTipText.append(colorPickerColor.getName()).append(" - "); //$NON-NLS-1$
					}
					// The color's text is appended only for the CMYK and RGB return types. For
					// other types the tooltip is just the name followed by " - ", or empty when
					// there is no name.
					if ((colorPickerColor.getReturnType() == ColorPickerColor.ReturnType.CMYK)
							|| (colorPickerColor.getReturnType() == ColorPickerColor.ReturnType.RGB)) {
						toolTipText.append(colorPickerColor.toString());
					}
					colorField.setToolTipText(toolTipText.toString());

				}
				else {
					// if the color specified is null, fill in a white square
					colorField.setBackground(getDisplay().getSystemColor(
							SWT.COLOR_WHITE));
				}

				// The map is keyed by field, and the value may be null.
				mColorFields.put(colorField, colorPickerColor);
			}
		}

		// lay out color fields
		GridDataFactory.fillDefaults().applyTo(firstLine);
		GridDataFactory.fillDefaults().hint(bigSquareSize + 3, bigSquareSize + 3).applyTo(mFirstColorField);
		GridDataFactory.fillDefaults().hint(bigSquareSize + 3, bigSquareSize + 3).applyTo(mSecondColorField);
		// The height is the large-square height minus the horizontal bar height, keeping the
		// palette row level with the big fields.
		GridDataFactory.fillDefaults().hint(400, bigSquareSize + 3 - scrollField.getHorizontalBar().getSize().y).applyTo(scrollField);


		// Following command sets the minimum size of the scrollable region
		scrollField.setMinSize(otherColorFields.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Sets the horizontal bar's selection, minimum, maximum, thumb and increments.
		scrollField.getHorizontalBar().setValues(1, 0, 10, 1, 1, 1);
	}

	/**
	 * the current saved color descriptor
	 */
	private RGB mMainColorDescriptor;

	/**
	 * the resource manager (for colors)
	 */
	private ResourceManager mResourceManager;

	/**
	 * Sets the new color in the first colour field, and disposes the old color
	 * 
	 * @param pickedColor
	 *            the new color
	 */
	public void setColor(ColorPickerColor pickedColor) {
		// The new color is created before the old one is destroyed, so the field never shows a
		// released color. When both descriptors are equal, the manager's reference count keeps the
		// color alive.
		RGB newColorDescriptor = new RGB(pickedColor.getRgb()[0],
				pickedColor.getRgb()[1], pickedColor.getRgb()[2]);

		// set the color in the first field
		mFirstColorField.setBackground(mResourceManager.createColor(newColorDescriptor));

		// dispose of the old resources
		mResourceManager.destroyColor(mMainColorDescriptor);

		mMainColorDescriptor = newColorDescriptor;

	}

	/**
	 * Gets the color fields and their associated colors
	 * 
	 * @return the color fields and their associated colors
	 */
	public Map<Canvas, ColorPickerColor> getColorFields() {
		// Returns the field's own map, so changes made by the caller affect this palette.
		return mColorFields;
	}

	/**
	 * Gets the last color field
	 * 
	 * @return the last color field
	 */
	public Canvas getLastColorField() {
		return mSecondColorField;
	}
}
