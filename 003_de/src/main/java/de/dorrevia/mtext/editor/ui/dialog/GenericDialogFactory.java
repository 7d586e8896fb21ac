/*
 * Creates the generic dialogs of the editor and offers calls that set up, run and evaluate
 * message, confirmation, input and import dialogs in one step. Every dialog gets the widget
 * factory and localizator held here, so setLocalizator affects only dialogs created afterwards.
 * The one-step methods share a pattern: create a dialog with buttons combined by bitwise OR, then
 * set the message, an optional caption, a type and the default or cancel buttons. They then call
 * execute and map its modal result to a boolean, an int or an ImportQueryResult. Shorter overloads
 * fill missing arguments with null or false and delegate to a fuller variant.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;

import java.util.Iterator;

public abstract class GenericDialogFactory extends DialogFactory {

    protected final WidgetFactory mWidgets;
    /**
     * Not final, because setLocalizator may replace it; each dialog keeps the localizator it was
     * given when it was constructed.
     */
    protected Localizator mLocalizator;
    private final IHelpSystemProvider mHelpSystem;
    
    GenericDialogFactory(WidgetFactory widgetFactory, Localizator localizator, 
            IHelpSystemProvider helpSystem) {
        // The superclass receives the UI configuration taken from the widget factory, so the
        // factory must not be null here.
        super(widgetFactory.getUIConfiguration());
        mWidgets = widgetFactory;
        mLocalizator = localizator;
        mHelpSystem = helpSystem;
    }

    @Override
    public WidgetFactory getWidgetFactory() {
        return mWidgets;
    }
    
	@Override
	public ISearchDialog newSearchDialog(IComposite parent) {
		return new GenericSearchDialog(mWidgets, parent, mLocalizator);
	}

	@Override
	public ITableDialog newTableDialog(IComposite parent) {
		return new GenericTableDialog(mWidgets, parent, mLocalizator);
	}
	
	@Override
	public IMessageDialog newMessageDialog(String helpId, IComposite parent, int buttons, boolean wordWrap) {
		return new GenericMessageDialog(mWidgets, parent, mLocalizator, helpId, buttons, wordWrap);
	}

	/**
	 * Creates the dialog without word wrap and then sets the given dialog type on it.
	 */
	@Override
	public IMessageDialog newMessageDialog(String helpId, IComposite parent, int dialogType, int buttons) {
		IMessageDialog result = new GenericMessageDialog(mWidgets, parent, mLocalizator, helpId, buttons, false);
		result.setType(dialogType);
		return result;
	}

	@Override
	public IMessageDialog newErrorSaveMessageDialog(String helpId, IComposite parent, int dialogType, int buttons, 
			boolean showSpellCheckDialogLink) {
		// Uses the error-save dialog class instead of the generic message dialog and passes on the
		// flag for the spell check dialog link.
		IMessageDialog result = new SwingErrorSaveDialog(mWidgets, parent, mLocalizator, helpId, buttons, showSpellCheckDialogLink);
		result.setType(dialogType);
		return result;
	}
	
	@Override
	public void showMessage(String helpId, IComposite parent, String message) {	
		showMessage(helpId, parent, message, null);
	}

	@Override
	public void errorMessage(String helpId, IComposite parent, String message) {
		errorMessage(helpId, parent, message, null, false);
	}

	@Override
	public void errorMessage(String helpId, IComposite parent, String message, OperationFailedException.MessageType messageType) {
		errorMessage(helpId, parent, message, null, false, messageType);
	}

	@Override
	public boolean okCancel(String helpId, IComposite parent, String message) {
		return okCancel(helpId, parent, message, null);
	}
	
	@Override
	public void showMessage(String helpId, IComposite parent, String message, String caption) {
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.OK);
		dialog.setMessage(message);
		// A null caption leaves the dialog's own caption in place.
		if (caption != null) {
			dialog.setCaption(caption);
		}
		dialog.setType(2);
		dialog.execute();
	}

	@Override
	public void errorMessage(String helpId, IComposite parent, String message, String caption, boolean wordWrap) {
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.OK, wordWrap);
		dialog.setMessage(message);
		if (caption != null) {
			dialog.setCaption(caption);
		}
		dialog.setType(4);
		dialog.execute();				
	}

	@Override
	public void errorMessage(String helpId, IComposite parent, String message, String caption, boolean wordWrap, OperationFailedException.MessageType messageType) {
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.OK, wordWrap);
		dialog.setMessage(message);
		if (caption != null) {
			dialog.setCaption(caption);
		}
		// The ordinal of the message type is passed as the type, so reordering the MessageType
		// constants changes the type the dialog receives.
		dialog.setType(messageType.ordinal());
		dialog.execute();				
	}


	@Override
	public boolean okCancel(String helpId, IComposite parent, String message, String caption) {
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.OK | IDialog.CANCEL);
		dialog.setMessage(message);
		if (caption != null) {
			dialog.setCaption(caption);
		}
		dialog.setType(1);		
		// Only an OK result counts as confirmation; any other result, such as CANCEL, gives false.
		if (dialog.execute() == IDialog.OK) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int yesNoCancel(String helpId, IComposite parent, String message, String caption) {
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.YES | IDialog.NO | IDialog.CANCEL);
		// YES is the default button and CANCEL the cancel button. The raw modal result is
		// returned, so callers compare it against the IDialog constants.
		dialog.setDefaultButton(IDialog.YES);
		dialog.setCancelButton(IDialog.CANCEL);
		if (caption != null) {
			dialog.setCaption(caption);
		}
		dialog.setType(1);
		dialog.setMessage (message);
		return dialog.execute();
	}

	@Override
	public int yesNoCancelAll(String helpId, IComposite parent, String message, String caption) {
		// Adds the ALL button to the yes-no-cancel set, so callers must also handle IDialog.ALL as
		// a result.
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.YES | IDialog.NO | IDialog.CANCEL | IDialog.ALL);
		dialog.setDefaultButton(IDialog.YES);
		dialog.setCancelButton(IDialog.CANCEL);
		if (caption != null) {
			dialog.setCaption(caption);
		}
		dialog.setType(1);
		dialog.setMessage (message);
		return dialog.execute();
	}

	@Override
	public boolean yesNoConfirm(String helpId, IComposite parent, String message, String caption, int defaultButton) {
		IMessageDialog dialog = newMessageDialog(helpId, parent, IDialog.YES | IDialog.NO);
		dialog.setDefaultButton(defaultButton);
		// No also serves as the cancel button, so dismissing the dialog that way yields false;
		// only YES returns true.
		dialog.setCancelButton(IDialog.NO);
		if (caption != null) {
			dialog.setCaption(caption);
		}
		dialog.setType(1);
		dialog.setMessage (message);
		if (dialog.execute() == IDialog.YES) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public IInputDialog newInputDialog(String helpId, IComposite parent, int buttons) {
		return newInputDialog(helpId, parent, buttons, null, null);
	}

	@Override
	public IInputDialog newInputDialog(String helpId, IComposite parent, int buttons, Iterator<String> values, 
			IValueChangedListener validator) {
		// A null value iterator selects a plain text field; otherwise the field is a combo box
		// filled from the values.
		return new GenericInputDialog(mWidgets, parent, mLocalizator, helpId, buttons, 
				values == null ? GenericInputDialog.FieldType.TEXT : GenericInputDialog.FieldType.COMBOBOX, values, validator);
	}

	public IImportDialog newImportDialog(String helpId, IComposite parent, int buttons, boolean multipleFiles) {
		return new GenericImportDialog(mWidgets, parent, mLocalizator, helpId, buttons, multipleFiles);
	}

	@Override
	public IInputDialog newPasswordDialog(IComposite parent, int buttons) {
		// A password field with a fixed help page, no preset values and no validator.
		return new GenericInputDialog(mWidgets, parent, mLocalizator, 
				"enterdocumentpassworddialog.htm", buttons, GenericInputDialog.FieldType.PASSWORD, null, null);
	}
	
	@Override
	public IFileFormatDialog newFileFormatDialog(IComposite parent) {
		return new GenericFileFormatDialog(mWidgets, parent, mLocalizator);
	}
			
	@Override
	public boolean inputQuery(String helpId, IComposite parent, String message, StringBuffer text) {
		return inputQuery (helpId, parent, null, message, text);
	}
	
	@Override
	public boolean inputQuery(String helpId, IComposite parent, String windowTitle, String message, 
			StringBuffer text) {
		return inputQuery(helpId, parent, windowTitle, message, text, null);
	}

	@Override
	public boolean inputQuery(String helpId, IComposite parent, String windowTitle, String message, StringBuffer text, 
			IValueChangedListener validator) {
		// Passing null values through the text-or-combo factory method makes this always a plain
		// text field with OK and Cancel.
		IInputDialog dialog = newInputDialog(helpId, parent, IDialog.OK | IDialog.CANCEL, null, validator);
		dialog.setType(1);
		dialog.setMessage(message);
		if (windowTitle != null) {
			dialog.setCaption(windowTitle);
		}
		// The buffer is both input and output: its content is shown as the initial text and is
		// replaced only when the user confirms with OK. On any other result it stays unchanged.
		dialog.setText(text.toString());
		dialog.setDefaultButton(IDialog.OK);
		dialog.setCancelButton(IDialog.CANCEL);
		boolean result = dialog.execute() == IDialog.OK;
		if (result) {
			// Clearing first means that, for example, "draft" edited to "final" leaves exactly
			// "final" and not "draftfinal".
			text.setLength(0);
			text.append(dialog.getText());
		}
		return result;
	}
	
	@Override
	public ImportQueryResult importQuery(IComposite parent, String windowTitle, String message,
            String importMessage, boolean multipleFiles, StringBuffer text) {
		IImportDialog dialog = newImportDialog("importdocumentqueryname.htm", parent, IDialog.OK | IDialog.CANCEL, multipleFiles);

		dialog.setType(1);
		dialog.setMessage(message);
		dialog.setImportMessage(importMessage);
		if (windowTitle != null) {
			dialog.setCaption(windowTitle);
		}
		dialog.setName(text.toString());
		dialog.setDefaultButton(IDialog.OK);
		dialog.setCancelButton(IDialog.CANCEL);
		boolean result = dialog.execute() == IDialog.OK;
		if (result) {
			text.setLength(0);
			text.append(dialog.getName());
		}
		// Returns the result flag together with the open checkbox state and the multiple-name
		// resolution; the last two are read even when the dialog was cancelled.
		return new ImportQueryResult(result, dialog.isOpenChk(), dialog.getMultipleNamesResolution());
	}

    Localizator getLocalizator() {
        return mLocalizator;
    }
    
    void setLocalizator(Localizator localizator) {
        mLocalizator = localizator;
    }
    
    IHelpSystemProvider getHelpSystem() {
        return mHelpSystem;
    }
	
}
