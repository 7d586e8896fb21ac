package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the dialogs that edit the items of a list field in the default language and in the
 * translations of the model. mTranslations maps a locale to its labels, null standing for the
 * default language; the labels of a translation are read from the model's translation file when
 * first needed and written back to it by {@link #saveLanguage(Locale, IProgressMonitor)}.
 */
public abstract class AbstractListItemDialog extends Dialog {

	/** Name of the model whose translation files hold the translated items. */
	protected final DocumentName mModelName;

	/** Hands out resource keys not yet used in the model. */
	protected final IResourceBundleStringEditorHelper mTranslationKeyProvider;

	/** Labels per language, null for the default language. */
	protected final Map<Locale, InternationalLabelList> mTranslations = new LinkedHashMap<Locale, InternationalLabelList>();

	/** Languages whose translation file exists but could not be read. */
	private final Set<Locale> mUnreadableTranslations = new HashSet<Locale>();

	/** Languages the model has translations for. */
	protected final List<Locale> mAvailableTranslations;

	/** Language currently shown, null for the default language. */
	protected Locale mCurrentLanguage;

	/** Language selection, created by the subclasses. */
	protected Combo mLanguageSelection;

	/** Status line with the progress of saving, created by the subclasses that show one. */
	protected StatusLineManager mStatusLine;

	protected AbstractListItemDialog(Shell parentShell, DocumentName modelName,
			IResourceBundleStringEditorHelper translationKeyProvider) {
		super(parentShell);
		mModelName = modelName;
		mTranslationKeyProvider = translationKeyProvider;
		mAvailableTranslations = readAvailableTranslations();
	}

	/**
	 * Without a model name or key provider, or when the lookup fails, there are no translations.
	 */
	private List<Locale> readAvailableTranslations() {
		List<Locale> result = new ArrayList<Locale>();
		if (mModelName != null && mTranslationKeyProvider != null) {
			try {
				List<Locale> translations = mTranslationKeyProvider.getAvailableTranslations(mModelName);
				if (translations != null) {
					result.addAll(translations);
				}
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "Error reading the translations of " + mModelName, e);
			}
		}
		return result;
	}

	/**
	 * The list items as edited in the dialog.
	 */
	public abstract List<IDialogListItems.ListItem> getListItems();

	/**
	 * Sets the items to edit and the language shown first (null for the default language).
	 */
	public abstract void setListItems(List<IDialogListItems.ListItem> listItems, Locale defaultLanguage);

	/**
	 * A resource key not used in the model yet; each call gives another one.
	 */
	protected String formatResourceKey() {
		return mTranslationKeyProvider.getFreeTranslationResourceKey();
	}

	/**
	 * The labels of the language, never null. The labels of a translation are read from the
	 * model's translation file on first use and follow the order of the default labels: a key the
	 * file lacks gets an empty text, a default label without key is taken over as it is.
	 */
	protected InternationalLabelList getLabelsFor(Locale locale) {
		InternationalLabelList result = mTranslations.get(locale);
		if (result != null) {
			return result;
		}
		result = new InternationalLabelList();
		if (locale != null) {
			InternationalLabelList fileLabels = readTranslation(locale);
			InternationalLabelList defaultLabels = mTranslations.get(null);
			if (defaultLabels != null) {
				for (InternationalLabel label : defaultLabels) {
					String key = label.getResourceKey();
					if (key == null) {
						result.add(new InternationalLabel(null, label.getDefaultValue()));
					} else {
						InternationalLabel translated = fileLabels.findLabelKey(key);
						result.add(new InternationalLabel(key, translated == null ? "" : translated.getDefaultValue()));
					}
				}
			}
		}
		mTranslations.put(locale, result);
		return result;
	}

	/**
	 * All labels of the model's translation file for the locale; empty if there is none.
	 */
	private InternationalLabelList readTranslation(Locale locale) {
		InternationalLabelList result = new InternationalLabelList();
		if (mModelName == null) {
			return result;
		}
		IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(mModelName, locale);
		if (file.exists()) {
			try {
				result.load(CommonPlugin.getInstance().readResourceBundle(file, locale));
			} catch (CoreException | IOException e) {
				mUnreadableTranslations.add(locale);
				CommonPlugin.logError(getClass(), "Error reading " + file.getFullPath(), e);
			}
		}
		return result;
	}

	/**
	 * Writes the labels of the language into the model's translation file, keeping the file's
	 * other entries. Labels without resource key are not written. The monitor may be null.
	 */
	protected void saveLanguage(Locale language, IProgressMonitor monitor) throws IOException, CoreException {
		if (language == null || mModelName == null) {
			return;
		}
		InternationalLabelList labels = getLabelsFor(language);
		if (mUnreadableTranslations.contains(language)) {
			throw new IOException("The translation file for " + language + " of " + mModelName + " could not be read");
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (InternationalLabel label : labels) {
			if (label.getResourceKey() != null) {
				values.put(label.getResourceKey(), label.getDefaultValue());
			}
		}
		if (values.isEmpty()) {
			return;
		}
		IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(mModelName, language);
		CommonPlugin.getInstance().updateTranslationFile(monitor, file, values);
	}
}
