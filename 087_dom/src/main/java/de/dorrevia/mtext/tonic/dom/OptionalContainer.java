/*
 * A section container that carries one extra string, a group id, which is serialized as an
 * attribute through the annotated getter. The id can be written directly while building, or later
 * through setGroupId. setGroupId routes the change through the inherited property-setting path
 * with one shared static setter and returns an Operation. Visits dispatch to the
 * optional-container callbacks, and copying and undelete both create new instances through the
 * static builder.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

public class OptionalContainer extends AbstractSectionContainer<OptionalContainer,OptionalContainerStyle>
    implements SectionChild<ContainerParent,ContainerChild>
{
    /**
     * Null until set, either by Builder.setGroupId or through GROUPID_SETTER.
     */
    protected String mGroupId;

    protected OptionalContainer(ContainerParent p)
    {
        super(p);
    }

    @Attribute
    public String getGroupId()
    {
        return mGroupId;
    }

    public Class getStyleType()
    {
        return OptionalContainerStyle.class;
    }

    protected OptionalContainerStyle createEmptyStyle()
    {
        return (OptionalContainerStyle) OptionalContainerStyle.builder().setElement(this).build();
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
    {
        return visitor.visitOptionalContainerStart(this,userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
    {
        return visitor.visitOptionalContainerEnd(this,currentResult);
    }

    public Operation setGroupId(String id)
    {
        // Hands the current value, the new value and GROUPID_SETTER to the inherited setProperty,
        // which produces the returned Operation; the field is written only inside the setter.
        return setProperty(mGroupId,id,GROUPID_SETTER);
    }

    /**
     * One stateless setter shared by every instance. It writes the field directly and reports
     * GROUPID_PROPERTY as the name of the changed property.
     */
    private static final AbstractElement.PropertySetter GROUPID_SETTER = new AbstractElement.PropertySetter<OptionalContainer,String>()
    {
        public void setProperty(OptionalContainer element, String value)
        {
            element.mGroupId = value;
        }

        @Override
        public String getPropertyName()
        {
            return GROUPID_PROPERTY;
        }
    };

    public Builder getBuilder(ContainerParent p)
    {
        return builder(p);
    }

    public static Builder builder(ContainerParent p)
    {
        return new Builder(p);
    }

    @Override
    protected Builder createCopyBuilder(ContainerParent parent)
    {
        return builder(parent);
    }

    public static class Builder extends AbstractContainer.Builder<OptionalContainer,Builder>
    {
        Builder(ContainerParent p)
        {
            super(p);
        }

        protected OptionalContainer createInstance()
        {
            // The parent is stored generically in the builder and cast back to ContainerParent
            // here.
            return new OptionalContainer((ContainerParent) mParent);
        }

        public Builder setGroupId(String groupId)
        {
            // Writes straight onto the instance being built, without producing an Operation,
            // unlike setGroupId on a finished element.
            getBuiltInstance().mGroupId = groupId;
            return this;
        }
    }

    public Undelete<OptionalContainer> createUndelete()
    {
        return new OptionalContainer.UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl extends NonLeafContentElementUndeleteImpl<OptionalContainer,Builder>
    {
        protected UndeleteImpl(OptionalContainer e,Element p)
        {
            super(e,p);
        }

        protected Builder createBuilder()
        {
            // Created with no parent; the parent kept by the undelete object is the one given to
            // the superclass constructor.
            return OptionalContainer.builder(null);
        }
    }

    /**
     * Property name used by GROUPID_SETTER to identify group-id changes.
     */
    public static final String GROUPID_PROPERTY = "OptionalContainer.GroupId";
}
