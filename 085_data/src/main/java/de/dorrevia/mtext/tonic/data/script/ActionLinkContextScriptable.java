package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;

/**
 * Scripting object in context of {@code ActionLinks.callFunction.execute}. <br>
 * It provides the following <br>
 * -some functions of form io toolbar (GWT) like save, print and export <br>
 * -showForm which opens the forms. <br>
 *
 */
@SupportedPlatform(SupportedPlatform.Platform.GWT)
public class ActionLinkContextScriptable extends AbstractScriptable {
	/**
	 * Every script function delegates to this executor and none checks it for null, so it must be
	 * set before a script calls them.
	 */
	private ActionLinkExecutor mActionLinkExecutor = null;
	private FormIOScriptable mFormIO;
	private AbstractScriptable mDom;
	private UsersScriptable mUsers;
	private RolesScriptable mRoles;

	public ActionLinkExecutor getActionLinkExecutor() {
		return mActionLinkExecutor;
	}

	/**
	 * Only the directly delegating functions switch to the new executor. FormIO keeps the executor
	 * given to the constructor.
	 */
	public void setActionLinkExecutor(ActionLinkExecutor actionLinkExecutor) {
		this.mActionLinkExecutor = actionLinkExecutor;
	}

	public ActionLinkContextScriptable(ActionLinkExecutor actionLinkExecutor,AbstractScriptable dOMscriptable,UsersScriptable usersScriptable,RolesScriptable rolesScriptable) {
		mActionLinkExecutor = actionLinkExecutor;
		// FormIO is bound to the executor passed here, not to later setActionLinkExecutor values.
		mFormIO = new FormIOScriptable(actionLinkExecutor);
		mDom = dOMscriptable;
		mUsers=usersScriptable;
		mRoles=rolesScriptable;		
	}

	@Override
	public Properties getDynamicProperties() {
		return new Properties() {
			@Override
			public String[] getNames() {				
    				// These names must match the cases in get below. A name added to only one of
    				// the two is either never enumerated or always resolves to null.
    				return new String[] {"FormIO", "DOM","users","roles"};				
			}

			@Override
			public Object get(Scriptable scriptable, String name) {
				// A switch on a String throws NullPointerException when name is null.
				switch (name) {
				case "FormIO":
					return mFormIO;
				case "DOM":
					return mDom;
				case "users":
					return mUsers;
				case "roles":
					return mRoles;
				default:
					// Unknown names resolve to null.
					return null;
				}
			}
		};
	}

	@Function
	public void setDataValue(DataNode node, Object value) {
		// Between beginBulkUpdate and endBulkUpdate, such calls belong to one bulk update.
		mActionLinkExecutor.setDataValue(node, value);
	}

	/**
	 * Closes the form or document.
	 * 
	 * <p>This method is to be used by Forms and documents.
	 * 
	 * @param followUpUrl the url to open after closing
	 */
	@Function
	public void close(String followUpUrl) {
		mActionLinkExecutor.close(followUpUrl);
	}

	/**
	 * <p>This method is to be used by forms and documents.
	 */
	@Function
	public JavaScriptObject save(String followUpUrl, Boolean confirmOverwrite, Boolean deleteOriginal) {
		// The options are boxed Booleans, so a script may pass null. How null is interpreted is
		// left to the executor.
		return mActionLinkExecutor.save(followUpUrl, confirmOverwrite, deleteOriginal);
	}

	/**
	 * <p>This method is to be used by forms and documents.
	 */
	@Function
	public JavaScriptObject print(Object... destination) {		
		// The destination arguments are passed on as one array; a call without arguments passes an
		// empty array.
		return mActionLinkExecutor.print(destination);
	}

	/**
	 * <p>This method is to be used by forms and documents.
	 * 
	 * @param destination either "new" or "original" or "both"
	 */
	@Function
	public void export(Object... destination) {		
		// Same varargs handling as print, so a call without arguments passes an empty array. The
		// returned value of the executor is not given back to the script.
		mActionLinkExecutor.export(destination);
	}

