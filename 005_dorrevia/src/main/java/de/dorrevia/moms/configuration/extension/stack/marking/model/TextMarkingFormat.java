/*
 * A marking format that carries a text operation, held as a plain reference and printed by
 * toString after the superclass's text.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;

import java.io.Serializable;

public class TextMarkingFormat extends MarkingFormat implements Serializable {
    public static final long serialVersionUID = 1;

    private TextOperation text;

    
    public TextOperation getText() {
        return text;
    }

    public void setText(TextOperation text) {
        this.text = text;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + super.toString() +
                ", text" + ": " + text;
    }
}
