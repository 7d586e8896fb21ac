package de.dorrevia.moms.configuration.extension.api.stack;

import de.dorrevia.moms.configuration.extension.api.EventExtension;
import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.util.Collection;

public interface StackEventExtension extends EventExtension {
    /**
     * The event type codes are also the keys of types below. A new type needs a constant here and
     * an entry in both arrays.
     */
    public static final int EVENT_TYPE_START = 0;
    public static final int EVENT_TYPE_END = 1;
    public static final int EVENT_TYPE_DOCUMENT = 2;
    public static final int EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS = 3;
	public static final int EVENT_TYPE_DOCUMENT_COLLECTION_START = 4;
	public static final int EVENT_TYPE_DOCUMENT_COLLECTION_END = 5;
	public static final int EVENT_TYPE_BEFORE_DOCUMENT_SELECT = 6;
	public static final int EVENT_TYPE_GROUP_START = 7;
	public static final int EVENT_TYPE_GROUP_END = 8;
	public static final int EVENT_TYPE_FINAL_END = 9;	

    /**
     * Both arrays list the entries in the same order, each code beside its constant name. Keep
     * that alignment when adding or reordering entries.
     */
    public static final TwosidedMap<Integer, String> types =
        new TwosidedMap<Integer, String>(
            new Integer[] {
                new Integer(EVENT_TYPE_START),
                new Integer(EVENT_TYPE_END),
                new Integer(EVENT_TYPE_DOCUMENT),
                new Integer(EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS),
				new Integer(EVENT_TYPE_DOCUMENT_COLLECTION_START),
				new Integer(EVENT_TYPE_DOCUMENT_COLLECTION_END),
				new Integer(EVENT_TYPE_BEFORE_DOCUMENT_SELECT),
				new Integer(EVENT_TYPE_GROUP_START),
				new Integer(EVENT_TYPE_GROUP_END),
				new Integer(EVENT_TYPE_FINAL_END)				
            },
            new String[] {
                "EVENT_TYPE_START",
                "EVENT_TYPE_END",
                "EVENT_TYPE_DOCUMENT",
                "EVENT_TYPE_DOCUMENT_CALCULATE_ADDITIONAL_SHEETS",
				"EVENT_TYPE_DOCUMENT_COLLECTION_START",
				"EVENT_TYPE_DOCUMENT_COLLECTION_END",
				"EVENT_TYPE_BEFORE_DOCUMENT_SELECT",
				"EVENT_TYPE_GROUP_START",
				"EVENT_TYPE_GROUP_END",
				"EVENT_TYPE_FINAL_END"					
            });
	
	/**
	 * @return true if execution of this extension in two instances on the stack in parallel is possible.
	 */
	public boolean canRunParallel();
	
	/**
	 * @return true if the StackExtension should be executed in a new pass
	 **/
	@Deprecated
	public boolean executeInNewPass();
	
	/**
	 * @return true, if the stack should stop its processing and then start the processing of the physical stack as an additional pass for the rest of the stack.
	 **/
	@Deprecated
	public boolean executeNextExtensionInNewPass();	
	
	@Deprecated
	public Collection<String> getGroupNames();
	public Collection<String> getGroupNamesForGroupStartEvents();
	public Collection<String> getGroupNamesForGroupEndEvents();
}
