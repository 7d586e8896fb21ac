/*
 * Holds the name, next scheduled time and last run state given to the constructor and returns them
 * through Eraser; nothing here changes them afterwards.
 */
package de.dorrevia.mtext.eraser.core;

import java.util.Date;

public class EraserImpl implements Eraser {

    private EraserState mState;
    private Date mScheduledAt;
    private final String mName;

    public EraserImpl(String name, Date scheduledAt, EraserState state) {
        mName = name;
        mScheduledAt = scheduledAt;
        mState = state;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public Date getNextScheduledAt() {
        // The same Date object given to the constructor is returned, not a copy.
        return mScheduledAt;
    }
    
    @Override
    public EraserState getLastRunState() {
        return mState;
    }
}
