/*
 * Holds the fields shared by stack configurations: name, description, the ordered list of
 * extensions or extension pack references, error and serialization flags, split document status,
 * logger name and existing resources. copyFrom lets a subclass take over another stack's settings
 * field by field, and InstantStack uses it to build a Stack from itself. Boolean properties partly
 * offer both is and get accessors for bean-style property access.
 */
package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base object model for object models which should represent a stack.
 */
public class StackBase extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	// name of the stack
	private String name;

	// description explaining what the stack is doing
	private String description = "";

	// stackExtension objects
	private List<StackExtensionOrReference> stackExtensionsOrReferences = null;
	
	// should a stack continue with the other extensions after an extension reported an error?
	private boolean continueOnDocumentError;

	// should the control job resources be kept in serialized form?
	private boolean keepControlJobResourcesSerialized;

	// status for documents which are moved inside split extensions (default: null)
	private String splitDocumentStatus;

	private boolean persistControlJob;
	
	// name of the logger for the stack
	private String loggerName;
	
	/**
	 * Starts as an empty list from the constructor and is shared by reference with any stack
	 * filled through copyFrom.
	 */
	private List<ExistingResource> existingResources;

	public StackBase()
	{
		// The constructor makes name, the extension list and the existing resources list non-null,
		// so a new stack can be appended to and printed at once; the setters can still store null
		// later.
		this.name = new String("");
		this.stackExtensionsOrReferences = new ArrayList<StackExtensionOrReference>();
		this.existingResources = new ArrayList<>();
	}

	// --------------------------------------------------------------------------------------------
	// non getter/setter code
	// --------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "Configuration of Stack " + name + ":  description: " + description + ", stackExtensions: " +
			stackExtensionsOrReferences + ", continueOnDocumentError: " + continueOnDocumentError +
			", keepControlJobResourcesSerialized: " + keepControlJobResourcesSerialized +
			", splitDocumentStatus: " + splitDocumentStatus + ", persistControlJob: " + persistControlJob +
			", loggerName: " + loggerName;
	}

	/**
	 * Assigns all nine fields declared in StackBase. Lists are passed by reference rather than
	 * copied, so both objects share their extension and existing-resource lists afterwards.
	 */
	protected void copyFrom(StackBase stackBase)
	{
		setName(stackBase.getName());
		setDescription(stackBase.getDescription());
		setKeepControlJobResourcesSerialized(stackBase.isKeepControlJobResourcesSerialized());
		setContinueOnDocumentError(stackBase.getContinueOnDocumentError());
		setExistingResources(stackBase.getExistingResources());
		setPersistControlJob(stackBase.isPersistControlJob());
		setSplitDocumentStatus(stackBase.getSplitDocumentStatus());
		setStackExtensionsOrReferences(stackBase.getStackExtensionsOrReferences());
		setLoggerName(stackBase.getLoggerName());
	}

	public List<ExistingResource> getExistingResources() {
		return existingResources;
	}

	public void setExistingResources(List<ExistingResource> existingResources) {
		this.existingResources = existingResources;
	}

	/**
	 * The is and get forms return the same flag, so bean tools resolve persistControlJob in either
	 * style.
	 */
	public boolean isPersistControlJob()
	{
		return persistControlJob;
	}
	
	public boolean getPersistControlJob()
	{
		return persistControlJob;
	}
	
	public void setPersistControlJob(boolean persistControlJob)
	{
		this.persistControlJob = persistControlJob;
	}

	// --------------------------------------------------------------------------------------------
	// the getters and setters needed by beanutils
	// --------------------------------------------------------------------------------------------
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Empties the current list and adds the given extensions into that same list object, so a list
	 * shared through copyFrom changes for both stacks. A null argument makes addAll throw
	 * NullPointerException, and after setStackExtensionsOrReferences(null) the clear call throws
	 * too.
	 */
	@Deprecated
	public void setStackExtensions(List<StackExtension> stackExtensions)
	{
		this.stackExtensionsOrReferences.clear();
		this.stackExtensionsOrReferences.addAll( stackExtensions );
	}

	/**
	 * Returns the live list, so callers that add entries change this configuration directly.
	 */
	public List<StackExtensionOrReference> getStackExtensionsOrReferences()
	{
		return stackExtensionsOrReferences;
	}
	
	public void setStackExtensionsOrReferences(List<StackExtensionOrReference> stackExtensionsOrReferences) {
		this.stackExtensionsOrReferences = stackExtensionsOrReferences;
	}

	public boolean getContinueOnDocumentError()
	{
		return continueOnDocumentError;
	}

	public void setContinueOnDocumentError(boolean continueOnDocumentError)
	{
		this.continueOnDocumentError = continueOnDocumentError;
	}

	public boolean isKeepControlJobResourcesSerialized()
	{
		return keepControlJobResourcesSerialized;
	}

	public boolean getKeepControlJobResourcesSerialized()
	{
		return keepControlJobResourcesSerialized;
	}

	public void setKeepControlJobResourcesSerialized(boolean keepControlJobResourcesSerialized)
	{
		this.keepControlJobResourcesSerialized = keepControlJobResourcesSerialized;
	}

	/**
	 * Null by default, since the constructor does not set it, unlike name.
	 */
	public String getSplitDocumentStatus()
	{
		return splitDocumentStatus;
	}

	public void setSplitDocumentStatus(String splitDocumentStatus)
	{
		this.splitDocumentStatus = splitDocumentStatus;
	}

	public String getLoggerName()
	{
		return loggerName;
	}

	public void setLoggerName(String loggerName)
	{
		this.loggerName = loggerName;
	}
}
