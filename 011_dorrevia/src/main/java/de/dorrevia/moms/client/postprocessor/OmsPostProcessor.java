package de.dorrevia.moms.client.postprocessor;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.infrastructure.context.ContextConstants;
import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.MtextResourceStoreState;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.serializer.ControlJobIOException;
import de.dorrevia.moms.controljob.serializer.ControlJobSerializer;
import de.dorrevia.moms.instantstackqualifier.InstantStackQualifier;
import de.dorrevia.moms.receiver.api.DocumentPack;
import de.dorrevia.moms.receiver.api.LoggingReceiverClientDelegate;
import de.dorrevia.moms.receiver.api.ReceiverClient;
import de.dorrevia.moms.receiver.api.ReceiverClientFactory;
import de.dorrevia.moms.receiver.api.ReceiverResult;
import de.dorrevia.moms.receiver.api.ServerNotReadyException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackConfigurationOutOfDateException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackException;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackQualifierConfiguration;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackStartParameters;
import de.dorrevia.moms.server.receiver.instantstack.InstantStackStarterException;
import de.dorrevia.moms.service.client.common.MomsServiceException;
import de.dorrevia.mtext.ext.ErrorAwarePostProcessor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * OMS post processor. 
 * The document has to be passed in using the returned output stream.
 * 
 */
public class OmsPostProcessor implements ErrorAwarePostProcessor
{
    /**
     * Fallback key for a control job serialized into a ByteArrayOutputStream. It is read only when
     * CTX_CTRL_JOB_OBJECT_KEY yields nothing.
     */
    @Deprecated
	public static final String CTX_CTRL_JOB_KEY = "ControlJob";
    /**
     * Use this key instead of the one above.
     */
    public static final String CTX_CTRL_JOB_OBJECT_KEY = "ControlJobO";
    /**
     * If absent, postProcess uses document type "mfd".
     */
    public static final String CTX_DOCUMENT_TYPE_KEY = "DocumentType";
    /**
     * Context key used to add input id and instant stack target
     * result to the ExtensionContext results. Only added if not null
     */
    public static final String CTX_INPUT_ID_KEY = "InputId";
    /**
     * Result entry holding the toString() of the instant stack target results. It is added only
     * when those results are non-null.
     */
    public static final String CTX_INSTANT_STACK_RESULT = "InstantStackResult";
    /**
     * Key to be used to set the confidentiality level.
     */
    public static final String CTX_CONFIDENTIALITY_KEY = "ConfidentialityLevel";
    /**
     * @see MtextResourceStoreState
     */
    public static final String CTX_RESOURCE_STORE_TIMESTAMP = "ResourceTimestamp";

    /**
     * Qualifier service has only to be called once. Lock on class to be safe.
     */
    private static volatile InstantStackQualifierConfiguration _instantStackQualifierConfiguration = null;

    private final Log logger;

    private ExtensionContext extContext = null;
    /**
     * Stays null until prepareOutputStream runs. setContext clears it, so a stream must be
     * prepared again for every new context.
     */
    private ByteArrayOutputStream document = null;
    private ControlJobSerializer controlJobSerializer;
    /**
     * Set by setErrors. While true, postProcess returns without sending anything.
     */
    private Boolean errorStatus = false;

    public OmsPostProcessor() 
    {
        this.logger = LogFactory.getLog("MOMS.CLIENT.POSTPROCESSOR");
    }
    
    @Override
    public void setContext(ExtensionContext context) 
    {
        logger.log(Level.DEBUG, this.getClass().getSimpleName() + ": setting context " + context + ".");
        this.extContext = context;
        // Drops the stream of the previous context so an old document cannot be sent with a new
        // context.
        this.document = null;
    }

    @Override
    public void configure(Element elem)
    {
        // everything must be done via ExtensionContext !
    }

    @Override
    public OutputStream prepareOutputStream() 
    {
        logger.log(Level.DEBUG, "Preparing output stream.");
        this.document = new ByteArrayOutputStream();
        return document;
    }

