/*
 * Represents the begin or end of one DOM element as a named tag in a diff sequence. The tag name
 * is the element's class name, and a Position holds the instance, element, part-reference depth
 * and start flag. Plain equality looks only at type and name, so the begin tags of any two
 * paragraphs match. ContentComparator narrows this for paragraphs: it extracts their text with
 * ParTextVisitor and requires the longest common subsequence to cover at least half of the longer
 * text.
 */
package de.dorrevia.mtext.tonic.domdiff.string;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.util.diff.core.GreedySES;
import de.dorrevia.mtext.util.diff.core.IDiffComparator;
import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;
import de.dorrevia.mtext.util.diff.string.SimpleString;

import java.util.Objects;

/**
 * <p>
 * The element tag used in the diff process.
 */
public class MTextElementTag extends AbstractNamedTag implements IPositioned {

    /**
     * Fraction of the longer paragraph's length the LCS must reach. For example, an LCS of 6 with
     * lengths 10 and 8 gives 0.6, a match, while an LCS of 4 gives 0.4, no match.
     */
    private static final double PARAGRAPH_MATCH_THRESHOLD = 0.5d;
    
    private final Position mPosition;

    public MTextElementTag(TagType type, AbstractPartInstance instance, Element element, int partRefCounter) {
        super(type, element.getClass().getName());
        
        // Offset 0, because a tag stands for a whole element, not a piece of a divided item.
        mPosition = new Position(instance, element, partRefCounter, type == TagType.BEGIN, 0);
    }
    
    public Position getPosition() {
        return mPosition;
    }
    
    public Element getElement() {
        return mPosition.getElement();
    }
    
    public AbstractPartInstance getInstance() {
        return mPosition.getInstance();
    }

    @Override
    public String toString() {
        return "<" + ((getType() == TagType.BEGIN) ? "" : "/") + getName() + ">";
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal tags hash alike; the position is left out,
        // as it is in equals.
        return Objects.hash(getType(), getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MTextElementTag)) {
            return false;
        }
        
        MTextElementTag objAsElementTag = (MTextElementTag)obj;
        return (getType() == objAsElementTag.getType()) && (getName() == objAsElementTag.getName());
    }

    public boolean contentEquals(MTextElementTag element) {
        boolean result = true;
        
        // Only a pair of paragraphs is compared by text; any other pair counts as equal here.
        if ((getElement() instanceof Par) && (element.getElement() instanceof Par)) {
            SimpleString a = getElementContent((Par)getElement());
            SimpleString b = getElementContent((Par)element.getElement());
            
            int LCSLength = GreedySES.findLCSLength(a, b);
            // The max with 1.0 avoids division by zero and forces floating-point division. Two
            // empty paragraphs give 0/1 = 0 and so count as different.
            double matchRatio = LCSLength / Math.max(1.0, Math.max(a.length(), b.length()));
            
            result = matchRatio >= PARAGRAPH_MATCH_THRESHOLD;
        }
        
        return result;
    }

    private SimpleString getElementContent(Par element) {
        ParTextVisitor visitor = new ParTextVisitor();
        // The instance is pushed so that items resolving their text see this tag's part instance.
        // It is popped in finally so the path is restored even when accept throws.
        visitor.getCurrentInstancePath().push(getInstance());
        try {
            element.accept(visitor, null);
        } catch (DOMVisitorException e) {
            // ignored
        } finally {
            visitor.getCurrentInstancePath().pop();
        }
        return new SimpleString(visitor.getResult());
    }

    public static class ContentComparator 
    implements IDiffComparator<IPositioned> 
    {

        @Override
        public boolean areElementsEqual(IPositioned a, IPositioned b) {
            // Type and name are checked first, so the costlier text comparison runs only for tags
            // that already match.
            boolean result = a.equals(b);
            if (result && (a instanceof MTextElementTag) && (b instanceof MTextElementTag)) 
            {
                result = ((MTextElementTag)a).contentEquals((MTextElementTag)b);
            }
            
            return result;
        }
        
    }
}
