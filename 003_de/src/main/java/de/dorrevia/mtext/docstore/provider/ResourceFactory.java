/*
 * Turns stored document content into IResource objects, choosing the implementation from the
 * interface that ResourceTypeUtil maps the resource type to. Depending on that interface the
 * content is handed over unread, parsed as a project definition, read fully into a character
 * buffer, loaded as a DOM document, or read as a resource bundle. A ContentCompressionException
 * raised while reading content is rethrown as whatever its unwind() returns. The shorter
 * createResource overload fills in defaults, including one timestamp shared by all factories.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.AbstractContentData;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.content.XMLContentData;
import de.dorrevia.mtext.docstore.i18n.ModelResourceBundle;
import de.dorrevia.mtext.docstore.resource.ConfigurationResource;
import de.dorrevia.mtext.docstore.resource.DOMResource;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.docstore.resource.FolderHashResource;
import de.dorrevia.mtext.docstore.resource.FolderHashResourceReader;
import de.dorrevia.mtext.docstore.resource.GenericResource;
import de.dorrevia.mtext.docstore.resource.ImageResource;
import de.dorrevia.mtext.docstore.resource.MappingResource;
import de.dorrevia.mtext.docstore.resource.ModelPreviewResource;
import de.dorrevia.mtext.docstore.resource.ProjectResource;
import de.dorrevia.mtext.docstore.resource.PropertiesResource;
import de.dorrevia.mtext.docstore.resource.TranslationResource;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IConfigurationResource;
import de.dorrevia.mtext.resource.IDOMResource;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.IFolderHashResource;
import de.dorrevia.mtext.resource.IGenericResource;
import de.dorrevia.mtext.resource.IImageResource;
import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.resource.IModelPreviewResource;
import de.dorrevia.mtext.resource.IProjectResource;
import de.dorrevia.mtext.resource.IPropertiesResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ITranslationResource;
import de.dorrevia.mtext.resource.LineSource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;
import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ResourceFactory {

    /**
     * Created on the first project resource and reused for all later ones by this factory.
     */
    private ProjectDefinitionParser mProjectDefinitionParser;

    /**
     * Passed to every ModelPreviewResource this factory builds.
     */
    private final boolean mFullModelPreviewContent;

    public ResourceFactory(boolean fullModelPreviewContent) {
        mFullModelPreviewContent = fullModelPreviewContent;
    }

    /**
     * The resource type decides the branch; a type whose class matches none of them ends in
     * IllegalArgumentException.
     */
    public IResource createResource(final ResourceType desc, final DocumentName name,
        final long documentId, String title, String description, final Content content,
        String encoding, long version, Date date, String revision) throws IOException,
        SAXException, ParserConfigurationException {
        Class<? extends IResource> resourceClass = ResourceTypeUtil.getResourceClass(desc);
        try {
            IResource rv;

            if ( resourceClass == IDocumentResource.class ) {
                rv =
                    new DocumentResource(desc, name, documentId, title, description, content,
                        encoding, version, date, revision);
            } else if ( resourceClass == IProjectResource.class ) {
                // Built first with unparsed fields, then filled in by the project definition
                // parser below.
                ProjectResource projectResource =
                    new ProjectResource(name, documentId, description, content, version, date,
                        revision);

                // Project specific: the content has to be parsed as well
                //
                ProjectDefinitionParser parser = getProjectDefinitionParser();
                // One parser is shared by all project loads of this factory, so parsing is
                // serialized on it.
                synchronized (parser) {
                    parser.parse(content.getMainContentStream(), projectResource);
                }

                rv = projectResource;
            } else if ( resourceClass == IModelPreviewResource.class ) {
                rv =
                    new ModelPreviewResource(name, documentId, content.getMainContentStream(),
                        encoding, mFullModelPreviewContent, version, date, revision);
            } else if ( resourceClass == IImageResource.class ) {
                rv =
                    new ImageResource(desc, name, documentId, version, date, content, revision);
            } else if ( resourceClass == IGenericResource.class ) {
                rv =
                    new GenericResource(desc, name, documentId, version, date, content, revision);
            } else if ( resourceClass == IConfigurationResource.class ) {
                CharArrayReaderWriter readerWriter;
                // Reads the whole content into memory before the resource is built.
                readerWriter = loadReaderWriter(content.getMainContentStream(), encoding);

                rv =
                    new ConfigurationResource(name, documentId, readerWriter, version, date,
                        revision);
            } else if ( resourceClass == IDOMResource.class ) {
                Document document;
                // A null namespace flag means not namespace aware when an already parsed element
                // is adopted, and is passed on unchanged when the stream is parsed.
                document = loadDocument(content, encoding, null);

                rv = new DOMResource(desc, name, documentId, version, date, document, revision);
            } else if ( resourceClass == IMappingResource.class ) {
                Document document;
                // Mapping documents are always loaded namespace aware.
                document = loadDocument(content, encoding, true);

                rv = new MappingResource(name, documentId, version, date, document, revision);

            } else if ( resourceClass == ITranslationResource.class ) {
                // The locale is taken from the translation file name.
                ModelResourceBundle bundle =
                    new ModelResourceBundle(CharsetHelper.newInputStreamReader(content.getMainContentStream(),
                        encoding),
                        ResourceTypeUtil.localeFromTranslationFilename(name.getName()));

                rv =
                    new TranslationResource(name, documentId, version, date, bundle, revision);
            } else if ( resourceClass == IPropertiesResource.class ) {
                rv =
                    new PropertiesResource(desc, name, documentId, version, date, content,
                        revision);
            } else if ( resourceClass == IFolderHashResource.class ) {
                FolderHashResource result =
                    new FolderHashResource(name, documentId, version, date, revision, content);
                // The reader fills the FolderHashResource from the content one line at a time
                // through ReaderLineSource.
                FolderHashResourceReader reader = new FolderHashResourceReader(result);

                CharArrayReaderWriter rw =
                    loadReaderWriter(content.getMainContentStream(), encoding);
                reader.load(new ReaderLineSource(rw.toReader()));
                rv = result;
            } else {
                throw new IllegalArgumentException("Unknown resource type requested: " + desc);
            }

            return rv;
        } catch (Content.ContentCompressionException e) {
            throw e.unwind();
        }
    }

    /**
     * Adapts a Reader to LineSource by buffering it; close() swallows IOException so closing
     * cannot fail.
     */
    private static class ReaderLineSource implements LineSource {

        private final BufferedReader mReader;

        public ReaderLineSource(Reader content) {
            mReader = new BufferedReader(content);
        }

        @Override
        public String readLine() throws IOException {
            return mReader.readLine();
        }

        @Override
        public void close() {
            try {
                mReader.close();
            } catch (IOException e) {
                // Never mind
            }
        }

    }

    /**
     * Content that is already parsed XML is placed in a fresh document without reparsing; any
     * other content is parsed from its stream in the given encoding.
     */
    private Document loadDocument(final Content content, String encoding, Boolean namespaceAware)
        throws SAXException, IOException, UnsupportedEncodingException {
        AbstractContentData mainContentData = content.getMainContentData();
        if ( mainContentData instanceof XMLContentData ) {
            Document document =
                DOMUtils.createNewDocument((namespaceAware != null ? namespaceAware.booleanValue() : false));
            Element element = ((XMLContentData)mainContentData).getXMLContent();
            // DOM adoptNode returns null when the node cannot be moved, in which case a deep copy
            // is imported instead.
            Node adoptedNode = document.adoptNode(element);
            if ( adoptedNode == null ) {
                adoptedNode = document.importNode(element, true);
            }
            document.appendChild(adoptedNode);
            return document;

        } else {
            // An unknown encoding name makes the InputStreamReader constructor throw
            // UnsupportedEncodingException.
            return DOMUtils.loadDocument(new StreamSource(new BufferedReader(new InputStreamReader(
                content.getMainContentStream(), encoding))), namespaceAware);
        }
    }

    /**
     * Set once when the class is loaded and shared by every factory, so all resources made through
     * the short overload carry the same date.
     */
    private static final Date TIMESTAMP = new Date();

    public Date getTimestamp() {
        return TIMESTAMP;
    }

    /**
     * Uses no title or revision, version -1 and the shared class-load timestamp.
     */
    public IResource createResource(final ResourceType desc, final DocumentName name,
        final long documentId, String description, final Content content, String encoding)
        throws IOException, SAXException, ParserConfigurationException {
        return createResource(desc, name, documentId, null, description, content, encoding,
            -1L, getTimestamp(), null);
    }

    /**
     * Decodes the whole stream with the given encoding into an in-memory buffer that can later be
     * read again.
     */
    private CharArrayReaderWriter loadReaderWriter(InputStream content, String encoding)
        throws IOException, UnsupportedEncodingException {
        CharArrayReaderWriter contentReader = new CharArrayReaderWriter();
        BufferedReader reader =
            new BufferedReader(CharsetHelper.newInputStreamReader(content, encoding));

        contentReader.loadFrom(reader);
        return contentReader;
    }

    /**
     * Lazy creation; the parser's constructor may throw the parser configuration and SAX
     * exceptions declared here.
     */
    private ProjectDefinitionParser getProjectDefinitionParser()
        throws ParserConfigurationException, SAXException {
        if ( mProjectDefinitionParser == null ) {
            mProjectDefinitionParser = new ProjectDefinitionParser();
        }
        return mProjectDefinitionParser;
    }
}
