/*
 * Parses one workspace document (a style collection, a data model or a DOM element tree) from its
 * text buffer and follows the references it contains through a resource provider, so that
 * referenced documents get looked up. The public search opens the file's text buffer, builds a
 * docstore name from the project and folder path, and hands the text to a StAX reader.
 * getElementClass picks the class from the root element name, and read deserializes the stream
 * into that class. While this runs, input, resource loader, exception handler and base folder
 * contexts are pushed on the shared ContextRegistry and popped again afterwards. Data models have
 * their node references loaded and a sibling .js file added to the DependencyTracker, while other
 * elements are walked by the nested DOMReferenceSearch, which resolves references and page layouts
 * and leaves its other overridden hooks empty.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.builder;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.compiler.AbstractDOMValidator;
import de.dorrevia.mtext.tonic.workbench.common.compiler.DocumentReader;
import de.dorrevia.mtext.tonic.workbench.common.compiler.ReferenceChecker;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.MessageFormat;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;

/**
 * Holds only the provider used for lookups and the tracker that collects extra files; everything
 * tied to one searched file lives in local variables and in the context registry for the time of
 * one search.
 */
public class DeepReferenceSearch
{
   private final IResourceProvider mResourceProvider;
   private final DependencyTracker mTracker;

   public DeepReferenceSearch(IResourceProvider resourceProvider, DependencyTracker tracker)
   {
      mResourceProvider = resourceProvider;
      mTracker = tracker;
   }

   /**
    * Reads the text through the shared text file buffer that the Eclipse file buffer manager hands
    * out, and the disconnect in finally balances the connect even when the search throws.
    */
   public final void search(IFile file, IProgressMonitor monitor, Protocol protocol) throws CoreException
   {
      IPath path = file.getFullPath();
      ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
      manager.connect(path, LocationKind.IFILE, null);

      try
      {
         // normalizeLocation puts the workspace path into the form the buffer manager uses for its
         // buffers, matching the connect call above.
         ITextFileBuffer text = manager.getTextFileBuffer(FileBuffers.normalizeLocation(path), LocationKind.IFILE);
         search(file, getResourceName(file), text.getDocument(), protocol);
      }
      finally
      {
         manager.disconnect(path, LocationKind.IFILE, null);
      }
   }

   /**
    * Builds the docstore name of a workspace file: the project folder, then the parent's
    * project-relative path with '/' turned into '\', then the file name; for /Proj/a/b/x.xml this
    * gives folder Proj plus a\b and name x.xml.
    */
   private DocumentName getResourceName(IResource file)
   {
      FolderName fldr = FolderName.fromProjectName(file.getProject().getName());
      fldr = new FolderName(fldr, file.getParent().getProjectRelativePath().toString().replace('/', '\\'));
      return new DocumentName(fldr, file.getName());
   }

   /**
    * Extract element class from xml stream
    */
   protected Class<?> getElementClass(XMLStreamReader xmlStream, XMLStreamReaderInput input)
      throws SerializationException, ClassNotFoundException
   {
      // advance to start element
      input.hasNext();

      // Only the local part of the root element's name is used to choose the class; the namespace
      // is not consulted.
      QName name = xmlStream.getName();

      String elementName = name.getLocalPart();

      // styles element
      try
      {
         // Two root names map to fixed classes; any other name becomes a class name by convention,
         // e.g. FooPart gives de.dorrevia.mtext.tonic.dom.part.FooPart and Foo gives
         // de.dorrevia.mtext.tonic.dom.Foo.
         if (elementName.equals("StyleCollection"))
         {
            return StyleCollection.class;
         }
         else if (elementName.equals("DataModel"))
         {
            return DataNodeDef.class;
         }
         else if (elementName.endsWith("Part"))
         {
            return Class.forName("de.dorrevia.mtext.tonic.dom.part." + elementName);
         }
         else
         {
            return Class.forName("de.dorrevia.mtext.tonic.dom." + elementName);
         }
      }
      catch (ClassNotFoundException e)
      {
         // An unknown root name is reported as an invalid template, with the name in the message
         // and the lookup failure as cause, so the caller's catch logs it.
         throw new SerializationException(MessageFormat.format(Messages.getString("DOMCompiler.InvalidTemplate"), elementName), e);
      }
   }

