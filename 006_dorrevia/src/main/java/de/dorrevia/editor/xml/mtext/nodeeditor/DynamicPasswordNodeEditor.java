/*
 * Masks a text field like a password, except while its trimmed text looks like a placeholder: a
 * lone "$" or anything starting with "${". After focus is lost, a placeholder must also end with
 * "}" to stay readable. showPassword runs on every getValue and setControlValue call and toggles
 * both the echo character and the inherited mPassword flag. createTextControl must run first,
 * because it records the default echo character that masking restores.
 */
package de.dorrevia.editor.xml.mtext.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.StringNodeEditor;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Password editor which shows dynamic values like <code>${...}</code> in clear text
 * and masks all other values.
 */
public class DynamicPasswordNodeEditor extends StringNodeEditor {
	private char mDefaultEchoChar;
	private boolean mFocusLost;

	public DynamicPasswordNodeEditor() {		
	}
	
	@Override
	protected String getValue() {
		String value = getTextControl().getText();
		showPassword(value);
		return super.getValue();
	}	
		
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		showPassword(newValue);
		super.setControlValue(newValue, disableFireListener);
	}
	
	private void showPassword(String value) {
		if (value != null) {
			value = value.trim();
			// While the user types, "${user" is shown. Once focus has left, it is masked again
			// until it ends with "}". A value like "secret" is always masked.
			boolean showCharacters = (value.startsWith("$") && value.length() == 1) || (value.startsWith("${") && value.length() > 1);

			if (mFocusLost) {
				showCharacters = showCharacters && value.endsWith("}");
			}
			char c = showCharacters ? '\0' : mDefaultEchoChar;
			mTextField.setEchoChar(c);
			mPassword = !showCharacters;
		}
	}

	@Override
	protected Text createTextControl(Composite parent, FormToolkit formToolkit, int style) {
		Text result = super.createTextControl(parent, formToolkit, style);
		mDefaultEchoChar = result.getEchoChar();
		result.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				// The flag is set before changeValue, so showPassword in getValue applies the
				// stricter closed-brace rule on focus loss.
				mFocusLost = true;
				changeValue(getValue());				
			}
			
			public void focusGained(FocusEvent e) {
				mFocusLost = false;				
			}
		});

		return result;
	}
	
}
