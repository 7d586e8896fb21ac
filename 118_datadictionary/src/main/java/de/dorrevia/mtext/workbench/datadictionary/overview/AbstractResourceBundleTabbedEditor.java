/*
 * Builds a labelled SWT tab folder that edits one text value: the first tab holds the default
 * value and each further tab holds its translation for one locale of the current document.
 * `initTabContent` fills `mLanguages` from the helper's default value and from each locale's
 * translation resource bundle, and `createStringEditor` then builds one multi-line text tab per
 * entry. Editing the default tab passes `getValue()` to `storeChangedValue`. Editing any other tab
 * first makes sure a resource key exists and then writes the text into that locale's property
 * file. `resetValues` disposes the folder and rebuilds it from the stored data.
 */
package de.dorrevia.mtext.workbench.datadictionary.overview;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.IDocumentNameProvider;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog.LanguageValue;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog.LanguageValueComparator;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractResourceBundleTabbedEditor
{
	
	/**
	 * Separator between the parts of `Locale.toString()`, used by `cutLocaleVariant`.
	 */
	private static final String	LOCALE_DIVIDER	= "_";
	IResourceBundleStringEditorHelper mTranslationKeyProvider;
	ResourceBundleStringPropertyDialog mDialog;
	IDocumentNameProvider			mDocumentNameProvider;
	Composite						mParent;
	Button							mButton;
	String							mValue;
	/**
	 * Translation key that is shared by all tabs and prefixes `getValue()`; it is parsed from the
	 * default value, or obtained from the helper on the first edit of a translation tab.
	 */
	String							mResourceKey;
	boolean							mShowingDialog;

	FormToolkit						mFormToolkit;

	
	private TabFolder mTabFolder;
	
	/**
	 * One entry per tab in tab order; `setDefaultValue`, `getDefaultValue` and the tab-0 listener
	 * branch treat index 0 as the default entry.
	 */
	private LanguageValue[] mLanguages;

	/**
	 * Number of translations plus one for the default entry; it sizes both `mLanguages` and the
	 * tab array.
	 */
	private int mTabCount;
	/**
	 * Kept so that `resetValues` can rebuild the editor with the same style.
	 */
	private int mStyle;

	/**
	 * @param parent
	 *            the SWT composite to place the editor under
	 * @param style
	 *            the style bits, kept for rebuilding the tab folder
	 */
	public AbstractResourceBundleTabbedEditor(Composite parent, int style,
			IResourceBundleStringEditorHelper provider,
			String editorLabelText,
			IDocumentNameProvider docNameProvider,
			FormToolkit formToolkit
			){
		mTranslationKeyProvider = provider;
		mDocumentNameProvider = docNameProvider;
		mFormToolkit = formToolkit;
		mParent = parent;
		mStyle = style;
		// The label is created before the tab folder, so it comes first among the parent's
		// children.
		createEditorLabel(editorLabelText);
		createStringEditor(style);
	}

	private Composite getParent(){
		return mParent;
	}
	private void createEditorLabel(String labelText) {
		if(mFormToolkit != null){
			mFormToolkit.createLabel(mParent, labelText);
		}else{
			Label label = new Label(mParent, SWT.NONE);
			label.setText(labelText);
		}
	}
	
	protected abstract void storeChangedValue(String stringValue);
	
	private void initTabContent() throws CoreException{
		List<Locale> languages = CommonPlugin.getInstance().getAllTranslations(mDocumentNameProvider.getDocumentName());
		mTabCount = languages.size() + 1;
		mLanguages = new LanguageValue[mTabCount];
		
		// `InternationalLabel` splits the helper's stored value into a resource key and a default
		// text.
		InternationalLabel defaultValue = new InternationalLabel(mTranslationKeyProvider.getDefaultLanguageValue()); 
		mLanguages[0] = new LanguageValue(null, defaultValue.getDefaultValue());
		mResourceKey = defaultValue.getResourceKey();
		
		for (int i = 0; i < languages.size(); i++) {
			ResourceBundle bundle = CommonPlugin.getInstance().getTranslationResourceBundle(mDocumentNameProvider.getDocumentName(), languages.get(i), false);
			
			// The tab stays empty when there is no bundle, no key, or the key is missing from the
			// bundle.
			String value = "";
			
			if(bundle != null && mResourceKey != null && mResourceKey.length() > 0){
				try{
					value = bundle.getString(mResourceKey);
				}catch(MissingResourceException e){
					// do nothing
				}
			}
			
			// Offset by one because slot 0 holds the default entry.
			mLanguages[i + 1] = new LanguageValue(languages.get(i), value);
			
		}
		
		// sort languages
		Arrays.sort(mLanguages, new LanguageValueComparator());
	}
	
	protected void createStringEditor(int style) {
		try {
			// This must run before the widgets are built because it sets `mTabCount` and
			// `mLanguages`; if it throws a `CoreException`, no tab folder is created and the error
			// is only logged.
			initTabContent();
			mTabFolder = new TabFolder(getParent(), SWT.TOP);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.heightHint = 100;
			mTabFolder.setLayoutData(gd);
			
			TabItem[] tabList = new TabItem[mTabCount];
			for(int i=0;i<mTabCount;i++){
				tabList[i] = new TabItem(mTabFolder, SWT.NONE, i);
				
				Locale locale = mLanguages[i].getLanguage();
				if(locale != null){
					tabList[i].setText(locale.getDisplayName());
					// The flag image is an OS resource, so it is disposed together with its tab;
					// tabs without a flag get a null image and no listener.
					final Image image = getLanguageImage(locale);
					tabList[i].setImage(image);
					if(image != null){
						tabList[i].addDisposeListener(new DisposeListener(){
							public void widgetDisposed(DisposeEvent e) {
								image.dispose();
							}});
					}
				}else{
					tabList[i].setText(Messages.getString("ResourceBundleStringPropertyDialog.DefaultLanguageCaption"));
				}

				Composite comp = new Composite(tabList[i].getParent(), SWT.NONE);
				comp.setLayout(new GridLayout());
				GridData gd1 = new GridData(GridData.FILL_BOTH);
				comp.setLayoutData(gd1);
				
				final Text text = new Text(comp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
				GridData gridData = new GridData(GridData.FILL_BOTH);
				gridData.widthHint = 20;
				text.setLayoutData(gridData);
				String languageValue = mLanguages[i].getValue();
				// A null value shows as empty text.
				text.setText(languageValue != null ? languageValue : "");
				
				// The loop index is copied into a final local so the anonymous listener can
				// capture it.
				final int index = i;
				text.addModifyListener(new ModifyListener(){
					final int tabIndex = index;
					// Each listener binds to the entry that was created for its tab, and
					// `resetValues` rebuilds the listeners along with the entries.
					final LanguageValue languageValue =	mLanguages[tabIndex];
					public void modifyText(ModifyEvent e) {
						if(tabIndex == 0){
							setDefaultValue(text.getText());
							storeChangedValue(getValue());
						}else{
							// full resourcekey has not been decided
							if(mResourceKey == null || mResourceKey.length() == 0){
								// The key is assigned only once, on the first translation edit;
								// storing `getValue()` straight away makes the stored default
								// carry the new key, for example key K and default Hi give "K;Hi".
								mResourceKey = mTranslationKeyProvider.getFreeTranslationResourceKey();
								
								// create textResource
								String defaultValue = getValue();
								storeChangedValue(defaultValue);
							}
							IFile file = getPropertyFile(languageValue.getLanguage());
							try {
									// Only this one key is written, with the tab's current text,
									// into that locale's property file.
									CommonPlugin.getInstance().updateTranslationFile(new NullProgressMonitor(), file, Collections.singletonMap(mResourceKey, text.getText()));
								} catch (CoreException exc) {
									CommonPlugin.logError(getClass(), "Error saving property files", exc);
									CommonPlugin.errorMessage(getClass(), Display.getDefault().getActiveShell(), Messages.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"), exc.getLocalizedMessage());
									// On a save failure the error is logged and shown in a dialog,
									// and the edit stays in the text widget only.
									return;
								} catch (IOException exc) {
									CommonPlugin.logError(getClass(), "Error saving property files", exc);
									CommonPlugin.errorMessage(getClass(), Display.getDefault().getActiveShell(), Messages.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"), exc.getLocalizedMessage());
									return;
								}
						}
					}});
				
				tabList[i].setControl(comp);
			}
		} catch (CoreException e) {
			DataDictionaryClassic.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Resolves the property file that belongs to the current document and the given locale.
	 */
	private IFile getPropertyFile(Locale language) {
		return CommonPlugin.getInstance().getTranslationPropertyFile(
				mDocumentNameProvider.getDocumentName(),
				language);
	}

	/**
	 * Loads the flag image for the locale with its variant removed, for example de_DE_POSIX looks
	 * up flag_de_DE.gif; returns null when no such resource exists, and closes the stream even if
	 * the `Image` constructor throws.
	 */
	private Image getLanguageImage(Locale locale){
		
    	String localeShort = cutLocaleVariant(locale.toString());
    	
    	InputStream is =  Editor.class.getResourceAsStream("/de/dorrevia/mtext/editor/ui/resource/flag_" + localeShort + ".gif");
		if (is != null) 
		{
			try {
				return new Image(Display.getDefault(), is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		else
			return null;
	}
	
	/**
	 * Cuts the string at its last divider only when there are at least two dividers: "de_DE_POSIX"
	 * becomes "de_DE", while "de_DE" and "de" stay unchanged.
	 */
	private String cutLocaleVariant(String locale){
		int lastDivider = locale.lastIndexOf(LOCALE_DIVIDER);
		if(lastDivider > locale.indexOf(LOCALE_DIVIDER)){
			return locale.substring(0, lastDivider);
		}else{
			return locale;
		}
	}
	
	/**
	 * Joins the key and the default text with ';', for example K and Hi give "K;Hi"; without a key
	 * only the default text is returned, which is null if the tab content was never initialised.
	 */
	public String getValue() {
		if(mResourceKey != null){
			return mResourceKey + ';' + getDefaultValue();
		}
		return getDefaultValue();
	}

	protected void setDefaultValue(String value ) {
		// Assumes `initTabContent` has succeeded; `mLanguages` is not checked here.
		mLanguages[0].setValue(value);
	}
	
	protected String getDefaultValue(){
		// Null guard for the case where `initTabContent` failed before `mLanguages` was assigned.
		return mLanguages != null ? mLanguages[0].getValue() : null;
	}
	
	protected void resetValues(){
		// The selected tab is read before disposal so the same index can be selected again after
		// the rebuild.
		int selection = mTabFolder != null && !mTabFolder.isDisposed() ? mTabFolder.getSelectionIndex() : 0;
		if(mTabFolder != null) mTabFolder.dispose();
		// The rebuild reads all values again from the helper and the bundles; the new folder is
		// added as the parent's last child, and the label is not recreated.
		createStringEditor(mStyle);
		if(mTabFolder != null && !mTabFolder.isDisposed()) mTabFolder.setSelection(selection);
		// Re-layout so the parent places the newly created folder.
		getParent().layout();
	}
}
