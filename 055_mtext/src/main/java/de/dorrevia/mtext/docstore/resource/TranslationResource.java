/*
 * Translation resource that wraps a ResourceBundle, and its type is always TRANSLATION. getStream
 * serializes the bundle into properties-format bytes on every call, and getSource wraps that
 * stream, so no bytes are cached.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ITranslationResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class TranslationResource extends Resource implements ITranslationResource
{
    private final ResourceBundle mResourceBundle;

    public TranslationResource( DocumentName documentName, long documentId,
                                long version, Date validSince, ResourceBundle bundle,
                                String contentHash )
    {
        super( documentName, documentId, version, validSince, contentHash );
        mResourceBundle = bundle;
    }

    @Override
    public ResourceType getResourceType()
    {
        return ResourceType.TRANSLATION;
    }

    @Override
    public ResourceBundle getResourceBundle()
    {
        return mResourceBundle;
    }

    @Override
    public InputStream getStream()
    {
        Properties prop = new Properties();
        // getKeys also returns keys from parent bundles, so inherited entries are written too.
        Enumeration<String> keys = mResourceBundle.getKeys();
        while ( keys.hasMoreElements() )
        {
            String key = keys.nextElement();
            prop.put( key, mResourceBundle.getObject( key ) );
        }

        ByteArrayInputOutputStream out = new ByteArrayInputOutputStream();
        try
        {
            // Properties.store writes ISO 8859-1 with escapes, plus an empty comment line and a
            // timestamp comment line. The output bytes therefore differ between calls even for the
            // same bundle.
            prop.store( out, "" );
        }
        catch ( IOException e )
        {
            // Sollte praktisch ohne Bedeutung sein, da der OutputStream mit ByteArrayInputOutputStream implementiert ist
        }
        return out.toInputStream();
    }

    @Override
    public Source getSource()
    {
        return new StreamSource( getStream() );
    }
}
