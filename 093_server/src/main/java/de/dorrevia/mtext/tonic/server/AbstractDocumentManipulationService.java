/*
 * Turns stored tonic content into a validated document model, and turns a document back into
 * content. retrieveDocument parses the XML with a StAX reader that has DTD and external entity
 * support switched off. During the read it registers exception, resource, metadata and user
 * contexts on the shared context registry, and it resolves resources through the content's
 * embedded objects decorated onto the configured provider. createContent serializes a document
 * back to XML and copies the original's other entries and main bytes. Subclasses must call init
 * before retrieveDocument, which reads the fields init sets.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLInputFactoryContext;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Common base class for services that manipulate tonic documents with a tonic model.
 */
abstract class AbstractDocumentManipulationService
{
  /**
   * Created on first use by getXMLSerializer and then reused by every later createContent call on
   * this instance.
   */
  private XMLSerializer mElementSerializer;
  protected IResourceProvider mResourceProvider;
  /**
   * Receives serialization problems during reads; retrieveDocument appends to this list instead of
   * throwing for them.
   */
  protected List<Exception> mExceptions;
  protected DocumentUserInformationProvider mMUserInformationProvider;

  public AbstractDocumentManipulationService()
  {
    super();
  }

  /**
   * The errors list is kept by reference, so the caller sees every problem that later reads add to
   * it.
   */
  protected void init( List<Exception> errors, IResourceProvider resourceProvider,
      DocumentUserInformationProvider muserInformationProvider )
  {
    mResourceProvider = resourceProvider;
    mMUserInformationProvider = muserInformationProvider;
    mExceptions = errors;
  }

  /**
   * Builds a DOM-based serializer lazily, at most once per instance when called from a single
   * thread.
   */
  private XMLSerializer getXMLSerializer()
  {
    if( mElementSerializer == null )
    {
      mElementSerializer = new XMLSerializer( new DOMSerializationStrategy() );
    }
    return mElementSerializer;
  }

  protected Document retrieveDocument( Content content ) throws IOException
  {
    XMLStreamReader streamReader;
    try
    {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      try
      {
        // Switching off DTDs and external entities keeps the parser from loading definitions that
        // the content refers to outside itself.
        factory.setProperty( XMLInputFactory.SUPPORT_DTD, false );
        factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
      }
      catch( IllegalArgumentException e )
      {
        // ignore - maybe an implementation of 1.0 StAX that does not support this switches...
      }
      // Compression problems in the content, XML errors and factory configuration errors from this
      // block are all rethrown as IOException.
      streamReader = factory.createXMLStreamReader( content.getTonicContent(), "UTF-8" );

    }
    catch( Content.ContentCompressionException | XMLStreamException | FactoryConfigurationError e )
    {
      throw new IOException( e );
    }
    Input input = new XMLStreamReaderInput( streamReader );
    Reader reader = new Reader();
    ResourceProviderDecorator decorate;
    // The content's embedded objects are wrapped in an access-checking provider and decorated onto
    // the configured provider; the outer finally undoes this decoration whatever the outcome.
    MTextFormatterTonic.EmbeddedAccessCheckResourceProvider embeddedProvider = createEmbeddedResourceProvider(
        mResourceProvider, content );
    decorate = ResourceProviderDecorator.decorate( embeddedProvider, mResourceProvider,
        ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING );
    try
    {
      // The reader finds these contexts through the registry, so they must be popped in the
      // finally block; otherwise a later read would see this call's collector, loaders and user
      // data.
      ContextRegistry.getInstance().push( ContextExceptionHandler.class, new ContextExceptionCollector( mExceptions ) );
      ContextRegistry.getInstance().push( ResourceLoaderContext.class,
          new ResourceProviderResourceLoader( decorate ) );
      ContextRegistry.getInstance().push( MetadataDefinitionProvider.class,
          new ResourceProviderMetadataDefinitionProvider( decorate ) );
      ContextRegistry.getInstance().push( UserInformation.class, new UserInformationProvider( mMUserInformationProvider ) );
      try
      {
        Root root = reader.read( input, Root.class );
        RootPart rootPart = root.getRootPart();
        // A root with no root part or no document is rejected with an IOException rather than
        // recorded in the exceptions list.
        if( rootPart == null || rootPart.getDocument() == null )
        {
          throw new IOException( "Invalid tonic content." );
        }
        // Validation runs only after the structural check, so it always has a document to work on.
        root.validate();
        return rootPart.getDocument();
      }
      finally
      {
        ContextRegistry.getInstance().pop( ContextExceptionHandler.class );
        ContextRegistry.getInstance().pop( MetadataDefinitionProvider.class );
        ContextRegistry.getInstance().pop( ResourceLoaderContext.class );
        ContextRegistry.getInstance().pop( UserInformation.class );
        XMLInputFactoryContext.release();
      }
    }
    catch( SerializationException e )
    {
      // Serialization failures are recorded in the shared list and reported to the caller as a
      // null result rather than an exception.
      mExceptions.add( e );
      return null;
    }
    finally
    {
      ResourceProviderDecorator.undecorate( embeddedProvider, decorate );
    }
  }

  private MTextFormatterTonic.EmbeddedAccessCheckResourceProvider createEmbeddedResourceProvider(
      IResourceProvider initialResourceProvider, Content content ) throws IOException
  {
    // Loads the embedded objects from the content with the help of the given provider, then
    // exposes them through an access-checking provider.
    EmbeddedObjects embedded = new EmbeddedObjects();
    embedded.loadFromContent( content, initialResourceProvider );
    MTextFormatterTonic.EmbeddedAccessCheckResourceProvider embeddedProvider = new MTextFormatterTonic.EmbeddedAccessCheckResourceProvider(
        embedded );
    return embeddedProvider;
  }

  protected Content createContent( Document document, Content original ) throws SerializationException, XMLStreamException
  {
    // Only the document root is serialized, and the resulting bytes become the new content's tonic
    // XML.
    byte[] xml = getXMLSerializer().write( document.getRoot() ).toByteArray();
    Content result = new Content();
    result.setTonicContent( xml );

    Iterator<String> entries = original.getEntryNames();
    while( entries.hasNext() )
    {
      String entry = entries.next();
      // The original /content.xml entry is not copied; every other entry is carried over under its
      // own name.
      if( !"/content.xml".equals( entry ) )
      {
        result.setEntry( entry, original.getEntryContent( entry ) );
      }
    }
    // With the main bytes copied too, the result differs from the original only in its tonic XML
    // and the dropped /content.xml entry.
    result.setMainContentBytes( original.getMainContentBytes() );
    return result;
  }

}
