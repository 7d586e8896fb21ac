/*
 * Compiles a TONIC XML resource in the Eclipse workbench by reading the file's text buffer as an
 * XML stream, deserializing it into a model of type T and passing that model to the subclass's
 * validate method. The first compile connects to the file buffer, derives a DocumentName from the
 * project and folder, and calls the second compile. The second compile pushes input,
 * resource-loader and base-folder contexts onto the shared ContextRegistry for the deserializers
 * and pops them in finally. References collected during validation are queued on the data
 * dictionary indexer, and finish flushes that indexer. getAffectedResources asks the source index
 * for the files that depend on an added or removed file.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;

abstract class AbstractTonicCompiler<T> implements MTextCompiler
   {
   public AbstractTonicCompiler()
      {
      }

   /**
    * Files rejected by canHandle are ignored without touching the buffer manager.
    */
   public final void compile(final IFile file, final IProgressMonitor monitor, final ChangeType change)
      throws CoreException
      {
      if (canHandle(file))
         {
         final IPath path = file.getFullPath();
         final ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
         // The connection keeps the file buffer available only for this compile, and disconnect
         // runs in finally so that a failed compile does not leave the buffer connected.
         manager.connect(path, LocationKind.IFILE, null);
         try
            {
            // The buffer is looked up by the normalized path, while connect and disconnect use the
            // raw full path.
            final ITextFileBuffer text = manager.getTextFileBuffer(FileBuffers.normalizeLocation(path), LocationKind.IFILE);
            compile(file, getResourceName(file), text.getDocument());
            }
         finally
            {
            manager.disconnect(path, LocationKind.IFILE, null);
            }
         }
      }
   
   /**
    * Only ADDED and REMOVED produce dependents; any other change type, a rejected file or a null
    * handle yields an empty array.
    */
   public final IFile[] getAffectedResources(final SourceIndexHandle searchHandle, final IFile file, final IProgressMonitor monitor, final ChangeType change)
      throws CoreException
      {
      if (canHandle(file) && searchHandle != null)
         {
         if (ChangeType.ADDED == change)
            {
            // An added file is looked up by its project-relative path with a leading slash, so
            // folder/a.xml becomes "/folder/a.xml".
            final String relativePath = "/" + file.getProjectRelativePath().toString(); //$NON-NLS-1$
            final List<IFile> references = searchHandle.getIndexer().getModelDependents(searchHandle, relativePath, true);
            return references.toArray(new IFile[references.size()]);
            }
         else if (ChangeType.REMOVED == change)
            {
            // A removed file is looked up by the IFile itself instead of by its path string.
            final List<IFile> references = searchHandle.getIndexer().getModelDependents(searchHandle, file);
            return references.toArray(new IFile[references.size()]);
            }
         }
      return new IFile[0];
      }
   
   /**
    * Subclasses override this to restrict which files are compiled, and the default accepts every
    * file.
    */
   protected boolean canHandle(final IFile file)
      {
      return true;
      }
   
   /**
    * Holds the shared indexer's monitor while flushing, so the flush does not interleave with
    * other code synchronizing on it. The search handle is always closed, and an IOException thrown
    * inside the block is swallowed.
    */
   public void finish()
      {
      try
         {
         final SourceIndexer indexer = DataDictionary.getDefault().getIndexer();
         synchronized (indexer)
            {
            final SourceIndexHandle handle = indexer.openSearch();
            try
               {
               indexer.flush(handle);
               }
            finally
               {
               indexer.closeSearch(handle);
               }
            }
         }
      catch (final IOException ignore)
         {
         }
      }

   /**
    * Deserializes the XML content of the given document into a TONIC model object and validates it. Syntax errors are
    * reported as markers on the given i-file.
    *
    * @param file The i-file the document belongs to.
    * @param fileName The resource name of the file.
    * @param document The document to compile.
    */
   public final void compile(final IFile file, final DocumentName fileName, final IDocument document)
      throws CoreException
      {
	      // Read and deserialization failures replace the file's syntax-check marker with a single
	      // error marker carrying the exception message. Any other throwable is logged, marked
	      // with a generic message and rethrown.
	      try {
		      // The reader over the document text is closed by try-with-resources once validation
		      // finishes or fails.
		      try (Reader content = new BufferedReader(new DocumentReader(document))) {
		      final XMLInputFactory factory = XMLInputFactory.newInstance();
		      // external entities are not resolved
		      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		      final XMLStreamReader xmlStream = factory.createXMLStreamReader(content);
		      final XMLStreamReaderInput input = new XMLStreamReaderInput(xmlStream);
		      final SourceTrack sourceTrack = new SourceTrack();
		      // Source tracking is turned on before getElementClass or any deserializer reads from
		      // the stream.
		      input.enableSourceTracking(sourceTrack);
		      
		      final Class<T> elementClass = getElementClass(xmlStream, input);
		      final ContextRegistry contextRegistry = ContextRegistry.getInstance();
		      // All three contexts are pushed here and popped in the inner finally, so a later
		      // compile on the same registry does not see this file's input, loader or base
		      // folder.
		      contextRegistry.push(InputContext.class, new InputContext(input, fileName));
		      contextRegistry.push(ResourceLoaderContext.class, new ResourceProviderResourceLoader(CommonPlugin.getWorkbenchResourceProvider()));
		      // The base folder is the file's project folder, exposed to resource loading through
		      // the anonymous BaseContext.
		      final FolderName base = FolderName.fromProjectName(file.getProject().getName());
		      final BaseContext baseContext = new BaseContext() 
		      {
		    	  protected FolderName getBase() {
		    		  return base;
		    	  }
		      };
		      contextRegistry.push(BaseContext.class, baseContext);
		      
		      final LocationTrackerDeserializerContext context = new LocationTrackerDeserializerContext(input);
		      // Problems are reported against the file using the element locations collected by
		      // the deserializer context.
		      final ProblemReporter problemReporter = new ProblemReporter(file, context.getLocations());
		      final ReferenceIndexer refIndexer = new ReferenceIndexer(file);
		      try
		         {
		         final T element = read(context, input, elementClass);
		         validate(fileName, element, problemReporter, refIndexer);
		         }
		      catch (SerializationException ex)
		         {
		         // A deserialization error inside this block is reported at the input's current
		         // position through the problem reporter, rather than as a syntax-check marker.
		         problemReporter.serializationException(ex.getLocalizedMessage(), input.getLocation());
		         }
		      finally
		         {
		         // The index document is queued even when reading or validation failed, so the
		         // references found up to that point are still compared.
		         DataDictionary.getDefault().getIndexer().addToCompare(file, refIndexer.getIndexDocument());
		         contextRegistry.pop(InputContext.class);
		         contextRegistry.pop(ResourceLoaderContext.class);
		         contextRegistry.pop(BaseContext.class);
		         }
		      }
	      }
	      catch (IOException | XMLStreamException | FactoryConfigurationError | ClassNotFoundException | SerializationException ex)
	         {
	         // Markers are only changed on accessible files. Deleting first leaves exactly one
	         // marker of this type, and DEPTH_ZERO limits the deletion to the file itself.
	         if (file.isAccessible())
	            {
	            file.deleteMarkers("de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler", false, IResource.DEPTH_ZERO); //$NON-NLS-1$
	            final IMarker marker = file.createMarker("de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler"); //$NON-NLS-1$
	            marker.setAttribute(IMarker.MESSAGE, ex.getMessage());
	            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	            }
	         }
	      catch (final Throwable ex)
	         {
	         final String msg = "Errors occurred during the compile file " + file.getLocation().toString();
	         CommonPlugin.logError(getClass().getName(), msg, ex);
	         if( file.isAccessible() )
	            {
	            file.deleteMarkers("de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler", false, IResource.DEPTH_ZERO); //$NON-NLS-1$
	            final IMarker marker = file.createMarker("de.dorrevia.mtext.tonic.workbench.common.TonicSyntaxCheckCompiler"); //$NON-NLS-1$
	            marker.setAttribute(IMarker.MESSAGE, msg);
	            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
	            }
	         throw ex;
	         }
      }
   
   /**
    * Pushes an exception collector for the deserializers and reads events until the next
    * END_ELEMENT seen here. It returns the last model deserialized at a START_ELEMENT, or null if
    * none was read before the stream ended. The collector is popped in finally, also on the early
    * return.
    */
   private T read(LocationTrackerDeserializerContext context, Input input, Class<T> valueClass) throws SerializationException
      {
      T result = null;
   	final ContextExceptionCollector exceptionHandler = new ContextExceptionCollector();
      ContextRegistry.getInstance().push(ContextExceptionHandler.class, exceptionHandler);
   	try
   	   {
	      while (input.hasNext())
	         {
	         input.next();
	         switch (input.getEventType())
	            {
	            case START_ELEMENT :
	            	// Each START_ELEMENT seen here is deserialized as the whole value class and
	            	// replaces any earlier result.
	            	final Deserializer<T> deserializer = DeserializerRegistry.getInstance().needDeserializer(valueClass);
	            	result = deserializer.deserialize(input, context);
	            break;
	            case END_ELEMENT :
	            	return result;
	            default:
	            	break;
	            }
	         }
   	   }
   	finally
   	   {
         ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
   	   }
	return result;
      }
   
   private DocumentName getResourceName(final IResource file)
      {
      // The resource name is the project folder plus the parent path with '/' turned into '\\'.
      // For example, a.xml in folder x/y gives folder x\y under the project, with document name
      // a.xml.
      FolderName fldr = FolderName.fromProjectName(file.getProject().getName());
      fldr = new FolderName(fldr, file.getParent().getProjectRelativePath().toString().replace('/', '\\'));
      return new DocumentName(fldr, file.getName());
      }

   /**
    * Gets the TONIC model root element type suitable for the content of the given reader.
    * 
    * @param reader The XML stream reader of the content.
    * @param input The input wrapping the reader.
    * 
    * @return The TONIC model root element type suitable for the given content.
    */
	protected abstract Class<T> getElementClass(XMLStreamReader reader, final XMLStreamReaderInput input) throws SerializationException, ClassNotFoundException;

   /**
    * Validates the given root TONIC model object. Invoked from the {@code compile} method after deserializing the model
    * object.
    * 
    * @param fileName The full name of the resource to validate.
    * @param rootObject The deserialized TONIC model object.
    * @param problemReporter Reports the problems found for the i-file.
    * @param refIndexer Collects the references of the model.
    */
	protected abstract void validate(DocumentName fileName, T rootObject, ProblemReporter problemReporter, final ReferenceIndexer refIndexer);
   }
