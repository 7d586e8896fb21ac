/*
 * Exposes action-link operations to scripts on the GWT platform. Each function method passes its
 * arguments straight to the held ActionLinkExecutor and returns that executor's result unchanged,
 * adding no logic of its own. The dynamic properties FormIO, DOM, users and roles return
 * sub-scriptables: FormIO is built here from the constructor's executor, and the other three are
 * stored as passed in. Scripts therefore reach both the executor's operations and these helper
 * objects through this single object.
 */
package de.dorrevia.mtext.tonic.data.script;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.FunctionProp;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.SupportedPlatform;

/**
 * Provides script functions for action links, delegating to an {@link ActionLinkExecutor}.
 */
@SupportedPlatform( SupportedPlatform.Platform.GWT )
public class ActionLinkContextScriptable extends AbstractScriptable
{
	
	public ActionLinkExecutor getActionLinkExecutor() {
		return mActionLinkExecutor;
	}
	
	/**
	 * Only later function calls on this object use the new executor; mFormIO was built from the
	 * constructor's executor and is not rebuilt here.
	 */
	public void setActionLinkExecutor(ActionLinkExecutor actionLinkExecutor) {
		this.mActionLinkExecutor = actionLinkExecutor;
	}
	
	private ActionLinkExecutor mActionLinkExecutor;
	private FormIOScriptable mFormIO;
	private AbstractScriptable mDom;
	private UsersScriptable mUsers;
	private RolesScriptable mRoles;
	
	/**
	 * FormIOScriptable is created once here from the given executor, so the executor should be set
	 * before construction rather than afterwards.
	 */
	public ActionLinkContextScriptable(ActionLinkExecutor actionLinkExecutor, AbstractScriptable dOMscriptable,
			UsersScriptable usersScriptable, RolesScriptable rolesScriptable) {
		mActionLinkExecutor = actionLinkExecutor;
		mFormIO = new FormIOScriptable(actionLinkExecutor);
		mDom = dOMscriptable;
		mUsers = usersScriptable;
		mRoles = rolesScriptable;
	}
	
	@Override
	public Properties getDynamicProperties()
	{
		// A new Properties object is built on every call; the names returned by getNames must stay
		// in step with the case labels in get.
		return new Properties() {			
			@Override
			public String[] getNames() {
				return new String[] { "FormIO", "DOM", "users", "roles" };
			}
			
			@Override
			public Object get(Scriptable scriptable, String name) {
				// Matching is exact and case-sensitive, so a name such as "formio" falls through
				// to null; a null name throws NullPointerException, because switch on a String
				// dereferences it.
				switch (name) {
				case "FormIO":
					return mFormIO;
				case "DOM":
					return mDom;
				case "users":
					return mUsers;
				case "roles":
					return mRoles;
				}
				return null;
			}
		};
	}
	
	@Function
	public void setDataValue(DataNode node, Object value)
	{
		mActionLinkExecutor.setDataValue( node, value );
	}
	
	@Function
	public void close(String followUpUrl)
	{
		mActionLinkExecutor.close( followUpUrl );
	}
	
	@Function
	public JavaScriptObject save(String name, Boolean confirmOverwrite, Boolean deleteOriginal)
	{
		return mActionLinkExecutor.save( name, confirmOverwrite, deleteOriginal );
	}
	
	/**
	 * The variable arguments arrive as one Object array and are handed on as that array, not
	 * spread out.
	 */
	@Function
	public JavaScriptObject print(Object... destination)
	{
		return mActionLinkExecutor.print( destination );
	}
	
	/**
	 * Parameters are passed untyped as an Object array, so the executor must check their count and
	 * types.
	 */
	@Function
	public void export(Object... params)
	{
		mActionLinkExecutor.export( params );
	}
	
	@Function
	public JavaScriptObject showForm(FunctionProp formFunction, DataNode node, ShowFormOptions options) {
		return mActionLinkExecutor.showForm( formFunction, node, options );
	}
	
	@Function
	public void putAttachment(Object attachmentURI, String documentPartId, String attachmentSectionId, AttachmentSectionParams attachmentParameter)
	{
		mActionLinkExecutor.putAttachment( attachmentURI, documentPartId, attachmentSectionId, attachmentParameter );
	}
	
	@Function
	public JavaScriptObject getAttachmentInfo(String attachmentURI)
	{
		return mActionLinkExecutor.getAttachmentInfo( attachmentURI );
	}
	
	@Function
	public JavaScriptObject executeDataProvisioning(String name, ExecuteDataProvisioningParams params)
	{
		return mActionLinkExecutor.executeDataProvisioning( name, params );
	}
	
	@Function
	public JavaScriptObject executeCustomAction(String actionName, String parameter)
	{
		return mActionLinkExecutor.executeCustomAction( actionName, parameter );
	}
	
	@Function
	public void beginBulkUpdate()
	{
		mActionLinkExecutor.beginBulkUpdate();
	}
	
	@Function
	public void endBulkUpdate()
	{
		mActionLinkExecutor.endBulkUpdate();
	}
	
	/**
	 * Unlike the other functions, this one is marked nativeJs, and the executor function arrives
	 * as a plain Object.
	 */
	@Function( nativeJs = true )
	public JavaScriptObject createPromise(Object executorFunc)
	{
		return mActionLinkExecutor.createPromise( executorFunc );
	}
	
	@Function
	public JavaScriptObject embedObject(ObjectDataSettings params) {
		return mActionLinkExecutor.embedObject( params );
	}
}
