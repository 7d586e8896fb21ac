/*
 * Read-only front over a FormatterConfiguration plus a Hyphenator. Each getter delegates to the
 * wrapped configuration at call time, so setter changes made later on that configuration show
 * through the facade. The hyphenator is only held and returned.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.resource.hyphenation.Hyphenator;

/**
 * Facade to the formatter configuration.
 */
public class FormatterConfigurationFacade {

	private final FormatterConfiguration mConfiguration;
	private final Hyphenator mHyphenator;

	public FormatterConfigurationFacade(FormatterConfiguration configuration,
	                                    Hyphenator hyphenator) {
		mConfiguration = configuration;
		mHyphenator = hyphenator;

		// LanguageContext is set only here, from the default language at construction; a later
		// setDefaultLanguage on the configuration changes getDefaultLanguage but does not repeat
		// this call.
		LanguageContext.set(configuration.getDefaultLanguage());
	}

	public boolean isRenderFormatterSymbols() {
		return mConfiguration.isRenderFormatterSymbols();
	}

	public boolean isAccessibilityEnabled() {
		return mConfiguration.isAccessibilityEnabled();
	}

	public boolean isPreviewModeEnabled() {
		return mConfiguration.isPreviewMode();
	}

	public Language getDefaultLanguage() {
		return mConfiguration.getDefaultLanguage();
	}

	public Hyphenator getHyphenator() {
		return mHyphenator;
	}

	public boolean isResponsivePageMode() {
		return mConfiguration.isResponsivePageMode();
	}

	public boolean isEditorMode() {
		return mConfiguration.isEditorMode();
	}

	public boolean isEndUsersEditorMode() {
		return mConfiguration.isEndUsersEditorMode();
	}

	public boolean isDrawCombFields() {
		return mConfiguration.isDrawCombFields();
	}

	/**
	 * Returns null when no page-layout image configuration was set on the wrapped configuration.
	 */
	public PageLayoutImageConfiguration getDrawPageLayout() { return mConfiguration.isDrawPageLayout(); }

	public boolean isIncludeSectionIndex() { return mConfiguration.isIncludeSectionIndex(); }

	public OutputPaging getOutputPaging() {
		return mConfiguration.getOutputPaging();
	}

	public EscapeOptions getDefaultEscapeOptions() {
		return mConfiguration.getDefaultEscapeOptions();
	}
}
