/*
 * A modeless spellcheck window that shows the current word, an editable correction, a suggestion
 * list, action buttons and a language choice. Each push button forwards to a
 * SpellDialogController, which in turn drives the widgets through the ISpellDialogUI methods
 * implemented here. The widgets are built in createContents, which JFace runs while opening the
 * window, so the setters and getters that touch widget fields need the window opened first.
 * Registered listeners are told when the window opens and when it closes, and execute opens the
 * window if needed and then asks the controller for the next word.
 */
package de.dorrevia.mtext.workbench.spell;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.ISpellCaret;
import de.dorrevia.mtext.editor.ui.dialog.ISpellDialogUI;
import de.dorrevia.mtext.editor.ui.dialog.ISpellDocument;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISpellcheckDialogListener;
import de.dorrevia.mtext.editor.ui.dialog.SpellDialogController;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SpellcheckDialog extends Window implements ISpellDialogUI, ISpellcheckDialog {

	/**
	 * Document and caret are read and set through this controller rather than kept in the dialog.
	 */
	private final SpellDialogController mController;

	private Text mWordEditField;
	private Text mCorrectionEditField;
	private Button mReplaceAllButton;
	private Button mReplaceButton;
	private List mSuggestionsList;
	private Button mShowSuggestionsCheck;
	private Combo mLanguageCombo;
	/**
	 * Kept in combo order but shifted by one, because combo item 0 is the default-language entry;
	 * getCurrentLocale depends on this offset.
	 */
	private Locale[] mLanguages;
	/**
	 * Listeners are notified in the order they were added; adding the same listener twice means it
	 * is notified twice, and a single remove drops only one copy.
	 */
	private ArrayList<ISpellcheckDialogListener> mListeners = new ArrayList<ISpellcheckDialogListener>();

	public SpellcheckDialog(Shell parentShell) {
		super(parentShell);
		// MODELESS lets the parent shell keep receiving input while the dialog is open.
		setShellStyle(SWT.MODELESS | SWT.DIALOG_TRIM);
		// Passing this gives the controller its callback target for setCurrentWord, setSuggestions
		// and the other UI updates; one engine is created per dialog.
		mController = new SpellDialogController(this, UI.getInstance().createSpellcheckerEngine());
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		GridLayout resultLayout = new GridLayout();
		resultLayout.numColumns = 2;
		result.setLayout(resultLayout);
		result.setLayoutData(new GridData(GridData.FILL_BOTH));

		createEditFieldsPanel(result);
		createButtonsPanel(result);

		getShell().setText(Messages.getString("SpellcheckDialog.dialogTitle"));
		// This covers closing through the window trim; hide notifies listeners on its own after
		// close.
		getShell().addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				SpellcheckDialog.this.fireWindowClosed();
			}
		});
		return result;
	}

	private void createButtonsPanel(Composite parent) {
		Composite result = new Composite(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_VERTICAL);
		result.setLayoutData(layoutData);
		GridLayout resultLayout = new GridLayout();
		resultLayout.numColumns = 2;
		// Equal column widths together with FILL_HORIZONTAL on each button give all eight buttons
		// the same width in four rows of two.
		resultLayout.makeColumnsEqualWidth = true;
		result.setLayout(resultLayout);

		createReplaceAllButton(result);
		createReplaceButton(result);
		createIgnoreAllButton(result);
		createIgnoreButton(result);
		createPreviousButton(result);
		createNextButton(result);
		createSuggestionsButton(result);
		createCloseButton(result);
		createShowSuggestionsCheck(result);
		// The check box and the language selector each span both columns below the button rows.
		createLanguageCombo(result);
	}

	private void createLanguageCombo(Composite parent) {
		Composite languageComposite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		languageComposite.setLayoutData(layoutData);
		GridLayout layout = new GridLayout();
		languageComposite.setLayout(layout);

		Label languageLabel = new Label(languageComposite, SWT.NONE);
		languageLabel.setText(Messages.getString("SpellcheckDialog.languageLabelCaption"));
		mLanguageCombo = new Combo(languageComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Queried once, when the widgets are built; the combo entries that follow match this array
		// index for index.
		mLanguages = mController.getInstalledLanguages();
		mLanguageCombo.add(Messages.getString("SpellcheckDialog.defaultLanguage"));
		for (int i = 0; i < mLanguages.length; i++)
			mLanguageCombo.add(getLocaleLabel(mLanguages[i]));
		// With item 0 selected, getCurrentLocale returns null until the user picks an installed
		// language.
		mLanguageCombo.select(0);
	}

	private String getLocaleLabel(Locale value) {
		// The key is built from Locale.toString; for example language "de" and country "CH" give
		// "SpellcheckDialog.de_CH_LABEL".
		String text = Messages.getString("SpellcheckDialog." + value.toString() + "_LABEL");
		// A leading "!" is treated as meaning there is no translated label, so the locale's
		// display name in the UI locale is used instead.
		if (text.startsWith("!"))
			text = value.getDisplayName(UI.getInstance().getLocale());
		return text;
	}

	private void createShowSuggestionsCheck(Composite result) {
		mShowSuggestionsCheck = new Button(result, SWT.CHECK);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalIndent = 5;
		gd.verticalIndent = 5;
		mShowSuggestionsCheck.setLayoutData(gd);
		mShowSuggestionsCheck.setText(Messages.getString("SpellcheckDialog.autoSuggestionsLabelCaption"));
	}

	private void createCloseButton(Composite result) {
		Button button = createButton(result);
		button.setText(Messages.getString("SpellcheckDialog.closeButtonCaption"));
		button.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			public void execute() {
				mController.performClose();
			}
		});
	}

	private void createSuggestionsButton(Composite result) {
		Button button = createButton(result);
		button.setText(Messages.getString("SpellcheckDialog.suggestionsButtonCaption"));
		button.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			public void execute() {
				mController.performSuggestions();
			}
		});
	}

	private void createNextButton(Composite result) {
		Button button = createButton(result);
		button.setText(Messages.getString("SpellcheckDialog.nextButtonCaption"));
		button.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				mController.performNext();
			}
		});
	}

	private void createPreviousButton(Composite result) {
		Button button = createButton(result);
		button.setText(Messages.getString("SpellcheckDialog.previousButtonCaption"));
		button.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				mController.performPrevious();
			}
		});
	}

	private void createIgnoreButton(Composite result) {
		Button button = createButton(result);
		button.setText(Messages.getString("SpellcheckDialog.ignoreButtonCaption"));
		button.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				mController.performIgnore();
			}
		});
	}

	private void createIgnoreAllButton(Composite result) {
		Button button = createButton(result);
		button.setText(Messages.getString("SpellcheckDialog.ignoreAllButtonCaption"));
		button.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				mController.performIgnoreAll();
			}
		});
	}

	private void createReplaceButton(Composite result) {
		mReplaceButton = createButton(result);
		mReplaceButton.setText(Messages.getString("SpellcheckDialog.replaceButtonCaption"));
		mReplaceButton.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				mController.performReplace();
			}
		});
	}

	private void createReplaceAllButton(Composite result) {
		mReplaceAllButton = createButton(result);
		mReplaceAllButton.setText(Messages.getString("SpellcheckDialog.replaceAllButtonCaption"));
		mReplaceAllButton.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				mController.performReplaceAll();
			}
		});
	}

	private Button createButton(Composite parent) {
		Button button = new Button(parent, SWT.PUSH);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return button;
	}

	private void createEditFieldsPanel(Composite parent) {
		Composite result = new Composite(parent, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// Preferred width of the edit panel; FILL_BOTH still lets it grow with the window.
		layoutData.widthHint = 240;
		result.setLayoutData(layoutData);
		GridLayout resultLayout = new GridLayout();
		resultLayout.numColumns = 2;
		result.setLayout(resultLayout);

		Label wordLabel = new Label(result, SWT.NONE);
		wordLabel.setText(Messages.getString("SpellcheckDialog.wordLabelCaption"));
		// Read-only for the user; only setCurrentWord changes its text.
		mWordEditField = new Text(result, SWT.BORDER | SWT.READ_ONLY);
		mWordEditField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label correctionLabel = new Label(result, SWT.NONE);
		correctionLabel.setText(Messages.getString("SpellcheckDialog.correctionLabelCaption"));
		mCorrectionEditField = new Text(result, SWT.BORDER);
		mCorrectionEditField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label suggestionsLabel = new Label(result, SWT.NONE);
		suggestionsLabel.setText(Messages.getString("SpellcheckDialog.suggestionsLabelCaption"));
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		suggestionsLabel.setLayoutData(gd);

		mSuggestionsList = new List(result, SWT.BORDER | SWT.SINGLE);
		// The list has its own GridData and fills the remaining space of the panel.
		mSuggestionsList.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Both a click and a default selection copy the chosen suggestion into the correction
		// field; an index of -1 means nothing is selected and leaves the field untouched.
		mSuggestionsList.addSelectionListener(new ControlSelectionAdapter() {
			@Override
			protected void execute() {
				int idx = mSuggestionsList.getSelectionIndex();
				if (idx > -1)
					mCorrectionEditField.setText(mSuggestionsList.getItem(idx));
			}
		});
	}

	/**
	 * Sends both plain and default selection to execute; the two handlers are final so subclasses
	 * only supply execute.
	 */
	private static abstract class ControlSelectionAdapter implements SelectionListener {
		protected abstract void execute();

		@Override
		public final void widgetSelected(SelectionEvent e) {
			execute();
		}

		@Override
		public final void widgetDefaultSelected(SelectionEvent e) {
			execute();
		}
	}

	public void setDocument(ISpellDocument document) {
		mController.setDocument(document);
	}

	public ISpellDocument getDocument() {
		return mController.getDocument();
	}

	public ISpellCaret getCaret() {
		return mController.getCaret();
	}

	public void setCaret(ISpellCaret caret) {
		mController.setCaret(caret);
	}

	/**
	 * Repeated calls reuse the open window and advance one word each time; the return value is
	 * always 0.
	 */
	public int execute() {
		if (!isVisible())
			open();
		mController.performNext();
		return 0;
	}

	public boolean isVisible() {
		Shell shell = getShell();
		// Before the first open the shell is null, and after close it is disposed; both cases
		// report false.
		return shell == null ? false : !shell.isDisposed() && shell.isVisible();
	}

	public void setVisible(boolean value) {
		if (value)
			open();
		else
			close();
	}

	public void addSpellcheckDialogListener(ISpellcheckDialogListener l) {
		mListeners.add(l);
	}

	public void removeSpellcheckDialogListener(ISpellcheckDialogListener l) {
		mListeners.remove(l);
	}

	private void fireWindowOpened() {
		int count = mListeners.size();
		for (int i = 0; i < count; i++) {
			ISpellcheckDialogListener l = mListeners.get(i);
			l.windowOpened(this);
		}
	}

	private void fireWindowClosed() {
		int count = mListeners.size();
		for (int i = 0; i < count; i++) {
			ISpellcheckDialogListener l = mListeners.get(i);
			l.windowClosed(this);
		}
	}

	@Override
	public int open() {
		// Listeners hear about the open only after the shell has been created, so they can already
		// query the widgets.
		int result = super.open();
		fireWindowOpened();
		return result;
	}

	public void currentLanguageChanged() {
		Locale locale = mController.getWordLocale();
		// Only the text of item 0 changes, so the combo index to mLanguages mapping stays intact;
		// the entry now names the language resolved for the current word.
		mLanguageCombo.setItem(0, Messages.format("SpellcheckDialog.defaultLanguageText", getLocaleLabel(locale)));
	}

	public void setCurrentWord(String word) {
		mWordEditField.setText(word);
	}

	public void setEditCorrection(String word, int wordLength) {
		mCorrectionEditField.setText(word);
		// Selecting the first wordLength characters means typing replaces that part of the
		// suggested text.
		mCorrectionEditField.setSelection(0, wordLength);
	}

	public void setEnableReplaceAll(boolean value) {
		mReplaceAllButton.setEnabled(value);
	}

	public void setEnableReplace(boolean value) {
		mReplaceButton.setEnabled(value);
	}

	public void setSuggestions(java.util.List<String> values) {
		// Old suggestions are cleared first; an empty list leaves the widget empty.
		mSuggestionsList.removeAll();
		for (String value : values) {
			mSuggestionsList.add(value);
		}
	}

	public void setAutoSuggestions(boolean value) {
		mShowSuggestionsCheck.setSelection(value);
	}

	public boolean isReplaceEnabled() {
		return mReplaceButton.isEnabled();
	}

	public String getCurrentWord() {
		return mWordEditField.getText();
	}

	public void hide() {
		// close disposes the shell, and listeners are notified explicitly afterwards.
		close();
		fireWindowClosed();
	}

	public boolean isAutoSuggestions() {
		return mShowSuggestionsCheck.getSelection();
	}

	public String getCorrectedWord() {
		return mCorrectionEditField.getText();
	}

	public boolean showRestartConfirmation() {
		return SpellcheckerPlugin.yesNoConfirmMessage(
				getShell(),
				Messages.getString("SpellcheckDialog.confirmationDialogTitle"),
				Messages.getString("SpellcheckDialog.confirmationDialogText"));
	}

	public Locale getCurrentLocale() {
		// Index -1 (no selection) and 0 (the default entry) both give null; index n maps to
		// mLanguages[n - 1], so index 2 yields the second installed language.
		int idx = mLanguageCombo.getSelectionIndex();
		if (idx <= 0)
			return null;
		else
			return mLanguages[idx - 1];
	}

	/**
	 * The previous cursor is returned as an opaque token that the caller hands back to
	 * restoreCursor once the slow work is done.
	 */
	public Object showWaitCursor() {
		Shell shell = getShell();
		Cursor original = shell.getCursor();
		Display display = shell.getDisplay();
		shell.setCursor(display.getSystemCursor(SWT.CURSOR_WAIT));
		return original;
	}

	public void restoreCursor(Object customData) {
		Shell shell = getShell();
		// The token must be the value from showWaitCursor; a null token sets the shell back to its
		// default cursor.
		shell.setCursor((Cursor) customData);
	}

	public boolean isBlacklistErrorsOnly() {
		// Always false, so every error is reported rather than only blacklisted ones.
		return false;
	}
}
