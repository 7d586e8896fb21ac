/*
 * Implements the highlight info interface without keeping any state. Every setter and reset ignore
 * their input, every getter returns null, and isValid always returns false, so callers get the
 * same answers whatever was set before.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

class InsertModelHighlightInfoImpl implements InsertModelHighlightInfo {

    @Override
    public Controller.HighlightingIdGenerator getHighlightingIdGenerator() {
        return null;
    }

    @Override
    public void setHighlightingIdGenerator(Controller.HighlightingIdGenerator idGenerator) {
    }

    @Override
    public Part getInsertedPart() {
        return null;
    }

    @Override
    public void setInsertedPart(Part insertedPart) {
    }

    @Override
    public void setInsertModelParameter(PartRef model) {
    }
    
    @Override
    public PartRef getInsertModelParameter() {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isValid() {
        return false;
    }

}
