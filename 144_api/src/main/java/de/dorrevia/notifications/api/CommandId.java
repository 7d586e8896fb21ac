/*
 * Wraps an integer command number, with UNKNOWN holding 0.
 */
package de.dorrevia.notifications.api;

public class CommandId {
    private static final int ID_UNKNOWN = 0;
    
    private int mId;
    
    /**
     * There is no equals override, so two instances built with the same number are still unequal.
     */
    public CommandId(int id) {
        mId = id;
    }
    
    public int getId() {
        return mId;
    }


    public static final CommandId UNKNOWN = new CommandId(ID_UNKNOWN);
}