   /**
    * Runs with the four contexts that deserializers and reference resolution read from the
    * ContextRegistry; the listed parse and visitor failures are logged as a warning and end the
    * search for this file without being rethrown.
    */
   private void search(IFile file, DocumentName fileName, IDocument document, Protocol protocol)
   {

      try (BufferedReader br = new BufferedReader(new DocumentReader(document)))
      {
         XMLInputFactory factory = XMLInputFactory.newInstance();
         // External entities are switched off, so the parser does not fetch entity content from
         // outside the document.
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         XMLStreamReader xmlStream = factory.createXMLStreamReader(br);
         XMLStreamReaderInput input = new XMLStreamReaderInput(xmlStream);
         ContextRegistry contextRegistry = ContextRegistry.getInstance();
         // Ties the stream to the document name built from the file, for code that reads the input
         // context during deserialization.
         contextRegistry.push(InputContext.class, new InputContext(input, fileName));

         // Resource lookups made through the context during this search go through
         // mResourceProvider.
         contextRegistry.push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(mResourceProvider));
         // Problems reported through the context are printed to the protocol, except while read
         // has its own collector pushed on top of this handler.
         contextRegistry.push(ContextExceptionHandler.class, new PrintProtocolExceptionHandler(protocol));

         // Relative references are resolved against the project folder, not against the file's own
         // folder.
         FolderName base = FolderName.fromProjectName(file.getProject().getName());
         contextRegistry.push(BaseContext.class, new BaseContext()
         {
            @Override
            protected FolderName getBase()
            {
               return base;
            }
         });
         // The inner try makes sure the pushed contexts are popped even when parsing fails, so a
         // later search does not run with this file's contexts.
         try
         {
            // Two steps: root element name to class, then deserialization of the whole root into
            // that class.
            Class<?> elementClass = getElementClass(xmlStream, input);

            Object element = read(input, elementClass);


            // The walker resolves URIs against the project folder, the same base as the
            // BaseContext above.
            DOMReferenceSearch search = new DOMReferenceSearch(FolderName.fromProjectName(file.getProject().getName()), mResourceProvider);

            // Dispatch by the deserialized type: style collections only need their page layout
            // chains resolved, data models their node references, and any other root is walked as
            // a DOM element.
            if (element instanceof StyleCollection)
            {
               ((StyleCollection) element).forEach(search::validateStyle);
            }
            else if (element instanceof DataNodeDef)
            {
               loadDataNodeReferences((DataNodeDef) element);

               // A data model file x has its script companion x.js in the same container, e.g.
               // Foo.xml leads to Foo.xml.js; IContainer offers getFile only with an IPath, so
               // folder and project parents are handled separately.
               IContainer parent = file.getParent();
               IFile js = null;
               if (parent instanceof IFolder)
               {
                  js = ((IFolder) parent).getFile(file.getName() + ".js");
               }
               else if (parent instanceof IProject)
               {
                  js = ((IProject) parent).getFile(file.getName() + ".js");
               }
               if (js != null && js.exists())
               {
                  mTracker.addFile(js);
               }
               // Does DataModel contain uris in values
            }
            else
            {
               ((Element) element).accept(search, null);  // TODO: What about page layouts?
            }
         }
         finally
         {
            // Pops each context pushed above; the registry is keyed by class, and read has already
            // popped its own collector, so this pop removes the protocol handler.
            contextRegistry.pop(ContextExceptionHandler.class);
            contextRegistry.pop(InputContext.class);
            contextRegistry.pop(ResourceLoaderContext.class);
            contextRegistry.pop(BaseContext.class);
         }
      }
      catch (IOException | XMLStreamException | FactoryConfigurationError | ClassNotFoundException | SerializationException | DOMVisitorException e)
      {
         // A parse problem only leaves a warning in the log, and the references of this file that
         // were not yet reached are not followed.
         CommonPlugin.logWarning(getClass(), "Diagnostic Package Build: Exception when trying to parse " + file + ", " + e.getMessage());
      }
   }

   /**
    * Walks the data node tree depth first; for each node with a ref it loads the referenced
    * definition and looks up the script next to the resolved ref, e.g. a ref resolving to folder F
    * and name M leads to a JAVASCRIPT lookup of M.js in F with F's project folder as base.
    */
   private void loadDataNodeReferences(DataNodeDef dataNode)
   {
      if (dataNode.getRef() != null)
      {
         try
         {
            dataNode.loadRef();

            DocumentName resourceName = dataNode.getResolvedRef();
            // The resolved name is not kept; only the lookup through the provider is performed.
            mResourceProvider.resolveResourceName(resourceName.getFolderName().getProjectFolder(), new DocumentName(resourceName.getFolderName(), resourceName.getName() + ".js"), ResourceType.JAVASCRIPT);
         }
         catch (ResourceLoaderException | ProviderException e)
         {
            // A failing reference is logged and skipped, so the remaining nodes, including this
            // node's children, are still processed.
            CommonPlugin.logWarning(getClass(), "Diagnostic Package Build: Exception when trying to load referenced " + dataNode.getRef() + ", " + e.getMessage());
         }
      }

      // Children are visited whether or not the node itself has a ref.
      for (DataNodeDef child: dataNode.getChildren())
      {
         loadDataNodeReferences(child);
      }
   }

   /**
    * Deserializes the root into valueClass and returns it at the next END_ELEMENT seen or at end
    * of input; it returns null when no START_ELEMENT is reached, and a later START_ELEMENT before
    * an END_ELEMENT replaces the earlier result.
    */
   private Object read(Input input, Class<?> valueClass) throws SerializationException
   {
      Object result = null;

      // A collector is pushed over the protocol handler for the time of deserialization, so
      // problems raised while reading go to it rather than to the protocol; the finally pop
      // removes it again whether or not deserialization throws.
      ContextExceptionCollector exceptionHandler = new ContextExceptionCollector();
      ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionHandler);

      try
      {
         while (input.hasNext())
         {
            input.next();

            switch (input.getEventType())
            {
               case START_ELEMENT:
               {
                  Deserializer<?> deserializer = DeserializerRegistry.getInstance().needDeserializer(valueClass);

                  // The deserializer gets a fresh DeserializerContext and reads the element from
                  // the input's current position.
                  result = deserializer.deserialize(input, new DeserializerContext());
                  break;
               }
               case END_ELEMENT:
               {
                  return result;
               }
               default:
                  break;
            }
         }

         return result;

      }
      finally
      {
         ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
      }

   }

   /**
    * AbstractDOMValidator subclass used for its traversal: the reference and style hooks resolve
    * referenced documents through the provider or the context loader, while the other overridden
    * hooks do nothing.
    */
   private static class DOMReferenceSearch extends AbstractDOMValidator
   {
      /**
       * Project folder that relative URIs are resolved against.
       */
      private final FolderName mBase;
      private final IResourceProvider mResourceProvider;

      public DOMReferenceSearch(FolderName base, IResourceProvider resourceProvider)
      {
         mBase = base;
         mResourceProvider = resourceProvider;
      }

      /**
       * No per-extension state is needed: null is returned here and afterExtensionsVisit ignores
       * its argument.
       */
      @Override
      protected Object beforeExtensionsVisit()
      {
         return null;
      }

      @Override
      protected void afterExtensionsVisit(Object validator)
      {

      }

      /**
       * Follows a section style's page layout chain from its own layout up through each parent,
       * resolving each parent reference and looking up the resolved document through the
       * ResourceLoaderContext; it needs the loader context pushed by search, so it must run inside
       * a search.
       */
      @Override
      protected void validateStyle(Style style)
      {
         if (style instanceof SectionStyle)
         {
            PageLayouts pages = ((SectionStyle) style).getPageLayouts();
            // Fetched once before the loop; the same loader serves the whole chain.
            ResourceLoaderContext resourceLoader = (ResourceLoaderContext) ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            while (pages != null)
            {
               // After resolving, a layout without a resolved document name is skipped, but the
               // walk still moves on to its parent.
               pages.resolveParentRef(true);
               if (pages.getResolvedDocumentName() != null)
               {
                  try
                  {
                     // Lookup failures are ignored, so one unresolvable layout does not stop the
                     // walk up the chain.
                     resourceLoader.getResourceLoader().resolveResourceName(BaseContext.checkBase(null), pages.getResolvedDocumentName(), null);
                  }
                  catch (ResourceLoaderException e)
                  {
                  }
               }
               // The loop ends at the first layout that has no parent.
               pages = pages.getParent();
            }
         }
      }

      @Override
      protected void reportTodo(Comment comment, String commentText, CommentPriority commentPriority)
      {
         /* ignore */
      }

      @Override
      protected void reportFixme(Comment comment, String commentText, CommentPriority commentPriority)
      {
         /* ignore */
      }

      @Override
      protected void validateForEach(Part element, String alias, String script)
      {
         /* ignore */
      }

      @Override
      protected void validateExpression(String expression, Object location)
      {
         /* ignore */
      }

      @Override
      protected void validateExpression(String currentPath, Object location, String script)
      {
         /* ignore */
      }

      /**
       * Turns the URI into a document name relative to the base folder's name and returns true
       * only when the provider resolves it to a non-null name; a URI for which getDocumentName
       * returns null, or a ProviderException, gives false.
       */
      @Override
      protected boolean validateReference(Object element, String uri, ResourceType resourceType)
      {
         DocumentName docName = ReferenceChecker.getDocumentName(uri, mBase.getName());

         if (docName != null)
         {
            try
            {
               DocumentName resolved = mResourceProvider.resolveResourceName(mBase, docName, resourceType);
               if (resolved != null)
               {
                  return true;
               }
               else
               {
                  return false;
               }
            }
            catch (ProviderException e)
            {
               return false;
            }
         }

         return false;
      }

      /**
       * Guide actions are handed back unchanged.
       */
      @Override
      protected String[] validateGuideContribution(String[] aLEActions, GuideContribution guide)
      {
         return aLEActions;
      }

      @Override
      protected void validateReferencedDataNodeDef(Part element, AbstractDataNodeDef def)
      {
         /* ignore */
      }

      @Override
      protected void validateLocalDataNodeDef(Part element, AbstractDataNodeDef def)
      {
         /* ignore */
      }
   }
}
