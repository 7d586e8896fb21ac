/*
 * Supplies auto-correction settings per language from the formatter configuration, caching each
 * result in a map keyed by Language. getConfig returns a cached entry or builds one through
 * readConfiguration, which picks the best-matching locale and walks its correction tree
 * depth-first. When the resource provider reports changes, a listener empties the cache so the
 * next lookup reads the configuration again; reset does the same on demand.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.config.AutoCorrectionConfiguration;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.AbstractResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceChanger;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.config.ResourceProviderFormatterConfigurationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.controller.AutoCorrectionConfig;
import de.dorrevia.mtext.tonic.editor.controller.AutoCorrectionConfigProvider;

import java.util.HashMap;
import java.util.Locale;

public class WorkspaceAutoCorrectionConfigProvider implements AutoCorrectionConfigProvider {
	/**
	 * Values may be null, and a null entry is not re-read until the map is cleared.
	 */
	private final HashMap<Language, AutoCorrectionConfig> mConfigs = new HashMap<>();

	private final ResourceProviderFormatterConfigurationProvider mConfigurationProvider;

	public WorkspaceAutoCorrectionConfigProvider(ResourceProviderFormatterConfigurationProvider configurationProvider) {
		this.mConfigurationProvider = configurationProvider;
		IResourceProvider resourceProvider = configurationProvider.getResourceProvider();
		// Without a change-reporting provider, only reset empties the cache.
		if (resourceProvider instanceof IResourceChanger) {
			((IResourceChanger) resourceProvider).addResourceChangeListener(
					new AbstractResourceChangeListener() {
						@Override
						public void resourceChanged(DocumentName resourceName) {
							// Changes to other resources leave the cache intact.
							if ("mtext.conf.xml".equals(resourceName.getName())) {
								mConfigs.clear();
							}
						}

						@Override
						public void resourceCacheInvalidated() {
							mConfigs.clear();
						}
					}
			);
		}
	}

	@Override
	public AutoCorrectionConfig getConfig(Language language) {
		// containsKey is used instead of a null check on get, so cached null results are also
		// returned without a new read.
		if (mConfigs.containsKey(language)) {
			return mConfigs.get(language);
		}
		FormatterConfiguration formatterConfiguration = null;
		try {
			// A ConfigurationException leaves the configuration null, and that null result is then
			// cached.
			formatterConfiguration = mConfigurationProvider.getFormatterConfiguration();
		} catch (ConfigurationException ex) {
			// ignore
		}
		AutoCorrectionConfig result = null;
		if (formatterConfiguration instanceof AutoCorrectionConfiguration) {
			AutoCorrectionConfiguration autoCorrectionConfiguration = (AutoCorrectionConfiguration) formatterConfiguration;
			result = readConfiguration(language, autoCorrectionConfiguration);
		}
		mConfigs.put(language, result);
		return result;
	}

	public void reset() {
		mConfigs.clear();
	}

	public static AutoCorrectionConfig readConfiguration(Language language,
			AutoCorrectionConfiguration autoCorrectionConfiguration) {
		AutoCorrectionConfig result = null;

		// Tries the full locale, then language and country, then language alone; null remains only
		// if all three miss.
		Locale locale = new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
		AutoCorrectionRecord.AutoCorrectionsRoot config = autoCorrectionConfiguration.getCorrections(locale);
		if (config == null) {
			locale = new Locale(language.getLanguage(), language.getCountry());
			config = autoCorrectionConfiguration.getCorrections(locale);
			if (config == null) {
				locale = new Locale(language.getLanguage());
				config = autoCorrectionConfiguration.getCorrections(locale);
			}
		}
		if (config != null) {
			result = new AutoCorrectionConfig(language);
			StringBuilder original = new StringBuilder();
			// The builder holds the characters on the path from the root to the current node.
			walkNode(config, original, result);
			if (config.getSingleQuoteStart() != null && config.getSingleQuoteEnd() != null) {
				result.addTypoQuotes('\'', config.getSingleQuoteStart(), config.getSingleQuoteEnd());
			}
			if (config.getTypoQuoteStart() != null && config.getTypoQuoteEnd() != null) {
				result.addTypoQuotes('"', config.getTypoQuoteStart(), config.getTypoQuoteEnd());
			}
		}
		return result;
	}

	private static void walkNode(AutoCorrectionRecord.AutoCorrectionsNode current, StringBuilder currentOriginal,
			AutoCorrectionConfig result) {
		current.forEach(
				(ch, n) -> {
					// Any node with a replacement contributes its path: children 'a' then 'b',
					// with a replacement on 'b', add "ab".
					currentOriginal.append(ch);
					if (n.getReplacement() != null) {
						result.addReversedCorrection(currentOriginal.toString(), n.getReplacement());
					}
					walkNode(n, currentOriginal, result);
					// Dropping the character after the subtree lets siblings start from the same
					// prefix.
					currentOriginal.setLength(currentOriginal.length() - 1);
				}
		);
	}
}
