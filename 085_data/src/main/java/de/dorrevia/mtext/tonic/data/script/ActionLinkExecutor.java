package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.FunctionProp;

/**
 * Interface for script execution in the context of an ActionLink in a document.
 *
 */
public interface ActionLinkExecutor {
	/**
	 * Called by ActionLinkContextScriptable.setDataValue for single values. When a script calls it
	 * between beginBulkUpdate and endBulkUpdate, the update is part of that bulk update.
	 */
	public void setDataValue(DataNode node, Object value);

	/**
	 * ActionLinkContextScriptable exposes no script function for this method. The values are
	 * passed in as one string, with path and propPath selecting where they are set below the node.
	 */
	public void setDataValues(DataNode node, String path, String propPath, boolean isTermSet, String values);
	
	/**
	 * Closes the document.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param followUpUrl the url of the followup document.
	 */
	public void close(String followUpUrl);

	/**
	 * Saves the current document.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param followUpUrl	the url of the followup document.
	 * @param confirmOverwrite whether to confirm overwriting of an existing resource.
	 * @param deleteOriginal whether to delete the original.
	 * 
	 * @return the promise for the save process.
	 */
	public JavaScriptObject save(String followUpUrl, Boolean confirmOverwrite, Boolean deleteOriginal);

	/**
	 * Prints the current document.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param destination	the destination of the printing.
	 */
	public JavaScriptObject print(Object... destination);

	/**
	 * Exports the current document.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param destination	the destination of the export.
	 */
	public void export(Object... destination);

	/**
	 * Opens the given form.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param linkedForm     the form to be opened
	 * @param node           the data node passed to the form
	 * @param options        additional options for showing the form
	 * 
	 * @return a promise object reporting the showForm's outcome.
	 */
	public JavaScriptObject showForm(FunctionProp linkedForm, DataNode node, ShowFormOptions options);

	/**
	 * Creates a form function.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param path	the path of the form.
	 * 
	 * @return	the form function.
	 */
	public FunctionProp createForm(String path);

	/**
	 * Puts some properties of an attachment into a form.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param uri				the URI of the attachment to be used.
	 * @param sourceDocPart	the document part ID containing the attachment.
	 * @param sectionId		the ID of the attachment's target section.
	 * @param params			additional option-type parameters.
	 */
	public void putAttachment(Object uri, String sourceDocPart, String sectionId, AttachmentSectionParams params);

	/**
	 * Retrieves info about an attachment.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param attachmentURI the URI of the attachment whose info is to get retrieved.
	 * 
	 * @return a promise which is fulfilled if the retrieval is completed.
	 */
	public JavaScriptObject getAttachmentInfo(String attachmentURI);
	
	/**
	 * Embeds an object to the form.
	 * @param objectData Object data to embed.
	 */
	public JavaScriptObject embedObject(ObjectDataSettings objectData);
	
	/**
	 * Whether the data node has been modified.
	 * 
	 * @param dataNode the data node.
	 * @return {@code true} if the data node has been modified; {@code false} otherwise.
	 */
	public boolean isModified(Object dataNode);

	/**
	 * Whether the data node has been added.
	 * 
	 * @param dataNode the data node.
	 * @return {@code true} if the data node has been added; {@code false} otherwise.
	 */
	public boolean isAdded(Object dataNode);

	/**
	 * Execute custom service for data provisioning.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param serviceUrl the url of the custom service.
	 * @param params service parameters.
	 * 
	 * @return the promise for the service execution.
	 */
    public JavaScriptObject executeDataProvisioning(String serviceUrl, ExecuteDataProvisioningParams params);
    
    /**
     * Requests execution of server-side custom action.
     * 
     * <p>This method is available for gwtapp.
     * 
     * @param actionName the name of the action to trigger.
     * @param data the optional data for the action; can be an arbitrary string or some JSON.
	 * 
	 * @return a promise object which is fulfilled when the request is being handled.
     */
    public JavaScriptObject executeCustomAction(String actionName, String data);

	/**
	 * Creates a promise.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param executorFunc the function which executes the promise.
	 * @return the promise.
	 */
	public JavaScriptObject createPromise(Object executorFunc);

	/**
	 * Enables mode for performing bulk updates of data.
	 * 
	 * <p>This method is available for gwtapp.
	 */
	public void beginBulkUpdate();
	
	/**
	 * Finishes a series beginBulkUpdate and endBulkUpdate for signaling the end of a bulk update.
	 * 
	 * <p>This method is available for gwtapp.
	 */
	public void endBulkUpdate();

	/**
	 * Retrieves information about a user.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param usersLoginId	login ID of the user.
	 * @return the info about the user.
	 */
	public JavaScriptObject getUserInformation(String usersLoginId);
	
	/**
	 * Retrieves information about a user for whom an attribute has a given value.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
	 * @param attribute			the attribute to be used for selection of the user.
     * @param attributeValue	value of the attribute.
     * 
     * @return	the user info.
	 */
	public JavaScriptObject getUserByAttribute(String attribute, Object attributeValue);
	
	/**
	 * Retrieves information about roles which are selected by a name or an attribute of the role.
	 * 
	 * <p>This method is available for gwtapp.
	 * 
     * @param roleName		name of the role. If not specified, attribute and attributeValue have to be provided to
     * 						select the queried roles.
     * @param attribute		the attribute to be used for selection of the roles. Only relevant if roleName is not specified.
     * @param attributeValue	the value of the attribute. Only relevant if roleName is not specified.
     * @return the info about the roles.
	 */
	public JavaScriptObject getRoleByNameOrAttribute(String roleName, String attribute, Object attributeValue);
}
