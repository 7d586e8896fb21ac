package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import java.util.ResourceBundle;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * The text editor's whitespace characters action, which the designer also switches to a given
 * state: the source page follows the designer page's special characters toggle.
 */
public class ShowWhitespaceCharactersAction extends org.eclipse.ui.texteditor.ShowWhitespaceCharactersAction
{
	public ShowWhitespaceCharactersAction( ResourceBundle bundle, String prefix, ITextEditor editor, IPreferenceStore store )
	{
		super( bundle, prefix, editor, store );
	}

	/**
	 * Shows the whitespace characters when the value is true and hides them otherwise.
	 */
	public void show( boolean value )
	{
		setChecked( value );
		run();
	}
}
