/*
 * Reads the auto_correction section of a formatter configuration into an AutoCorrectionRecord and
 * attaches it to the configuration object the base parser produced. parse lets the base class do
 * its work first, then takes the first auto_correction element from the inherited root document
 * and hands it to parseAutoCorrection. Each language element yields a locale, and its quote
 * settings and string replacements are stored under that locale. Several language elements with
 * the same locale merge into one entry.
 */
package de.dorrevia.mtext.config;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.util.Locale;

import javax.xml.transform.Source;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoCorrectionConfigurationParser extends FormatterConfigurationParser
{
    public AutoCorrectionConfigurationParser(IResourceProvider resourceProvider)
    {
        super(resourceProvider);
    }

    @Override
    public DestinationConfiguration parse(Source configuration, String configurationChecksum) throws ConfigurationException
    {
        // The cast needs the base parse to return an AutoCorrectionConfiguration, which is why
        // createConfiguration is overridden below.
        AutoCorrectionConfiguration config = (AutoCorrectionConfiguration)super.parse(configuration,configurationChecksum);
        // Only the first auto_correction element counts; when there is none, item(0) yields null
        // and an empty record is attached.
        Element elementAutoCorrection = (Element)mRootDocument.getElementsByTagName(ELEMENT_NAME__AUTOCORRECTION).item(0);
        config.setCorrections(parseAutoCorrection(elementAutoCorrection));
        return config;
    }

    @Override
    protected DestinationConfiguration createConfiguration()
    {
        return new AutoCorrectionConfiguration();
    }

    protected AutoCorrectionRecord parseAutoCorrection(Element elementAutoCorrection) throws ConfigurationException
    {
        AutoCorrectionRecord autoCorrectionRecord = new AutoCorrectionRecord();
        if (elementAutoCorrection != null)
        {
            // getElementsByTagName matches descendants at any depth, not only direct children, so
            // nested language elements are picked up as well.
            NodeList elementLanguageList = elementAutoCorrection.getElementsByTagName(ELEMENT_NAME__LANGUAGE);
            for(int i=0; i<elementLanguageList.getLength(); i++)
            {
                Element element = (Element)elementLanguageList.item(i);
                String localeAttribute = element.getAttribute(ATRIBUTE_NAME__LOCALE);
                // The attribute is first resolved through UserLanguage; only if that yields null
                // is it split on underscores, e.g. "de_CH" becomes new Locale("de","CH"), while a
                // value with four parts such as "a_b_c_d" is rejected.
                Locale locale = UserLanguage.getLanguageLocale(localeAttribute);
                if (locale == null)
                {
                    String []localeParts = localeAttribute.split("_");
                    switch (localeParts.length)
                    {
                        case 1:
                            locale = new Locale(localeParts[0]);
                            break;
                        case 2:
                            locale = new Locale(localeParts[0],localeParts[1]);
                            break;
                        case 3:
                            locale = new Locale(localeParts[0],localeParts[1],localeParts[2]);
                            break;
                        default:
                            throw new ConfigurationException("Invalid value of locale:'" + localeAttribute + "'");
                    }
                }
                // Only the first typographical_quote below this language is used and a later one
                // in the same element is ignored; a later language element with the same locale
                // overwrites both quote strings.
                NodeList elementTypoQuoteList = element.getElementsByTagName(ELEMENT_NAME__TYPOGRAPHICAL_QUOTE);
                Element tqElement = (Element)elementTypoQuoteList.item(0);
                if (tqElement != null)
                {
                    String start = tqElement.getAttribute(ATRIBUTE_NAME__START);
                    String end = tqElement.getAttribute(ATRIBUTE_NAME__END);
                    autoCorrectionRecord.addTypographicalQuote(locale,start,end);
                }

                NodeList elementSingleQuoteList = element.getElementsByTagName(ELEMENT_NAME__SINGLE_QUOTE);
                Element sqElement = (Element)elementSingleQuoteList.item(0);
                if (sqElement != null)
                {
                    String start = sqElement.getAttribute(ATRIBUTE_NAME__START);
                    String end = sqElement.getAttribute(ATRIBUTE_NAME__END);
                    autoCorrectionRecord.addSingleQuote(locale,start,end);
                }

                // Every string_replace is added to the locale's trie; when an in value repeats,
                // the out of the last one read wins.
                NodeList elementReplacementList = element.getElementsByTagName(ELEMENT_NAME__STRING_REPLACE);
                for(int j=0; j<elementReplacementList.getLength(); j++)
                {
                    Element elementReplacement = (Element)elementReplacementList.item(j);
                    String in = elementReplacement.getAttribute(ATRIBUTE_NAME__IN);
                    String out = elementReplacement.getAttribute(ATRIBUTE_NAME__OUT);
                    autoCorrectionRecord.addReplacement(locale,in,out);
                }
            }
        }
        return autoCorrectionRecord;
    }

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
}
