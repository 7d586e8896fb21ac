package de.dorrevia.moms.configuration.extension.stack.email2;

/**
 * Defines the stack events to be used for processing configuration.
 * 
 */
public enum MailEventType {
    /** first, will be called even if before document select */
    BEFORE_DOCUMENT_SELECT,
    /** the stack events */
    DOCUMENT_CALCULATE_ADDITIONAL_SHEETS,
    STACK_START,
    DOCUMENT_COLLECTION_START,
    
    /** only the group items */
    GROUP_ALL,
    /** only the first group item, for sender or header */
    GROUP_START,
    /** only the first group item, but will be executed once for each document in the group*/
    FIRST_DOCUMENT,
    /** skipping the fist group item*/
    SKIP_FIRST_DOC,
    /** for each item*/
    DOCUMENT,
    /** skipping the last group item*/
    SKIP_LAST_DOC,
    /** only the last group item, but will be executed once for each document in the group*/
    LAST_DOCUMENT,
    /** only the last group item, for field or header*/
    GROUP_END,
    
    DOCUMENT_COLLECTION_END,
    STACK_END,
    /** the last message, not related to document stack or groups */
    FINAL_END;
    
    /**
     * Translates the mail event to the corresponding stack event type.
     * 
     * @param mailEvent the mail event
     * @return the corresponding stack event type
     */
    public static int getStackEventType(MailEventType mailEvent) {
        
        int stackEvent;
        // A null mailEvent throws NullPointerException, because switching on a null enum does;
        // callers check for null first.
        switch (mailEvent) {
        case BEFORE_DOCUMENT_SELECT:
            stackEvent = 6;
            break;
        case DOCUMENT_CALCULATE_ADDITIONAL_SHEETS:
            stackEvent = 3;
            break;
        case STACK_START:
            stackEvent = 0;
            break;
        case DOCUMENT_COLLECTION_START:
            stackEvent = 4;
            break;
        // GROUP_ALL and GROUP_END share 8, so a stack event number cannot be mapped back to a
        // single mail event.
        case GROUP_ALL:
            stackEvent = 8;
            break;
        case GROUP_START:
            stackEvent = 7;
            break;
        case GROUP_END:
            stackEvent = 8;
            break;
        case DOCUMENT_COLLECTION_END:
            stackEvent = 5;
            break;
        case STACK_END:
            stackEvent = 1;
            break;
        case FINAL_END:
            stackEvent = 9;
            break;
        // FIRST_DOCUMENT, SKIP_FIRST_DOC, DOCUMENT, SKIP_LAST_DOC and LAST_DOCUMENT all map to 2.
        // A new constant without its own case also ends up here.
        default:
            // document events
            stackEvent = 2;
            break;
        }
        return stackEvent;
    }
    
}
