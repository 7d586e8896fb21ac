/*
 * Holds state about an inserted model for highlighting: an id generator, the inserted part and the
 * part reference used for the insertion, each with a getter and setter, plus reset and a validity
 * check.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public interface InsertModelHighlightInfo {

    Controller.HighlightingIdGenerator getHighlightingIdGenerator();

    void setHighlightingIdGenerator(Controller.HighlightingIdGenerator idGenerator);

    Part getInsertedPart();

    void setInsertedPart(Part insertedPart);

    PartRef getInsertModelParameter();

    void setInsertModelParameter(PartRef model);

    void reset();

    boolean isValid();

}
