/*
 * Wraps an element as a begin or end tag for the diff, named after the element's type and holding
 * its document position. Tags compare equal by type and name alone. ContentComparator adds a
 * similarity test on paragraph text so that changed paragraphs can still be paired.
 */
package de.dorrevia.mtext.domdiff.string;

import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.util.diff.core.GreedySES;
import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;
import de.dorrevia.mtext.util.diff.string.SimpleString;

import java.util.Objects;

public class MTextElementTag extends AbstractNamedTag implements IPositioned
{
  /* 
   * Minimum ratio of common content for two paragraphs to be seen as equal
   */
  private static final double PARAGRAPH_MATCH_THRESHOLD = 0.5;

  /**
   * Two items match only if equals holds and, when both are tags, contentEquals holds too; letters
   * and letter strings are compared with equals alone.
   */
  public static class ContentComparator implements IDiffComparator<IPositioned>
  {
    @Override
    public boolean areElementsEqual(IPositioned elementA, IPositioned elementB)
    {
      boolean result = elementA.equals(elementB);
      if (result && elementA instanceof MTextElementTag && elementB instanceof MTextElementTag)
        result = ((MTextElementTag)elementA).contentEquals((MTextElementTag)elementB);
      return result;
    }
  }
  
  private final int mPosition;
  private final Element mElement;
  
  public MTextElementTag(int position, TagType type, Element element)
  {
    super(type, element.getType().getName());
    mPosition = position;
    mElement = element;
  }
  
  @Override
  public int getPosition()
  {
    return mPosition;
  }

  public Element getElement()
  {
    return mElement;
  }
  
  @Override
  public String toString()
  {
    return "<" + (getType() == TagType.BEGIN ? "" : "/") + getName() + ">";
  }
  
  @Override
  public int hashCode()
  {
    // Position and element are left out, as in equals, so all tags of one type and name hash
    // alike.
    return Objects.hash(getType(), getName());
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof MTextElementTag))
      return false;
    MTextElementTag objAsElementTag = (MTextElementTag)obj;
    if (getType() != objAsElementTag.getType() || getName() != objAsElementTag.getName())
      return false;
    return true;
  }

  /**
   * Returns true for all present elements except paragraphs. There if the differences
   * between the paragraph's content is within a limit, the content is seen as equal.
   * @param element
   */
  public boolean contentEquals(MTextElementTag element)
  {
    boolean result = true;

    if (getElement() instanceof Paragraph)
    {
      SimpleString a = getElementContent(getElement());
      SimpleString b = getElementContent(element.getElement());
      int LCSLength = GreedySES.findLCSLength(a, b);
      // The max with 1.0 avoids dividing by zero, so two empty paragraphs give 0/1 and do not
      // match. Example: "abcd" and "abxy" share 2 letters, and 2/4 = 0.5 meets the threshold.
      double matchRatio = (LCSLength/Math.max(1.0d, Math.max(a.length(), b.length())));
      result = matchRatio >= PARAGRAPH_MATCH_THRESHOLD;
    }	
    return result;
  }

  /**
   * Compose all {@link Letter}s to String
   */
	private SimpleString getElementContent(Element element)
	{
		StringBuilder sb = new StringBuilder();
		// Only direct Letter children are read, so text inside nested elements is not counted.
		for (int i = 0; i < element.getChildCount(); i++)
		{
			if(element.getChild(i) instanceof Letter)
			{
				sb.append(element.getChild(i).toString());
			}
		}
		return new SimpleString(sb.toString());
	}
}
