/*
 * Reads model and template files from the workspace into element trees. readModel first scans the
 * file with SAX for its root element name, maps that name to a part class and then reads the file
 * as that class. readTemplate tries RootPart first and falls back to Root. Both push a resource
 * loader and an exception collector onto ContextRegistry and pop them in finally. readResource
 * pushes the base-folder and user-information contexts itself and parses the file with a StAX
 * reader. Both parsers are configured with external entities turned off.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.UnexpectedElementException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.user.UserInformationProvider;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentIO
{
  /**
   * Aborts parsing as soon as the root element is seen and carries its name.
   */
  private static class StopException
    extends RuntimeException
  {
    /**
     * Qualified name of the first element, read by the catch in resolveRootElement.
     */
    private String mElementName;
    
    StopException(String elementName)
    {
      this.mElementName = elementName;
    }
  }
  
  /**
   * One loader per instance, pushed as the ResourceLoaderContext for each read.
   */
  private final ResourceProviderResourceLoader mResourceLoader = new ResourceProviderResourceLoader(CommonPlugin.getWorkbenchResourceProvider());
  
  public Element<?, ?> readModel(IFile file)
    throws SerializationException, CoreException
  {
    Class<? extends Element<?, ?>> resourceClass = resolveRootElement(file);
    // Null means the file had no element.
    if (resourceClass == null) {
      throw new RuntimeException("Model cannot be loaded");
    }
    // Every context pushed here is popped in finally, even when the read throws.
    ContextRegistry.getInstance().push(ResourceLoaderContext.class, this.mResourceLoader);
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector());
    try
    {
      // The file's project becomes the base folder for resolving resources during the read.
      FolderName project = FolderName.fromProjectName(file.getProject().getName());
      return readResource(project, file, resourceClass, null);
    }
    finally
    {
      ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
  }
  
  /**
   * Parses only up to the first start element: the handler throws StopException there, and the
   * catch turns it into a class. Returns null only if parsing completes without any start element.
   */
  private Class<? extends Element<?, ?>> resolveRootElement(IFile file)
    throws SerializationException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try (InputStream is = file.getContents())
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      xmlReader.setContentHandler(new DefaultHandler()
      {
        public void startElement(String uri, String localName, String qName, Attributes attributes)
          throws SAXException
        {
          throw new DocumentIO.StopException(qName);
        }
      });
      InputSource source = new InputSource(is);
      // Forces UTF-8 decoding of the stream.
      source.setEncoding(StandardCharsets.UTF_8.displayName());
      xmlReader.parse(source);
      return null;
    }
    catch (StopException e)
    {
      return asClass(e.mElementName);
    }
    catch (Exception e)
    {
      throw new SerializationException("Model cannot be loaded: " + file, e);
    }
  }
  
  /**
   * The qualified name must match exactly, with no namespace prefix. For example, "RootPart" gives
   * RootPart.class, and any other name throws.
   */
  private Class<? extends Element<?, ?>> asClass(String elementName)
  {
    switch (elementName)
    {
    case "SectionPart": 
      return SectionPart.class;
    case "ContainerPart": 
      return ContainerPart.class;
    case "DocumentPart": 
      return DocumentPart.class;
    case "RowPart": 
      return RowPart.class;
    case "RootPart": 
      return RootPart.class;
    case "TablePart": 
      return TablePart.class;
    case "ParPart": 
      return ParPart.class;
    default: 
      break;
    }
    throw new RuntimeException("Model root type element not supported: " + elementName);
  }
  
  /**
   * With loadModels, the file is read as RootPart into a freshly built Root and the instantiated
   * Root is returned. Without it, the RootPart itself is returned. If reading as RootPart throws
   * UnexpectedElementException, the file is read again as Root with no parent, and instantiate is
   * called only when loadModels is set.
   */
  public Element<?, ?> readTemplate(IFile file, boolean loadModels)
    throws SerializationException, CoreException
  {
    ContextRegistry.getInstance().push(ResourceLoaderContext.class, this.mResourceLoader);
    ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ContextExceptionCollector());
    try
    {
      FolderName project = FolderName.fromProjectName(file.getProject().getName());
      try
      {
        if (loadModels)
        {
          // The Root uses the project as its base and is passed as the parent, so the RootPart is
          // read into it.
          Root root = (Root)Root.builder().setBase(project).build();
          readResource(project, file, RootPart.class, root);
          root.instantiate();
          
          return (Element<?, ?>)root;
        }
        return (RootPart)readResource(project, file, RootPart.class, null);
      }
      catch (UnexpectedElementException e)
      {
        Root root = (Root)readResource(project, file, Root.class, null);
        if (loadModels) {
          root.instantiate();
        }
        return (Element<?, ?>)root;
      }
    }
    finally
    {
      ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
      ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
    }
  }
  
  /**
   * Static, so it needs no DocumentIO instance. Its own two contexts are popped in finally.
   * UnexpectedElementException is rethrown unwrapped so that readTemplate's fallback can catch it,
   * and every other failure is wrapped in a SerializationException naming the file.
   */
  public static <T> T readResource(FolderName project, IFile file, Class<T> resourceType, Object parent)
    throws SerializationException
  {
    Object resource = null;
    
    Reader reader = new Reader();
    ContextRegistry.getInstance().push(BaseContext.class, new BaseContext()
    {
      protected FolderName getBase()
      {
        return project;
      }
    });
    // User information for the read comes from the test user plugin's provider.
    ContextRegistry.getInstance().push(UserInformation.class, new UserInformationProvider(TestUserPlugin.getDefault().getTestUserProvider()));
    try (InputStream stream = file.getContents())
    {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader streamReader = factory.createXMLStreamReader(stream, "UTF-8");
      resource = reader.read(new XMLStreamReaderInput(streamReader), resourceType, parent);
      streamReader.close();
    }
    catch (UnexpectedElementException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SerializationException("Resource could not be read: " + file, e);
    }
    finally
    {
      ContextRegistry.getInstance().pop(BaseContext.class);
      ContextRegistry.getInstance().pop(UserInformation.class);
    }
    // An unchecked cast, so a type mismatch shows up only where the caller uses the result.
    return (T)resource;
  }
}
