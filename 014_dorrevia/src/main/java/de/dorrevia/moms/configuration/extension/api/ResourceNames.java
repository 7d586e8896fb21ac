package de.dorrevia.moms.configuration.extension.api;

/** 
 * Names of the resources available to extensions.
 */
public class ResourceNames {

	/**
	 * Holds only constants, so no instances can be created.
	 */
	private ResourceNames() {
		super();
	}
	
	// maximum of 40 characters in resource names
	public static final int MAX_RESOURCE_NAME_LENGTH = 40;
	
	/** Prefix for all resource names which are not in the resource table (only in context.getUncommittedResources).*/
	public static final String UNCOMMITTED_RESOURCE_NAME_PREFIX = "UCR__";
	
	/**
	 * Leaves 40 - 5 = 35 characters for the part of an uncommitted resource name that follows
	 * "UCR__".
	 */
	public static final int MAX_UNCOMMITTED_RESOURCE_NAME_LENGTH = MAX_RESOURCE_NAME_LENGTH - UNCOMMITTED_RESOURCE_NAME_PREFIX.length();
	
	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_EOS_SPLITTER}, {@link ExtensionExecutionEvent#EXIT_EOS_SPLITTER}.*/ 
	public static final String RES_ORIG_MCJ = "ORIG_MCJ"; 

	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_EOS_SPLITTER}, {@link ExtensionExecutionEvent#EXIT_EOS_SPLITTER}.*/ 
	public static final String RES_ORIG_DOC = "ORIG_DOC";
	
	/** Defined/available in {@link ExtensionExecutionEvent#EXIT_EOS_SPLITTER} and {@link ExtensionExecutionEvent#ENTER_FILTER_STACK_SPLITTER} and {@link ExtensionExecutionEvent#EXIT_FILTER_STACK_SPLITTER}.
	 * However. this content requires call of {@link ExecutionContext#registerPersistentResourceData(String)} in {@link ExtensionExecutionEvent#EXIT_EOS_SPLITTER} event to persist it for later use. */
	public static final String RES_SPLITTER_MCJ = "SPLITTER_MCJ"; 
	
	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_STACK}, {@link ExtensionExecutionEvent#ENTER_STACK_MCJ_FILTER_STACK}, {@link ExtensionExecutionEvent#EXIT_STACK}, {@link ExtensionExecutionEvent#EXIT_STACK_MCJ_FILTER_STACK}. */ 
	public static final String RES_CURR_STACK_OR_SPLITTER_MCJ = "STACK_MCJ";
	
	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_FILTER_STACK_UI}, {@link ExtensionExecutionEvent#EXIT_FILTER_STACK_UI}. */
	public static final String RES_PREV_OR_CURR_STACK_MCJ_OR_SPLITTER_MCJ = "PREV_OR_CURR_STACK_MCJ";
	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_FILTER_STACK_UI}, {@link ExtensionExecutionEvent#EXIT_FILTER_STACK_UI}. */
	public static final String RES_PREV_OR_CURR_STACK_INTERPRETED_DOC = "PREV_OR_CURR_STACK_INTERPRETED_DOC";
	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_STACK}, {@link ExtensionExecutionEvent#ENTER_STACK_MCJ_FILTER_STACK}, {@link ExtensionExecutionEvent#EXIT_STACK}, {@link ExtensionExecutionEvent#EXIT_STACK_MCJ_FILTER_STACK}. */
	public static final String RES_CURR_STACK_INTERPRETED_DOC = "STACK_INTERPRETED_DOC";
	
	/** Defined/available in {@link ExtensionExecutionEvent#ENTER_PRINT_REQUEST} and {@link ExtensionExecutionEvent#ENTER_STACK} or {@link ExtensionExecutionEvent#ENTER_STACK_MCJ_FILTER_STACK} */
	public static final String RES_STACK_PRN = "STACK_PRN";

	/**
	 * Lists every RES_ constant above. A new resource name is not in this array unless it is added
	 * here too. Every name must stay within MAX_RESOURCE_NAME_LENGTH. The longest,
	 * "PREV_OR_CURR_STACK_INTERPRETED_DOC", has 34 characters, so it also fits after the
	 * uncommitted prefix.
	 */
	public static final String[] RESOURCE_NAMES = { RES_ORIG_MCJ, RES_ORIG_DOC, RES_SPLITTER_MCJ, 
		RES_CURR_STACK_OR_SPLITTER_MCJ, 
		RES_PREV_OR_CURR_STACK_MCJ_OR_SPLITTER_MCJ, 
		RES_PREV_OR_CURR_STACK_INTERPRETED_DOC,
		RES_CURR_STACK_INTERPRETED_DOC,
		RES_STACK_PRN };
}
