/*
 * Represents a numbering definition: a container leaf whose NumberingStyle holds the list levels,
 * which paragraphs point to by id. getReferencedPars finds those paragraphs by walking the parent
 * content element with a visitor and matching each paragraph's numbering reference against getId.
 * The static builder serves construction, copying and undelete alike, and visits dispatch to the
 * numbering start and end callbacks. For a named style, getStyleChangeOperation appends a
 * style-name change to the same operation. createChangeStylePropertyOperation records a property
 * with no local value as having had no original value.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.EmptyListElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Numbering extends LeafContentElement<ContainerElement,Numbering,NumberingStyle,Container>
    implements ContainerChild<ContainerElement,EmptyListElement>
{
    protected Numbering(ContainerElement p)
    {
        super(p);
    }

    protected NumberingStyle createEmptyStyle()
    {
        // Only the owning element is set on the style builder, so every call yields a new,
        // separate style bound to this element.
        return NumberingStyle.builder().setElement(this).build();
    }

    public Class<NumberingStyle> getStyleType()
    {
        return NumberingStyle.class;
    }

    public Builder getBuilder(ContainerElement p)
    {
        return builder(p);
    }

    public static Builder builder(ContainerElement p)
    {
        return new Builder(p);
    }

    public static class Builder extends ContentElement.Builder<Numbering,Builder,ContainerElement>
    {
        private Builder(ContainerElement p)
        {
            super(p);
        }

        protected Numbering createInstance()
        {
            // mParent is the parent handed to the Builder constructor, so builder(p) decides where
            // the new numbering hangs.
            return new Numbering(mParent);
        }
    }

    public Undelete<Numbering> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends ContentElementUndeleteImpl<Numbering,Builder>
    {
        protected UndeleteImpl(Numbering e,ContainerElement p)
        {
            super(e,p);
        }

        protected Builder createBuilder()
        {
            // The builder gets no parent here; the parent kept by the undelete object is the one
            // passed to the superclass constructor.
            return Numbering.builder(null);
        }
    }

    public DOMVisitorResult startVisit(DOMVisitor visitor,Map userData) throws DOMVisitorException
    {
        return visitor.visitNumberingStart(this,userData);
    }

    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitNumberingEnd(this,currentResult);
    }

    /**
     * Collects matches in visit order and returns an empty list when the parent holds no referring
     * paragraphs; if the walk fails part way, the paragraphs found so far are returned.
     */
    public List<Par> getReferencedPars()
    {
        final List<Par> result = new ArrayList<Par>();
        DOMVisitorAdapter visitor = new DOMVisitorAdapter(false,new PartInstancePath())
        {
            public DOMVisitorResult visitParStart(Par e,Map userData) throws DOMVisitorException
            {
                if(isReferencedBy(e))
                    result.add(e);
                // Paragraph content is never descended into, so only the paragraphs themselves are
                // tested and the walk stays shallow.
                return DOMVisitorResult.SKIP_CHILDREN;
            }
        };
        try
        {
            getParentContentElement().accept(visitor,null);
        } catch (DOMVisitorException e)
        {
            // The failure is only logged and not rethrown, so callers cannot tell a failed walk
            // from a short result.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(),e);
        }
        return result;
    }

    public boolean isReferencedBy(Par p)
    {
        final NumberingRef ref = p.getNumberingRef();
        // False when the paragraph has no reference or this numbering has no id, so an element
        // without an id matches no paragraph, even one whose reference id is null.
        return ref != null && getId() != null && getId().equals(ref.getNumberingId());
    }

    public boolean hasNumberingType(NumberingType t)
    {
        // Scans the levels in their stored order and stops at the first definition whose type is
        // t; with no levels, or no match, the answer is false.
        Levels levels = getStyle().getLevels();
        for(Level current : levels.getLevels())
        {
            if(current.getDefinition().getNumberingType() == t)
                return true;
        }
        return false;
    }

    public static Collection<NumberingStyle> getDefaultStyles()
    {
        // A fresh list is filled so callers can add or remove entries without touching the shared
        // static list; the style objects themselves are the shared ones.
        List<NumberingStyle> result = new ArrayList<NumberingStyle>();
        result.addAll(getNumberingDefaultStyles());
        return result;
    }

    public static Collection<NumberingStyle> getNumberingDefaultStyles()
    {
        return NumberingDefaultStyles.getDefaultValues();
    }

    @Override
    protected Builder createCopyBuilder(ContainerElement parent)
    {
        return builder(parent);
    }

    @Override
    public Operation getStyleChangeOperation(TreePosition caretPosition, PropertyValues newValue) throws OperationFailedException
    {
        // A null result from the superclass means there is nothing to change, and null is returned
        // unchanged.
        Operation operation = super.getStyleChangeOperation(caretPosition,newValue);
        if(operation != null)
        {
            String name = getStyle().getName();
            // The name step only runs for a style with a non-empty name; unnamed styles get the
            // plain superclass operation.
            if(!Utils.isEmpty(name))
            {
                Operation changeNameOperation = getStyle().changeStyleName((AbstractElement)getParentContentElement(), null, null);
                if(changeNameOperation != null)
                {
                    // A single operation is wrapped in a new ComplexOperation spanning the caret
                    // position, with the style change first and the name change second; an
                    // existing ComplexOperation just gets the name change appended, in the same
                    // order.
                    if(!(operation instanceof ComplexOperation))
                    {
                        ComplexOperation complexOperation = new ComplexOperation(false,caretPosition,caretPosition);
                        complexOperation.addOperation(operation);
                        complexOperation.addOperation(changeNameOperation);
                        return complexOperation;
                    }
                    else
                        ((ComplexOperation) operation).addOperation(changeNameOperation);
                }
            }
        }
        return operation;
    }

    @Override
    protected <T, X extends PropertyGroup> Operation createChangeStylePropertyOperation(TreePosition position, TreePosition caretPosition, AbstractStyle.BuilderFactory builderFactory, Property<T, X> property, T originalValue, T newValue)
    {
        // If the style holds no local value for the property, originalValue is dropped to null.
        // The operation then records the property as unset rather than as the value it resolved
        // to.
        if(originalValue != null)
        {
            T modifiedOriginalValue = getStyle().getLocalProperty(property);
            if(modifiedOriginalValue == null)
                originalValue = null;
        }
        return super.createChangeStylePropertyOperation(position, caretPosition, builderFactory, property, originalValue, newValue);
    }
}
