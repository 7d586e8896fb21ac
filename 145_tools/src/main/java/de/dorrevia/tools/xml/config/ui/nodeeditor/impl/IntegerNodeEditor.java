/*
 * Number editor for int values whose default bounds span the whole int range. Its text field
 * accepts only edits that leave a parseable int within the valid range.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class IntegerNodeEditor extends NumberNodeEditor
{
	@Override
	protected int getDefaultMinValue() {
		return Integer.MIN_VALUE;
	}

	@Override
	protected int getDefaultMaxValue() {
		return Integer.MAX_VALUE;
	}

	@Override
	protected VerifyListener getVerifyListener()
	{
		return new VerifyListener()
		{
			public void verifyText(VerifyEvent event) {
				Text control = (Text) event.widget;
				String text = control.getText();
				event.doit = false;
				// Builds the text as it would be after the edit, e.g. "12" with start and end at 2
				// and typed "3" gives "123". The edit is vetoed unless that text parses and lies
				// between getMinValidValue and getMaxValidValue, so an empty field or a lone "-"
				// is refused too.
				String newText = text.substring(0, event.start) + event.text + text.substring(event.end);
				
				Integer integerValue;
				try {
					integerValue = Integer.valueOf(newText);
				}
				catch (NumberFormatException e) {
					event.doit = false;
					return;
				}
				
				int intValue = integerValue.intValue();
				if (getMinValidValue() <= intValue &&
					getMaxValidValue() >= intValue)
				{
					event.doit = true;
					return;
				}
			}
		};
	}
}