	/**
	 * Opens the given form.
	 * 
	 * <p>This method is to be used by document.
	 * 
	 * @param formFunction   the form to be opened
	 * @param node           the data node passed to the form
	 * @param options        additional options for showing the form
	 */
	@Function
	public JavaScriptObject showForm(FunctionProp formFunction, DataNode node, ShowFormOptions options) {
		return mActionLinkExecutor.showForm(formFunction, node, options);
	}


	/**
	 * <p>This method is to be used by form.
	 * 
	 * @param attachmentURI       URL of attachment to use
	 * @param documentPartId      ID of document part to assign to
	 * @param sectionId           ID of section to assign to
	 * 
	 * @param attachmentParameter additional attachment parameters
	 */
	@Function
	public void putAttachment(Object attachmentURI, String documentPartId, String sectionId, AttachmentSectionParams attachmentParameter) {		
		mActionLinkExecutor.putAttachment(attachmentURI, documentPartId, sectionId, attachmentParameter);
	}

	/**
	 * Returns information about an attachment specified by a URI.
	 * 
	 * <p>This method is to be used by document.
	 * 
	 * @param attachmentURI     URL of attachment to use
	 * @return the attachment information; {@code null} if
     * 		   there is no such attachment. See {@link AttachmentInfo} for the
     *         properties available.
	 */
	@Function
	public JavaScriptObject getAttachmentInfo(String attachmentURI) {
		return mActionLinkExecutor.getAttachmentInfo(attachmentURI);		
	}

	/**
	 * Executes a data provisioning service.
	 * 
	 * <p>This method is to be used by forms and documents.
	 * 
	 * @param serviceUrl        the url of the data provisioning service. Can be the alias for a service
	 *                          configured in an ActionLink of the document, or the URL for a service
	 *                          configured in the system.
	 * @param params
	 *        contains parameters used for a data provisioning service<br>
	 *            userResponseById_yes: specifies the service that is executed when the user response
     *		   corresponds to its name.<br>
     *			userResponseById_no: specifies the service that is executed when the user response
     *		   does not correspond to its name.<br>
	 *  
	 * @return a promise object which is fulfilled when the service is finished.
	 */
	@Function
	public JavaScriptObject executeDataProvisioning(String serviceUrl, ExecuteDataProvisioningParams params) {
		// serviceUrl may be an ActionLink alias of the document or a URL configured in the system.
		// The executor resolves which one it is.
		return mActionLinkExecutor.executeDataProvisioning(serviceUrl, params);
	}
	
	/**
	 * Requests execution of server side follow-up event.
	 * 
	 * <p>This method is to be used by forms and documents.
	 * 
	 * @param actionName
	 *            the name of the server-side action to trigger.
	 * @param data
	 *            the optional data for the action. Can be an arbitrary string or some JSON.
	 * @return a promise object which is fulfilled when the request is being handled.
	 */
	@Function
	public JavaScriptObject executeCustomAction(String actionName, String data) {
		return mActionLinkExecutor.executeCustomAction(actionName, data);
	}

	/**
	 * Enables mode for performing bulk updates of data.
	 * 
	 * <p>This is to be called before setDataValue and then calls are performed and then repetitively called 
	 * endBulkUpdate in order to signal the end of updating a list of values.</p>
	 * 
	 * <p>This method is to be used by forms and documents.
	 */
	@Function
	public void beginBulkUpdate() {
		// Must be paired with endBulkUpdate. This object keeps no count of open bulk updates and
		// does not enforce the pairing.
		mActionLinkExecutor.beginBulkUpdate();
	}

	/**
	 * Finishes a series beginBulkUpdate and endBulkUpdate in order to signal the end of updating a list
	 * of values.
	 * 
	 * <p>This method is to be used by forms and documents.
	 */
	@Function
	public void endBulkUpdate() {
		mActionLinkExecutor.endBulkUpdate();
	}

	/**
	 * Creates a promise.
	 * 
	 * @param executorFunc the function for the promise's creation.
	 * 
	 * @return the promise.
	 */
	@Function(nativeJs = true)
	public JavaScriptObject createPromise(Object executorFunc) {
		return mActionLinkExecutor.createPromise(executorFunc);
	}
	
	
	/**
	 * <p>This method is to be used by forms and documents.
	 */
	@Function
	public JavaScriptObject embedObject(ObjectDataSettings objectData) {
		return mActionLinkExecutor.embedObject(objectData);
	}


	
	
}
