/*
 * Keeps the preview text and hint parsed from a model's content and serves them either raw or
 * localized. The constructor runs ModelMetadataParser over the content once and keeps only the
 * text and hint, not the content itself. Values that start with "%" are treated as localization
 * labels. For these, getLocalizedText and getLocalizedHint look up the locale's entry in a
 * per-instance map. On a miss, readLocalization resolves both text and hint from the resource
 * bundles and stores them together. The map is guarded by synchronized(this), but the bundle read
 * runs outside the lock.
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

public class ModelPreviewResource extends Resource implements IModelPreviewResource
{
    private String mText;
    private String mHint;
    private HashMap<String, String> mLocalized;

    public ModelPreviewResource(
            DocumentName name,
            long documentId,
            InputStream content,
            String encoding,
            boolean searchPreviewStart,
            long version,
            Date validSince,
            String contentHash ) throws UnsupportedEncodingException
    {
        // This constructor only wraps the bytes in a reader for the named encoding. An unknown
        // encoding name throws UnsupportedEncodingException before any parsing.
        this(
                name,
                documentId,
                CharsetHelper.newInputStreamReader( content, encoding ),
                searchPreviewStart,
                version,
                validSince,
                contentHash );
    }

    public ModelPreviewResource(
            DocumentName name,
            long documentId,
            Reader content,
            boolean searchPreviewStart,
            long version,
            Date validSince,
            String contentHash )
    {
        super( name, documentId, version, validSince, contentHash );

        // searchPreviewStart selects FULL_PREVIEW when true and PARTIAL_PREVIEW when false.
        ModelMetadataParser parser = new ModelMetadataParser( searchPreviewStart ?
                ModelMetadataParser.ParsingOption.FULL_PREVIEW :
                ModelMetadataParser.ParsingOption.PARTIAL_PREVIEW );
        parser.parse( content );

        mText = parser.getPreviewText();
        mHint = parser.getHint();
    }

    public String getHint()
    {
        return mHint;
    }

    public String getText()
    {
        return mText;
    }

    @Override
    public InputStream getStream() throws IOException
    {
        // Every call encodes the text as UTF-8 again, so each returned stream starts at the
        // beginning.
        return new ByteArrayInputStream( mText.getBytes( "UTF-8" ) );
    }

    @Override
    public Source getSource()
    {
        return new StreamSource( new StringReader( mText ) );
    }

    @Override
    public ResourceType getResourceType()
    {
        return ResourceType.MODEL_PREVIEW;
    }

    private String getLocalized( String key )
    {
        synchronized( this )
        {
            if ( mLocalized == null ) return null;
            return mLocalized.get( key );
        }
    }

    public String getLocalizedText( IResourceProvider resourceProvider, Locale locale )
    {
        if ( mText.startsWith( "%" ) )
        {
            // Text that does not start with "%" is returned as it is, and no bundle is read.
            return getLocalized( resourceProvider, locale, getTextKey( locale ) );
        }
        return mText;
    }

    public String getLocalizedHint( IResourceProvider resourceProvider, Locale locale )
    {
        if ( mHint.startsWith( "%" ) )
        {
            return getLocalized( resourceProvider, locale, getHintKey( locale ) );
        }
        return mHint;
    }

    private String getLocalized( IResourceProvider resourceProvider, Locale locale, String key )
    {
        // A miss triggers readLocalization and then repeats the lookup. A null value stored by the
        // resolver also reads as a miss, so it causes a new read on every call.
        String result = getLocalized( key );
        if ( result == null )
        {
            readLocalization( resourceProvider, locale );
            result = getLocalized( key );
        }
        return result;
    }

    private String getTextKey( Locale locale )
    {
        StringBuilder result = new StringBuilder();
        // The key is the prefix followed by Locale.toString; for example, Locale.GERMANY gives
        // "TEXTde_DE". Separate prefixes let text and hint share one map per locale.
        result.append( "TEXT" );
        result.append( locale );
        return result.toString();
    }

    private String getHintKey( Locale locale )
    {
        StringBuilder result = new StringBuilder();
        result.append( "HINT" );
        result.append( locale );
        return result.toString();
    }

    private void readLocalization( IResourceProvider resourceProvider, Locale locale )
    {
        // Die Resource selbst enthält nicht die lokalisierten Texte. Diese
        // befinden sich vielmehr in den Resource Bundles, die mit der Modell
        // Resource verknüpft sind. Diese Resource Bundles sind daher so zu
        // scannen, dass die entsprechenden Key=Value Assoziationen gefunden
        // werden
        LocalizedStringResolver bundleResolver = LocalizedStringResolver
                .readResourceBundle( resourceProvider, ResourceType.MODEL, getName(), locale );

        String textValue = bundleResolver.resolve( new InternationalLabel( mText ) );

        String hintValue;
        if ( mHint.startsWith( "%" ) )
        {
            // A hint that is itself a label is resolved on its own.
            hintValue = bundleResolver.resolve( new InternationalLabel( mHint ) );
        }
        else
        {
            // Der Hint muss extra ermittelt werden, damit er vollständig dem übersetzten Text entnommen werden kann
            ModelMetadataParser parser = new ModelMetadataParser( ModelMetadataParser.ParsingOption.PARTIAL_PREVIEW );
            // The translated text is parsed again with PARTIAL_PREVIEW. The stored text therefore
            // becomes the preview part of the translation, and the hint comes from the translation
            // as well.
            parser.parse( new StringReader( textValue ) );

            textValue = parser.getPreviewText();
            hintValue = parser.getHint();
        }

        // Both keys are stored in one locked block. If two threads miss at the same time, both may
        // read the bundles, and the later put overwrites the earlier one.
        synchronized( this )
        {
            if ( mLocalized == null )
            {
                mLocalized = new HashMap<>();
            }
            mLocalized.put( getTextKey( locale ), textValue );
            mLocalized.put( getHintKey( locale ), hintValue );
        }
    }
}
