/*
 * Builds the IResource implementation for a resource type. It asks ResourceTypeUtil which resource
 * interface the type maps to, then turns the content into the form that implementation takes: the
 * Content itself, an in-memory character buffer, a DOM document, a resource bundle, or a parsed
 * project or folder hash definition. The short createResource overload fills in defaults and
 * delegates to the full one. Private helpers decode the main content stream into a character
 * buffer or a DOM document. One project definition parser is created lazily and reused by the
 * factory.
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
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Provider of resource objects specific to resource type
 */
public class ResourceFactory
{
   /**
    * Created by getProjectDefinitionParser for the first project resource and reused afterwards.
    * Each parse locks on it, so only one project is parsed at a time through this factory.
    */
   private ProjectDefinitionParser mProjectDefinitionParser;

   /**
    * Used only when building ModelPreviewResource, to decide whether its whole content is loaded.
    */
   private final boolean mFullModelPreviewContent;

   /**
    * Taken once when the class loads. Every resource built through the short createResource
    * overload, in every factory instance, therefore shares the same validity date.
    */
   private static final Date TIMESTAMP = new Date();

   /**
    * Constructor
    * @param fullModelPreviewContent should the complete content of ModelPreviews be loaded?
    */
   public ResourceFactory(boolean fullModelPreviewContent)
   {
      mFullModelPreviewContent = fullModelPreviewContent;
   }

   /**
    * Creates a resource object for the given resource type
    * @param resourceType the resource type
    * @param name the resource name
    * @param documentId repository specific id
    * @param title simple name without path and extension
    * @param description the description of a resource
    * @param content the (textual) content
    * @param encoding the encoding of the content
    * @param versionId Resource version (or -1)
    * @param validSince valid since
    * @param contentHash (optional) content hash code to identify if the resource changed
    * @return the requested resource
    * @throws SAXException
    * @throws IOException
    * @throws ParserConfigurationException
    */
   public IResource createResource(ResourceType resourceType,
      DocumentName name, long documentId, String title, String description,
      Content content, String encoding, long versionId, Date validSince,
      String contentHash)
      throws IOException, SAXException, ParserConfigurationException
   {
      // Dispatch compares the mapped interface by identity. A type that maps to an interface not
      // tested below ends in the IllegalArgumentException at the end.
      Class<? extends IResource> resourceClass = ResourceTypeUtil.getResourceClass(resourceType);
      try
      {
         if (resourceClass == IDocumentResource.class)
         {
            return new DocumentResource(resourceType, name, documentId, title, description, content,
               encoding, versionId, validSince, contentHash);
         }
         else if (resourceClass == IProjectResource.class)
         {
            // The resource is constructed first and then filled by the parser from the main
            // content stream. If parsing throws, the exception propagates and no resource is
            // returned.
            ProjectResource projectResource = new ProjectResource(name, documentId, description,
               content, versionId, validSince, contentHash);
            ProjectDefinitionParser parser = getProjectDefinitionParser();
            synchronized (parser)
            {
               parser.parse(content.getMainContentStream(), projectResource);
            }
            return projectResource;
         }
         else if (resourceClass == IModelPreviewResource.class)
         {
            // Model previews read the main stream directly with the given encoding and receive the
            // factory's full-content flag.
            return new ModelPreviewResource(name, documentId, content.getMainContentStream(),
               encoding, mFullModelPreviewContent, versionId, validSince, contentHash);
         }
         else if (resourceClass == IImageResource.class)
         {
            // Image, generic and properties resources keep the Content object itself rather than a
            // parsed form.
            return new ImageResource(resourceType, name, documentId, versionId, validSince,
               content, contentHash);
         }
         else if (resourceClass == IGenericResource.class)
         {
            return new GenericResource(resourceType, name, documentId, versionId, validSince,
               content, contentHash);
         }
         else if (resourceClass == IConfigurationResource.class)
         {
            // Configuration content is decoded with the given encoding into a character buffer
            // before the resource is built.
            CharArrayReaderWriter readerWriter
               = loadReaderWriter(content.getMainContentStream(), encoding);
            return new ConfigurationResource(name, documentId, readerWriter, versionId, validSince,
               contentHash);
         }
         else if (resourceClass == IDOMResource.class)
         {
            // DOM resources pass null for namespace awareness, while mapping resources pass TRUE.
            // loadDocument uses this value when creating or parsing the document.
            Document document = loadDocument(content, encoding, null);

            return new DOMResource(resourceType, name, documentId, versionId, validSince, document,
               contentHash);
         }
         else if (resourceClass == IMappingResource.class)
         {
            Document document = loadDocument(content, encoding, Boolean.TRUE);

            return new MappingResource(name, documentId, versionId, validSince, document,
               contentHash);
         }
         else if (resourceClass == ITranslationResource.class)
         {
            // The bundle's locale is derived from the resource's file name, and the main stream is
            // decoded with the given encoding.
            return new TranslationResource(name, documentId, versionId, validSince, new ModelResourceBundle(
               CharsetHelper.newInputStreamReader(content.getMainContentStream(), encoding),
               ResourceTypeUtil.localeFromTranslationFilename(name.getName())), contentHash);
         }
         else if (resourceClass == IPropertiesResource.class)
         {
            return new PropertiesResource(resourceType, name, documentId, versionId, validSince,
               content, contentHash);
         }
         else if (resourceClass == IFolderHashResource.class)
         {
            // The folder hash resource is created first and then filled by
            // FolderHashResourceReader. The reader reads the decoded content line by line through
            // ReaderLineSource.
            FolderHashResource result
               = new FolderHashResource(name, documentId, versionId, validSince, contentHash,
                  content);

            FolderHashResourceReader reader = new FolderHashResourceReader(result);
            CharArrayReaderWriter rw = loadReaderWriter(content.getMainContentStream(), encoding);
            reader.load(new ReaderLineSource(rw.toReader()));
            return result;
         }
         throw new IllegalArgumentException("Unknown resource type requested: " + resourceType);
      }
      catch(Content.ContentCompressionException e)
      {
         // The exception returned by unwind is thrown in place of the compression wrapper, so
         // callers never see ContentCompressionException itself.
         throw e.unwind();
      }
   }

