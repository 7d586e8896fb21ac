/*
 * Supplies the formatter's user-facing texts in the current locale for the JVM platform. Each
 * public method names one fixed key of the FormatterMessages bundle and fetches its text through
 * getString. Methods with parameters then fill them in with MessageFormat, in the order the
 * parameters are declared. Parameterless methods return the stored text untouched. getString goes
 * through getBundle on every call, so the locale is read anew for each message and nothing is kept
 * between calls, while a missing bundle or key gives the key framed in exclamation marks instead
 * of an exception.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The class has no fields, so an instance carries no state and its methods can be called in any
 * order and from any caller.
 */
@Service(platform=Service.Platform.JVM)
public class FormatterMessagesServiceJVM implements FormatterMessagesService
{
    /**
     * Looks up the bundle by base name for the locale Localizator reports at this moment. Standard
     * ResourceBundle lookup falls back from that locale to the default locale and then to the base
     * bundle. The JDK caches loaded bundles, so calling this for every message does not reread the
     * files each time.
     */
    private static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.FormatterMessages", Localizator.getLocale()); //$NON-NLS-1$
    }

    /**
     * Returns the localized text for key after LocalizatorUtil.stripTranslatePrefix, or the key
     * framed by exclamation marks when it cannot be found. Because getBundle runs inside the try,
     * a bundle missing for every locale ends in the same fallback as a missing key. For example,
     * an absent "bold" entry makes bold() return "!bold!".
     */
    private static String getString(String key)
    {
        try
        {
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));
        }
        catch (MissingResourceException e)
        {
            // The char '!' plus a String concatenates to "!key!". MessageFormat later finds no
            // placeholders in this marker, so callers that pass arguments get only the marker and
            // their values are dropped.
            return '!' + key + '!';
        }
    }

    @Override
    public String bold()
    {
        // Parameterless messages skip MessageFormat, so their bundle text is returned literally,
        // with braces and apostrophes shown as written. In the formatted messages, by contrast, a
        // single apostrophe starts quoted text and must be doubled to appear.
        return getString("bold"); //$NON-NLS-1$
    }

    @Override
    public String borderTooBig(String border)
    {
        // The border text replaces {0}. Arguments are Strings, so MessageFormat applies no number
        // or date formatting, and a null argument prints as "null".
        return MessageFormat.format(getString("borderTooBig"), border); //$NON-NLS-1$
    }

    @Override
    public String containerDoesNotFit(String container, String area)
    {
        // container fills {0} and area fills {1}. A placeholder index with no matching argument
        // stays in the output as written, so a {2} in this text would print as "{2}".
        return MessageFormat.format(getString("containerDoesNotFit"), container, area); //$NON-NLS-1$
    }

    @Override
    public String containerInAttachmentSection()
    {
        return getString("containerInAttachmentSection"); //$NON-NLS-1$
    }

    @Override
    public String contentTooBig(String content)
    {
        return MessageFormat.format(getString("contentTooBig"), content); //$NON-NLS-1$
    }

    @Override
    public String contentTooBigForFixedSizeContainer(String content)
    {
        return MessageFormat.format(getString("contentTooBigForFixedSizeContainer"), content); //$NON-NLS-1$
    }

    @Override
    public String footnoteTooBig(String footnote)
    {
        return MessageFormat.format(getString("footnoteTooBig"), footnote); //$NON-NLS-1$
    }

    @Override
    public String formatterException(String message)
    {
        // The message passed in is inserted as {0} without escaping, and braces inside it are not
        // interpreted, since only the bundle text is parsed as a pattern.
        return MessageFormat.format(getString("formatterException"), message); //$NON-NLS-1$
    }

    @Override
    public String imageTooBig(String image, String width, String height, String bound)
    {
        // Four arguments: image fills {0}, width {1}, height {2} and bound {3}. Width and height
        // arrive already as strings, so their units and rounding are whatever the caller produced.
        return MessageFormat.format(getString("imageTooBig"), image, width, height, bound); //$NON-NLS-1$
    }

    @Override
    public String imageTooBig2(String image, String width, String height)
    {
        // Same as imageTooBig without the bound, so this text can use only {0} to {2}, and a {3}
        // in it would be printed literally.
        return MessageFormat.format(getString("imageTooBig2"), image, width, height); //$NON-NLS-1$
    }

    @Override
    public String inlineFieldTooBig(String field, String width, String height, String bound)
    {
        // Mirrors imageTooBig, with the field in {0} and then width, height and bound in {1} to
        // {3}.
        return MessageFormat.format(getString("inlineFieldTooBig"), field, width, height, bound); //$NON-NLS-1$
    }

    @Override
    public String inlineFieldTooBig2(String field, String width, String height)
    {
        return MessageFormat.format(getString("inlineFieldTooBig2"), field, width, height); //$NON-NLS-1$
    }

    @Override
    public String invalidIndents()
    {
        return getString("invalidIndents"); //$NON-NLS-1$
    }

    @Override
    public String invalidNextPageUsageDocument()
    {
        return getString("invalidNextPageUsageDocument"); //$NON-NLS-1$
    }

    @Override
    public String invalidNextPageUsageSection()
    {
        return getString("invalidNextPageUsageSection"); //$NON-NLS-1$
    }

    @Override
    public String invalidPageRange(String from, String to)
    {
        // from fills {0} and to fills {1}. The method does not compare them; it only inserts them.
        return MessageFormat.format(getString("invalidPageRange"), from, to); //$NON-NLS-1$
    }

    @Override
    public String invalidPreviousPageUsageDocument()
    {
        return getString("invalidPreviousPageUsageDocument"); //$NON-NLS-1$
    }

    @Override
    public String invalidPreviousPageUsageSection()
    {
        return getString("invalidPreviousPageUsageSection"); //$NON-NLS-1$
    }

    @Override
    public String invalidRegionHeight(String region, String height)
    {
        // region fills {0} and the height fills {1}. invalidRegionWidth keeps the same order with
        // the width.
        return MessageFormat.format(getString("invalidRegionHeight"), region, height); //$NON-NLS-1$
    }

    @Override
    public String invalidRegionWidth(String region, String width)
    {
        return MessageFormat.format(getString("invalidRegionWidth"), region, width); //$NON-NLS-1$
    }

    @Override
    public String italic()
    {
        return getString("italic"); //$NON-NLS-1$
    }

    @Override
    public String levelDefinitionsMissing(String level)
    {
        return MessageFormat.format(getString("levelDefinitionsMissing"), level); //$NON-NLS-1$
    }

    @Override
    public String lineContentTooBig(String content)
    {
        return MessageFormat.format(getString("lineContentTooBig"), content); //$NON-NLS-1$
    }

    @Override
    public String lineDoesNotFit(String line)
    {
        return MessageFormat.format(getString("lineDoesNotFit"), line); //$NON-NLS-1$
    }

    @Override
    public String lineElementEndNote()
    {
        return getString("lineElementEndNote"); //$NON-NLS-1$
    }

    @Override
    public String lineElementFootnote()
    {
        return getString("lineElementFootnote"); //$NON-NLS-1$
    }

    @Override
    public String lineElementHyphen()
    {
        return getString("lineElementHyphen"); //$NON-NLS-1$
    }

    @Override
    public String lineElementInlineField(String field)
    {
        return MessageFormat.format(getString("lineElementInlineField"), field); //$NON-NLS-1$
    }

    @Override
    public String lineElementInlineImage(String image)
    {
        return MessageFormat.format(getString("lineElementInlineImage"), image); //$NON-NLS-1$
    }

    @Override
    public String lineElementMarker(String marker)
    {
        return MessageFormat.format(getString("lineElementMarker"), marker); //$NON-NLS-1$
    }

    @Override
    public String lineElementMarkerRef(String marker, String reference)
    {
        // marker fills {0} and reference fills {1}.
        return MessageFormat.format(getString("lineElementMarkerRef"), marker, reference); //$NON-NLS-1$
    }

    @Override
    public String lineElementNewLine()
    {
        return getString("lineElementNewLine"); //$NON-NLS-1$
    }

    @Override
    public String lineElementNoteReference(String note)
    {
        return MessageFormat.format(getString("lineElementNoteReference"), note); //$NON-NLS-1$
    }

    @Override
    public String lineElementNumbering(String numbering, String text)
    {
        // numbering fills {0} and text fills {1}. lineElementNumberingRef takes only the
        // numbering, in {0}.
        return MessageFormat.format(getString("lineElementNumbering"), numbering, text); //$NON-NLS-1$
    }

    @Override
    public String lineElementNumberingRef(String numbering)
    {
        return MessageFormat.format(getString("lineElementNumberingRef"), numbering); //$NON-NLS-1$
    }

    @Override
    public String lineElementPageNumber()
    {
        return getString("lineElementPageNumber"); //$NON-NLS-1$
    }

    @Override
    public String lineElementTabStop()
    {
        return getString("lineElementTabStop"); //$NON-NLS-1$
    }

    @Override
    public String lineElementText(String text)
    {
        return MessageFormat.format(getString("lineElementText"), text); //$NON-NLS-1$
    }

    @Override
    public String markerNotFound(String marker)
    {
        return MessageFormat.format(getString("markerNotFound"), marker); //$NON-NLS-1$
    }

    @Override
    public String missingDataNodeReference(String reference)
    {
        return MessageFormat.format(getString("missingDataNodeReference"), reference); //$NON-NLS-1$
    }

    @Override
    public String missingFont(String font)
    {
        return MessageFormat.format(getString("missingFont"), font); //$NON-NLS-1$
    }

    @Override
    public String multilineFieldContentTooLong(String field, String length)
    {
        // field fills {0} and length fills {1}.
        return MessageFormat.format(getString("multilineFieldContentTooLong"), field, length); //$NON-NLS-1$
    }

    @Override
    public String pageBreakInStaticContainer(String container)
    {
        return MessageFormat.format(getString("pageBreakInStaticContainer"), container); //$NON-NLS-1$
    }

    @Override
    public String parEndSymbol()
    {
        return getString("parEndSymbol"); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldBetweenError(String min, String max)
    {
        // min fills {0} and max fills {1}. The NotBetween, LengthBetween and LengthNotBetween
        // variants keep this order.
        return MessageFormat.format(getString("pdfFieldBetweenError"), min, max); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldEqualError(String value)
    {
        // The single compared value fills {0}. Every one-argument pdfField method works this way
        // and differs only in its bundle key.
        return MessageFormat.format(getString("pdfFieldEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldGreaterError(String value)
    {
        return MessageFormat.format(getString("pdfFieldGreaterError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldGreaterOrEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldGreaterOrEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthBetweenError(String min, String max)
    {
        return MessageFormat.format(getString("pdfFieldLengthBetweenError"), min, max); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLengthEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthGreaterError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLengthGreaterError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthGreaterOrEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLengthGreaterOrEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthLessError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLengthLessError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthLessOrEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLengthLessOrEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthNotBetweenError(String min, String max)
    {
        return MessageFormat.format(getString("pdfFieldLengthNotBetweenError"), min, max); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLengthNotEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLengthNotEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLessError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLessError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldLessOrEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldLessOrEqualError"), value); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldMandatoryError()
    {
        // This message has no parameters and is returned as stored, without MessageFormat.
        return getString("pdfFieldMandatoryError"); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldNotBetweenError(String min, String max)
    {
        return MessageFormat.format(getString("pdfFieldNotBetweenError"), min, max); //$NON-NLS-1$
    }

    @Override
    public String pdfFieldNotEqualError(String value)
    {
        return MessageFormat.format(getString("pdfFieldNotEqualError"), value); //$NON-NLS-1$
    }
    
    @Override
    public String pdfFieldPatternMatchError(String pattern)
    {
        // The pattern text is inserted as {0}, with braces or apostrophes in it copied unchanged,
        // because only the bundle text is parsed.
        return MessageFormat.format(getString("pdfFieldPatternMatchError"), pattern); //$NON-NLS-1$
    }

    @Override
    public String regionNotFound(String region)
    {
        return MessageFormat.format(getString("regionNotFound"), region); //$NON-NLS-1$
    }

    @Override
    public String tableRowTooBig(String row)
    {
        return MessageFormat.format(getString("tableRowTooBig"), row); //$NON-NLS-1$
    }

    @Override
    public String targetAlreadyExists(String target, String name)
    {
        // target fills {0} and name fills {1}.
        return MessageFormat.format(getString("targetAlreadyExists"), target, name); //$NON-NLS-1$
    }

    @Override
    public String unwrappredElementExceedingLine(String element)
    {
        // As throughout this class, the key string equals the method name. Renaming the key here
        // without changing the bundle entry produces the "!key!" fallback rather than an error.
        return MessageFormat.format(getString("unwrappredElementExceedingLine"), element); //$NON-NLS-1$
    }
}
