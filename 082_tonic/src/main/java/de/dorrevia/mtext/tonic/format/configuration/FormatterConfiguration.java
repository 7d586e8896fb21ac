/*
 * Mutable holder of formatter switches and defaults: feature flags, the default language, output
 * paging, page-layout image settings and default escape options. Only the default language is
 * given at construction; the rest is filled in through setters. FormatterConfigurationFacade reads
 * these values by delegating to the getters on each call.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;

/**
 * Stores the configuration for the main formatter processing.
 */
public class FormatterConfiguration implements Configuration {

	/**
	 * Explicit defaults are off for formatter symbols, accessibility, preview and end-user editor
	 * mode, on for comb fields, and paged output.
	 */
	private boolean mIsRenderFormatterSymbols = false;
	private boolean mIsAccessibilityEnabled = false;
	private boolean mIsPreviewMode = false;
	private Language mDefaultLanguage;
	/**
	 * Fields without an initializer take Java defaults: responsive page mode, editor mode and
	 * section index start false, and mDrawPageLayout and mDefaultEscapeOptions start null until
	 * their setters run.
	 */
	private boolean mResponsivePageMode;
	private boolean mEditorMode;
	private boolean mEndUsersEditorMode = false;
	private boolean mDrawCombFields = true;
	private boolean mIncludeSectionIndex;
	private OutputPaging mOutputPaging = OutputPaging.PAGED;
	private PageLayoutImageConfiguration mDrawPageLayout;
	private EscapeOptions mDefaultEscapeOptions;



	public FormatterConfiguration(Language defaultLanguage) {
		mDefaultLanguage = defaultLanguage;
	}

	public boolean isRenderFormatterSymbols() {
		return mIsRenderFormatterSymbols;
	}

	public void setRenderFormatterSymbols(boolean isRenderFormatterSymbols) {
		mIsRenderFormatterSymbols = isRenderFormatterSymbols;
	}

	public boolean isAccessibilityEnabled() {
		return mIsAccessibilityEnabled;
	}

	public void setIsAccessibilityEnabled(boolean isAccessibilityEnabled) {
		mIsAccessibilityEnabled = isAccessibilityEnabled;
	}

	public boolean isPreviewMode() {
		return mIsPreviewMode;
	}

	public void setPreviewMode(boolean isPreviewMode) {
		mIsPreviewMode = isPreviewMode;
	}

	public Language getDefaultLanguage() {
		return mDefaultLanguage;
	}

	public void setDefaultLanguage(Language defaultLanguage) {
		mDefaultLanguage = defaultLanguage;
	}

	public boolean isResponsivePageMode() {
		return mResponsivePageMode;
	}

	public void setResponsivePageMode(boolean responsivePageMode) {
		mResponsivePageMode = responsivePageMode;
	}

	public boolean isEditorMode() {
		return mEditorMode;
	}

	public void setEditorMode(boolean editorMode) {
		mEditorMode = editorMode;
	}

	public boolean isEndUsersEditorMode() {
		return mEndUsersEditorMode;
	}

	public void setEndUsersEditorMode(boolean endUsersEditorMode) {
		mEndUsersEditorMode = endUsersEditorMode;
	}

	public boolean isDrawCombFields() {
		return mDrawCombFields;
	}

	public void setDrawCombFields(boolean drawCombFields) {
		mDrawCombFields = drawCombFields;
	}

	public void setIncludeSectionIndex(boolean includeSectionIndex) {
		mIncludeSectionIndex = includeSectionIndex;
	}
	public boolean isIncludeSectionIndex() {
		return mIncludeSectionIndex;
	}

	public OutputPaging getOutputPaging() {
		return mOutputPaging;
	}
	public void setOutputPaging(OutputPaging outputPaging) {
		mOutputPaging = outputPaging;
	}

	/**
	 * Despite the is-prefix this returns the layout image configuration object itself, which is
	 * null if setDrawPageLayout was never called.
	 */
	public PageLayoutImageConfiguration isDrawPageLayout() {
		return mDrawPageLayout;
	}

	public void setDrawPageLayout(PageLayoutImageConfiguration drawPageLayout) {
		mDrawPageLayout = drawPageLayout;
	}

	public EscapeOptions getDefaultEscapeOptions() {
		return mDefaultEscapeOptions;
	}

	public void setDefaultEscapeOptions(EscapeOptions defaultEscapeOptions) {
		mDefaultEscapeOptions = defaultEscapeOptions;
	}

}
