package de.dorrevia.moms.configuration.extension.api.stack;

import java.io.Serializable;

/**
 * Mapping between resource name and list of alternative resources to use this.
 */
public class ResourceProperties implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Resource name configured by AbstractStackExtensionValidator.
	 */
	private String resourceName;
	
	/**
	 * @param resourceName		resource name configured by AbstractStackExtensionValidator
	 * @param alternativeResources List of alternative resources to check, may be null for none.
	 * @param checkSavedInThisStackRun if true, it is checked whether the resource was stored during the stack run
	 */
	public ResourceProperties(String resourceName, AlternativeResource [] alternativeResources, boolean checkSavedInThisStackRun) {
		this.resourceName = resourceName;
		if(alternativeResources != null)
			this.alternativeResources = alternativeResources;
		this.checkSavedInThisStackRun = checkSavedInThisStackRun;
	}
	
	/**
	 * Field initializers run before the constructor body. A null argument therefore leaves this
	 * empty array, and getAlternativeResources never returns null.
	 */
	private AlternativeResource [] alternativeResources = new AlternativeResource[] {};
	
	/**
	 * Flag indicates if it is checked whether the resource was saved during this StackRun.
	 */
	boolean checkSavedInThisStackRun;
	
	/**
	 * One flag per document position. It stays null until setDocumentCount is called, which must
	 * happen before the is/set methods, with a count greater than every position used.
	 */
	private boolean[] savedInThisStackRun;
	
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer("ResourceProperties: resourceName: " + resourceName + ", checkSavedInThisStackRun: " + checkSavedInThisStackRun + ",  savedInThisStackRun length: " + (savedInThisStackRun == null ? 0 : savedInThisStackRun.length) + ", alternativeResources: ");
		for(int i = 0; i < alternativeResources.length; i++) {
			stringBuffer.append("[" + alternativeResources[i].toString() + "]");
		}
		return stringBuffer.toString();
	}
	
	public boolean isResourceSavedInThisStackRun(int actualProcessingPosition){
		return savedInThisStackRun[actualProcessingPosition];
	}
	
	/**
	 * @param actualProcessingPosition	position of saving call.
	 */
	public void setResourceSavedInThisStackRun(int actualProcessingPosition){
		savedInThisStackRun[ actualProcessingPosition ] = true;
	}
	
	public void setDocumentCount(int documentCount){
		// Replaces the array, so all flags set so far are dropped.
		savedInThisStackRun = new boolean[documentCount];
	}
	
	public AlternativeResource[] getAlternativeResources() {
		return alternativeResources;
	}

	public String getResourceName() {
		return resourceName;
	}
	
	public boolean isCheckSavedInThisStackRun() {
		return checkSavedInThisStackRun;
	}
	
	public boolean[] getSavedInThisStackRun(){
		return savedInThisStackRun;
	}
	
	public void merge(ResourceProperties resource){
		// A source without flags leaves this one unchanged. Otherwise flags are ORed position by
		// position over this array's length, so the source needs at least that many entries.
		if(resource.savedInThisStackRun == null){
			return;
		}
		for(int i = 0; i < savedInThisStackRun.length; i++){
			savedInThisStackRun[i] = savedInThisStackRun[i] || resource.savedInThisStackRun[i];
		}
	}
}
