package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.serialize.Nullable;

/**
 * Defines the type of a recorded warning or comment.
 */
public enum CommentType implements Nullable {

    COMMENT,

    TODO,

    FIXME;

    @Override
    public boolean isNull() {
        // COMMENT is the default in Comment, so it counts as "not set".
        return this == COMMENT;
    }
}
