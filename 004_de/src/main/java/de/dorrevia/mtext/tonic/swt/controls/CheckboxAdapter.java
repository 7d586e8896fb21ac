/*
 * Binds a data node's value to an SWT check-box button. A user toggle writes the button's
 * selection back through setValue, while an incoming value that is not a Boolean shows as
 * unchecked. The button keeps its preferred size and sits at the bottom-left of the bounds it is
 * given, and it never shows a description.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.view.InlineFieldView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckboxAdapter extends SWTFieldAdapter<Button, Boolean>
{
	private final Point mIconSize;
	
	/**
	 * Constructor
	 */
	public CheckboxAdapter (DataNode dataNode, Composite parent)
	{
		super (dataNode, new Button (parent, SWT.CHECK));		
		
		// The preferred size is measured once, here, and used for every later layout.
		mIconSize = getControl ().computeSize (SWT.DEFAULT, SWT.DEFAULT, false);
		
		getControl ().addSelectionListener (new SelectionListener ()
		{
			public void widgetSelected (SelectionEvent e)
			{
				setValue (getControl ().getSelection ());
			}
			
			public void widgetDefaultSelected (SelectionEvent e)
			{
				// A default selection is treated like a normal toggle.
				widgetSelected (e);
			}
		});
	}
		
	@Override
	protected Boolean toEditorValue (Object value)
	{
		if (value instanceof Boolean)
			return (Boolean)value;
		// Null or any non-Boolean value maps to unchecked.
		return Boolean.FALSE;
	}
	
	@Override
	protected void applyValue (Button widget, Boolean editorValue)
	{
		widget.setSelection (Boolean.TRUE.equals (editorValue));
	}
	
	@Override
	protected void applyDescription (Button widget, String description)
	{
	}
	
	@Override
	protected void doSetBounds (Rectangle bounds)
	{
		// Aligns the button to the bottom edge. Example: y = 10, height = 20 and icon height 16
		// give y = 14; the x value is kept while width and height shrink to the icon size.
		bounds.y = bounds.y + bounds.height - mIconSize.y;
		bounds.width = mIconSize.x;
		bounds.height = mIconSize.y;
		super.doSetBounds (bounds);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean needRecreate (InlineFieldView view)
	{
		return false;
	}
}
