/*
 * Connects a comb object's editable properties to its syntax element and draws it with an
 * antialiased figure whose painting honours the part's transparency. Property writes convert each
 * incoming value to an internal integer, string-parsed number, colour or font, store it on the
 * GrfCombSyntax, then fire property-change and bounds notifications. Property reads turn the
 * model's getters back into UnitValue objects or strings, so values written by the setter can be
 * read back. refreshVisualProperties copies the model's property map into the figure before
 * repainting it.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.GrfCombSyntax;
import de.dorrevia.mtext.workbench.common.syntax.IIdentifiableSyntax;
import de.dorrevia.mtext.workbench.forms.figures.CombFigure;
import de.dorrevia.mtext.workbench.forms.model.CombObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.command.SetIdCommand;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.SWT;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Part for edit operations / display of a {@link CombObject}.
 */
public class CombEditorPart extends SimpleObjectEditorPart
{
	/**
	 * Creates a new instance for the given model.
	 */
	public CombEditorPart(CombObject model)
	{
		super(model);
	}

	/**
	 * Creates the figure for this part.
	 */
	@Override
	protected IFigure createFigure()
	{
		// An anonymous subclass wraps painting so that the part's transparency applies only while
		// this figure draws.
		final CombFigure shapeFigure = new CombFigure()
		{
			@Override
			public void paint(Graphics graphics)
			{
				// setTransparency returns the previous alpha. The finally block restores it even
				// if painting throws, so figures painted afterwards do not inherit this alpha.
				int currentAlpha = setTransparency(graphics);
				try
				{
					super.paint(graphics);
				}
				finally
				{
					restoreTransparency(graphics, currentAlpha);
				}
			}
		};
		shapeFigure.setAntialias(SWT.ON);
		return shapeFigure;
	}

