/*
 * Pairs each response kind with its integer code. The private constructor keeps the three
 * constants below as the only instances, so they can be compared by identity.
 */
package de.dorrevia.notifications.api;

public class NotificationResponseType {
    public static final int RESPONSE_NONE = 0;
    public static final int RESPONSE_ACKNOWLEDGE = 1;
    public static final int RESPONSE_DATA = 2;
    
    
    private int mType;
    
    
    private NotificationResponseType(int type) {
        mType = type;
    }
    

    public int getType() {
        return mType;
    }
    
    
    /**
     * An unknown code passes through the empty default to the final return, so getFromType(7)
     * gives NONE rather than failing.
     */
    public static NotificationResponseType getFromType(int type) {
        switch(type) {
        case RESPONSE_NONE: return NONE;
        case RESPONSE_ACKNOWLEDGE: return ACKNOWLEDGE;
        case RESPONSE_DATA: return DATA;
            
        default:
        }
        
        return NONE;
    }
    
    
    /**
     * getType on each constant returns the code it was built with, so getFromType(c.getType())
     * returns c itself.
     */
    public static final NotificationResponseType NONE = new NotificationResponseType(RESPONSE_NONE);
    public static final NotificationResponseType ACKNOWLEDGE = new NotificationResponseType(RESPONSE_ACKNOWLEDGE);
    public static final NotificationResponseType DATA = new NotificationResponseType(RESPONSE_DATA);

}
