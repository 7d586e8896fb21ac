/*
 * Extends the clearing of cached style values so that each note inside a footnote container is
 * also reset.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

public abstract class AbstractFootnoteContainerStyle extends AbstractStyle<FootnoteContainer> {

    @Override
    protected void resetElementCachedProps(Element<?, ?> element) {
        super.resetElementCachedProps(element);

        // Runs after the base reset; element types other than FootnoteContainer get only the base
        // reset.
        if (element instanceof FootnoteContainer) {
            List<Note> notes = ElementFinder.getNotes((FootnoteContainer) element);
            for (Note note : notes) {
                note.resetChildElementStyleProperties();
            }
        }
    }

}
