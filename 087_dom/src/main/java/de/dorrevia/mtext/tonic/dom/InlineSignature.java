/*
 * A signature inline field that holds an optional list of localizable reasons and a flag, default
 * true, saying whether a reason is optional. Both properties change through setProperty with a
 * property setter, and the setters return an Operation. The nested Builder fills a freshly created
 * instance directly. The undelete implementation rebuilds a deleted field by copying the inherited
 * state, the reasons and the flag into a new builder. Visitor dispatch goes to the
 * signature-specific start and end callbacks, and the field type is SIGNATURE whatever data node
 * is given.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;

import java.util.Map;

public class InlineSignature extends AbstractInlineField<InlineSignature, InlineSignatureStyle, AbstractContainer>
{
    /**
     * Created on the first added reason, so null stands for "no reasons". It is reset to null
     * again whenever the whole list is replaced.
     */
    private DefaultItemList<Localizable> mReasons;
    /**
     * Stays true unless a builder, the property setter or an undelete copy sets it.
     */
    private boolean mReasonOptional = true;

    public InlineSignature(Span parent)
    {
        super(parent);
    }

    @Override
    public Undelete createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

	@Override
	public Class getStyleType() 
	{
		return InlineSignatureStyle.class;
	}

	@Override
	protected InlineSignatureStyle createEmptyStyle()
	{
        return InlineSignatureStyle.builder().setElement(this).build();
	}

    public Iterable<Localizable> getReasons()
    {
        // Callers never get null: a field without reasons yields the shared empty list, so loops
        // over the result need no null check.
        return mReasons == null ? DefaultElementList.NULLABLE_EMPTY_LIST : mReasons;
    }

    public boolean hasReasons()
    {
        // False both when the list was never created and when it exists but is empty.
        return mReasons != null && !mReasons.isEmpty();
    }

    public boolean isReasonOptional()
    {
        return mReasonOptional;
    }

    /**
     * Package-private, so reasons are added outside the undoable setter path, by the builder and
     * by REASONS_SETTER.
     */
    void addReason(Localizable value)
    {
        if (mReasons == null)
            mReasons = new DefaultItemList.NullableDefaultItemList<>();
        mReasons.add(value);
    }

	@Override
	public Builder getBuilder(Span parent)
	{
		return InlineSignature.builder(parent);
	}
	
	public static Builder builder(SpanItemParent parent)
	{
		return new Builder(parent);
	}

    @Override
    protected Builder createCopyBuilder(Span parent)
    {
        return builder(parent);
    }

    @Override
    public SpanItem cloneSpanItem(Span parent)
    {
        return clone(parent);
    }

    public Operation setReasons(Iterable<Localizable> reasons)
    {
        // The old value comes from getReasons(), so a field with no reasons reports the shared
        // empty list rather than null as its previous value.
        return setProperty(getReasons(), reasons, REASONS_SETTER);
    }

    public Operation setReasonOptional(boolean value)
    {
        return setProperty(mReasonOptional, value, REASON_OPTIONAL_SETTER);
    }

	public static class Builder extends AbstractInlineField.Builder<InlineSignature, Builder>
	{
		protected Builder(SpanItemParent parent) 
		{
			super(parent);
		}

        @Override
        protected InlineSignature createInstance()
        {
            // Built without a parent; the builder passed the parent to its own constructor and
            // works on this instance.
            return new InlineSignature(null);
        }

        public void addReason(Localizable reason)
        {
            getBuiltInstance().addReason(reason);
        }

        public void setReasonOptional(Boolean reasonOptional)
        {
            // A null argument keeps the current value, so a fresh instance keeps its default of
            // true.
            if (reasonOptional != null)
                getBuiltInstance().mReasonOptional = reasonOptional;
        }
    }

    private static class UndeleteImpl extends AbstractInlineField.UndeleteImpl<InlineSignature, Builder>
    {
        public UndeleteImpl(InlineSignature element, Span parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return InlineSignature.builder(null);
        }

        @Override
        protected void initializeBuilder(InlineSignature element, Builder builder)
        {
            super.initializeBuilder(element, builder);
            // The copy goes through the setter, which appends each reason to a new list on the new
            // instance; if the deleted field had none, the list stays null there.
            REASONS_SETTER.setProperty(builder.getBuiltInstance(), element.mReasons);
            builder.setReasonOptional(element.mReasonOptional);
        }
    }


    private static final AbstractElement.PropertySetter REASONS_SETTER = new AbstractElement.PropertySetter<InlineSignature, Iterable<Localizable>>()
    {
        @Override
        public void setProperty(InlineSignature element, Iterable<Localizable> value)
        {
            // Dropping the old list first means the new value replaces it instead of being
            // appended. Null or an empty iterable leaves the field with no list, so hasReasons()
            // is false afterwards.
            element.mReasons = null;
            if (value != null)
            {
                for (Localizable v : value)
                {
                    element.addReason(v);
                }
            }
        }

        @Override
        public String getPropertyName()
        {
            return REASONS_PROPERTY;
        }
    };

    public static final String REASONS_PROPERTY = "InlineSignature.Reasons";

    public static final String REASON_OPTIONAL_PROPERTY = "InlineSignature.ReasonOptional";
    private static final AbstractElement.PropertySetter REASON_OPTIONAL_SETTER = new AbstractElement.PropertySetter<InlineSignature, Boolean>()
    {
        @Override
        public void setProperty(InlineSignature element, Boolean value)
        {
            element.mReasonOptional = value;
        }

        @Override
        public String getPropertyName()
        {
            return REASON_OPTIONAL_PROPERTY;
        }
    };

	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException 
	{
		return visitor.visitInlineSignatureStart(this, userData);
	}
	
	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		return visitor.visitInlineSignatureEnd(this, currentResult);
	}

	@Override
	public InlineFieldType getFieldType() 
	{
		return InlineFieldType.SIGNATURE;
	}
	
	@Override
	public InlineFieldType computeFieldType(DataNode dataNode)
	{
		// The data node is ignored; the type is fixed.
		return InlineFieldType.SIGNATURE;
	}	
}