    @Override
    public void postProcess() throws ExtensionException 
    {
        logger.log(Level.DEBUG, "Postprocessing.");

    	// do nothing if errors occurred
    	if (this.errorStatus)
    	{
    		logger.log(Level.ERROR, "Formatting errors reported. Current document will not be sent to OMS.");
    		return;
    	}

    	try
        {
            // The document stream is checked before the context. Both must be present before any
            // user data is read.
            if (this.document == null)
            {
                throw new ExtensionException("DocumentPack stream not prepared.");
            }

            if (this.extContext == null)
            {
                throw new ExtensionException("Context not set.");
            }

            // load ControlJob...
            ControlJob controlJobObject = (ControlJob)extContext.getUserData().get(CTX_CTRL_JOB_OBJECT_KEY);
            // Stays null when the ControlJob object is given directly, in which case it is
            // serialized further down. When deserialized from the stream, the received bytes are
            // reused as they are.
            byte[] controljobSerialized = null;
            if (controlJobObject == null)
            {

            	// Search for serialized form of ControlJob representation and de-serialize it.
            	Object obj = this.extContext.getUserData().get(CTX_CTRL_JOB_KEY);
            	// Also true for a missing or null entry, so both keys being absent ends here.
            	if (!(obj instanceof ByteArrayOutputStream))
            	{
            		throw new ExtensionException("No ControlJob found in ExtensionContext, neither as Java Object of type " + ControlJob.class.getName() + " stored with key " + CTX_CTRL_JOB_OBJECT_KEY +", nor serialized and provided by a " + ByteArrayOutputStream.class.getName() + " stored with key " + CTX_CTRL_JOB_KEY + " (found " + obj + ").");
            	}
                try
                {
                    // get serialized form of control job
                    controljobSerialized = ((ByteArrayOutputStream) obj).toByteArray();

                    // load control job info from serialized form
                    controlJobObject = getControlJobSerializer().loadCompressedControlJobFromArray(controljobSerialized);
                }
                catch (ControlJobIOException e)
                {
                    throw new ExtensionException("Error de-serializing ControlJob.", e);
                }
            }

            if (controljobSerialized == null)
            {
                // The temporary stream is closed by try-with-resources. Any exception from
                // serialization, including runtime ones, becomes an ExtensionException.
                try (ByteArrayOutputStream out = new ByteArrayOutputStream())
                {
                    // serialize control job
                    this.getControlJobSerializer().persistCompressedControlJobToStream(controlJobObject, out);

                    // get serialized form of control job
                    controljobSerialized = out.toByteArray();
                }
                catch (Exception e)
                {
                    throw new ExtensionException("Sending document to server failed: " + e.getMessage(), e);
                }
            }


            Map userData = extContext.getUserData();
            Object objDocumentType = userData.get(CTX_DOCUMENT_TYPE_KEY);
            String documentType = objDocumentType == null? "mfd": objDocumentType.toString();
            
            // get the origin of the document, the rendering component (defined as constants by ContextConstants)
            String origin = null;
            // A key present with a null value leaves origin null. Only an absent key selects the
            // API origin.
            if (userData.containsKey("OMS_DOCUMENT_ORIGIN"))
            {
                Object objOrigin = userData.get("OMS_DOCUMENT_ORIGIN");
                if (objOrigin != null)
                {
                    origin = objOrigin.toString();
                }
            }
            else
            {
                origin = ContextConstants.MOMS_POSTPROC_DOCUMENT_ORIG.API.toString(); 
            }
            
            // Must be a Date if present, otherwise the cast throws ClassCastException. Without a
            // timestamp no store state is sent.
            Date mtextFormatterResourceStoreTimestamp = (Date)userData.get(CTX_RESOURCE_STORE_TIMESTAMP);
            MtextResourceStoreState mtextResourceStoreState = (mtextFormatterResourceStoreTimestamp == null ? null : new MtextResourceStoreState(mtextFormatterResourceStoreTimestamp));
            
            // toByteArray copies whatever was written to the prepared stream up to this point.
            sendDocumentToMOms(this.document.toByteArray(), controljobSerialized, documentType, controlJobObject, origin, mtextResourceStoreState);

        }
        catch (InstantStackException | InstantStackStarterException e)
        {
            // rethrow
            throw e;
        }
        catch (MomsServiceException | ServerNotReadyException e)
        {
            // Service and server-not-ready failures are wrapped, and, unlike the
            // ExtensionException branch below, they are not logged here.
            throw new ExtensionException("Sending of document pack to the Receiver bean failed: " + e.getMessage(), e);
        }
        catch (ExtensionException e)
        {
            // rethrow
            logger.log(Level.ERROR, "postProcess - " + e.getMessage(), e);
            throw e;
        }
        
    }

