/*
 * Walks an element tree depth-first with an explicit stack instead of recursion. It reports a
 * begin tag before each element's children and an end tag after them, then calls finish once. The
 * begin tag carries the element's first position and the end tag its last, with children laid out
 * back to back from the parent's start.
 */
package de.dorrevia.mtext.domdiff;

import de.dorrevia.mtext.domdiff.string.MTextElementTag;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;

import java.util.Stack;

public class DOMWalker
{
  private final IDOMVisitor mVisitor;
  
  public DOMWalker(IDOMVisitor visitor)
  {
    mVisitor = visitor;
  }
  
  public void run(Element rootElement)
  {
    Stack<MTextElementTag> elementsToVisit = new Stack<MTextElementTag>();
    // Note that the order of "pushing" here affects the popping-order
    elementsToVisit.push(new MTextElementTag(rootElement.getLength()-1, AbstractNamedTag.TagType.END, rootElement));
    elementsToVisit.push(new MTextElementTag(0, AbstractNamedTag.TagType.BEGIN, rootElement));
    
    while (true)
    {
      if (elementsToVisit.isEmpty()) break;
      MTextElementTag elementTag = elementsToVisit.pop();
      switch (elementTag.getType())
      {
        case BEGIN:
        {
          mVisitor.beginElement(elementTag);
          
          Element element = elementTag.getElement();
          int childCount = element.getChildCount();
          
          // Compute the position behind the last child
          int position = elementTag.getPosition();
          // Example: a parent at 5 with children of lengths 2 and 3 gives position 10 here. The
          // reverse loop then pushes child 1 as BEGIN 7 and END 9, and child 0 as BEGIN 5 and END
          // 6, so child 0's begin is popped first.
          for (int i=0; i<childCount; ++i)
          {
            Element childElement = element.getChild(i);
            int childLength = childElement.getLength();
            position += childLength;
          }
          
          // Push begin and end tags of all children in reversed order
          for (int i=childCount-1; i>=0; --i)
          {
            Element childElement = element.getChild(i);

            int childLength = childElement.getLength();
            position -= childLength;

            elementsToVisit.push(new MTextElementTag(position+childLength-1, AbstractNamedTag.TagType.END, childElement));
            elementsToVisit.push(new MTextElementTag(position, AbstractNamedTag.TagType.BEGIN, childElement));
          }
          break;
        }
        case END:
          mVisitor.endElement(elementTag);
          break;
        default:
          throw new IllegalStateException("Illegal element type: " + elementTag.getType());
      }
    }
    mVisitor.finish();
  }
}
