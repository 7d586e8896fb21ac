/*
 * Base for editors of translatable description strings of data model nodes and node subtypes. A
 * description helper, chosen by the constructor or setInstance, supplies the origin resource name
 * and turns the subclass's value key into a resource bundle key. With no locale, text goes through
 * the subclass's default-language methods. With a locale, text is read from the translation
 * resource bundle and written to the translation property file.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.format.datamapping.DataDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;
import de.dorrevia.mtext.format.datamapping.DataNodeSubtypeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public abstract class DataModelResourceBundleHelper implements IResourceBundleStringEditorHelper {

	/**
	 * Caches the text last read or set. setValue compares against it to detect a change.
	 */
	private String mValue;
	protected DataDescriptionHelper mDataModelNodeDescriptionHelper;
	private Locale mCurrentLocale;

	/**
	 * The locale is taken only when the property object is a Locale; otherwise it stays null,
	 * which selects the default language.
	 */
	public DataModelResourceBundleHelper(DataNodeSubtype subtype, Object currentPropertyObject) {
		setInstance(subtype);
		if (currentPropertyObject instanceof Locale) {
			mCurrentLocale = (Locale) currentPropertyObject;
		}
	}

	public DataModelResourceBundleHelper(IDataModelNodeHolder datamodelnodeholder, Locale currentLocale) {
		setInstance(datamodelnodeholder);
		mCurrentLocale = currentLocale;
	}

	public DataModelResourceBundleHelper(DataModelNodeDescriptionHelper nodeHelper, Locale currentLocale) {
		mDataModelNodeDescriptionHelper = nodeHelper;
		mCurrentLocale = currentLocale;
	}

	public abstract void setDefaultLanguageValue(String value);

	public String getFreeTranslationResourceKey() {
		String resourceBundleKey;
		try {
			// An UnsupportedEncodingException is logged and yields a null key.
			resourceBundleKey = mDataModelNodeDescriptionHelper.getResourceBundleKey(getValueKey());
		} catch (UnsupportedEncodingException e) {
			CommonPlugin.logError(getClass(), "", e);
			return null;
		}
		return resourceBundleKey;
	}

	public abstract String getValueKey();

	/**
	 * Returns null here; subclasses may override it to supply the default-language text.
	 */
	public String getDefaultLanguageValue() {
		return null;
	}

	public void setCurrentLocale(Locale newLocale) {
		mCurrentLocale = newLocale;
		// Clearing the cache means any non-empty text set after a locale switch counts as a
		// change.
		mValue = "";
	}

	public Locale getCurrentLocale() {
		return mCurrentLocale;
	}

	public List<Locale> getAvailableTranslations(DocumentName originName) throws CoreException {
		return CommonPlugin.getInstance().getAvailableTranslations(originName);
	}

	public String getValueDesc() {
		return getValueDesc(getCurrentLocale());
	}

	public String getValueDesc(Locale locale) {
		// The cache is reset first, so if loading the bundle throws CoreException, "" is returned.
		mValue = "";
		if (locale == null) {
			mValue = getDefaultLanguageValue();
		} else {
			try {
				ResourceBundle rb_resource = CommonPlugin.getInstance()
						.getTranslationResourceBundle(getOriginResourceName(), locale, true);
				try {
					// No bundle, or a key missing from it, falls back to the default-language
					// value.
					mValue = (rb_resource != null) ? rb_resource.getString(getFreeTranslationResourceKey())
							: getDefaultLanguageValue();
				} catch (MissingResourceException e) {
					mValue = getDefaultLanguageValue();
				}
			} catch (CoreException e) {
				CommonPlugin.logError(getClass(), "", e);
			}
		}
		return mValue;
	}

	public DocumentName getOriginResourceName() {
		return mDataModelNodeDescriptionHelper.getOriginResourceName();
	}

	public boolean setValue(String newValue) {
		// Writes only when the text differs from the cache. For example, with "Name" cached,
		// setValue("Name") returns false and writes nothing.
		boolean hasValueChanged = !StringUtilities.equals(mValue, newValue);
		if (hasValueChanged) {
			// Written for the current locale before the cache is updated; the two-argument
			// setValue logs its own errors.
			setValue(newValue, getCurrentLocale());
			mValue = newValue;
		}
		return hasValueChanged;
	}

	public void setValue(String newValue, Locale locale) {
		try {
			if (locale == null) {
				setDefaultLanguageValue(newValue);
			} else {
				IFile tlf = CommonPlugin.getInstance().getTranslationPropertyFile(getOriginResourceName(), locale);
				// Only this one key is passed as the update for the translation file of the origin
				// resource and locale.
				CommonPlugin.getInstance().updateTranslationFile(null, tlf,
						Collections.singletonMap(getFreeTranslationResourceKey(), newValue));
			}
		}

		catch (CoreException e) {
			CommonPlugin.logError(getClass(), "", e);
		} catch (IOException e) {
			CommonPlugin.logError(getClass(), "", e);
		}
	}

	/**
	 * Replaces the description helper; the node and subtype overloads pick the matching helper
	 * class.
	 */
	public void setInstance(IDataModelNodeHolder datamodelnodeholder) {
		mDataModelNodeDescriptionHelper = new DataModelNodeDescriptionHelper(datamodelnodeholder);
	}

	public void setInstance(DataNodeSubtype subtype) {
		mDataModelNodeDescriptionHelper = new DataNodeSubtypeDescriptionHelper(subtype);
	}

}