    /**
     * Get instant stack qualifier configuration. It is only retrieved on the first call
     * and cached afterwards. The call is synchronized on the class.
     * 
     * @return Instant stack configuration info
     * @param receiverClient The ReceiverClient to be used for the call.
     * @param mtextResourceStoreState The state of the part of the Mtext resource store the requested
     *                                instant stack configuration shall adhere to. May be null.
     * @throws ServerNotReadyException
     * @throws MomsServiceException
     */
    private static InstantStackQualifierConfiguration getInstantStackQualifierConfiguration(ReceiverClient receiverClient, MtextResourceStoreState mtextResourceStoreState) throws ServerNotReadyException, MomsServiceException
    {
        // Fast path without locking. The field is read once into a local so the null check and the
        // return use the same value.
        InstantStackQualifierConfiguration ret = _instantStackQualifierConfiguration;
        
        if (ret == null)
        {
        	synchronized (OmsPostProcessor.class) 
        	{
            	// Checked again under the class lock so that only one thread fetches when several
            	// see null. The store state argument only matters for the call that fills the
            	// cache; later calls ignore it until a reset.
            	if (_instantStackQualifierConfiguration == null)
            	{
            		// If the server call throws, the cache stays null and the next call retries.
            		return _instantStackQualifierConfiguration = receiverClient.getInstantStackQualifierConfiguration(mtextResourceStoreState);
            	}
            	
            	return _instantStackQualifierConfiguration;
			}
        }
        
        return ret;
    }
    
    /**
     * Resets the cached configuration for the instant stack qualifier service, so it is
     * requested from the server side again on the next use.
     */
    public static void resetInstantStackQualifierConfiguration()
    {
    	// Uses the same class lock as the fetch, so a reset cannot interleave with a fetch in
    	// progress.
    	synchronized(OmsPostProcessor.class)
    	{
    		_instantStackQualifierConfiguration = null;
    	}
    }
    