	/**
	 * Sets a new value for the property with the given id.
	 */
	@Override
	public void setPropertyValue(Object id, Object value)
	{
		CombObject model = (CombObject)getModel();
		// The element is cast to GrfCombSyntax without a check, so every branch below writes
		// straight to that syntax object.
		GrfCombSyntax combSyntax = (GrfCombSyntax)model.getElement();
		if ("CHARACTERS_COUNT_PROPERTY".equals(id))
		{
			// Set character count
			Integer charactersCount = Integer.valueOf(value.toString());
			// The value is parsed from its toString form, so both String and Integer inputs work.
			// A non-numeric value lets a NumberFormatException leave this method before any
			// notification is fired.
			combSyntax.setCharactersCount(charactersCount);
		}
		else if ("WIDTH_PROPERTY".equals(id))
		{
			// Set width
			int intValue = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			// The value is read in internal units, and the int cast drops any fraction.
			combSyntax.setWidth(intValue);
		}
		else if ("START_LINE_HEIGHT_PROPERTY".equals(id))
		{
			// Set start line height
			int intValue = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			combSyntax.setStartLineHeight(intValue);
		}
		else if ("END_LINE_HEIGHT_PROPERTY".equals(id))
		{
			// Set end line height
			UnitValue unitValue = (UnitValue)value;
			// A null value clears the end line height. The start line height branch above has no
			// such case and casts unconditionally.
			if (null == unitValue)
			{
				combSyntax.setEndLineHeight(null);
			}
			else
			{
				int lineHeight = (int)unitValue.getValue(UnitValue.INTERNAL);
				combSyntax.setEndLineHeight(lineHeight);
			}
		}
		else if ("INNER_LINE_HEIGHT_PROPERTY".equals(id))
		{
			// Set inner line height
			UnitValue unitValue = (UnitValue)value;
			if (null == unitValue)
			{
				combSyntax.setInnerLineHeight(null);
			}
			else
			{
				int lineHeight = (int)unitValue.getValue(UnitValue.INTERNAL);
				combSyntax.setInnerLineHeight(lineHeight);
			}
		}
		else if ("SEPARATOR_LINE_HEIGHT_PROPERTY".equals(id))
		{
			// Set separator line height
			UnitValue unitValue = (UnitValue)value;
			if (null == unitValue)
			{
				combSyntax.setSeparatorLineHeight(null);
			}
			else
			{
				int lineHeight = (int)unitValue.getValue(UnitValue.INTERNAL);
				combSyntax.setSeparatorLineHeight(lineHeight);
			}
		}
		else if ("SEPARATOR_POSITIONS_PROPERTY".equals(id))
		{
			// A null value leaves the stored separator positions untouched.
			if (null != value)
			{
				// Set separator positions
				String text = (String)value;
				// The HashSet drops duplicates and keeps no order.
				Set<Integer> sp = new HashSet<Integer>();

				// Commas with surrounding whitespace separate the tokens; for example "3, x, 3,7"
				// yields the set {3, 7}, and "x" is logged. Whitespace at the very start or end
				// stays on a token, which then fails to parse. An empty string gives one empty
				// token, so the stored set ends up empty.
				String[] split = text.split("\\s*,\\s*");
				for (int i = 0; i < split.length; i++)
				{
					try
					{
						Integer pos = Integer.valueOf(split[i]);
						sp.add(pos);
					}
					catch (NumberFormatException e)
					{
						// Invalid value in text: ignore
						Debug.message("Invalid value (not a number) in the separator positions list: "
							+ split[i], 2);
					}
				}
				// The whole set is replaced, even when every token was rejected.
				combSyntax.setSeparatorPositions(sp);
			}
		}
		else if ("OUTER_LINE_WIDTH_PROPERTY".equals(id))
		{
			// Set outer line width
			Integer width = Integer.valueOf(value.toString());
			combSyntax.setOuterLineWidth(width);
		}
		else if ("INNER_LINE_WIDTH_PROPERTY".equals(id))
		{
			// Set inner line width
			Integer width = Integer.valueOf(value.toString());
			combSyntax.setInnerLineWidth(width);
		}
		else if ("SEPARATOR_LINE_WIDTH_PROPERTY".equals(id))
		{
			// Set separator line width
			Integer width = Integer.valueOf(value.toString());
			combSyntax.setSeparatorLineWidth(width);
		}
		else if ("COLOR_PROPERTY".equals(id))
		{
			// Set color
			combSyntax.setColor((Color)value);
		}
		else if ("TEXT_COLOR_PROPERTY".equals(id))
		{
			// Set text color
			combSyntax.setTextColor((Color)value);
		}
		else if ("BACKGROUND_COLOR_PROPERTY".equals(id))
		{
			// Set background color
			combSyntax.setBackgroundColor((Color)value);
		}
		else if ("TEXT_PROPERTY".equals(id))
		{
			// Set text
			if (null != value)
			{
				String text = (String)value;
				// A null text is ignored rather than clearing the text.
				combSyntax.setText(text);
			}
		}
		else if ("FONT_PROPERTY".equals(id))
		{
			// Set font
			FontInformation fontInfo = (FontInformation)value;
			combSyntax.setFont(fontInfo);
		}
		else if ("LEFT_PROPERTY".equals(id))
		{
			// Set left
			int intValue = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			combSyntax.setLeft(intValue);
		}
		else if ("TOP_PROPERTY".equals(id))
		{
			// Set top
			int intValue = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			combSyntax.setTop(intValue);
		}
		else if ("ID_PROPERTY".equals(id))
		{
			// Set ID
			SetIdCommand cmd = new SetIdCommand(model, (String)value,
				getGuidelineHandler());
			// The ID change goes through SetIdCommand, which also receives the guideline handler,
			// and runs at once.
			cmd.execute();
		}
		else if ("CHAR_WIDTH_PROPERTY".equals(id) && value != null)
		{
			// Determine number of characters from combined width of the comb
			// and the combs character width
			int charWidth = (int)((UnitValue)value).getValue(UnitValue.INTERNAL);
			int width = combSyntax.getWidth();
			// Integer division snaps the width down to whole characters. For example, width 1000
			// with char width 300 gives 3 characters and a new width of 900. A char width larger
			// than the width gives 0 characters and width 0. A char width of zero throws
			// ArithmeticException.
			int charCount = width / charWidth;
			combSyntax.setWidth(charCount * charWidth);
			combSyntax.setCharactersCount(charCount);
		}
		// Both notifications fire after every branch, including unknown ids and ignored null
		// values.
		model.firePropertyChange();
		model.fireSetBounds();
	}

