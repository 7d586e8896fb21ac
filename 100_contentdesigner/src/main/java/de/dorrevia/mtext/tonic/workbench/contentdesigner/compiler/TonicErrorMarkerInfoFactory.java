/*
 * Turns exceptions raised while templates are loaded, validated or run into marker descriptions
 * for the content designer workbench. Each marker carries a workspace file, a position, a message
 * and a severity, and designer markers also name the editor, view and element to reveal. The outer
 * class uses instanceof checks to pick a fresh inner factory for each exception, with one table
 * for general exceptions and another for data exceptions. Every inner factory calls init to reset
 * its inherited fields and derive the message and file, then overrides fields with
 * exception-specific data and builds the marker from them. Files fall back to the file given to
 * setCurrentFile, and a null result means no marker is produced.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataContainer.Host;
import de.dorrevia.mtext.tonic.data.DataContainer.UnassignedParameterException;
import de.dorrevia.mtext.tonic.data.DataContainer.UndefinedParameterException;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataReferenceLoopGuard.DataReferenceLoopException;
import de.dorrevia.mtext.tonic.data.SetTemplateParamException;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.data.expression.DocumentNameContext;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.UndefinedExpressionException;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningServiceMissingException;
import de.dorrevia.mtext.tonic.data.script.IllegalCallException;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode.NodeIsNotChild;
import de.dorrevia.mtext.tonic.data.script.ScriptPathUtil;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.ElementStyleException;
import de.dorrevia.mtext.tonic.dom.element.PageNotFoundExeption;
import de.dorrevia.mtext.tonic.dom.extensions.Extension.ExtensionException;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.MissingDataNodeReferenceException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ReferencedResourceContext;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerEditorErrorMarkerInfo.TargetPropertiesViewType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler.ContentDesignerEditorErrorMarkerInfo.TargetViewType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerEditorInput.TargetEditorType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplateException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.WrappedException;
import org.xml.sax.SAXParseException;

/**
 * Central factory class for {@link TonicErrorMarkerInfo} objects.<br>
 * It internally uses a set of factories dedicated to different exception
 * types. 
 * 
 */
public class TonicErrorMarkerInfoFactory
{
	/**
	 * Designer whose page is asked whether design mode is on; it is used only to drop missing-page
	 * errors.
	 */
	private final ContentDesigner mDesigner;
	/**
	 * Fallback file for markers and the base project for resolving relative document names. Inner
	 * factories read it at production time, so it must be set before any marker is produced.
	 */
	private IFile mCurrentFile;
	
	public TonicErrorMarkerInfoFactory(ContentDesigner designer) {
		mDesigner = designer;
	}
		
	public void setCurrentFile(IFile currentFile) {
		mCurrentFile = currentFile;
	}
	
	/**
	 * Decides which exception is reported. A direct SerializationException cause replaces e. A
	 * RuntimeException with at least one suppressed exception, whose first one is an Exception,
	 * reports that first one. Otherwise e itself is reported. The result is null whenever the
	 * chosen factory declines to report.
	 */
	public TonicErrorMarkerInfo createErrorMarkerInfo(Exception e)
	{
		AbstractErrorMarkerInfoFactory factory;
		TonicErrorMarkerInfo result = null;
		
		// Only the direct cause is examined; a SerializationException nested deeper in the chain
		// is not unwrapped here.
		Throwable cause = e.getCause();
		if (cause != null && cause instanceof SerializationException) {
			// getFactory ends with the default factory, so it yields a factory for any exception.
			factory = getFactory((SerializationException) cause);
			result = factory.produceErrorMarkerInfo((SerializationException)cause);
		} 
		/*
		 * If we have an RuntimeException wrapping an exception we can extract the causing exception from 'suppressed'
		*/
		else if(e instanceof RuntimeException && e.getSuppressed().length > 0 && e.getSuppressed()[0] instanceof Exception) {
			// Only the first suppressed exception is reported; any further suppressed entries are
			// ignored.
			Throwable[] suppressed = e.getSuppressed();
			factory = getFactory((Exception)suppressed[0]);
			result = factory.produceErrorMarkerInfo((Exception)suppressed[0]);
		}
		else {
		    factory = getFactory(e);
			if (factory != null) {
				result = factory.produceErrorMarkerInfo(e);
			}
		}

		return(result);
	}
	
	/**
	 * Uses the data-exception table instead of getFactory. The result is null when no data factory
	 * matches, e.g. for a plain DataException that is none of the listed subtypes, or when the
	 * matching factory declines.
	 */
	public TonicErrorMarkerInfo createErrorMarkerInfo(DataException e)
	{
		AbstractErrorMarkerInfoFactory factory;
		TonicErrorMarkerInfo result = null;
		
		if (e instanceof SetTemplateParamException) {
		    // Unwraps exactly one level. If the cause data exception is null, no instanceof check
		    // in getDataExceptionFactory matches and the result is null.
		    e = ((SetTemplateParamException)e).getCauseDataException();
		}
		
		factory = getDataExceptionFactory(e);
		if (factory != null) {
			result = factory.produceErrorMarkerInfo(e);
		}

		return(result);
	}
	
    /**
     * Applies the same unwrapping and table lookup as createErrorMarkerInfo(DataException) without
     * building a marker. A true result does not guarantee a marker, since several data factories
     * can still return null.
     */
    public boolean hasAvailableDataExceptionFactory(DataException e)
    {
        if (e instanceof SetTemplateParamException) {
            e = ((SetTemplateParamException)e).getCauseDataException();
        }
        
        if (getDataExceptionFactory(e) != null) {
            return(true);
        }   
        return (false);
    }
    
