/*
 * Resets for a footnote container first run the base reset and then clear the child-element style
 * properties of each note it contains.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

public abstract class AbstractFootnoteContainerStyle extends AbstractStyle<FootnoteContainer>
{
  @Override
  protected void resetElementCachedProps(Element<?, ?> element)
  {
    super.resetElementCachedProps(element);

    // Non-container elements stop after the base reset.
    if (element instanceof FootnoteContainer)
    {
      List<Note> notes = ElementFinder.getNotes((FootnoteContainer)element);
      for(Note note : notes)
        note.resetChildElementStyleProperties();
    }
    else
      return;
  }
}
