package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.serialize.Nullable;

/**
 * Defines a priority for a recorded message and/or comment.
 *
 */
public enum CommentPriority implements Nullable {

    LOW,

    NORMAL,

    HIGH;

    @Override
    public boolean isNull() {
        // NORMAL is the default in Comment, so it counts as "not set".
        return this == NORMAL;
    }
}
