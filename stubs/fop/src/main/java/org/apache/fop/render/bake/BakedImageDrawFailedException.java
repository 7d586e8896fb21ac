package org.apache.fop.render.bake;

import java.io.IOException;

/*
 * A type of the modified FOP build that this program was made with (written from its callers
 * in 002_de): a baked image could not be drawn, e.g. because data it
 * refers to is missing from the bake environment.
 */
public class BakedImageDrawFailedException extends IOException {

    private static final long serialVersionUID = 1L;

    public BakedImageDrawFailedException() {
        super();
    }

    public BakedImageDrawFailedException(String message) {
        super(message);
    }
}