	/**
	 * The first matching check wins, so for an exception matching several types the order of the
	 * checks decides the factory. Anything unmatched gets the default factory, which appends the
	 * cause messages.
	 */
	private AbstractErrorMarkerInfoFactory getFactory(Exception exception)
	{
		if (exception instanceof XMLStreamException) {
			return(new XMLStreamExceptionErrorMarkerFactory());
		}
		if (exception instanceof SerializationException) {
			return(new SerializationExceptionErrorMarkerFactory());
		}
		if (exception instanceof DataProvisioningServiceMissingException) {
			return(new DataProvisioningServiceMissingExceptionErrorMarkerFactory());
		}
		if (exception instanceof MTextException) {
			return(new MTextExceptionErrorMarkerFactory());
		}
		if (exception instanceof ElementException) {
			return(new ElementExceptionErrorMarkerFactory());
		}
		if (exception instanceof ResourceLoaderException) {
			return(new ResourceLoaderExceptionErrorMarkerFactory());
		}
		if (exception instanceof ExtensionException) {
			return(new ExtensionExceptionErrorMarkerFactory());
		}
		if (exception instanceof ElementException) {
			return(new ElementExceptionErrorMarkerFactory());
		}
		if (exception instanceof ModelEditingTemplateException) {
			return(new ModelEditingTemplateExceptionFactory());
		}
		return(new DefaultErrorMarkerFactory());
	}
	
	/**
	 * Returns null when no type matches, which callers treat as "no marker for this data
	 * exception".
	 */
	private AbstractErrorMarkerInfoFactory getDataExceptionFactory(Exception exception)
	{
		if (exception instanceof ExpressionExecutorException) {
			return(new ExpressionExecutorExceptionErrorMarkerFactory());
		}
		
		if (exception instanceof UndefinedExpressionException) {
			return(new UndefinedExpressionExceptionErrorMarkerFactory());
		}
		
		if (exception instanceof UnassignedParameterException) {
			return(new UnassignedParameterExceptionErrorMarkerFactory());
		}
		if (exception instanceof MissingDataNodeReferenceException) {
			return(new MissingDataNodeReferenceExceptionFactory());
		}
		if (exception instanceof ValidationProblemException) {
			return(new ValidationProblemExceptionErrorMarkerFactory());
		}
		if (exception instanceof DataReferenceLoopException) {
			return(new DataReferenceLoopExceptionFactory());
		}
		if (exception instanceof DataNodeValidationException) {
			return(new DataNodeValidationExceptionErrorMarkerFactory());
		}
		
		return(null);
	}
	
	/**
	 * Marks the XML parser's reported position. The file stays the one chosen by init.
	 */
	private class XMLStreamExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<XMLStreamException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(XMLStreamException exception) {
			init(exception);
			// Newlines are flattened so that the marker message stays on a single line.
			mMessage = mMessage.replace('\n', ' ');
			