    /**
     * Sends the already formatted document and the associated control job to the
     * Receiver Bean for post formatting processing 
     * @param documentSerialized
     * @param controlJobSerialized
     * @param documentType Type of the document.
     * @param controlJobObject
     * @param documentOrigin Origin of the document. 
     * @param mtextResourceStoreState The state of the part of the Mtext resource store the formatter used. May be null.
     * @throws MomsServiceException
     * @throws ExtensionException 
     */
    protected void sendDocumentToMOms(byte[] documentSerialized, byte[] controlJobSerialized, String documentType, ControlJob controlJobObject, String documentOrigin, MtextResourceStoreState mtextResourceStoreState) throws MomsServiceException, ServerNotReadyException, ExtensionException
    {
        // Must run before the properties are read, so that a CONFIDENTIAL flag has already become
        // a ConfidentialityLevel entry.
        mapExtensionContextUserDataPropertiesSetByTonic();
        
        // Get properties map from extension context user data 
        Map<String,Serializable> properties = this.getPropertiesFromExtensionContextUserData();

        // May be null. The cast cannot fail because the properties only ever hold a Byte under
        // this key.
        Byte confidentialityLevel = (Byte)properties.get(CTX_CONFIDENTIALITY_KEY);
        
        // The client is closed when the block exits, including on exceptions and after retries.
        try (
        	ReceiverClient receiverClient = new LoggingReceiverClientDelegate(ReceiverClientFactory.get().getInstance()); 
        )
        {
	        // Send document to the MOMS Server.
	        long t1 = System.currentTimeMillis();
	        
	        // Only a local receiver gets the ControlJob object. A remote one gets just the
	        // serialized bytes.
	        boolean receiverServiceIsLocal = ReceiverClientFactory.get().isServiceLocal();
	        DocumentPack documentPack = new DocumentPack(
        		receiverClient.getInputId(),
        		// document
        		documentSerialized, 
        		// control job
        		receiverServiceIsLocal ? controlJobObject : null, // Only pass ControlJob reference if the receiver service client is local.
        		// if ControlJob == null: Serialized ControlJob
        		controlJobSerialized,
        		// document type
        		documentType,
        		// confidentiality
        		confidentialityLevel,
        		// origin
        		documentOrigin,
        		// state of the part of the Mtext resource store the formatter used
        		mtextResourceStoreState
			);
        		        
	        ReceiverResult receiverResult = null;
	        
	        // if this is set, its resource store state is used to request the new instant stack qualifier config
	        // for the following qualification and transmission of the already formatted document
            InstantStackConfigurationOutOfDateException instantStackConfigurationOutOfDateException = null; 
	        
	        // The first pass requests the configuration for the document's store state. After an
	        // out-of-date exception, it uses the state carried by that exception. There is no
	        // retry limit: the loop runs until sendDocument completes without that exception.
	        do
	        {
                // get configuration for qualification for Instant Stacks
                InstantStackQualifierConfiguration instantStackQualifierConfiguration = getInstantStackQualifierConfiguration(receiverClient, instantStackConfigurationOutOfDateException != null? instantStackConfigurationOutOfDateException.getMtextResourceStoreState(): documentPack.getMtextResourceStoreState());
                
                // qualify document for Instant Stacks and add the result to the properties
	            InstantStackStartParameters instantStackStartParameters = getInstantStackStartParameteters(instantStackQualifierConfiguration, controlJobObject);
	            // When qualification yields nothing, no "issp" entry exists, because the catch
	            // below removes any entry left from an earlier pass.
	            if (instantStackStartParameters != null)
	            {
	                ((Map) properties).put("issp", instantStackStartParameters);
	            }
	            
	            try
                {
	                // Cleared before sending, so a successful send ends the loop.
	                instantStackConfigurationOutOfDateException = null;
    	            // Empty properties are passed as null. The store state sent is the
    	            // configuration's, which after a retry can differ from the document's.
    	            receiverResult = receiverClient.sendDocument(documentPack, properties.isEmpty()? null: properties, instantStackQualifierConfiguration.getMtextResourceStoreState());
    	            
                }
                catch (InstantStackConfigurationOutOfDateException e)
                {
                    /*
                     * If this Exception occurs the instant stack configuration has been updated while the document is still being formatted.
                     * This means the instant stack qualification result is no longer reliable because it is based on the old instant stack configuration.
                     * So re-qualify the document with the new instant stack configuration (the cached one will have been reset) and send it to OMS again.
                     */
                    
                    // reset cached instant stack qualifier configuration
                    resetInstantStackQualifierConfiguration();
                    
                    if (logger.isDebugEnabled()) logger.debug("InstantStackConfiguration out of date because of M/OMS configuration activation, request new one and qualify and send document again.");
                    
                    // Remove instant stack start parameters since the document is about to be re-qualified.
                    properties.remove("issp");

                    // Keeping the exception drives the next pass to fetch the configuration for
                    // its newer store state.
                    instantStackConfigurationOutOfDateException = e;
                }

	        }
	        while(instantStackConfigurationOutOfDateException != null);
            
            // Guard: leaving the loop without an exception should always have set a result.
            if (receiverResult == null)
            {
                throw new RuntimeException("receiverResult is null even if no Exception is thrown of another type than " + InstantStackConfigurationOutOfDateException.class.getSimpleName() + ".");
            }
        
	        long t2 = System.currentTimeMillis();
	        if (logger.isDebugEnabled()) logger.debug("Time for sending document to Receiver: " + (t2-t1) + "ms. InputId: " + receiverResult.getInputId());
	        // The input id returned by the receiver is exposed to the caller as a Long result
	        // entry.
	        this.extContext.addResultEntry(CTX_INPUT_ID_KEY, new Long(receiverResult.getInputId()));
	        if (receiverResult.getInstantStackTargetResults() != null)
	        {
	            this.extContext.addResultEntry(CTX_INSTANT_STACK_RESULT, receiverResult.getInstantStackTargetResults().toString());
	        }
        }
    }
    
    private InstantStackStartParameters getInstantStackStartParameteters(InstantStackQualifierConfiguration instantStackQualifierConfiguration, ControlJob controlJob)
    {
        // With no instant stack settings the qualifier is not called and no start parameters are
        // sent.
        if (instantStackQualifierConfiguration.getInstantStackSettings().length < 1) 
        {
            // no inbound jobs requiring instant stack processing: skip the whole qualifyer processing
            return null;
        }
        
        InstantStackStartParameters instantStackStartParameters = InstantStackQualifier.qualify(controlJob, instantStackQualifierConfiguration);
        
        if(instantStackStartParameters == null)
        {
        	return null;
        }
        
        // overwrite default (instant stack job configuration)
        String abortAfterError = (String) this.extContext.getUserData().get(OmsPostProcessorContextConstants.ISTACK_TARGET_ABORT_AFTER_ERROR);
        // Overrides apply only when the user data holds the key. The values must be Strings,
        // otherwise the cast throws.
        if (abortAfterError != null)
        {
        	instantStackStartParameters.setTargetNamesOfStacksToAbortAfterError(abortAfterError);
        }
        
        // overwrite default (instant stack job configuration)
        String instantStackTargetOrder = (String) this.extContext.getUserData().get(OmsPostProcessorContextConstants.ISTACK_TARGET_ORDER);
        if (instantStackTargetOrder != null)
        {
        	instantStackStartParameters.setTargetOrder(instantStackTargetOrder);
        }

        // add throwExceptionOnInstantStackError if set as extension context user data parameter
        if (this.extContext.getUserData().containsKey(OmsPostProcessorContextConstants.ISTACK_THROW_EXCEPTION))
        {
            Object objThrowException = this.extContext.getUserData().get(OmsPostProcessorContextConstants.ISTACK_THROW_EXCEPTION);
            // Only a case-insensitive "true" enables it. Any other value keeps the default from
            // the job configuration.
            if (objThrowException != null && objThrowException.toString().equalsIgnoreCase(Boolean.TRUE.toString()))
            {
                instantStackStartParameters.setThrowExceptionOnInstantStackError(true);
            }
        }
        
        if (logger.isDebugEnabled()) logger.debug(instantStackStartParameters);
        
        return instantStackStartParameters;
    }

