/*
 * Message dialog that can add a clickable link line below the message. When the constructor flag
 * is set, every setMessage call appends a label under the last message line. Hovering over the
 * label darkens and underlines it, and clicking it closes the dialog by calling closeDialog(32).
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.Map;

public class SwingErrorSaveDialog extends GenericMessageDialog implements DialogResources.SwingErrorSaveDialogStrings
{
	private WidgetFactory mFactory;
	private boolean mShowSpellCheckDialogLink;
	
	public SwingErrorSaveDialog(WidgetFactory factory, IComposite parent, Localizator localizator, String helpId,
			int buttons, boolean showSpellCheckDialogLink)
	{
		super(factory, parent, localizator, helpId, buttons);
		mFactory = factory;
		mShowSpellCheckDialogLink = showSpellCheckDialogLink;
	}

	@Override
	public void setMessage(String message)
	{
		super.setMessage(message);
		// Runs after the base class has filled mMessageLabels, because the link is anchored to the
		// last of those labels.
		if (mShowSpellCheckDialogLink)
			showSpellCheckLink();
	}

	private void showSpellCheckLink()
	{
		// getLineCount() - 1 selects the label of the final message line.
		ILabel prevLabel = (ILabel)mMessageLabels.get(getLineCount() - 1);
		ILabel label = mFactory.newLabel(getDialog());
		label.setText(getResourceString("SwingErrorSaveDialogOPEN_SPELLCHCECK_DIALOG"));
		label.layout(0, 2, prevLabel, 0);
		label.layout(1, 3, prevLabel, 0);
		
		// The cast assumes the factory returns AWT components as native controls.
		Component component = (Component)label.getNativeControl();
		component.setForeground(Color.BLUE);
		component.setCursor(new Cursor(Cursor.HAND_CURSOR));

		component.addMouseListener(new MouseListener()
		{
			public void mouseReleased(MouseEvent e)
			{
			}
			
			public void mousePressed(MouseEvent e)
			{
			}
			
			public void mouseExited(MouseEvent e)
			{
				e.getComponent().setForeground(Color.BLUE);
				Font font = e.getComponent().getFont();
				Map attributes = font.getAttributes();
				// An UNDERLINE value of -1 means no underline, which undoes the underline set in
				// mouseEntered.
				attributes.put(TextAttribute.UNDERLINE, -1);
				e.getComponent().setFont(font.deriveFont(attributes));
			}
			
			public void mouseEntered(MouseEvent e)
			{
				e.getComponent().setForeground(Color.BLUE.darker());
				Font font = e.getComponent().getFont();
				Map attributes = font.getAttributes();
				attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
				e.getComponent().setFont(font.deriveFont(attributes));
			}
			
			public void mouseClicked(MouseEvent e)
			{
				// Clicking the link ends the dialog with 32 passed to closeDialog.
				closeDialog(32);
			}
		});
	}
}
