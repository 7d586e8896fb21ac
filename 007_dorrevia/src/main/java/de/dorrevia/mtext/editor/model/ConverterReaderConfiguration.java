/*
 * Holds settings for converting external documents into MText. These cover field-to-variable
 * mapping, preset field values, font mapping against the editor fonts, and flags for prefixes,
 * section properties, the first paragraph, unknown fonts, hyphenation and a callback. mapFieldName
 * combines the mapping table, the preset values and the prefix flag. mapFontName combines the
 * reader configuration with the unknown-font flag. The remaining members are plain accessors.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.FolderName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public abstract class ConverterReaderConfiguration {
	/**
	 * Keys are field names and values are variable names; mapFieldName casts each value to String.
	 */
	private final HashMap mFieldVariableMap = new HashMap();
	
	private final Properties mFieldValues = new Properties();
	
	private GlobalSettings mGlobalSettings;
	
	private MTextDocumentReaderConfiguration mConfig;
	
	private boolean mUseVariablePrefix;
	
	/**
	 * The default base folder comes from the project name "Demo"; setBase refuses null, so getBase
	 * never returns null.
	 */
	private FolderName mBase = FolderName.fromProjectName("Demo");
	
	private boolean mApplySectionProperties = true;
	
	private boolean mIgnoreFirstParagraph = false;
	
	private boolean mIngoreUnkonwnFonts;
	
	private Locale mHyphenationLocale;
	
	private ConverterReaderCallback mCallback;

	public ConverterReaderConfiguration(GlobalSettings globalSettings, MTextDocumentReaderConfiguration config) {
		mGlobalSettings = globalSettings;
		mConfig = config;
	}

	/**
	 * Worked example: if field "name" is unmapped, it becomes "NAME"; with the prefix flag on and
	 * no preset value, it becomes "MT-NAME". The result is then the variable "*MT-NAME" with an
	 * empty index. Fields that have a preset value never get the prefix.
	 */
	public VariableName mapFieldName(String field) {
		String variableName = (String)mFieldVariableMap.get(field);
		if (variableName == null)
			variableName = field.toUpperCase();
		
		if (mUseVariablePrefix && !mFieldValues.containsKey(field))
			variableName = "MT-" + variableName;

		return VariableName.newVariableName("*" + variableName, "");
	}
	
	public Iterator getPresetFields() {
		return mFieldValues.keySet().iterator();
	}
	
	/**
	 * An absent field yields "", so use containsFieldValue to tell it apart from a field preset to
	 * empty.
	 */
	public String getFieldValue(String fieldName) {
		return mFieldValues.getProperty(fieldName, "");
	}
	
	public boolean containsFieldValue(String fieldName) {
		return mFieldValues.containsKey(fieldName);
	}

	/**
	 * Replaces all preset values, and null leaves none; setFieldMapping below behaves the same for
	 * the mapping table.
	 */
	public void setFieldValues(Properties properties) {
		mFieldValues.clear();
		if (properties != null)
			mFieldValues.putAll(properties);
	}
	
	public void setFieldMapping(Properties properties) {
		mFieldVariableMap.clear();
		if (properties != null)
			mFieldVariableMap.putAll(properties);
	}
	
	public boolean containsFieldMapping(String fieldName) {
		return mFieldVariableMap.containsKey(fieldName);
	}

	/**
	 * With no reader configuration, the family is returned unchanged. Otherwise it is translated,
	 * falling back to the input, and the translated name is accepted only if it equals one of the
	 * editor fonts. When no editor font matches, the result is null if unknown fonts are ignored.
	 * If they are not ignored, the original family is returned, not the translated one.
	 */
	public String mapFontName(String fontFamily) {
		if (mConfig != null) {
			String mtextFontName = mConfig.findMTextFontName(fontFamily);
			if (mtextFontName == null)
				mtextFontName = fontFamily;
			// The editor font list comes from the reader configuration's global settings, not from
			// mGlobalSettings.
			String[] editorFonts = mConfig.getGlobalSettings().getAvailableEditorFonts();
			for (String font: editorFonts)
				if (font.equals(mtextFontName))
					return mtextFontName; 
			return (mIngoreUnkonwnFonts) ? null : fontFamily;
		}
		return fontFamily;
	}
	
	public GlobalSettings getGlobalSettings() {
		return mGlobalSettings;
	}
	
	public void setGlobalSettings(GlobalSettings globalSettings) {
		mGlobalSettings = globalSettings;
	}
	
	public MTextDocumentReaderConfiguration getMTextDocumentReaderConfiguration() {
		return mConfig;
	}

	/**
	 * Despite its name, this overload replaces the reader configuration that
	 * getMTextDocumentReaderConfiguration returns and that mapFontName consults.
	 */
	public void setGlobalSettings(MTextDocumentReaderConfiguration config) {
		mConfig = config;
	}
	
	public boolean isVariableUsePrefix() {
		return mUseVariablePrefix;
	}
	
	public void setVariableUsePrefix(boolean variableUsePrefix) {
		this.mUseVariablePrefix = variableUsePrefix;
	}
	
	public FolderName getBase() {
		return mBase;
	}
	
	public void setBase(FolderName base) {
		if (base == null)
			throw new NullPointerException();
		mBase = base;
	}
	
	public boolean isApplySectionProperties() {
		return mApplySectionProperties;
	}
	
	public void setApplySectionProperties(boolean applySectionProperties) {
		mApplySectionProperties = applySectionProperties;
	}
	
	public Locale getHyphenationLocale() {
		return mHyphenationLocale;
	}
	
	public void setHyphenationLocale(Locale hyphenationLocale) {
		mHyphenationLocale = hyphenationLocale;
	}

	public boolean isIgnoreFirstParagraph() {
		return mIgnoreFirstParagraph;
	}
	
	public void setIgnoreFirstParagraph(boolean ignoreFirstParagraph) {
		this.mIgnoreFirstParagraph = ignoreFirstParagraph;
	}
	
	public boolean isIngoreUnkonwnFonts() {
		return mIngoreUnkonwnFonts;
	}

	public void setIngoreUnkonwnFonts(boolean ingoreUnkonwnFonts) {
		this.mIngoreUnkonwnFonts = ingoreUnkonwnFonts;
	}
	
	public ConverterReaderCallback getCallback() {
		return mCallback;
	}

	public void setCallback(ConverterReaderCallback callback) {
		mCallback = callback;
	}
}
