/*
 * Builds an auto-correction configuration on top of the formatter configuration: the base parser
 * does its work first, and then the first auto_correction element of the parsed document is read.
 * Each language element below it resolves its locale attribute to a Locale. The typographical
 * quote pair, single quote pair and string replacements found under it are then stored for that
 * locale in one AutoCorrectionRecord. The record is attached to the configuration that the base
 * parse returned.
 */
package de.dorrevia.mtext.config;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.util.Locale;

import javax.xml.transform.Source;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser of an specific document type specific formatter configuration file.
 * Specialisation for auto correction rules in addition to the formatter configuration.
 */
public class AutoCorrectionConfigurationParser extends FormatterConfigurationParser
{
    // Element and atribute definitions
    private static final String ELEMENT_NAME__AUTOCORRECTION = "auto_correction";
    private static final String ELEMENT_NAME__LANGUAGE = "language";
    private static final String ATRIBUTE_NAME__LOCALE = "locale";
    private static final String ELEMENT_NAME__STRING_REPLACE = "string_replace";
    private static final String ELEMENT_NAME__SINGLE_QUOTE = "single_quote";
    private static final String ELEMENT_NAME__TYPOGRAPHICAL_QUOTE = "typographical_quote";
    private static final String ATRIBUTE_NAME__START = "start";
    private static final String ATRIBUTE_NAME__END = "end";
    private static final String ATRIBUTE_NAME__IN = "in";
    private static final String ATRIBUTE_NAME__OUT = "out";

    public AutoCorrectionConfigurationParser(IResourceProvider resourceProvider)
    {
        super(resourceProvider);
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Load the configuration and parse it ine a configuration object.
     * @param configuration object that keeps the configuration information
     * @param configurationChecksum checksum of the given configuration input source
     * @return parsed configuration object
     */
    @Override
    public DestinationConfiguration parse(Source configuration, String configurationChecksum)
        throws ConfigurationException
    {
        // The cast only succeeds because createConfiguration below supplies an
        // AutoCorrectionConfiguration; a subclass that overrides it with another type would fail
        // here with a ClassCastException.
        AutoCorrectionConfiguration config = (AutoCorrectionConfiguration)super.parse(configuration, configurationChecksum);
        // getElementsByTagName searches the whole document, and only the first match is used; with
        // no auto_correction element, item(0) yields null, which parseAutoCorrection turns into an
        // empty record.
        Element elementAutoCorrection = (Element) mRootDocument.getElementsByTagName(ELEMENT_NAME__AUTOCORRECTION).item(0);
        config.setCorrections(parseAutoCorrection(elementAutoCorrection));
        return config;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * create configuration object for confuguration processing in this parser
     *
     * @return Object for configuration properties
     */
    @Override
    protected DestinationConfiguration createConfiguration()
    {
        return new AutoCorrectionConfiguration();
    }

    //---------------------------------------------------------------------------------------------

    /**
     * parse autocorrection Configuration from configurationfile
     *
     * @param elementAutoCorrection autocorrection element in xml configuration
     * @throws ConfigurationException
     */
    protected AutoCorrectionRecord parseAutoCorrection(Element elementAutoCorrection)
        throws ConfigurationException
    {
        AutoCorrectionRecord autoCorrectionRecord = new AutoCorrectionRecord();

        // A null element skips all parsing, so the caller still gets a non-null, empty record.
        if(elementAutoCorrection != null)
        {
            // Matches language elements at any depth below auto_correction, not only direct
            // children.
            NodeList elementLanguageList = elementAutoCorrection.getElementsByTagName(ELEMENT_NAME__LANGUAGE);

            for(int i = 0; i < elementLanguageList.getLength(); i++)
            {
                Element element = (Element) elementLanguageList.item(i);
                String localeAttribute = element.getAttribute(ATRIBUTE_NAME__LOCALE);
                Locale locale;

                // The named-language lookup is tried first; only a null result falls through to
                // parsing the attribute as language, country and variant parts.
                locale = UserLanguage.getLanguageLocale(localeAttribute);
                if(locale == null)
                {
                    // locale is not set, so look if value of attribute locale is a valid locale in language_country_variant format
                    String[] localeParts = localeAttribute.split("_");
                    // Worked cases: "de" gives one part and Locale("de"), "de_CH" gives
                    // Locale("de","CH"), "no_NO_NY" gives all three parts; String.split drops
                    // trailing empty parts, so "de_" also counts as one part.
                    switch(localeParts.length)
                    {
                        case 1:
                            locale = new Locale(localeParts[0]);
                            break;
                        case 2:
                            locale = new Locale(localeParts[0], localeParts[1]);
                            break;
                        case 3:
                            locale = new Locale(localeParts[0], localeParts[1],localeParts[2]);
                            break;
                        default:
                            // Four or more parts, such as "a_b_c_d", reject the whole
                            // configuration and quote the raw attribute in the message.
                            throw new ConfigurationException("Invalid value of locale:'" +
                                    localeAttribute + "'");
                    }
                }

                NodeList elementTypoQuoteList = element.getElementsByTagName(ELEMENT_NAME__TYPOGRAPHICAL_QUOTE);
                // Only the first typographical_quote under this language is used; any further ones
                // are ignored.
                Element tqElement = (Element) elementTypoQuoteList.item(0);
                if(tqElement != null)
                {
                    String start = tqElement.getAttribute(ATRIBUTE_NAME__START);
                    String end = tqElement.getAttribute(ATRIBUTE_NAME__END);
                    autoCorrectionRecord.addTypographicalQuote(locale, start, end);
                }

                NodeList elementSingleQuoteList = element.getElementsByTagName(ELEMENT_NAME__SINGLE_QUOTE);
                // As with typographical quotes, only the first single_quote element counts for
                // this locale.
                Element sqElement = (Element) elementSingleQuoteList.item(0);
                if(sqElement != null)
                {
                    String start = sqElement.getAttribute(ATRIBUTE_NAME__START);
                    String end = sqElement.getAttribute(ATRIBUTE_NAME__END);
                    autoCorrectionRecord.addSingleQuote(locale, start, end);
                }

                NodeList elementReplacementList = element.getElementsByTagName(ELEMENT_NAME__STRING_REPLACE);
                // Every string_replace element is added, in document order, under the same locale
                // as the quotes.
                for(int j=0; j < elementReplacementList.getLength(); j++)
                {
                    Element elementReplacement = (Element) elementReplacementList.item(j);
                    String in = elementReplacement.getAttribute(ATRIBUTE_NAME__IN);
                    String out = elementReplacement.getAttribute(ATRIBUTE_NAME__OUT);
                    autoCorrectionRecord.addReplacement(locale, in, out);
                }
            }

            return autoCorrectionRecord;
        }

        return autoCorrectionRecord;
    }
}
