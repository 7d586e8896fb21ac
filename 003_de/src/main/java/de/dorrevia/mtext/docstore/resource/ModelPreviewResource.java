/*
 * Parses a model's content once, at construction, into a preview text and a hint, and serves the
 * text as a UTF-8 stream or Source. A text or hint that begins with '%' is treated as a label.
 * getLocalizedText and getLocalizedHint resolve such labels through the model's resource bundle
 * for a locale and cache the results in a map keyed by kind plus locale. Access to that map is
 * synchronized on the instance, while the bundle read runs outside the lock.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IModelPreviewResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.misc.ModelMetadataParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class ModelPreviewResource extends Resource implements IModelPreviewResource {
    private String mText;
    private String mHint;

    /**
     * Stays null until the first localization is read. Keys look like TEXTde_DE or HINTde_DE,
     * built from Locale.toString.
     */
    private HashMap<String, String> mLocalized;

    public ModelPreviewResource(DocumentName name, long documentId, InputStream content, String encoding, boolean searchPreviewStart, long version, Date validSince, String contentHash) throws UnsupportedEncodingException {
        this(name, documentId, CharsetHelper.newInputStreamReader(content, encoding), searchPreviewStart, version, validSince, contentHash);
    }

    public ModelPreviewResource(DocumentName name, long documentId, Reader content, boolean searchPreviewStart, long version, Date validSince, String contentHash) {
        super(name, documentId, version, validSince, contentHash);
        // Parsing happens only here; every later call uses the two strings extracted from it.
        ModelMetadataParser parser = new ModelMetadataParser(searchPreviewStart ? ModelMetadataParser.ParsingOption.FULL_PREVIEW : ModelMetadataParser.ParsingOption.PARTIAL_PREVIEW);
        parser.parse(content);
        this.mText = parser.getPreviewText();
        this.mHint = parser.getHint();
    }

    @Override
    public String getHint() {
        return this.mHint;
    }

    @Override
    public String getText() {
        return this.mText;
    }

    @Override
    public InputStream getStream() throws IOException {
        return new ByteArrayInputStream(mText.getBytes("UTF-8"));
    }

    @Override
    public Source getSource() {
        return new StreamSource(new StringReader(mText));
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.MODEL_PREVIEW;
    }

    private String getLocalized(String key) {
        synchronized (this) {
            if (this.mLocalized == null) {
                return null;
            }
            return mLocalized.get(key);
        }
    }

    public String getLocalizedText(IResourceProvider resourceProvider, Locale locale) {
        // A text without a leading '%' is returned unchanged for every locale.
        if (mText.startsWith("%")) {
            return getLocalized(resourceProvider, locale, getTextKey(locale));
        } else {
            return this.mText;
        }
    }

    public String getLocalizedHint(IResourceProvider resourceProvider, Locale locale) {
        if (mHint.startsWith("%")) {
            return getLocalized(resourceProvider, locale, getHintKey(locale));
        } else {
            return this.mHint;
        }
    }

    private String getLocalized(IResourceProvider resourceProvider, Locale locale, String key) {
        // On a miss, the whole bundle for the locale is read and both text and hint are stored, so
        // a later lookup of the other kind for the same locale hits the map. Two threads that miss
        // at once may each read the bundle.
        String result = getLocalized(key);
        if (result == null) {
            readLocalization(resourceProvider, locale);
            result = getLocalized(key);
        }
        return result;
    }

    private String getTextKey(Locale locale) {
        StringBuilder result = new StringBuilder();
        result.append("TEXT");
        // Appending the Locale uses its toString, so Locale.GERMANY gives TEXTde_DE and
        // Locale.ENGLISH gives TEXTen.
        result.append(locale);
        return result.toString();
    }

    private String getHintKey(Locale locale) {
        StringBuilder result = new StringBuilder();
        result.append("HINT");
        result.append(locale);
        return result.toString();
    }

    private void readLocalization(IResourceProvider resourceProvider, Locale locale) {
        LocalizedStringResolver bundleResolver = LocalizedStringResolver.readResourceBundle(resourceProvider, ResourceType.MODEL, getName(), locale);
        String textValue = bundleResolver.resolve(new InternationalLabel(mText));
        String hintValue;
        // If the hint starts with '%', both labels are resolved separately. Otherwise the resolved
        // text is parsed again with PARTIAL_PREVIEW to split out its preview and hint, and the
        // stored hint for this locale comes from that text rather than from construction.
        if (mHint.startsWith("%")) {
            hintValue = bundleResolver.resolve(new InternationalLabel(mHint));
        } else {
            ModelMetadataParser parser = new ModelMetadataParser(ModelMetadataParser.ParsingOption.PARTIAL_PREVIEW);
            parser.parse(new StringReader(textValue));
            textValue = parser.getPreviewText();
            hintValue = parser.getHint();
        }
        // Both entries go in under one lock, so no reader holding the lock sees only one of the
        // pair for this locale.
        synchronized (this) {
            if (this.mLocalized == null) {
                this.mLocalized = new HashMap<String, String>();
            }
            mLocalized.put(getTextKey(locale), textValue);
            mLocalized.put(getHintKey(locale), hintValue);
        }
    }
}