    /**
     * Map extension context user data parameters set by Tonic to specific properties in extension context user data map
     */
    @SuppressWarnings("deprecation")
	private void mapExtensionContextUserDataPropertiesSetByTonic()
    {
        // CONFIDENTIAL
        if (this.extContext.getUserData().containsKey(OmsPostProcessorContextConstants.CONFIDENTIAL))
        {
            Object objConfidential = this.extContext.getUserData().get(OmsPostProcessorContextConstants.CONFIDENTIAL);
            // A case-insensitive "true" overwrites any ConfidentialityLevel already in user data
            // with the default level. Other values leave it unchanged.
            if (objConfidential != null && objConfidential.toString().equalsIgnoreCase(Boolean.TRUE.toString()))
            {
                this.extContext.getUserData().put(CTX_CONFIDENTIALITY_KEY, DocumentPack.DEFAULT_CONFIDENTIALITY_LEVEL);
            }
        }
    }
    
    /**
     * Get properties from user data map in extension context and return them in a map.
     * <p>
     * Currently the following parameters are supported:
     * </p>
     * <ul>
     * <li>ConfidentialityLevel</li>
     * </ul> 
     * @return Map<String,Serializable> containing mapped properties.
     * @throws ExtensionException
     */
	private Map<String,Serializable> getPropertiesFromExtensionContextUserData() throws ExtensionException
    {
        Map<String,Serializable> properties = new HashMap<String, Serializable>();

        Object objConfidentialityLevel = this.extContext.getUserData().get(CTX_CONFIDENTIALITY_KEY);
        if (objConfidentialityLevel != null)
        {
            // Only a Byte is accepted. An Integer 1, for example, raises an ExtensionException
            // instead of being converted.
            if (objConfidentialityLevel instanceof Byte)
            {
                properties.put("ConfidentialityLevel", (Serializable)objConfidentialityLevel);
            }
            else
            {
                throw new ExtensionException("ExtensionContexts' user data hash map contains key " + CTX_CONFIDENTIALITY_KEY + " but value is not of expected type " + Byte.class.getName() + " (type is " + objConfidentialityLevel.getClass() + ").");
            }
        }
                
        return properties;
    }

    @Override
    public void setErrors(List<Exception> errors)
    {
    	// do nothing if there are no errors
    	// the errors are logged here in case the postProcess extension ignores or removes the job log entries

		this.errorStatus = errors != null && errors.size() > 0;

		// A null or empty list also clears an earlier error state, so the last call decides
		// whether postProcess sends.
		if (!this.errorStatus) 
		{
			return;
		}
    	
    	logger.error(errors.size() + " formatting errors occurred. Errors are:");
    	int i = 1;
    	for (Exception exc : errors) 
    	{
			// Errors are numbered from 1. A null entry is logged as such, and a null message falls
			// back to the class name.
			logger.error("Formatting error " + i++ + ": " + (exc == null? "exception is null": (exc.getMessage() == null? exc.getClass().getSimpleName(): exc.getMessage())), exc);
		}
    }

    /**
     * Get existing control job serializer object or create new one if no instance exists.
     * @return ControlJobSerializer to be used to serialize ControlJob.
     * @throws ControlJobIOException
     */
    private ControlJobSerializer getControlJobSerializer() throws ControlJobIOException
    {
        // Created lazily once per post processor instance and reused for both deserializing and
        // serializing.
        if (this.controlJobSerializer == null)
        {
            this.controlJobSerializer = new ControlJobSerializer();
            return this.controlJobSerializer;
        }
        else return this.controlJobSerializer;
    }
}
