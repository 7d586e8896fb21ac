/*
 * Recognizes tonic documents for the Eclipse content type system. A stream holding ZIP content is
 * VALID when the unpacked content has tonic content. Any other stream is parsed as XML and is
 * VALID only when the root element is root in the urn:dorrevia:mtext:tonic:dom namespace, both
 * compared ignoring case. Any failure gives INVALID.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.internal.content.XMLRootHandler;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescriber;
import org.eclipse.core.runtime.content.IContentDescription;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TonicDocumentContentDescriber
    implements IContentDescriber
{
    @Override
    public int describe(InputStream contents, IContentDescription description) throws IOException
    {
        try
        {
            // The ZIP test reads the whole stream, so each later read must first rewind it with
            // reset.
            if (Content.isZipContent(contents.readAllBytes()))
            {
                contents.reset();
                Content content = new Content(contents, Compression.ZIP);

                return content.hasTonicContent() ? VALID : INVALID;
            }
            
            XMLRootHandler xmlHandler = new XMLRootHandler(true);
            try
            {
                contents.reset();
                if (!xmlHandler.parseContents(new InputSource(contents)))
                {
                    return INVALID;
                }
            }
            catch (SAXException | ParserConfigurationException _ex)
            {
                return INVALID;
            }
            
            String element = xmlHandler.getRootName();
            String namespace = xmlHandler.getRootNamespace();
            return (element != null && element.equalsIgnoreCase("root")
                    && namespace != null && namespace.equalsIgnoreCase("urn:dorrevia:mtext:tonic:dom"))
                            ? VALID
                            : INVALID;
        }
        catch (Exception _ex)
        {
            // Catches IO errors, including a failed reset, and anything thrown by Content, so
            // describe reports INVALID instead of throwing.
            return INVALID;
        }
    }

    @Override
    public QualifiedName[] getSupportedOptions()
    {
        // No describer options are supported.
        return null;
    }
}
