/*
 * Base for fields that sit inside a span: each counts as one position of the span, resolves to no
 * text and holds inline label containers as children. The nested Builder writes the field id, form
 * id and description directly into the instance it builds. When the builder has a span item
 * parent, it also links the field to that parent's span, draws the span item id from the parent
 * and adds the field to it. Once built, those three properties change through operations, which
 * carry the span's tree position and the field's span item id and apply the value through the
 * static property setters. A deleted field can be restored either by rebuilding it through a
 * builder or from a clone taken beforehand.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

/**
 * DOM item base implementation for all fields that are placed within a span.
 */
public abstract class AbstractInlineField<E extends ContentElement, S extends Style<E>,
	PC extends ContentElement>
	extends NonLeafContentElement<Span,InlineLabelContainer,E,S,PC>
	implements SpanItem, ContainerParent<Span, InlineLabelContainer>, InlineLabelParent
{
	/**
	 * Id of this item within its span, taken from the parent's nextSpanItemId when the field is
	 * built or reparented; operations created here pass it along to address the item.
	 */
	protected int mSpanItemId;
	private String mFieldId;
	private String mFormId;
	private Localizable mDescription;
	
	abstract static class UndeleteImpl<T extends AbstractInlineField,B extends AbstractInlineField.Builder>
		extends ContentElementUndeleteImpl<T,B>
	{
		public UndeleteImpl(T element, Element parent)
		{
			super(element, parent);
		}
		
		@Override
		protected void initializeBuilder(T element, B builder)
		{
			// Field id and description are put on the builder first, then the base class fills in
			// the remaining state from the element.
			builder.setFieldId(element.getFieldId());
			builder.setDescription(element.getDescription());
			super.initializeBuilder(element, builder);
		}
	}
	
	private static class CloneUndeleteImpl implements Undelete<AbstractInlineField>
	{
		private final AbstractInlineField mClone;
		
		CloneUndeleteImpl(AbstractInlineField field)
		{
			// The clone is taken when the undelete is created, so it reflects the field at that
			// moment; create ignores the given DOM and returns this same clone on every call.
			mClone = (AbstractInlineField) field.cloneSpanItem(null);
		}
		
		public AbstractInlineField create(Element dom)
		{
			return mClone;
		}
	}
	
	public static abstract class Builder<T extends AbstractInlineField, B extends Builder>
		extends NonLeafContentElement.Builder<T,B,Span>
	{
		private SpanItemParent mParent;
		
		protected Builder(SpanItemParent parent)
		{
			// A null parent is accepted here and gives a builder with no span, whereas setParent
			// below calls getSpan on its argument and so needs a non-null parent.
			super(parent != null ? parent.getSpan() : null);
			mParent = parent;
		}
		
		public void setParent(SpanItemParent parent, int childIndex)
		{
			mParent = parent;
			super.setParent(mParent.getSpan(), childIndex);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public B setElement(T element)
		{
			return (B) super.setElement(element);
		}
		
		@Override
		protected void initialize(T builtInstance)
		{
			super.initialize(builtInstance);
			// Without a parent the field gets no span link and its span item id keeps its default
			// value.
			if (mParent != null)
			{
				builtInstance.setParent(mParent.getSpan());
				builtInstance.mSpanItemId = mParent.nextSpanItemId();
			}
		}
		
		@Override
		public void addToParent(T builtInstance)
		{
			if (mParent != null)
			{
				// A child index above -1 inserts at that index; -1 appends the field after the
				// existing items.
				if (mChildIndex > -1)
				{
					mParent.add(mChildIndex, builtInstance);
				}
				else
				{
					mParent.add(builtInstance);
				}
			}
		}
		
		/**
		 * These builder setters write straight into the instance under construction, so unlike the
		 * instance methods further down they create no operation.
		 */
		@SuppressWarnings("unchecked")
		public B setFieldId(String fieldId)
		{
			((AbstractInlineField)getBuiltInstance()).mFieldId = fieldId;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setFormId(String formId)
		{
			((AbstractInlineField)getBuiltInstance()).mFormId = formId;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B setDescription(Localizable description)
		{
			((AbstractInlineField)getBuiltInstance()).mDescription = description;
			return (B) this;
		}
		
		@SuppressWarnings("unchecked")
		public B copyFrom(T instanceToCopy)
		{
			// Besides the base state, copies the source's span item id unchanged, then its field
			// id, description and form id.
			super.copyFrom(instanceToCopy);
			((AbstractInlineField)getBuiltInstance()).mSpanItemId = instanceToCopy.mSpanItemId;
			setFieldId(instanceToCopy.getFieldId());
			setDescription(instanceToCopy.getDescription());
			setFormId(instanceToCopy.getFormId());
			return (B) this;
		}
	}
	
	protected AbstractInlineField(Span parent)
	{
		super(parent);
	}
	
	/**
	 * @see SpanItem#getSpanItemId()
	 */
	public int getSpanItemId()
	{
		return mSpanItemId;
	}
	
	/**
	 * The field takes exactly one position in the span whatever the part instance or language,
	 * while resolveText contributes no characters.
	 */
	@Override
	public int length(AbstractPartInstance partInstance, Language language)
	{
		return 1;
	}
	
	@Override
	public String resolveText(AbstractPartInstance partInstance, Language language)
	{
		return "";
	}
	
	/**
	 * Picks the last container positioned UNDER, falling back to the last ABOVE one; containers
	 * with any other position are skipped. Children ABOVE a, UNDER b, ABOVE c give b; ABOVE a,
	 * ABOVE c give c; null or empty children give null.
	 */
	public InlineLabelContainer getLastInlineLabelContainer()
	{
		ElementList<InlineLabelContainer> children = getChildren(); 
		if (children != null && !children.isEmpty())
		{
			InlineLabelContainer lastAbove = null;
			InlineLabelContainer lastUnder = null;
			for (InlineLabelContainer inlineLabelContainer : children)
			{
				if (InlineLabelPosition.ABOVE.equals(inlineLabelContainer.getStyle().getPosition()))
				{
					lastAbove = inlineLabelContainer;
				}
				else if (InlineLabelPosition.UNDER.equals(inlineLabelContainer.getStyle().getPosition()))
				{
					lastUnder = inlineLabelContainer;
				}
			}
			
			if (lastUnder != null)
			{
				return lastUnder;
			}
			return lastAbove;
		}
		
		return null;
	}
	
	/**
	 * Returns the first ABOVE container as soon as it is met, otherwise the first UNDER one,
	 * otherwise null. For children UNDER b, ABOVE a the loop records b, then returns a.
	 */
	public InlineLabelContainer getFirstInlineLabelContainer()
	{
		ElementList<InlineLabelContainer> children = getChildren();
		if (children != null && !children.isEmpty())
		{
			InlineLabelContainer firstUnder = null;
			
			for (InlineLabelContainer inlineLabelContainer : children)
			{
				if (InlineLabelPosition.ABOVE.equals(inlineLabelContainer.getStyle().getPosition()))
				{
					return inlineLabelContainer;
				}
				
				if (InlineLabelPosition.UNDER.equals(inlineLabelContainer.getStyle().getPosition()) &&
					firstUnder == null)
				{
					firstUnder = inlineLabelContainer;
				}
			}
			
			if (firstUnder != null)
			{
				return firstUnder;
			}
		}
		return null;
	}
	
	/** 
	 * @return Returns the fieldId.
	 */
	public String getFieldId()
	{
		return mFieldId;
	}
	
	/** 
	 * @return Returns the formId.
	 */
	public String getFormId()
	{
		return mFormId;
	}
	
	/** 
	 * @return Returns the description.
	 */
	public Localizable getDescription()
	{
		return mDescription;
	}
	
	/**
	 * Builds an operation instead of changing the field; it carries the current value as the
	 * original next to the new one, and the given span supplies the tree position used with this
	 * field's span item id.
	 */
	public Operation setFieldId(Span span, String value)
	{
		return setSpanItemProperty(span, mFieldId, value, FIELD_ID_SETTER);
	}
	
	public Operation setDescription(Span span, Localizable description)
	{
		return setSpanItemProperty(span, mDescription, description, DESCRIPTION_SETTER);
	}
	
	public Operation setFormId(Span span, String value)
	{
		return setSpanItemProperty(span, mFormId, value, FORM_ID_SETTER);
	}

	/**
	 * Inline fields are never text items.
	 * 
	 * @see de.dorrevia.mtext.tonic.dom.SpanItem#isTextItem()
	 */
	public boolean isTextItem()
	{
		return false;
	}

	public abstract InlineFieldType getFieldType();
	
	public abstract InlineFieldType computeFieldType(DataNode dataPath);

	protected <T extends SpanItem, V> Operation setSpanItemProperty(Span span, V originalValue, V value,
		AbstractElement.PropertySetter<T, V> setter)
	{
		// The operation gets the span's position plus mSpanItemId rather than a position of the
		// field itself.
		return new SetSpanItemPropertyOperation<>(new TreePosition(span), mSpanItemId, originalValue, value, setter);
	}
	
	/**
	 * The setters assign the private fields directly, bypassing builder and operation; each
	 * reports its property constant through getPropertyName.
	 */
	private static final PropertySetter FIELD_ID_SETTER = new PropertySetter<AbstractInlineField, String>()
	{

		public void setProperty(AbstractInlineField element, String value)
		{
			element.mFieldId = value;
		}

		public String getPropertyName()
		{
			return FIELD_ID_PROPERTY;
		}

	};
	public static final String	FIELD_ID_PROPERTY		= "AbstractInlineField.FieldId";

	public static final String 	FORM_ID_PROPERTY		= "AbstractInlineField.FormId";
	private static final PropertySetter	FORM_ID_SETTER		= new PropertySetter<AbstractInlineField, String>()
	{

		public void setProperty(AbstractInlineField element, String value)
		{
			element.mFormId	= value;
		}

		public String getPropertyName()
		{
			return FORM_ID_PROPERTY;
		}

	};
	
	public static final String DESCRIPTION_PROPERTY = "AbstractInlineField.Description";

	private static final PropertySetter DESCRIPTION_SETTER		= new PropertySetter<AbstractInlineField, Localizable>()
	{

		public void setProperty(AbstractInlineField element, Localizable value)
		{
			element.mDescription	= value;
		}

		public String getPropertyName()
		{
			return DESCRIPTION_PROPERTY;
		}

	};
	
	/**
	 * @see de.dorrevia.mtext.tonic.dom.SpanItem#reparentSpanItem(de.dorrevia.mtext.tonic.dom.SpanItemParent)
	 */
	public void reparentSpanItem(SpanItemParent parent)
	{
		// A null parent leaves the field untouched; otherwise it moves under the new parent's span
		// and takes a fresh id from that parent, because the old id came from the old parent's
		// counter.
		if (parent != null) 
		{
			reparent(parent.getSpan());
			mSpanItemId = parent.nextSpanItemId();
		}
	}
	
	public Undelete<AbstractInlineField> createCloneUndelete()
	{
		return new CloneUndeleteImpl(this);
	}
}
