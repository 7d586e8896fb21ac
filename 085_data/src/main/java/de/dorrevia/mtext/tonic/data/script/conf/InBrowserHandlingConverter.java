/*
 * Turns InBrowserHandling into lowercase text and back, so INJECT is written as "inject" and read
 * back from any casing of that word. Locale.ROOT keeps the case mapping the same whatever the
 * default locale is.
 */
package de.dorrevia.mtext.tonic.data.script.conf;

import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class InBrowserHandlingConverter implements Converter<InBrowserHandling> {

    @Override
    public String convert(InBrowserHandling value) throws SerializationException {
        return value.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public InBrowserHandling deconvert(String convertedValue) throws SerializationException {
        try {
            // A null input is raised as IllegalArgumentException, so it takes the same error path
            // as an unknown name.
            if (convertedValue == null) {
                throw new IllegalArgumentException();
            }
            return InBrowserHandling.valueOf(convertedValue.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            final DOMMessagesService messages = DOMMessagesService.Instance.get();
            // Any text that matches no constant, such as "skip", ends here as a
            // SerializationException whose message names the "inBrowser" property and lists the
            // allowed values.
            throw new SerializationException(
                    messages.invalidEnumPropertyValue(convertedValue, "inBrowser", I18NUtil.enumNames(InBrowserHandling.values())));
        }
    }

}
