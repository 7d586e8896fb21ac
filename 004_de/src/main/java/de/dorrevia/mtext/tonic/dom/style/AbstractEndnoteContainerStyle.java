/*
 * When cached style properties are reset for an endnote container, the base reset runs first. Then
 * the child-element style properties of each note in the container are reset.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

public abstract class AbstractEndnoteContainerStyle extends AbstractStyle<EndnoteContainer>
{
  @Override
  protected void resetElementCachedProps(Element<?, ?> element)
  {
    super.resetElementCachedProps(element);

    // Any other element gets only the base reset.
    if (element instanceof EndnoteContainer)
    {
      List<Note> notes = ElementFinder.getNotes((EndnoteContainer)element);
      for(Note note : notes)
        note.resetChildElementStyleProperties();
    }
    else
      return;
  }
}
