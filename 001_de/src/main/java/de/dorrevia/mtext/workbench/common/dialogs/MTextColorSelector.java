/*
 * Button that shows a product Color and edits it through MTextColorDialog instead of the standard
 * color picker. The Color is kept in mColor alongside the inherited RGB value, and open copies a
 * chosen color into both before it notifies the registered listeners itself.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.workbench.common.property.MTextColorDialog;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;

public class MTextColorSelector extends ColorSelector
{
	private Color mColor;

	public MTextColorSelector(Composite parent)
	{
		super(parent);
	}

	public void setMTextColor(Color color)
	{
		// A null color is stored as black (0, 0, 0), so getMTextColor never returns null after
		// this call.
		mColor = color == null ? new Color(0, 0, 0) : color;
		setColorValue(color == null ? new RGB(0, 0, 0) : new RGB(color.r(), color.g(), color.b()));
	}

	public Color getMTextColor()
	{
		return mColor;
	}

	@Override
	public void open()
	{
		MTextColorDialog colorDialog = new MTextColorDialog(getButton().getShell());
		colorDialog.setColor(mColor);
		colorDialog.open();
		Color newColor = colorDialog.getColor();
		// A null result leaves the color and the button unchanged and sends no event.
		if (newColor != null)
		{
			Color oldValue = mColor;
			mColor = newColor;
			setColorValue(new RGB(newColor.r(), newColor.g(), newColor.b()));

			Object[] finalListeners = getListeners();
			if (finalListeners.length > 0)
			{
				PropertyChangeEvent pEvent = new PropertyChangeEvent(this, PROP_COLORCHANGE, oldValue, newColor);
				for (int i = 0; i < finalListeners.length; i++)
				{
					IPropertyChangeListener listener = (IPropertyChangeListener)finalListeners[i];
					listener.propertyChange(pEvent);
				}
			}
		}
	}
}
