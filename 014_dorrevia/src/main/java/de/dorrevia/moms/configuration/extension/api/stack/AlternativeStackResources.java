package de.dorrevia.moms.configuration.extension.api.stack;

/**
 * Factory for the stack resources and their {@link AlternativeResource alternative resources}.
 */
public class AlternativeStackResources {
	
	/**
	 * Creates object to find stack resources, using antecessors as alternative for absent stack resources.
	 * @param linkedInputStack	if true, STACK_MCJ is not checked for having been saved in this stack run.
	 * @return	object to find stack resources, using antecessors as alternative for absent stack resources.
	 */
	public static ResourceProperties[] newResourcePropertiesList(boolean linkedInputStack) {
		
		// Each call builds a new array and new ResourceProperties, so each caller gets its own
		// savedInThisStackRun state. Only STACK_MCJ depends on linkedInputStack.
		// STACK_INTERPRETED_DOC always checks the saved flag, and the PREV_OR_CURR entries never
		// do.
		final ResourceProperties [] resourcePropertiesList = new ResourceProperties[] {
				/**
				 * Resource configuration mapping for stack document collection job file of current stack,
				 * with the splitter document collection job as alternative.
				 */
				new ResourceProperties("STACK_MCJ", new AlternativeResource[] {
						new AlternativeResource("SPLITTER_MCJ", false, true)
				}, (!linkedInputStack)),
				
				/**
				 * Resource configuration mapping for stack document collection job file of previous or current stack,
				 * with the stack and the splitter document collection job as alternatives.
				 */
				new ResourceProperties("PREV_OR_CURR_STACK_MCJ", new AlternativeResource[] {
						new AlternativeResource("STACK_MCJ", false, true),
						new AlternativeResource("SPLITTER_MCJ", false, true)
				}, false),
				
				/**
				 * Resource configuration mapping for interpreted document of current stack.
				 */
				new ResourceProperties("STACK_INTERPRETED_DOC", null, true),
				
				/**
				 * Resource configuration mapping for interpreted document of active stack or antecessors using to find missing interpreted document in current stack.
				 */
				new ResourceProperties("PREV_OR_CURR_STACK_INTERPRETED_DOC", new AlternativeResource[] {
						new AlternativeResource("STACK_INTERPRETED_DOC", false, true)
				}, false)};
		return resourcePropertiesList;
	}
	
	/**
	 * Not instantiable; only the static factory is used.
	 */
	private AlternativeStackResources() {}
}