	/**
	 * Returns the value for the property with the given id from the model.
	 * 
	 * @param id
	 *            Id of the property to get
	 * @return Read value
	 */
	@Override
	public Object getPropertyValue(Object id)
	{
		CombObject model = (CombObject)getModel();
		if ("CHARACTERS_COUNT_PROPERTY".equals(id))
		{
			// The count is returned as a string, matching the setter's parsing of toString.
			return Integer.toString(model.getCharactersCount());
		}
		if ("WIDTH_PROPERTY".equals(id))
		{
			return new UnitValue(model.getWidth(), UnitValue.INTERNAL);
		}
		if ("START_LINE_HEIGHT_PROPERTY".equals(id))
		{
			Integer lineHeight = model.getStartLineHeight();
			// A missing height is reported as null rather than as a zero UnitValue.
			return (null == lineHeight) ? null : new UnitValue(
				lineHeight.intValue(), UnitValue.INTERNAL);
		}
		if ("END_LINE_HEIGHT_PROPERTY".equals(id))
		{
			Integer lineHeight = model.getEndLineHeight();
			return (null == lineHeight) ? null : new UnitValue(
				lineHeight.intValue(), UnitValue.INTERNAL);
		}
		if ("INNER_LINE_HEIGHT_PROPERTY".equals(id))
		{
			Integer lineHeight = model.getInnerLineHeight();
			return (null == lineHeight) ? null : new UnitValue(
				lineHeight.intValue(), UnitValue.INTERNAL);
		}
		if ("SEPARATOR_LINE_HEIGHT_PROPERTY".equals(id))
		{
			Integer lineHeight = model.getSeparatorLineHeight();
			return (null == lineHeight) ? null : new UnitValue(
				lineHeight.intValue(), UnitValue.INTERNAL);
		}
		if ("SEPARATOR_POSITIONS_PROPERTY".equals(id))
		{
			// Positions are joined with "," and no spaces, in the set's iteration order. The
			// setter's split accepts this format back.
			StringBuffer buf = new StringBuffer();
			Set<Integer> sp = model.getSeparatorPositions();
			if (null != sp)
			{
				Iterator<Integer> it = sp.iterator();
				while (it.hasNext())
				{
					Integer integer = it.next();
					buf.append(integer);
					if (it.hasNext())
					{
						buf.append(",");
					}
				}
				return buf.toString();
			}
			else
			{
				// A null set shows as "". Writing "" back stores an empty set rather than null.
				return "";
			}
		}
		if ("OUTER_LINE_WIDTH_PROPERTY".equals(id))
		{
			return Integer.toString(model.getOuterLineWidth());
		}
		if ("INNER_LINE_WIDTH_PROPERTY".equals(id))
		{
			return Integer.toString(model.getInnerLineWidth());
		}
		if ("SEPARATOR_LINE_WIDTH_PROPERTY".equals(id))
		{
			return Integer.toString(model.getSeparatorLineWidth());
		}
		if ("COLOR_PROPERTY".equals(id))
		{
			return model.getColor();
		}
		if ("TEXT_COLOR_PROPERTY".equals(id))
		{
			return model.getTextColor();
		}
		if ("BACKGROUND_COLOR_PROPERTY".equals(id))
		{
			return model.getBackgroundColor();
		}
		if ("TEXT_PROPERTY".equals(id))
		{
			return model.getText();
		}
		if ("FONT_PROPERTY".equals(id))
			return model.getFont();
		if ("LEFT_PROPERTY".equals(id))
			return new UnitValue(model.getLeft(), UnitValue.INTERNAL);
		if ("TOP_PROPERTY".equals(id))
			return new UnitValue(model.getTop(), UnitValue.INTERNAL);
		if ("ID_PROPERTY".equals(id))
		{
			String elementId = ((IIdentifiableSyntax)getModel().getElement()).getId(false);
			// A missing ID is shown as an empty string.
			return elementId == null ? "" : elementId;
		}
		if ("CHAR_WIDTH_PROPERTY".equals(id))
		{
			int charactersCount = model.getCharactersCount();
			int charWidth;
			int width = model.getWidth();
			// The char width is derived as width divided by count, so 900 with 3 characters gives
			// 300. With no characters, the whole width is one character, and writing that back
			// through the setter yields a count of 1.
			if (charactersCount > 0)
			{
				charWidth = width / charactersCount;
			}
			else
			{
				charWidth = width;
			}
			return new UnitValue(charWidth, UnitValue.INTERNAL);
		}
		// Any id not handled here falls through to the superclass.
		return super.getPropertyValue(id);
	}

	/**
	 * Used to declare the properties of this part that can be edited.
	 * 
	 * @return The properties of this part
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.CombShape.INSTANCE.getPropertyDescriptors();
		DesignerObject model = getModel();

		// Setup properties
		for (IPropertyDescriptor descriptor : propertyDescriptors)
		{
			// Check for vector graphic child wether the size of the element can
			// be changed
			if (model instanceof IVectorGraphicChild)
			{
				// Inside a vector graphic, read-only descriptors are set read-only when the parent
				// vector graphic is not fixed size.
				boolean fixedSize = ((IVectorGraphicChild)model).getParentVectorGraphicSyntax().isFixedSize();
				if (descriptor instanceof IReadOnlyPropertyDescriptor)
				{
					((IReadOnlyPropertyDescriptor)descriptor).setReadOnly(! fixedSize);
				}
			}

			// Setup ID property
			if ("ID_PROPERTY".equals(descriptor.getId()))
			{
				// The ID descriptor gets a validator bound to this element's identifiable syntax.
				setPropertyDescriptorValidator(descriptor, new IdPropertyValidator(
					(IIdentifiableSyntax)model.getElement()));
			}
		}

		return propertyDescriptors;
	}

	/**
	 * Refreshes the visual properties of the figure by settings the figure's
	 * ones according to the model's ones.
	 */
	@Override
	protected void refreshVisualProperties()
	{
		super.refreshVisualProperties();
		CombObject model = (CombObject)getModel();
		CombFigure combFigure = (CombFigure)getFigure();

		// Synchronize the model's properties into the figure
		HashMap<String, Object> properties = combFigure.getProperties();
		// The map is cleared first so keys no longer present in the model do not linger in the
		// figure.
		properties.clear();
		properties.putAll(model.getProperties());

		// The figure is repainted so the copied properties become visible.
		combFigure.repaint();
	}
}
