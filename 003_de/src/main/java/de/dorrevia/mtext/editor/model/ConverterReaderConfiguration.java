/*
 * Holds the options a converter reader consults while turning source documents into mtext. Field
 * names map to mtext variable names through an explicit mapping, upper-casing and an optional
 * "MT-" prefix, and preset field values can be queried by name. Font families are checked against
 * the editor fonts of the reader configuration. The remaining members are plain settings with
 * defaults, such as the base folder, section properties, first-paragraph handling, the hyphenation
 * locale and a callback.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.FolderName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public abstract class ConverterReaderConfiguration
{
	/**
	 * Holds field-to-variable entries copied from a Properties; mapFieldName reads the values as
	 * Strings.
	 */
	private final HashMap mFieldVariableMap = new HashMap();
	private final Properties mFieldValues = new Properties();
	private GlobalSettings mGlobalSettings;
	private MTextDocumentReaderConfiguration mConfig;
	private boolean mUseVariablePrefix;
	/**
	 * Defaults to the "Demo" project folder; setBase keeps it non-null.
	 */
	private FolderName mBase = FolderName.fromProjectName("Demo");
	private boolean mApplySectionProperties = true;
	private boolean mIgnoreFirstParagraph=false;
	private boolean mIngoreUnkonwnFonts;
	private Locale mHyphenationLocale;
	private ConverterReaderCallback mCallback;
	
	public ConverterReaderConfiguration(GlobalSettings globalSettings, MTextDocumentReaderConfiguration config)
	{
		mGlobalSettings = globalSettings;
		mConfig = config;
	}
	
	public VariableName mapFieldName(String field)
	{
		// Without a mapping the field is upper-cased: field "date" becomes "DATE", then "MT-DATE"
		// when the prefix is enabled and no preset value exists for "date", and finally
		// "*MT-DATE".
		String variableName = (String)mFieldVariableMap.get(field);
		if (variableName == null)
			variableName = field.toUpperCase();

		// The prefix test looks at preset field values, not at the mapping, so a preset field
		// keeps its unprefixed name.
		if (mUseVariablePrefix && ! mFieldValues.containsKey(field))
			variableName = "MT-" + variableName;
		
		return VariableName.newVariableName("*" + variableName, "");
	}
	
	public Iterator getPresetFields()
	{
		return mFieldValues.keySet().iterator();
	}
	
	public String getFieldValue(String fieldName)
	{
		return mFieldValues.getProperty(fieldName, "");
	}
	
	public boolean containsFieldValue(String fieldName)
	{
		return mFieldValues.containsKey(fieldName);
	}
	
	public void setFieldValues(Properties properties)
	{
		// Replaces the previous contents; a null argument just clears them.
		mFieldValues.clear();
		if (properties != null)
			mFieldValues.putAll(properties);
	}
	
	public void setFieldMapping(Properties properties)
	{
		mFieldVariableMap.clear();
		if (properties != null)
			mFieldVariableMap.putAll(properties);
	}
	
	public boolean containsFieldMapping(String fieldName)
	{
		return mFieldVariableMap.containsKey(fieldName);
	}
	
	public String mapFontName(String fontFamily)
	{
		if (mConfig != null)
		{
			// An unmapped family is checked under its own name.
			String mtextFontName = mConfig.findMTextFontName(fontFamily);
			if (mtextFontName == null)
				mtextFontName = fontFamily;
			
			// The editor font list comes from the reader configuration's global settings, not from
			// mGlobalSettings.
			String[] editorFonts = mConfig.getGlobalSettings().getAvailableEditorFonts();
			for (String font : editorFonts)
			{
				if (font.equals(mtextFontName))
					return mtextFontName;
			}
			
			// When the font is not among the editor fonts, the result is null if unknown fonts are
			// ignored, and otherwise the original family rather than the mapped name.
			return mIngoreUnkonwnFonts ? null : fontFamily;
		}
		else
			return fontFamily;
	}
	
	public GlobalSettings getGlobalSettings()
	{
		return mGlobalSettings;
	}
	
	public void setGlobalSettings(GlobalSettings globalSettings)
	{
		mGlobalSettings = globalSettings;
	}

	public MTextDocumentReaderConfiguration getMTextDocumentReaderConfiguration()
	{
		return mConfig;
	}
	
	/**
	 * This overload replaces the reader configuration used by mapFontName, not the global
	 * settings.
	 */
	public void setGlobalSettings(MTextDocumentReaderConfiguration config)
	{
		mConfig = config;
	}

	public boolean isVariableUsePrefix()
	{
		return mUseVariablePrefix;
	}

	public void setVariableUsePrefix(boolean variableUsePrefix)
	{
		mUseVariablePrefix = variableUsePrefix;
	}
	
	public FolderName getBase()
	{
		return mBase;
	}

	public void setBase(FolderName base)
	{
		if (base == null)
			throw new NullPointerException();
		mBase = base;
	}

	public boolean isApplySectionProperties()
	{
		return mApplySectionProperties;
	}

	public void setApplySectionProperties(boolean applySectionProperties)
	{
		mApplySectionProperties = applySectionProperties;
	}

	public Locale getHyphenationLocale()
	{
		return mHyphenationLocale;
	}

	public void setHyphenationLocale(Locale hyphenationLocale)
	{
		mHyphenationLocale = hyphenationLocale;
	}

	public boolean isIgnoreFirstParagraph()
	{
		return mIgnoreFirstParagraph;
	}

	public void setIgnoreFirstParagraph(boolean ignoreFirstParagraph)
	{
		mIgnoreFirstParagraph = ignoreFirstParagraph;
	}

	public boolean isIngoreUnkonwnFonts()
	{
		return mIngoreUnkonwnFonts;
	}

	public void setIngoreUnkonwnFonts(boolean ingoreUnkonwnFonts)
	{
		mIngoreUnkonwnFonts = ingoreUnkonwnFonts;
	}

	public ConverterReaderCallback getCallback()
	{
		return mCallback;
	}

	public void setCallback(ConverterReaderCallback callback)
	{
		mCallback = callback;
	}
}