			Location location = exception.getLocation();
			if(location != null) {
				mLineNumber 	= location.getLineNumber();
				// Start and end get the same character offset, which gives an empty range at the
				// error position.
				mCharStart 		= location.getCharacterOffset();
				mCharEnd 		= location.getCharacterOffset();
			}
			return( initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
    /**
     * Builds data model editor markers for validation problems, locating the file and node through
     * the exception's script ID. Its initErrorMarkerInfo returns null because
     * produceErrorMarkerInfo creates the marker directly.
     */
    private class ValidationProblemExceptionErrorMarkerFactory extends AbstractErrorMarkerInfoFactory<ValidationProblemException, TonicErrorMarkerInfo>
    {
        
        @Override
        protected TonicErrorMarkerInfo produceErrorMarkerInfo(ValidationProblemException exception)
        {
            init(exception);
            
            String scriptID = exception.getScriptID();
            if (scriptID != null && !scriptID.isEmpty()) {
                // The script ID encodes both the resource path and the data model node path; the
                // resource path is turned into a document name, and an unknown resource falls back
                // to the current file.
                String resourcePath = ScriptPathUtil.getResourcePathFromScriptId(scriptID, true);
                mFile = findFileOrCurrentFile(normalizeResourcePath(resourcePath));
                String id = ScriptPathUtil.getDataModelNodePathFromScriptId(scriptID);
                return(produceDataModelEditorErrorMarkerInfo(mFile, exception, id));
            }
            // Without a script ID there is nothing to locate, so no marker is produced.
            return(null);
            

        }
        
        @Override
        protected TonicErrorMarkerInfo initErrorMarkerInfo(int severity)
        {
            return(null);
        }
        
        private DataModelEditorTonicErrorMarkerInfo produceDataModelEditorErrorMarkerInfo(IFile file, ValidationProblemException exception, String path)
        {
            // The line comes from the exception's script line, not from mLineNumber. The character
            // range stays at init's -1 values.
            return (new DataModelEditorTonicErrorMarkerInfo(file, exception.getScriptLineNumber(), mCharStart, mCharEnd, mMessage, IMarker.SEVERITY_ERROR, path));
        }
        
        /**
         * Converts slashes to backslashes and ensures exactly the two-backslash prefix. For
         * example, proj/a.datamodel becomes \\proj\a.datamodel, /proj/a.datamodel gets one extra
         * backslash and ends up the same, and a path that already starts with two backslashes is
         * left unchanged.
         */
        private DocumentName normalizeResourcePath(String scriptPath) {
            String normalized = scriptPath.replace('/', '\\');
            if (!normalized.startsWith("\\")) {
                normalized = "\\\\" + normalized;
            } else if (!normalized.startsWith("\\\\")) {
                normalized = "\\" + normalized;
            }

            DocumentName resourceName = DocumentName.fromPath(normalized);
            return resourceName;
        }
        
    }
	
    /**
     * Reports an undefined expression in the data view, keyed by the parameter name, but only when
     * the host is a part instance; any other host yields null.
     */
    private class UndefinedExpressionExceptionErrorMarkerFactory extends DataViewErrorMarkerInfoFactory<UndefinedExpressionException>
    {
        
        @Override
        protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(UndefinedExpressionException exception)
        {
            init(exception);

            DataContainer.Host host = exception.getHost();
            if (host instanceof AbstractPartInstance) {
                mPart = ((AbstractPartInstance) host).getPart();
                mPropertyID = exception.getParamName();

                return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
            }
            return(null);

        }
        
    }
    
    /**
     * Reports an unassigned parameter in the data view for parts and output settings. Any other
     * host yields null.
     */
    private class UnassignedParameterExceptionErrorMarkerFactory extends DataViewErrorMarkerInfoFactory<UnassignedParameterException>
    {
        
        @Override
        protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(UnassignedParameterException exception)
        {
            init(exception);

            DataContainer.Host host = exception.getHost();
            // The property ID is set before the host check, so both reported branches carry the
            // parameter name.
            mPropertyID = exception.getParameterName();
            if (host instanceof AbstractPartInstance) {
                mPart = ((AbstractPartInstance) host).getPart();
                
                /*
                 * Top-level part references in model files are not reported.
                 */
                try {
                    // If isModelFile throws a CoreException, the exception is swallowed and the
                    // marker is still reported.
                    if (mPart instanceof PartRef && (((PartRef)mPart).isTopLevel()) && ContentDesigner.isModelFile(mCurrentFile)) {
                        return(null);
                    }         
                }
                catch(CoreException ex) {
                }
            
                return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
            }
            else if(host instanceof OutputSettingsInstance) {
                OutputSettings outputSettings = ((OutputSettingsInstance)host).getOutputSettings();
                Element parent= outputSettings.getParent();
                if(parent instanceof OutputSettingsHolder && ((OutputSettingsHolder)parent).getOutputSettingsRef() != null) {
                    mPart = ((OutputSettingsHolder)parent).getOutputSettingsRef();
                }
                return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
            }
            return(null);

        }
    }
    
	/**
	 * Marks the source position of a serialization error in the resource named by the exception.
	 */
	private class SerializationExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<SerializationException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(SerializationException exception) {
			init(exception);
			InputLocation location = exception.getLocation();
			DocumentName resource = exception.getResourceName();
			// Both the resource name and the location are needed. Without either, the marker keeps
			// init's file, the design editor and no position.
			if (resource != null && location != null) {
				mFile = findFileOrCurrentFile(resource);
				mLineNumber = location.getLineNumber();
				mCharStart = location.getCharacterOffset();
				mCharEnd = location.getCharacterOffset();
				// A serialization position refers to the raw text, so the marker opens the source
				// editor instead of the design editor.
				mEditorType = TargetEditorType.SOURCE;
			}
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
	/**
	 * Marks resource loading failures, taking the line from a nested SAX parse error when one is
	 * present.
	 */
	private class ResourceLoaderExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<ResourceLoaderException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(ResourceLoaderException exception) {
			init(exception);
			DocumentName resourceName = exception.getResourceName();
			// For a ResourceNotFoundException, or when no name is given, the marker stays on the
			// file chosen by init.
			if (!(exception instanceof ResourceNotFoundException) && resourceName!=null ) {
				mFile = findFileOrCurrentFile(resourceName);
			}
			Throwable cause = exception.getCause();
			// The line is found only for the exact chain ResourceLoaderException, then
			// ProviderException, then SAXParseException. Any other nesting leaves the line at 0
			// from init.
			if(cause!=null && cause instanceof ProviderException){
				Throwable innerCause = cause.getCause();
				if(innerCause!=null && innerCause instanceof SAXParseException){
					mLineNumber=((SAXParseException)innerCause).getLineNumber();
				}
			}
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
	/**
	 * Reports model editing template problems as warnings, the only factory here that uses warning
	 * severity.
	 */
	private class ModelEditingTemplateExceptionFactory extends ContentDesignerEditorErrorMarkerInfoFactory<ModelEditingTemplateException>
	{
		@Override
		protected void init(ModelEditingTemplateException exception) {
			super.init(exception);
		}
		
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(ModelEditingTemplateException exception) {
			init(exception);
			return (initErrorMarkerInfo(IMarker.SEVERITY_WARNING));
		}
	}
	
	/**
	 * Targets the element that holds the missing reference and uses the script ID as the property
	 * to select.
	 */
	private class MissingDataNodeReferenceExceptionFactory extends ContentDesignerEditorErrorMarkerInfoFactory<MissingDataNodeReferenceException>
	{
		@Override
		protected void init(MissingDataNodeReferenceException exception) {
			super.init(exception);
			mTargetElement = exception.getElement();
			mPropertyID = exception.getScriptID();
		}
		
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(MissingDataNodeReferenceException exception) {
			init(exception);
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
	/**
	 * Uses the exception's workbench message instead of its localized message.
	 */
	private class DataProvisioningServiceMissingExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<DataProvisioningServiceMissingException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(DataProvisioningServiceMissingException exception) {
			init(exception);
			// This replaces the message after init's empty-message fallback has already run, so
			// that fallback no longer applies to it.
			mMessage = ((DataProvisioningServiceMissingException)exception).getWorkbenchMessage();
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
	/**
	 * Appends the exception's reasons to the message through ExceptionHandlerUtils.
	 */
	private class MTextExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<MTextException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(MTextException exception) {
			init(exception);
			Iterator reasons = exception.getReasons();
			mMessage = ExceptionHandlerUtils.addReasonsToMessage(mMessage, reasons);
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}

	/**
	 * Targets the failing element and, when a property is named, opens the properties or styles
	 * tab for it.
	 */
	private class ElementExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<ElementException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(ElementException exception) {			
		    
		    // A PageNotFoundExeption while design mode is on yields null; in every other case a
		    // marker is built.
		    if(exception instanceof PageNotFoundExeption && isDesignModeEnabled()) {
                /*
                 * Missing pages are not reported while the design mode is enabled
                 */
			    return(null);
		    }
		    else {
		        init(exception);
		        mTargetElement = ((ElementException)exception).getElement();
		        mPropertyID = ((ElementException)exception).getPropertyID();
		        // With no property ID, the target view type stays null from init and only the
		        // element is targeted.
		        if (mPropertyID!=null) {
		            mTargetViewType = TargetViewType.PROPERTIES_VIEW;
		            if (exception instanceof ElementStyleException) {
		                mPropertiesViewType = TargetPropertiesViewType.STYLES;
		            }
		            else {	                
		                mPropertiesViewType = TargetPropertiesViewType.PROPERIES;
		            } 
		        }
		    }
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));		    

		}
		
		@Override
		protected String getExceptionMessage(ElementException exception) {
			String elementStr = exception.getLocalizedMessage();
			return (elementStr);
		}
	}
	
	/**
	 * Extension errors are shown in the source editor. findFile resolves their file through the
	 * extension's document name.
	 */
	private class ExtensionExceptionErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<ExtensionException>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(ExtensionException exception) {
			init(exception);
			mEditorType = TargetEditorType.SOURCE;
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
	/**
	 * Locates script execution errors in data models, JavaScript files, page layouts or the
	 * scripts editor, choosing by the extension of the resolved file. Its initErrorMarkerInfo
	 * returns null because each branch builds its marker type directly.
	 */
	private class ExpressionExecutorExceptionErrorMarkerFactory extends AbstractErrorMarkerInfoFactory<ExpressionExecutorException, TonicErrorMarkerInfo>
	{
	    
	    @Override
	    protected String getExceptionMessage(ExpressionExecutorException exception)
	    {
	        // For an IllegalCallException cause, the cause's own localized message is used instead
	        // of the wrapper's.
	        if (exception.getCause() instanceof IllegalCallException) {
                return exception.getCause().getLocalizedMessage();
            }
	        else {
	            return super.getExceptionMessage(exception);
	        }
	    }

	    @Override
		protected TonicErrorMarkerInfo produceErrorMarkerInfo(ExpressionExecutorException exception)
		{
	        init(exception);

	        TonicErrorMarkerInfo result = null;
	        
	        // Becomes true once the line has been taken from the script stack, so later
	        // Rhino-based line lookups must not overwrite it.
	        boolean preventChangeLineNumber = false;
	        
	        String scriptID = exception.getScriptID();
	        // Without a script ID the result stays null and no marker is produced.
	        if (scriptID != null && !scriptID.isEmpty()) {
                String resourcePath = ScriptPathUtil.getResourcePathFromScriptId(scriptID, true);
                mFile = findFileOrCurrentFile(normalizeResourcePath(resourcePath));

                // The Rhino source name can point to another resource than the script ID, such as
                // an included script. The file is switched only when that resource resolves, and
                // an InvalidFolderNameException keeps the file from the script ID.
                RhinoException rhinoException = searchForRhinoExpression(exception);
                if (rhinoException != null) {
                    try {
                        String rhinoSource = rhinoException.sourceName();
                        if (rhinoSource != null) {
                            // This compares the raw Rhino source name with the unnormalised
                            // resource path.
                            if (!rhinoSource.startsWith(resourcePath)) {
                                IFile file = findFile(normalizeResourcePath(rhinoSource));
                                if (file != null) {
                                    mFile = file;
                                }
                            }
                        }
                    } catch (InvalidFolderNameException e) {
                    }
                }
                
                
                // For a NodeIsNotChild error wrapped by Rhino, the first stack frame outside
                // mtext.js supplies the file and line.
                if(exception.getCause() instanceof WrappedException && 
                        ((WrappedException)exception.getCause()).getCause() instanceof NodeIsNotChild ) {

                    
                    ScriptStackElement [] scriptStack = ((WrappedException)exception.getCause()).getScriptStack();
                    for(ScriptStackElement scriptStackElement : scriptStack) {
                       if("mtext.js".equalsIgnoreCase(scriptStackElement.fileName)) {
                           continue;
                       }
                       else {
                           String scriptPath = ScriptPathUtil.getResourcePathFromScriptId(scriptStackElement.fileName, true);
                           // If that frame's resource cannot be resolved, mFile becomes null and
                           // no marker is produced.
                           mFile = findFile(normalizeResourcePath(scriptPath));
                           mLineNumber = scriptStackElement.lineNumber;
                           preventChangeLineNumber = true;
                           break;
                       }
                    }
                }

                // prepare replaces the message with one derived from the underlying cause before
                // the marker type is chosen.
                if (mFile != null) {
                    prepare(exception);
                    String fileExtension = mFile.getFileExtension();
                    // The file extension decides the marker kind: datamodel, js, pageLayout or
                    // pageLayouts, and otherwise the scripts editor.
                    if ("datamodel".equals(fileExtension)) {
                        String id = ScriptPathUtil.getDataModelNodePathFromScriptId(scriptID);

                        result = produceDataModelEditorErrorMarkerInfo(mFile, exception, id);
                    }
                    else if ("js".equals(fileExtension)) {
                        result = produceJsErrorMarkerInfo(exception, preventChangeLineNumber);
                    }
                    else if("pageLayout".equals(fileExtension) || "pageLayouts".equals(fileExtension)) {
                        result = producePageLayoutErrorMarkerInfo(exception);
                    }
                    else {
                        if (preventChangeLineNumber == false) {
                            prepareLineNumber(exception);
                        }
                        result = produceScriptsEditorErrorMarkerInfo(scriptID,exception);
                    }
                }
            }
	        

	        
	        return(result);

		}
		
		/**
		 * Same normalisation as in the validation factory: backslashes and a two-backslash prefix,
		 * so a/b.js becomes \\a\b.js.
		 */
		private DocumentName normalizeResourcePath(String scriptPath) {
		    String normalized = scriptPath.replace('/', '\\');
		    if (!normalized.startsWith("\\")) {
		        normalized = "\\\\" + normalized;
		    } else if (!normalized.startsWith("\\\\")) {
		        normalized = "\\" + normalized;
		    }

		    DocumentName resourceName = DocumentName.fromPath(normalized);
            return resourceName;
        }

        /**
         * IDs under the metadata root are sent to the data model editor of the metadata node's
         * origin resource. Every other ID, and every lookup that fails, gets a scripts-editor
         * marker on the active document.
         */
        private TonicErrorMarkerInfo produceScriptsEditorErrorMarkerInfo(String scriptID,
                ExpressionExecutorException exception) {

            String id = ScriptPathUtil.getDataModelNodePathFromScriptId(scriptID);
            if(id.startsWith("/" + MetadataBuilder.METADATA_ROOT + "/")) {
                try {
                    // drop the leading slash and everything from "@" on
                    id = id.substring(1,id.indexOf("@")); 
                    
                    // Loads project.metadata from the folder of the script's resource.
                    DocumentName fromPath = DocumentName.fromPath(ScriptPathUtil.getResourcePathFromScriptId(scriptID, true));
                    MetadataNodeInstance metadata = 
                            ResourceMetadataProvider.loadResourceMetadata(new DocumentName(fromPath.getFolderName(), "project.metadata"), ResourceType.TONIC_TEMPLATE,CommonPlugin.getWorkbenchResourceProvider(), true, false);
                    List<DataModelNodeInstance> result = new ArrayList<DataModelNodeInstance>();
                    // The metadata lookup expects dotted node paths, so the slash-separated ID is
                    // converted. The first match's origin resource then becomes the marker file.
                    metadata.findMetadataNode(id.replace('/','.'), -1, result);
                    if(result.size() > 0) {
                        DocumentName originResourceName = ((MetadataNodeInstance) result.get(0)).getOriginResourceName();
                        if(originResourceName != null) {
                            String resourcePath = PathUtil.toWorkspacePath(originResourceName.getFullName());
                            IPath location = Path.fromOSString(resourcePath);
                            IFile markerFile = ResourcesPlugin.getWorkspace().getRoot().getFile(location);
                            return produceDataModelEditorErrorMarkerInfo(markerFile, exception, id);
                        }
                    }
                }
                catch(Exception ex) {
                    //case - metadata couldn't be loaded
                }
            }
            
            // The active document name comes from the DocumentNameContext registered in the
            // context registry.
            DocumentName name  = (((DocumentNameContext)ContextRegistry.getInstance().get(DocumentNameContext.class)).getActiveDocumentName());

            String resourcePath = PathUtil.toWorkspacePath(name.getFullName());
            IPath location = Path.fromOSString(resourcePath);
            IFile markerFile = ResourcesPlugin.getWorkspace().getRoot().getFile(location);
            
            
            // The script ID is passed as the property ID so that the scripts editor can select the
            // failing script.
            return(new ContentDesignerEditorErrorMarkerInfo(markerFile,mLineNumber, mCharStart, mCharEnd,
                    mMessage, IMarker.SEVERITY_ERROR,
                    TargetEditorType.SCRIPTS, scriptID, null, null, null));
        }

        /**
         * Uses the Rhino line unless the script stack has already fixed it.
         */
        private TonicErrorMarkerInfo produceJsErrorMarkerInfo(ExpressionExecutorException exception, boolean preventChangeLineNumber)
		{
            if (!preventChangeLineNumber) {
               prepareLineNumber(exception);
            }
		    return(new TonicContentDesignerPluginErrorMarkerInfo(mFile,mLineNumber, mCharStart, mCharEnd,mMessage, IMarker.SEVERITY_ERROR));
		    
		}
		
		private Point findLine(String script, int lineNumber)
		{
			int line = 0;
			int pos = 0;
			
			
			while(pos < script.length()) {
				line++;
				int nl = script.indexOf('\n', pos);
				if (line == lineNumber) {
					if (nl < 0) {
						nl = script.length();
					}
					return(new Point(pos,nl));
				}
				if (nl < 0) {
					return(null);
				}
				pos = nl+1;
			}
			
			return(null);
		}
		
		/**
		 * Takes the line and column from the nearest Rhino exception. If there is none, a nonzero
		 * script line from the exception is used instead.
		 */
		private DataModelEditorTonicErrorMarkerInfo produceDataModelEditorErrorMarkerInfo(IFile file, ExpressionExecutorException exception, String path)
		{
			RhinoException rhinoException = searchForRhinoExpression(exception);
			if (rhinoException != null) {
				mLineNumber = rhinoException.lineNumber();
				
				Expression expression = exception.getExpression();
				if (expression != null) {
					String script = expression.getScript();
					Point linePos = findLine(script, mLineNumber);
					if (linePos != null) {
						mCharStart = linePos.x + rhinoException.columnNumber();
						mCharEnd = linePos.y;
					}
				}
			} else if(exception != null && exception.getScriptLineNumber() != 0) {
			    mLineNumber = exception.getScriptLineNumber();
			}
			
			return(new DataModelEditorTonicErrorMarkerInfo(file, mLineNumber, mCharStart, mCharEnd,mMessage, IMarker.SEVERITY_ERROR, path));
		}
		
		/**
		 * Page layouts always take the Rhino line when one is found; the script stack flag is not
		 * consulted here.
		 */
		private TonicContentDesignerPluginErrorMarkerInfo producePageLayoutErrorMarkerInfo(ExpressionExecutorException exception)
		{
            prepareLineNumber(exception);
		    return(new TonicContentDesignerPluginErrorMarkerInfo(mFile,mLineNumber, mCharStart, mCharEnd,mMessage, IMarker.SEVERITY_ERROR));
		    
		}
		
		/**
		 * Walks the cause chain and returns the first RhinoException found, never e itself. The
		 * walk ends with null when a cause is null.
		 */
		private RhinoException searchForRhinoExpression(Throwable e) {

			if (e == null) {
				return null;
			}

			if (e.getCause() instanceof RhinoException) {
				return (RhinoException) e.getCause();
			} else {
				return searchForRhinoExpression(e.getCause());
			}
		}
		
		/**
		 * A Rhino WrappedException is unwrapped one level before the message is chosen.
		 */
		private void prepare(ExpressionExecutorException exception)
		{
		    Throwable cause= exception.getCause();
		    if(cause instanceof WrappedException) {
		        cause = cause.getCause();
		    }
            if (cause instanceof RhinoException) {
                // Rhino errors are reported by their details text, without position information.
                mMessage = ((RhinoException) cause).details();
            }
            else if(cause instanceof NodeIsNotChild) {
                mMessage = cause.getMessage();
            }
            /*
             * IllegalCallExceptions are reported without the class name prefix.
             */
            else if (cause instanceof IllegalCallException) {
                mMessage = cause.getLocalizedMessage();
            }
            else if (cause instanceof RuntimeException || cause instanceof Error) {
                // Other runtime exceptions and errors are prefixed with their class name, e.g.
                // "java.lang.NullPointerException: msg".
                mMessage = cause.getClass().getName() + ": " + cause.getMessage();
            }
            else {
                mMessage = cause.getMessage();
            }
		}
		
		/**
		 * Leaves the line unchanged when no RhinoException appears in the cause chain.
		 */
		private void prepareLineNumber(ExpressionExecutorException exception)
		{
            RhinoException rhinoException = searchForRhinoExpression(exception);
            if (rhinoException != null) {
                mLineNumber = rhinoException.lineNumber();
            }
        }

		@Override
        protected TonicErrorMarkerInfo initErrorMarkerInfo(int severity) {
            return null;
        }
	}
	
	/**
	 * Fallback for every exception that no other general factory matches; it appends the cause
	 * messages to the marker text.
	 */
	private class DefaultErrorMarkerFactory extends ContentDesignerEditorErrorMarkerInfoFactory<Exception>
	{
		@Override
		protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(Exception exception) {
			init(exception);
			mMessage = ExceptionHandlerUtils.addCausesToMessage(mMessage, exception);
			return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
		}
	}
	
	/**
	 * Places a data model editor marker without a node path on the resource named by the loop
	 * exception, falling back to the current file.
	 */
	private class DataReferenceLoopExceptionFactory extends AbstractErrorMarkerInfoFactory<DataReferenceLoopException, TonicErrorMarkerInfo>
	{
		@Override
		protected TonicErrorMarkerInfo produceErrorMarkerInfo(DataReferenceLoopException exception) {
			init(exception);
			mFile = findFileOrCurrentFile(((DataReferenceLoopException)exception).getResourceName());
			return (new DataModelEditorTonicErrorMarkerInfo(mFile,mLineNumber, mCharStart, mCharEnd,mMessage, IMarker.SEVERITY_ERROR, null));
		}

		@Override
        protected TonicErrorMarkerInfo initErrorMarkerInfo(int severity) {
            return null;
        }

	}

    /**
     * Reports a data node validation error in the data view, with the node's path as the property
     * and the host part or output settings reference as the target.
     */
    private class DataNodeValidationExceptionErrorMarkerFactory extends DataViewErrorMarkerInfoFactory<DataNodeValidationException>
    {
        @Override
        protected ContentDesignerEditorErrorMarkerInfo produceErrorMarkerInfo(DataNodeValidationException exception) {
            init(exception);
            
            DataNode dataNode = exception.getDataNode();
            
            mPropertyID = dataNode.getPath(false, true);
            
            Host host = dataNode.getDataContainer().getHost();
            if (host instanceof AbstractPartInstance) {
                mPart = ((AbstractPartInstance) host).getPart();
            }
            else if( host instanceof OutputSettingsInstance) {
                OutputSettings outputSettings = ((OutputSettingsInstance)host).getOutputSettings();
                Element parent= outputSettings.getParent();
                if(parent instanceof OutputSettingsHolder && ((OutputSettingsHolder)parent).getOutputSettingsRef() != null) {
                    mPart = ((OutputSettingsHolder)parent).getOutputSettingsRef();
                }
            }
            
            return (initErrorMarkerInfo(IMarker.SEVERITY_ERROR));
        }
    }

	/**
	 * Holds the state built up during one production. Because getFactory and
	 * getDataExceptionFactory create a new instance per call, this state is never shared between
	 * exceptions. Subclasses must call init before setting any fields.
	 */
	private abstract class AbstractErrorMarkerInfoFactory<E extends Exception, EM extends TonicErrorMarkerInfo>
	{
		/**
		 * Marker text, filled by init and possibly replaced by subclasses.
		 */
		protected String mMessage;
		/**
		 * Marker file; a null value here makes ExpressionExecutorExceptionErrorMarkerFactory skip
		 * the marker.
		 */
		protected IFile mFile;
		protected String mPropertyID;
		/**
		 * Character range; init resets both ends to -1, meaning no range.
		 */
		protected int mCharStart;
		protected int mCharEnd;
		/**
		 * Marker line; init resets it to 0, meaning no line.
		 */
		protected int mLineNumber;
		
		protected abstract EM produceErrorMarkerInfo(E exception);
		protected abstract EM initErrorMarkerInfo(int severity);
		
		/**
		 * Empty messages fall back to the exception's simple class name, so an exception without a
		 * message gets a marker text like "ResourceNotFoundException".
		 */
		protected void init(E exception) {
			mMessage = getExceptionMessage(exception);
			if (StringUtilities.isEmpty(mMessage)) {
				mMessage = exception.getClass().getSimpleName();
			}
			mFile = findFile(exception);
			mPropertyID = null;
			mCharStart = -1;
			mCharEnd = -1;
			mLineNumber = 0;
		}
		
		protected String getExceptionMessage(E exception) {
			return (exception.getLocalizedMessage());
		}

		/**
		 * Extension exceptions use their document name. Undefined parameters use the part
		 * reference of the enclosing extension or the active document. Everything else searches
		 * the referenced resource stack, and every search that finds nothing returns the current
		 * file.
		 */
		protected IFile findFile(E exception) {
			IFile result = null;
			DocumentName docName;
			if (exception instanceof ExtensionException) {
				docName = ((ExtensionException)exception).getDocumentName();
				if (docName != null) {
					IFile ref = findFile(docName);
					if (ref != null && ref.isAccessible()) {
						result = ref;
					}
				}
			}
			else {
			    // We try to get the referenced resource from which the error originates
			    // Let's do this here for the UndefinedParameterException
			    if(exception instanceof UndefinedParameterException) {
			        UndefinedParameterException upe = (UndefinedParameterException)exception;
			        
			        Element element;
			        // The target is cast to Element, and a null target skips straight to the
			        // reference stack search.
			        if ((element = (Element)upe.getTarget()) != null) {
                        Element parent = element.getParent();
                        
                        PartRef parentPartRef = ElementFinder.getExtensionParentPartRef(parent);  
                        if (parentPartRef != null) {
                            String uri = parentPartRef.getUri();
                            if(uri != null) {
                                DocumentName documentName = new DocumentName(uri);
                                IFile ref = findFile(documentName);
                                if (ref != null && ref.isAccessible()) {
                                    result = ref;
                                }
                            }
                        }
                        else {
                            // use the active document
                            DocumentName activeDocumentName = (((DocumentNameContext)ContextRegistry.getInstance().get(DocumentNameContext.class)).getActiveDocumentName());
                            IFile ref = findFile(activeDocumentName);
                            if (ref != null && ref.isAccessible()) {
                                result = ref;
                            }
                        }
			        }
			    }

			    /* 
			     * If we cannot map this DataException to a specific resource we
			     * search in the stack of the referenced resources, determined when
			     * the part was resolved.
			     */
			    if(result == null) {
			        // The stack is searched from the last entry backwards. An entry with an empty
			        // URI stops the search with the current file, while entries whose resource is
			        // not accessible are skipped.
			        List<ReferencedResourceContext> referenceStack = ContextRegistry.getInstance().getAll(ReferencedResourceContext.class);
                    for(int i = referenceStack.size() - 1; i >=0; i--) {
                        ReferencedResourceContext context = referenceStack.get(i);
                        if(context != null) {
                            String referencedResourceURI = context.getReferencedResourceURI();
                            if(Utils.isEmpty(referencedResourceURI)) {
                                result = mCurrentFile;
                                break;
                            }
                            docName = DocumentName.fromResourceName(referencedResourceURI);
                            IFile ref = findFile(docName);
                            if (ref != null && ref.isAccessible()) {
                                result = ref;
                                break;
                            }
                        }
                    }
			    }
			}
			// Guarantees a non-null result whenever mCurrentFile is set.
			if (result == null) {
				result = mCurrentFile;
			}
			return (result);
		}
		
		/**
		 * Resolves a document name to a workspace file, preferring a registered resource loader
		 * context over the workbench resource provider. Relative names need the current file's
		 * project as a base. Loader and provider failures return null.
		 */
		protected IFile findFile(DocumentName docName) {
			if (docName == null) {
				return (null);
			}
			ResourceType[] resTypes = ResourceType.fromDocumentName(docName);
            // A name with no known resource type is treated as generic.
            ResourceType resType = resTypes.length > 0 ? resTypes[0] : ResourceType.GENERIC;
			FolderName baseProjectPath;
			boolean absolute = docName.isAbsolute();
			if (!absolute) {
				IPath baseProjectFullPath = mCurrentFile.getProject().getFullPath();
				String mTextPath = PathUtil.toMTextPath(baseProjectFullPath);
				baseProjectPath = FolderName.fromPath(mTextPath);
			}
			else {
				baseProjectPath = null;
			}
			
			DocumentName resourceName = null;
			ResourceLoaderContext resourceLoader = (ResourceLoaderContext)ContextRegistry.getInstance().get(ResourceLoaderContext.class);
			if(resourceLoader != null) {
				Resource resource;
		        try {
                    // Loader failures are treated as "not found" rather than passed to the caller.
                    resource = resourceLoader.loadResource(null, docName);
                } catch (ResourceLoaderException e) {
                    resource = null;
                }
		        if(resource != null) {
		            resourceName = resource.getName();
		        }
			}
			else {
    			IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
                try {
                    resourceName = resourceProvider.resolveResourceName(baseProjectPath, docName, resType);
                }
                catch (ProviderException e) {
                }
			}

			if (resourceName == null) {
				return (null);
			}
			
			// The resolved name is mapped back to a workspace path using the resource type chosen
			// above.
			IPath filePath = PathUtil.fromDocumentName(resourceName, resType);
			
			IFile ref = WorkspaceResourceUtils.getFile(filePath);
			return (ref);
		}
		
		/**
		 * Unlike findFile, this also falls back when the resolved file does not exist, and it
		 * returns the current file for a null name.
		 */
		protected IFile findFileOrCurrentFile(DocumentName docName)
		{
	        if (docName == null) {
	            return (mCurrentFile);
	        }
	        IFile ref = findFile(docName);
	        if (ref == null || !ref.exists()) {
	            ref = mCurrentFile;
	        }
	        return (ref);
		}
	}
	
	/**
	 * Base class for markers opened in the content designer editor, which defaults to the design
	 * editor with no view or element target.
	 */
	private abstract class ContentDesignerEditorErrorMarkerInfoFactory<E extends Exception> extends AbstractErrorMarkerInfoFactory<E, ContentDesignerEditorErrorMarkerInfo>
	{
		protected TargetEditorType mEditorType;
		protected TargetViewType mTargetViewType;
		protected Object mTargetElement;
		protected TargetPropertiesViewType mPropertiesViewType;
		
		protected ContentDesignerEditorErrorMarkerInfo initErrorMarkerInfo(int severity) {
			return (new ContentDesignerEditorErrorMarkerInfo(mFile,mLineNumber,mCharStart,mCharEnd,mMessage,severity,mEditorType,mPropertyID,mTargetViewType, mTargetElement, mPropertiesViewType));
		}
		
		@Override
		protected void init(E exception) {
			super.init(exception);
			mEditorType = TargetEditorType.DESIGN;
			mTargetViewType = null;
			mTargetElement = null;
			// A part targeted by an UndefinedParameterException becomes the element to reveal.
			if (exception instanceof UndefinedParameterException) {
				UndefinedParameterException upe = (UndefinedParameterException)exception;
				if (upe.getTarget() instanceof AbstractPart) {
					mTargetElement = (AbstractPart)upe.getTarget();
				}
			}
		}
	}
	
	/**
	 * Base class for data view markers. These always use mCurrentFile as their file, whatever
	 * mFile holds, and target mPart with mPropertyID.
	 */
	private abstract class DataViewErrorMarkerInfoFactory<E extends Exception> extends ContentDesignerEditorErrorMarkerInfoFactory<E>
	{
		protected Object mPart;
		
		@Override
		protected ContentDesignerEditorErrorMarkerInfo initErrorMarkerInfo(int severity) {
			return (new DataViewErrorMarkerInfo(mCurrentFile,mLineNumber,mCharStart,mCharEnd,mMessage,severity,mPropertyID,mPart));
		}
		
		@Override
		protected void init(E exception) {
			// Sets the view type after the base init has reset it, so that data view markers
			// always open the data view.
			super.init(exception);
			mPart = null;
			mTargetViewType = TargetViewType.DATA_VIEW;
		}
	}
	
	/**
	 * Returns false when the designer has no designer page.
	 */
	private boolean isDesignModeEnabled() {
	    ContentDesignerPage designerPage = mDesigner.getDesignerPage();
	    if (designerPage != null && designerPage.isDesignModeEnabled()) {
	        return (true);
	    }
	    else {
	        return (false);
	    }
	    
	}
	
	static int mErrorIndex = 0;
}