   /**
    * Adapts a Reader to LineSource by wrapping it in a BufferedReader. readLine returns null once
    * the content is exhausted.
    */
   private static class ReaderLineSource implements LineSource
   {
      private final BufferedReader mReader;

      public ReaderLineSource(Reader content)
      {
         mReader = new BufferedReader(content);
      }

      /**
       * {@inheritDoc}
       */
      public String readLine() throws IOException
      {
         return mReader.readLine();
      }

      /**
       * {@inheritDoc}
       */
      public void close()
      {
         // An IOException while closing is swallowed, so closing a line source never throws.
         try
         {
            mReader.close();
         }
         catch (IOException ignore)
         {
            // Ignore
         }
      }


   }

   /**
    * Builds a DOM document from the main content. Already parsed XML content is moved into a fresh
    * document, and any other content is parsed from the main stream decoded with the given
    * encoding.
    */
   private Document loadDocument(Content content, String encoding,
      Boolean namespaceAware) throws SAXException, IOException,
      UnsupportedEncodingException
   {
      AbstractContentData mainContentData = content.getMainContentData();
      if (mainContentData instanceof XMLContentData)
      {
         // A null namespaceAware flag counts as false here. The stream branch below passes the
         // flag to DOMUtils.loadDocument unchanged, null included.
         Document document = DOMUtils.createNewDocument(
            namespaceAware != null ? namespaceAware : false);
         org.w3c.dom.Element element = ((XMLContentData) mainContentData).getXMLContent();

         // DOM Level 3 method
         Node adoptedNode = document.adoptNode(element);
         // adoptNode returns null when the element cannot be adopted from its source document. In
         // that case the deep import copies it instead and leaves the source unchanged.
         if (adoptedNode == null)
         {
            // Copy (deep)
            adoptedNode = document.importNode(element, true);
         }

         // The adopted or imported element becomes the document's root.
         document.appendChild(adoptedNode);
         return document;
      }

      return DOMUtils.loadDocument(new StreamSource(new BufferedReader(new InputStreamReader(
         content.getMainContentStream(), encoding))), namespaceAware);
   }

   /**
    * @return timestamp to use for newly created resources.
    */
   public Date getTimestamp()
   {
      return TIMESTAMP;
   }

   /**
    * Creates a resource object for the given resource type without title, version and
    * content hash; uses {@link #getTimestamp()} as validity date.
    * @param resourceType the resource type
    * @param name the resource name
    * @param documentId repository specific id
    * @param description the description of a resource
    * @param content the (textual) content
    * @param encoding the encoding of the content
    * @return the requested resource
    * @throws SAXException
    * @throws IOException
    * @throws ParserConfigurationException
    */
   public IResource createResource(ResourceType resourceType,
      DocumentName name, long documentId, String description,
      Content content, String encoding)
      throws IOException, SAXException, ParserConfigurationException
   {
      // Title and content hash are null and the version is -1. validSince is the TIMESTAMP shared
      // by all instances.
      return createResource(resourceType, name, documentId, null, description, content, encoding, -1, getTimestamp(), null);
   }

   /**
    * Decodes the stream through CharsetHelper with the given encoding and loads the text into a
    * new in-memory buffer.
    */
   private CharArrayReaderWriter loadReaderWriter(InputStream content, String encoding)
      throws IOException, UnsupportedEncodingException
   {
      CharArrayReaderWriter contentReader = new CharArrayReaderWriter();
      contentReader.loadFrom(new BufferedReader(CharsetHelper.newInputStreamReader(content,
         encoding)));
      return contentReader;
   }

   private ProjectDefinitionParser getProjectDefinitionParser()
      throws ParserConfigurationException, SAXException
   {
      // Built once, on first use. Errors from the parser constructor propagate to the caller of
      // createResource.
      if (mProjectDefinitionParser == null)
      {
         mProjectDefinitionParser = new ProjectDefinitionParser();
      }
      return mProjectDefinitionParser;
   }

}
