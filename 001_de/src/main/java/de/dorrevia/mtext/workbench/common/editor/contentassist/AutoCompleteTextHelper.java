/*
 * Builds a text field wired to JFace content assist. When asked, it puts the field and an assist
 * button in a two-column composite and adds a decoration that shows only on focus. Its
 * ContentProposalAdapter opens on Ctrl+Space or on the factory's auto-activation characters. A
 * custom TextContentAdapter takes the token before the caret as the filter text and, when a
 * proposal is accepted in insert mode, selects that token so the proposal overwrites it. A popup
 * listener records whether the popup is open and clears the provider's cached list on close, and
 * disposing the text widget disposes the label provider, proposal provider and decoration.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceLineTokenizer;
import de.dorrevia.mtext.workbench.common.editor.SourceLineToken;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AutoCompleteTextHelper {

	private static final int CONTENT_ASSIST_ICON_BORDER_WIDTH = 2;
	public static final int CONTENT_ASSIST_ICON_WIDTH =7;
	private static final int CONTENT_ASSIST_ICON_POSITION = SWT.LEFT | SWT.TOP;
	
	public static final String IMG_CONTENT_ASSIST_BUTTON = "icons/content_assist_button.gif";
	public static final String IMG_CONTENT_ASSIST = "icons/content_assist.gif";

	private Text mTextWidget;
	private AbstractContentProposalProvider mProposalProvider;
	private ContentProposalAdapter mAdapter;
	private ContentProposalLabelProvider mLabelProvider;
	private ControlDecoration mControlDecoration;
	/**
	 * Set and cleared by the popup listener registered in the constructor.
	 */
	protected boolean mProposalPopupOpened;
	private Button mButton;
	private KeyStroke mKeyStroke;
	/**
	 * Chooses between filtering on the whole text before the caret and replacing all content, or
	 * filtering on the current token and inserting.
	 */
	private boolean mReplaceContent;

	public AutoCompleteTextHelper(Composite parent, FormToolkit formToolkit, boolean showControlDecoration,
			boolean showContentAssistButton, Integer styles, boolean replaceContent,
			IContentProposalProviderFactory factory) {
		this(parent, null, formToolkit, showControlDecoration, showContentAssistButton, styles, replaceContent,
				factory);
	}

	public AutoCompleteTextHelper(Composite parent, Text textWidget, FormToolkit formToolkit,
			boolean showControlDecoration, boolean showContentAssistButton, Integer styles, boolean replaceContent,
			IContentProposalProviderFactory factory) {

		// Without explicit styles, a single-line bordered field is used, taking orientation and
		// border style from the form toolkit when one is given.
		if (styles == null) {
			styles = SWT.SINGLE | SWT.BORDER;
			if (formToolkit != null) {
				styles = SWT.SINGLE | formToolkit.getOrientation() | formToolkit.getBorderStyle();
			}
		}

		// Text and button share a new two-column composite, and parent is reassigned so both are
		// created inside it.
		if (showContentAssistButton) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 0;
			layout.marginLeft = 5;
			layout.marginRight = 0;
			layout.marginWidth = 0;
			layout.marginTop = 0;
			layout.marginHeight = 0;
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			parent = composite;
		}

		mTextWidget = textWidget;
		if (mTextWidget == null) {
			mTextWidget = new Text(parent, styles);
		} else {
			// A supplied widget must already be a child of parent, otherwise SWT raises
			// ERROR_INVALID_PARENT.
			checkParent(parent);
		}
		GridData textLayoutData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		mTextWidget.setLayoutData(textLayoutData);
		// Ties the helper's cleanup to the text widget's lifetime, so callers need not call
		// dispose themselves.
		mTextWidget.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}

		});

		if (showControlDecoration) {
			createContentAssistControlDecoration();
		}

		try {
			// If the key string cannot be parsed, the keystroke stays null and the button's
			// handler sends no key event.
			mKeyStroke = KeyStroke.getInstance("Ctrl+Space");
		} catch (ParseException e1) {
			mKeyStroke = null;
		}

		char[] autoActivationCharacters = factory.getAutoActivationCharacters();

		if (showContentAssistButton) {
			mButton = new Button(parent, SWT.NONE);
			mButton.setImage(CommonPlugin.getImage(IMG_CONTENT_ASSIST_BUTTON));
			GridData buttonLayoutData = new GridData(GridData.END, GridData.CENTER, false, false);
			mButton.setLayoutData(buttonLayoutData);
			mButton.addSelectionListener(new SelectionAdapter() {

				// Clears the selection, focuses the field and posts a synthetic Ctrl+Space
				// KeyDown, so the adapter's key listener opens the popup as if the user had typed
				// it.
				public void widgetSelected(SelectionEvent e) {
					mTextWidget.setSelection(0, 0);
					mTextWidget.setFocus();
					if (mKeyStroke != null) {
						Event event = new Event();
						event.keyCode = mKeyStroke.getNaturalKey();
						event.stateMask = mKeyStroke.getModifierKeys();
						event.widget = mTextWidget;
						mTextWidget.notifyListeners(SWT.KeyDown, event);
					}
				}

			});
		}

		// Filtering is always switched on, so the string from getControlContents narrows the list.
		mProposalProvider = factory.createContentProposalProvider(true);

		TextContentAdapter textContentAdapter = new TextContentAdapter() {
			// For a single-line field the popup sits one line height plus 3 pixels below the
			// caret: caret y 2 and line height 15 give y 20. For a multi-line field it uses the
			// caret y plus the client-area y plus 3.
			public Rectangle getInsertionBounds(Control control) {
				Text text = (Text) control;
				Point caretOrigin = text.getCaretLocation();
				// place the popup a few pixels below the caret
				int x = caretOrigin.x + text.getClientArea().x;
				int y;
				if (((text.getStyle() & SWT.MULTI) > 0)) {
					y = caretOrigin.y + text.getClientArea().y + 3;
				} else {
					y = caretOrigin.y + text.getLineHeight() + 3;
				}
				return new Rectangle(x, y, 1, text.getLineHeight());
			}

			// The returned string becomes the contents passed to the provider's filter. Newlines
			// become spaces so the tokenizer sees one line, and the length stays the same, so
			// indices into str stay valid.
			public String getControlContents(Control control) {
				Text text = (Text) control;
				String str = text.getText();
				String content = str;
				int cursorPos = text.getCaretPosition();
				content = content.replace('\n', ' ').replace('\r', ' ');
				if (mReplaceContent) {
					// In replace mode the whole text up to the caret is the filter.
					return content.substring(0, cursorPos);
				}
				MTextSourceLineTokenizer tokenizer = new MTextSourceLineTokenizer();
				SourceLineToken token = tokenizer.getExpectedTokenAt(content, cursorPos);
				int tokenStart = token.getStartPosition();
				if (tokenStart > cursorPos) {
					tokenStart = cursorPos;
				}
				// Keeps only the part of the token before the caret.
				int len = Math.min(token.getLength(), cursorPos - tokenStart);
				// If the token start is at the caret and the tokenizer reports no length, text
				// "foo(ba" with the caret at 6 scans back over 'a' and 'b', stops at '(', and
				// returns "ba".
				if (len == 0 && cursorPos > 0) {
					// search backward for a previous token
					for (int i = cursorPos; i > 0; i--) {
						char ch = str.charAt(i - 1);
						if (isTokenSeparator(ch)) {
							break;
						}
						len++;
						tokenStart--;
					}
				}
				return len > 0 ? str.substring(tokenStart, tokenStart + len) : "";
			}

			// These characters end the backward scan; they match the delimiters a token can border
			// on in a source line.
			private boolean isTokenSeparator(char c) {
				return (c == ' ' || c == ',' || c == '=' || c == '\'' || c == '"' || c == '(' || c == ')'
						|| c == '\n' || c == '\r');
			}

			// Repeats the token search from getControlContents and selects the token, so the
			// superclass's insert overwrites the typed prefix instead of appending after it.
			public void insertControlContents(Control control, String text, int cursorPosition) {

				Text textControl = (Text) control;
				String content = textControl.getText();
				String tokContent = content.replace('\n', ' ').replace('\r', ' ');
				int cursorPos = textControl.getCaretPosition();

				MTextSourceLineTokenizer tokenizer = new MTextSourceLineTokenizer();
				SourceLineToken token = tokenizer.getExpectedTokenAt(tokContent, cursorPos);

				int tokenStart = token.getStartPosition();
				if (tokenStart > cursorPos) {
					tokenStart = cursorPos;
				}
				int len = Math.min(token.getLength(), cursorPos - tokenStart);
				if (len == 0 && cursorPos > 0) {
					// search backward for a previous token
					for (int i = cursorPos; i > 0; i--) {
						char ch = content.charAt(i - 1);
						if (isTokenSeparator(ch)) {
							break;
						}
						len++;
						tokenStart--;
					}
				}
				if (len > 0) {
					textControl.setSelection(tokenStart, tokenStart + len);
				}

				super.insertControlContents(control, text, cursorPosition);
			}

		};

		// Must be assigned before createProposalAdapter, because that method reads it to choose
		// the acceptance style.
		mReplaceContent = replaceContent;
		mAdapter = createProposalAdapter(mTextWidget, textContentAdapter, mProposalProvider, mKeyStroke,
				autoActivationCharacters);
		// Keys typed while the popup is open still reach the text field, so the filter text keeps
		// updating.
		mAdapter.setPropagateKeys(true);
		mLabelProvider = new ContentProposalLabelProvider();
		mAdapter.setLabelProvider(mLabelProvider);
		mAdapter.addContentProposalListener(new IContentProposalListener2() {

			public void proposalPopupOpened(ContentProposalAdapter adapter) {
				mProposalPopupOpened = true;
			}

			public void proposalPopupClosed(ContentProposalAdapter adapter) {
				mProposalPopupOpened = false;
				// Dropping the cache on close makes the next popup rebuild the list from current
				// data.
				mProposalProvider.resetProposalList();
			}

		});
	}

	/**
	 * Overridable hook. REPLACE swaps the whole field content for the proposal, and INSERT inserts
	 * at the cursor, here over the token selected in insertControlContents.
	 */
	protected ContentProposalAdapter createProposalAdapter(Text witget, TextContentAdapter textContentAdapter,
			AbstractContentProposalProvider provider, KeyStroke keyStroke, char[] autoActivationCharacters) {
		ContentProposalAdapter adapter = new ContentProposalAdapter(witget, textContentAdapter, provider, keyStroke,
				autoActivationCharacters);
		adapter.setProposalAcceptanceStyle(mReplaceContent ? ContentProposalAdapter.PROPOSAL_REPLACE
				: ContentProposalAdapter.PROPOSAL_INSERT);
		return adapter;
	}

	private void checkParent(Composite parent) {
		if (!mTextWidget.getParent().equals(parent)) {
			SWT.error(SWT.ERROR_INVALID_PARENT);
		}
	}

	public Text getTextWidget() {
		return mTextWidget;
	}

	public ContentProposalAdapter getAdapter() {
		return mAdapter;
	}

	public AbstractContentProposalProvider getProposalProvider() {
		return mProposalProvider;
	}

	/**
	 * Only the label provider currently set is disposed.
	 */
	public void dispose() {
		mLabelProvider.dispose();
		mProposalProvider.dispose();
		if (mControlDecoration != null) {
			mControlDecoration.dispose();
		}
	}

	/**
	 * The hint icon shows only while the field has focus, with the assist hint as its tooltip
	 * text.
	 */
	private ControlDecoration createContentAssistControlDecoration() {
		mControlDecoration = new ControlDecoration(mTextWidget, CONTENT_ASSIST_ICON_POSITION);
		mControlDecoration.setImage(CommonPlugin.getImage(IMG_CONTENT_ASSIST));
		mControlDecoration.setShowOnlyOnFocus(true);
		mControlDecoration.setMarginWidth(CONTENT_ASSIST_ICON_BORDER_WIDTH);
		mControlDecoration.setDescriptionText(Messages.getString("ContentAssistHint")); 
		mControlDecoration.show();
		return mControlDecoration;
	}

	public boolean isProposalPopupOpened() {
		return mProposalPopupOpened;
	}

	public void setEnabled(boolean enabled) {
		if (mTextWidget != null) {
			mTextWidget.setEnabled(enabled);
		}
		if (mButton != null) {
			mButton.setEnabled(enabled);
		}
	}

	public void setLabelProvider(ContentProposalLabelProvider labelProvider) {
		mLabelProvider = labelProvider;
		mAdapter.setLabelProvider(mLabelProvider);
	}

	/**
	 * Updates the flag and the adapter's acceptance style together, so the filter text and the way
	 * proposals are inserted stay consistent.
	 */
	public void setReplaceContent(boolean replaceContent) {
		mReplaceContent = replaceContent;
		mAdapter.setProposalAcceptanceStyle(mReplaceContent ? ContentProposalAdapter.PROPOSAL_REPLACE
				: ContentProposalAdapter.PROPOSAL_INSERT);
	}

}
