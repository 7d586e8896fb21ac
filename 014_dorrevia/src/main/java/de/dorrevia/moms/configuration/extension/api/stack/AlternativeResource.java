package de.dorrevia.moms.configuration.extension.api.stack;

import java.io.Serializable;

/**
 * Resource as alternative for a {@link ResourceProperties}.
 */
public class AlternativeResource implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Resource which is used as alternative resource if no valid storing instance of the main resource was found.
	 */
	private String resourceName;
	
	/**
	 * Flag indicates if validator of OutputZone stacks want to check if the alternative resource was saved during this StackRun. 
	 * If the alternative resource was saved during this StackRun the {@link #allowReference} flag will be ignored. So this check is higher ranked then the check for allowed reference.
	 */
	private boolean checkSavedInThisStackRun;
	
	/**
	 * Flag indicates if validator of OutputZone stacks must check if it is allowed to take the alternative resource into referenced instances. 
	 */
	private boolean allowReference;
	
	/**
	 * Resource which is used as alternative resource if no valid storing instance of the main resource was found.
	 * @param resourcName resource which is used as alternative resource if no valid storing instance of the main resource was found.
	 * @param checkSavedInThisStackRun	flag indicates if validator of OutputZone stacks want to check if the alternative resource was saved during this StackRun.
	 * @param allowReference flag indicates if validator of OutputZone stacks must check if it is allowed to take the alternative resource into referenced instances.  
	 */
	public AlternativeResource(String resourcName, boolean checkSavedInThisStackRun, boolean allowReference) {
		// Fields are set only here and there are no setters, so an instance does not change after
		// construction. resourceName is not checked for null.
		this.resourceName = resourcName;
		this.checkSavedInThisStackRun = checkSavedInThisStackRun;
		this.allowReference = allowReference;
	}
	
	/**
	 * Gets resource which is used as alternative resource if no valid storing instance of the main resource was found.
	 * @return resource which is used as alternative resource if no valid storing instance of the main resource was found.
	 */
	public String getResourceName() {
		return resourceName;
	}
	/**
	 * Gets flag which indicates if validator of OutputZone stacks want to check if the alternative resource was saved during this StackRun. 
	 * If the alternative resource was saved during this StackRun the {@link #allowReference} flag will be ignored. So this check is higher ranked then the check for allowed reference.
	 * @return	flag indicates if validator of OutputZone stacks want to check if the alternative resource was saved during this StackRun.
	 */
	public boolean isCheckSavedInThisStackRun() {
		return checkSavedInThisStackRun;
	}
	/**
	 * Gets flag indicates if validator of OutputZone stacks must check if it is allowed to take the alternative resource into referenced instances.
	 * @return flag indicates if validator of OutputZone stacks must check if it is allowed to take the alternative resource into referenced instances.
	 */
	public boolean isAllowReference() {
		return allowReference;
	}
	
	@Override
	public String toString() {
		// ResourceProperties.toString embeds this in brackets once per alternative, so it should
		// stay a single line.
		return "AlternativeResource: resourceName: " +resourceName+ ", checkSavedInThisStackRun: "+checkSavedInThisStackRun+" allowReference:  "+allowReference;
	}
}
