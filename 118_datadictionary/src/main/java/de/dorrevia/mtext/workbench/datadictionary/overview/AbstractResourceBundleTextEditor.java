/*
 * Shows a label, a single-line text field and a "..." button for a value that is either plain text
 * or "resourceKey;text". `setValue` splits a '%'-prefixed value into `mResourceKey` and the
 * visible text, `getValue` joins them again, and every edit passes `getValue()` to
 * `storeChangedValue`. When a byte limit is given, the modify listener trims the text so that the
 * UTF-8 bytes of key, ';' and text fit the limit. The button opens
 * `ResourceBundleStringPropertyDialog`, and a confirmed result is stored and then applied through
 * `setValue`.
 */
package de.dorrevia.mtext.workbench.datadictionary.overview;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.IDocumentNameProvider;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;

import java.io.UnsupportedEncodingException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractResourceBundleTextEditor
{
	
	/**
	 * Upper bound on UTF-8 bytes per char, used to skip checks and to size the trimming steps.
	 */
	private static final int	MAX_CHAR_BYTES		= 4;
	private static final String	DEFAULT_DB_ENCODING	= "UTF-8";
	IResourceBundleStringEditorHelper mTranslationKeyProvider;
	ResourceBundleStringPropertyDialog mDialog;
	IDocumentNameProvider			mDocumentNameProvider;
	Composite						mParent;
	Button							mButton;
	String							mValue;
	/**
	 * Set by `setValue` from a '%' value that contains ';' and cleared by a value without '%'; a
	 * '%' value without ';' keeps the previous key.
	 */
	String							mResourceKey;
	boolean							mShowingDialog;

	FormToolkit						mFormToolkit;

	Text							mText;
	/**
	 * Maximum stored size in UTF-8 bytes, including the key prefix; -1 means no limit.
	 */
	int								mByteLimit;
	/**
	 * False while a trimmed text is written back, so the modify events raised by that write are
	 * ignored.
	 */
	boolean							mListenerEnabled	= true;

	/**
	 * @param parent
	 *            the SWT composite to place the editor under
	 * @param style
	 *            the style bits for the <code>Text</code> control
	 */
	public AbstractResourceBundleTextEditor(Composite parent, int style,
			IResourceBundleStringEditorHelper provider,
			String editorLabelText,
			IDocumentNameProvider documentNameProvider,
			FormToolkit formToolkit
			){
		mTranslationKeyProvider = provider;
		mDocumentNameProvider = documentNameProvider;
		mFormToolkit = formToolkit;
		mParent = parent;
		mByteLimit = -1;
		createEditorLabel(editorLabelText);
		createStringEditor(style);
		createEditorButton();
	}

	public AbstractResourceBundleTextEditor(Composite parent, int style,
			IResourceBundleStringEditorHelper provider, String editorLabelText,
			IDocumentNameProvider documentNameProvider,
			FormToolkit formToolkit, int maxSizeInBytes) {
		mTranslationKeyProvider = provider;
		mDocumentNameProvider = documentNameProvider;
		mFormToolkit = formToolkit;
		mParent = parent;
		mByteLimit = maxSizeInBytes;
		createEditorLabel(editorLabelText);
		createStringEditor(style);
		createEditorButton();
	}
	
	protected void createStringEditor(int style) {
		
		if(mFormToolkit != null){
			mText = mFormToolkit.createText(getParent(), "", style);
		}else{
			mText = new Text(getParent(), style);
		}
		
		if(mByteLimit > -1){
			// Every char takes at least one byte, so a byte limit is also a safe starting limit
			// for the number of chars.
			mText.setTextLimit(mByteLimit);
		}

		mText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {

				if (mListenerEnabled) {

					String value = doGetValue();

					// calculate allowed length
					if (mByteLimit > -1) {
						try {

							// absolute max bytes - reserved space for
							// resourcekey
							int effectiveLength = getAllowedByteLength(mByteLimit);
							// min checklimit - restrict to avoid multiple
							// checking
							int lowLimit = effectiveLength / MAX_CHAR_BYTES;
							// Text of up to lowLimit chars cannot exceed the byte limit, so only
							// longer text is measured; for example, a limit of 100 with key "%k"
							// gives 97 effective bytes and a lowLimit of 24.
							if (value.length() > lowLimit) {

								// adjust bytes
								value = limitOverSize(value, effectiveLength);

								// The flag is false only if `limitOverSize` trimmed the text; the
								// events raised by `setText` and `append` are ignored until the
								// flag is turned back on.
								if (!mListenerEnabled) {
									// text has been changed.
									mText.setText("");
									mText.append(value);

									// enable listener
									mListenerEnabled = true;
								}
							}

							int diff = effectiveLength
									- value.getBytes(DEFAULT_DB_ENCODING).length;
							// The remaining bytes are added to the current length, because each
							// further char costs at least one byte; for example, 97 effective
							// bytes with 10 chars taking 12 bytes give a limit of 95 chars.
							mText.setTextLimit(value.length() + diff);
						} catch (UnsupportedEncodingException e2) {
							DataDictionaryClassic.logError(this.getClass(), e2
									.getLocalizedMessage(), e2);
						}

					}

					// The possibly trimmed value is stored with its key prefix.
					storeChangedValue(getValue());
				}
			}});
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true,	false, 1, 1);
		gridData.widthHint = 20;
		mText.setLayoutData(gridData);
	}

	/**
	 * Subtracts the UTF-8 size of key plus ';' from the total, for example 100 minus 3 for "%k;"
	 * gives 97; a key larger than the total gives 0.
	 */
	private int getAllowedByteLength(int totalBytes) throws UnsupportedEncodingException {
		int resKeySize = (mResourceKey == null) ? 0 : (mResourceKey + ";")
				.getBytes(DEFAULT_DB_ENCODING).length;
		return resKeySize > totalBytes ? 0 : totalBytes - resKeySize;
	}

	/**
	 * Trims recursively from the end: it removes overSize/4 chars when more than 4 bytes are over,
	 * otherwise one char, for example 110 bytes against 100 removes 2 chars and checks again; each
	 * step removes fewer bytes than are over, so it never cuts too much in one step.
	 */
	private String limitOverSize(String value, int maxBytes) throws UnsupportedEncodingException {
		int byteSize = value.getBytes(DEFAULT_DB_ENCODING).length;
		int overSize = byteSize - maxBytes;
		if (overSize > 0) {
			// disable listener for not calling it frequently
			mListenerEnabled = false;

			int minOverSizeLen = overSize > MAX_CHAR_BYTES ? overSize / MAX_CHAR_BYTES : 1;
			int maxNewSize = value.length() - minOverSizeLen;

			value = value.substring(0, maxNewSize);

			// maybe size still to high
			return limitOverSize(value, maxBytes);
		} else {
			return value;
		}
	}

	private Composite getParent(){
		return mParent;
	}
	
	
	protected void doSetValue(String str){
		if(mByteLimit > -1){
			// Restore the initial char limit; the listener narrows it again for the new text.
			mText.setTextLimit(mByteLimit);
		}
		mText.setText(str);
	}
	
	protected String doGetValue(){
		return mText.getText();
	}
	
	/**
	 * Created after the label and the text, so it takes the third cell of the row.
	 */
	private void createEditorButton() {
		if(mFormToolkit != null){
			mButton = mFormToolkit.createButton(mParent, "...", SWT.DOWN);
		}else{
			mButton = new Button(mParent, SWT.DOWN);
			mButton.setText("...");
		}
		mButton.addSelectionListener(getButtonselectionListener());
		GridData gridData = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		mButton.setLayoutData(gridData);
	}
	
	protected abstract void storeChangedValue(String stringValue);
	
	/**
	 * "%greeting;Hello" sets the key "%greeting" and shows "Hello"; "Hello" clears the key; null
	 * shows empty text and leaves the key unchanged.
	 */
	public void setValue(String value) {
		String label = "";
		if(value != null){
			label = value.toString();
			if(label.startsWith("%")){
				int idx = label.indexOf(";");
				if(idx > -1){
					mResourceKey = label.substring(0, idx);
					label = label.substring(idx + 1);
				}
			}else{
				mResourceKey = null;
			}
		}
		doSetValue(label);
	}

	public String getValue() {
		if(mResourceKey != null){

			// Same "key;text" format that `setValue` parses.
			return mResourceKey + ";" + doGetValue();
		}
		return doGetValue();
	}
	
	private SelectionListener getButtonselectionListener() {
		return new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				String result = openDialogBox();
				if(result != null){
					// The result is stored first; applying it through `setValue` then triggers the
					// modify listener, which stores `getValue()` again.
					storeChangedValue(result);
					setValue(result);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}};
	}
	
	/**
	 * Returns the dialog result only on OK, and null on cancel or when the dialog cannot be
	 * created; `mShowingDialog` is true only while this method runs.
	 */
	String openDialogBox() {
		mShowingDialog = true;
		try {
			ResourceBundleStringPropertyDialog dialog;
			try {
				dialog = new ResourceBundleStringPropertyDialog(Display
						.getDefault().getActiveShell(),
						mTranslationKeyProvider, mDocumentNameProvider
								.getDocumentName(), mResourceKey, true);
			} catch (CoreException e) {
				CommonPlugin.errorMessage(getClass(), Display.getDefault()
						.getActiveShell(), Messages
						.getString("ResourceBundleStringPropertyCellEditor.ERROR_MESSAGE_TITLE"), e.getLocalizedMessage(), e.getStatus());
				return null;
			}
			if (dialog.open() == Dialog.OK) {
				return dialog.getDialogResult();
			}
			return null;
		} finally {
			mShowingDialog = false;
		}
	}
	
	private void createEditorLabel(String labelText) {
		Label label = null;
		if(mFormToolkit != null){
			label = mFormToolkit.createLabel(mParent, labelText, SWT.NONE);
		}else{
			label = new Label(mParent, SWT.NONE);
			label.setText(labelText);
		}
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1,1);
		// A fixed width hint keeps the labels of stacked editors the same width.
		layoutData.widthHint = 200;
		label.setLayoutData(layoutData);
	}

}
