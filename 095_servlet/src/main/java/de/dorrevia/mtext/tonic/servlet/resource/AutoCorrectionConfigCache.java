package de.dorrevia.mtext.tonic.servlet.resource;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;
import com.google.web.bindery.autobean.vm.AutoBeanFactorySource;

import de.dorrevia.mtext.config.AutoCorrectionConfiguration;
import de.dorrevia.mtext.config.AutoCorrectionRecord;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.config.ResourceProviderAutoCorrectionConfigurationProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.AutoCorrectionConfigData;
import de.dorrevia.mtext.tonic.resource.AutoCorrectionConfigFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Caches the encoded auto correction configuration for each language and content hash.
 */
public class AutoCorrectionConfigCache {
	private final Cache<CacheKey, String> mConfigs = new Cache<>(32L);
	
	/**
	 * In contrast to the other configurations, the auto correction configuration
	 * can be omitted so a null result of this method is an expected value. 
	 */
	public String getAutoCorrectionConfigData(IResourceProvider resourceProvider, Language language, String contentHash) {
		CacheKey key = new CacheKey(language, contentHash);
		// Only non-null results are ever added, so a hit never returns null. A missing
		// configuration is looked up again on every call.
		if(mConfigs.containsKey(key)) {
			return mConfigs.find(key);
		}
		ResourceProviderAutoCorrectionConfigurationProvider provider = new ResourceProviderAutoCorrectionConfigurationProvider(resourceProvider);
		String result = null;
		try {
			AutoCorrectionConfiguration formatterConfiguration = (AutoCorrectionConfiguration) provider.getFormatterConfiguration(contentHash);
			AutoCorrectionConfigData config = readConfiguration(language, formatterConfiguration);
			if(config != null) {
				final AutoCorrectionConfigFactory beanFactory = AutoBeanFactorySource
						.create(AutoCorrectionConfigFactory.class);
				AutoBean<AutoCorrectionConfigData> bean = beanFactory.create(AutoCorrectionConfigData.class, config);
				result = AutoBeanCodex.encode(bean).getPayload();
				// Without a content hash the result is not cached, so such calls always rebuild
				// it.
				if(contentHash != null) {
					mConfigs.add(key, result);
				}
			}
		} catch (ConfigurationException e) {
		}		
		return result;
	}
	
	private AutoCorrectionConfigDataImpl readConfiguration(Language language, AutoCorrectionConfiguration autoCorrectionConfiguration) {
		AutoCorrectionConfigDataImpl result = null;
		// Lookup falls back from language, country and variant, to language and country, then to
		// language alone.
		Locale locale = new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
		AutoCorrectionRecord.AutoCorrectionsRoot config = autoCorrectionConfiguration.getCorrections(locale);
		if(config == null) {
			locale = new Locale(language.getLanguage(), language.getCountry());
			config = autoCorrectionConfiguration.getCorrections(locale);
			if(config == null) {
				locale = new Locale(language.getLanguage());
				config = autoCorrectionConfiguration.getCorrections(locale);
			}
		}
		if(config != null) {
			result = new AutoCorrectionConfigDataImpl();
			StringBuilder original = new StringBuilder();
			walkNode(config, original, result);
			
			// Quotes are added only when both ends are set. The trigger order ' then " matches the
			// order of the pairs in mTypoQuotes.
			result.addTypoQuote('\'', config.getSingleQuoteStart(), config.getSingleQuoteEnd());
			result.addTypoQuote('\"', config.getTypoQuoteStart(), config.getTypoQuoteEnd());
		}
		
		return result;
	}

	private void walkNode(AutoCorrectionRecord.AutoCorrectionsNode current, StringBuilder currentOriginal, AutoCorrectionConfigDataImpl result) {
		// Depth first walk; currentOriginal holds the characters on the path from the root to n.
		current.forEach((ch, n) -> {
			currentOriginal.append(ch);
			if(n.getReplacement() != null) {
				// the original has to be reversed as we walk the correction tree from the
				// character before the replacement to the start of the replacement
				// but the implementation in AutoCorrectionState and AutoCorrectionConfigData works from the start
				// to the end
				// die Haeuser -> Häuser
				// would be evaluated on the client in the string "... die Haeuse|" with the caret at the end after the "r"
				// and would not recognize the correction when reversed
				result.addReversedCorrection(currentOriginal.toString(), n.getReplacement());
			}
			walkNode(n, currentOriginal, result);
			// Drops the character added for n so the next sibling starts from the parent's path.
			currentOriginal.setLength(currentOriginal.length() -1);
		});
	}
	
	/**
	 * Either field may be null; Objects.hash and Objects.equals accept null.
	 */
	private static class CacheKey {
		private final Language mLanguage;
		private final String mConfigHash;

		CacheKey(Language language, String configHash) {
			super();
			mLanguage = language;
			mConfigHash = configHash;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(mConfigHash, mLanguage);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CacheKey other = (CacheKey) obj;
			return Objects.equals(mConfigHash, other.mConfigHash) && Objects.equals(mLanguage, other.mLanguage);
		}

	}

	private static class AutoCorrectionConfigDataImpl implements AutoCorrectionConfigData {
		/**
		 * Flat list of pairs: an even index holds the original, the following odd index its
		 * replacement.
		 */
		private final List<String> mReplacements = new ArrayList<>();
		/**
		 * Pairs of opening and closing quotes; pair i belongs to trigger character i of
		 * mTypoQuoteTriggers.
		 */
		private final List<String> mTypoQuotes = new ArrayList<>();
		private final StringBuilder mTypoQuoteTriggers = new StringBuilder();
		
		@Override
		public List<String> getReplacements() {
			return mReplacements;
		}

		void addReversedCorrection(String reversedOriginal, String replacement) {
			// The tree path r,e,s,u,e,a,H is reversed to "Haeuser".
			addCorrection(new StringBuilder(reversedOriginal).reverse().toString(), replacement);
		}

		/**
		 * Use {@link #addReversedCorrection(String, String)} if the replacement should
		 * work when editing from right to the left
		 * 
		 * @param original
		 * @param replacement
		 */
		void addCorrection(String original, String replacement) {
			mReplacements.add(original);
			mReplacements.add(replacement);
		}
		
		void addTypoQuote(char trigger, String opening, String closing) {
			if(opening != null && closing != null) {
				mTypoQuoteTriggers.append(trigger);
				mTypoQuotes.add(opening);
				mTypoQuotes.add(closing);
			}
		}

		@Override
		public List<String> getTypoQuotes() {
			return mTypoQuotes;
		}

		@Override
		public String getTypoQuoteTriggers() {
			return mTypoQuoteTriggers.toString();
		}

	}

}
