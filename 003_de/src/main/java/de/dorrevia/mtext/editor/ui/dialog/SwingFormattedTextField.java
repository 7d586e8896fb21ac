/*
 * Formatted text field that listens to its own key events. On Enter or Escape with a valid edit,
 * it commits the value and re-dispatches the key event to its parent container. In one-character
 * mode each typed key first selects all the text, and every formatter change also selects all the
 * text.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * Special swing formatted text field that supports a minimal
 * keyboard navigation:
 * Pressing Enter or Escape commits the editing and
 * forwards the event to the parent container of the field.
 *
 */
public class SwingFormattedTextField extends JFormattedTextField
	implements KeyListener
{

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -2461707304077679126L;

	/**
	 * When true, each typed key selects the whole text before the character is inserted, so it
	 * replaces the content.
	 */
	private boolean mAllowJustOneCharacter;
	
	public SwingFormattedTextField() {
		super();
		// Each constructor registers the field as its own key listener.
		addKeyListener(this);
	}

	public SwingFormattedTextField(Object aValue) {
		super(aValue);
		addKeyListener(this);
	}

	public SwingFormattedTextField(Format aFormat) {
		super(aFormat);
		addKeyListener(this);
	}

	public SwingFormattedTextField(AbstractFormatter aFormatter) {
		super(aFormatter);
		addKeyListener(this);
	}

	public SwingFormattedTextField(AbstractFormatterFactory aFactory) {
		super(aFactory);
		addKeyListener(this);
	}

	public SwingFormattedTextField(AbstractFormatterFactory aFactory,
			Object aCurrentValue) {
		super(aFactory, aCurrentValue);
		addKeyListener(this);
	}

	@Override
	public void keyPressed(KeyEvent aKey) {
		if (aKey == null)
		{
			return;
		}
		
		if (aKey.getKeyCode() == KeyEvent.VK_ESCAPE ||
			aKey.getKeyCode() == KeyEvent.VK_ENTER)
		{
			// An invalid edit is neither committed nor forwarded to the parent.
			if (isEditValid())
			{				
				try {
					// A ParseException is ignored here, because isEditValid was checked just
					// before.
					commitEdit();
				}
				catch (ParseException e1) {
				}
				
				Container con = getParent();
				// The key is forwarded to the parent so it can react to Enter or Escape.
				con.dispatchEvent(aKey);
			}
		}		
	}

	@Override
	public void keyReleased(KeyEvent aKey) {
	}

	@Override
	public void keyTyped(KeyEvent aEvent) {
		if (isAllowJustOneCharacter())
		{
			// Key listeners run before the text is inserted, so the typed character replaces the
			// selected text.
			selectAll();
		}		
	}

	@Override
	protected void setFormatter(AbstractFormatter aFormat) {
		super.setFormatter(aFormat);
		// The text is selected again after each formatter change.
		selectAll();
	}

	boolean isAllowJustOneCharacter() {
		return mAllowJustOneCharacter;
	}
	void setAllowJustOneCharacter(boolean aAllowJustOneCharacter) {
		mAllowJustOneCharacter =  aAllowJustOneCharacter;
	}
}
