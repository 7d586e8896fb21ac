package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * A %Data element handles a MTML %data expression. It does not contain any content.
 * 
 */
public class Data extends AbstractSpanItem implements Undeletable<Data>
{
    /**
     * A state instance being able to create a {@link Data} element.
     * 
     */
    static class UndeleteImpl implements Undelete<Data>
    {
        /**
         * Snapshot of a deleted element's settings, taken when createUndelete is called. Later
         * changes to the element do not reach this snapshot.
         */
        private final Script mExpression;

        private final boolean mEditable;

        private final boolean mSpellchecking;

        private final boolean mResolve;

        public UndeleteImpl(Script expression, boolean editable, boolean spellchecking,
            boolean resolve)
        {
            mExpression = expression;
            mEditable = editable;
            mSpellchecking = spellchecking;
            mResolve = resolve;
        }

        @Override
        public Data create(Element dom)
        {
            // The dom argument is ignored and the element is built without a parent. It has no
            // span item parent until reparentSpanItem sets one, so getLogId and resolveText with a
            // non-null instance need that step first.
            return Data.builder(null).setExpressionScript(mExpression).setEditable(mEditable)
                .setSpellchecking(mSpellchecking).setResolve(mResolve).build();
        }
    }

    public static class Builder extends Span.SpanItemBuilder<Data, Builder>
    {
        protected Builder(SpanItemParent parent)
        {
            super(parent);
            // The parent is also kept on the instance itself, because getSpanItemParent, getLogId
            // and resolveText read it from this field.
            getBuiltInstance().mSpanItemParent = parent;
        }

        public Builder setExpression(String value)
        {
            getBuiltInstance().mExpression = Script.fromString(value);
            return this;
        }

        /**
         * Sets the expression as script.
         *
         * @param value
         *            a value
         * @return this builder
         */
        public Builder setExpressionScript(Script value)
        {
            getBuiltInstance().mExpression = value;
            return this;
        }

        public Builder setEditable(Boolean value)
        {
            // A null value leaves the current flag unchanged, which is false for a fresh instance.
            // Callers can therefore pass an absent attribute straight through.
            if (value != null)
            {
                getBuiltInstance().mEditable = value;
            }
            return this;
        }

        public Builder setSpellchecking(Boolean value)
        {
            if (value != null)
            {
                getBuiltInstance().mSpellchecking = value;
            }
            return this;
        }

        public Builder setResolve(Boolean value)
        {
            if (value != null)
            {
                getBuiltInstance().mResolve = value;
            }
            return this;
        }

        @Override
        protected Data createInstance()
        {
            return new Data();
        }

        @Override
        public Builder copyFrom(Data instanceToCopy)
        {
            // Inherited state is copied first, then the four Data fields. Because the instance's
            // values are plain booleans, they are never null, so copyFrom always overwrites all
            // three flags.
            super.copyFrom(instanceToCopy);
            setExpressionScript(instanceToCopy.mExpression);
            setEditable(instanceToCopy.mEditable);
            setSpellchecking(instanceToCopy.mSpellchecking);
            setResolve(instanceToCopy.mResolve);
            return this;
        }
    }

    private Script mExpression;

    private boolean mEditable;

    private boolean mSpellchecking;

    private SpanItemParent mSpanItemParent;

    private boolean mResolve;

    private Data()
    {
    }

    /**
     * Creates a data element with the given MTML expression.
     * 
     * @param expression
     *            a MTML expression
     */
    protected Data(Script expression)
    {
        mExpression = expression;
    }

    /**
     * Creates a data element with the given MTML expression.
     * 
     * @param expression
     *            a MTML expression
     */
    protected Data(String expression)
    {
        this(Script.fromString(expression));
    }

    /**
     * Returns the expression of this data element.
     * 
     * @return the expression of this data element
     */
    public String getExpression()
    {
        // A missing expression yields null here rather than an empty string.
        return mExpression == null ? null : mExpression.getScript();
    }

    /**
     * Returns the expression script of this data element.
     * 
     * @return the expression script of this data element
     */
    public Script getExpressionScript()
    {
        return mExpression;
    }

    public String getLogId()
    {
        // This needs a parent. The id is built from the item id followed by the span's own log id,
        // e.g. "/Data" + "3" + "/Span7" gives "/Data3/Span7".
        return "/Data" + getSpanItemId()
            + getSpanItemParent().getSpan().getLogId();
    }

    /**
     * Returns the length of the resolved text of this data element.
     * 
     * <p>
     * <strong>Note:</strong> This method resolves the data expression, which may be expensive.
     * </p>
     * 
     * @param instance
     *            the part instance
     * @param language
     *            a language
     * @return the length of this data element
     */
    @Override
    public int length(AbstractPartInstance instance, Language language)
    {
        // The length is that of the resolved text, so it can vary with instance and language. With
        // a null instance it is the length of the raw expression.
        String resolved = resolveText(instance, language);
        return resolved.length();
    }

    @Override
    public Undelete<Data> createUndelete()
    {
        // Captures the current field values; the Script reference itself is passed as is.
        return new UndeleteImpl(mExpression, mEditable, mSpellchecking, mResolve);
    }

    @Override
    public String resolveText(AbstractPartInstance instance, Language language)
    {
        if (instance != null)
        {
            // The handler is popped in finally only when this call pushed it. A handler installed
            // by an enclosing caller therefore stays registered.
            boolean addedExceptionHandler = ContextExceptionCollector.ensureExceptionHandler();
            Span span = mSpanItemParent.getSpan();
            String scriptID = SpanItem.generateScriptID(span, this);

            try
            {
                String value =
                    instance.getExpressionFormattedValue(mExpression, language, span, this, scriptID);
                // If no formatted value is produced, the raw expression text is shown instead.
                return value == null ? getExpression() : value;
            }
            finally
            {
                if (addedExceptionHandler)
                {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
            }
        }
        else
        {
            // Without a part instance there is nothing to evaluate against, so the expression text
            // is returned unresolved.
            return getExpression();
        }
    }

    /**
     * @return {@code true} if the data is editable, {@code false} otherwise.
     */
    public boolean isEditable()
    {
        return mEditable;
    }

    /**
     * @return {@code true} if spell checking is enabled for the data, {@code false} otherwise.
     */
    public boolean isSpellchecking()
    {
        return mSpellchecking;
    }

    /**
     * @return {@code true} if the data should be resolved, {@code false} otherwise.
     */
    public boolean isResolve()
    {
        return mResolve;
    }

    public SpanItemParent getSpanItemParent()
    {
        return mSpanItemParent;
    }

    public static Builder builder(SpanItemParent parent)
    {
        return new Builder(parent);
    }

    @Override
    public Builder getBulder(SpanItemParent parent)
    {
        return builder(parent);
    }

    /**
     * The property setters write the private fields directly. setSpanItemProperty uses them
     * together with the property name, which is why each constant must match its setter.
     */
    private static final AbstractElement.PropertySetter<Data, Script> EXPRESSION_SETTER =
        new AbstractElement.PropertySetter<Data, Script>()
        {
            @Override
            public void setProperty(Data element, Script value)
            {
                element.mExpression = value;
            }

            @Override
            public String getPropertyName()
            {
                return EXPRESSION_PROPERTY;
            }
        };

    public static final String EXPRESSION_PROPERTY = "Data.Expression";

    /**
     * Sets the the expression of this span item (if needed only).
     * 
     * @param span
     *            a span instance
     * @param expression
     *            the expression
     * @return an set operation
     */
    public Operation setExpression(Span span, String expression)
    {
        return setSpanItemProperty(span, mExpression, Script.fromString(expression), EXPRESSION_SETTER);
    }

    public static final String EDITABLE_PROPERTY = "Data.Editable";

    /**
     * Sets whether the data is editable or not (if needed only).
     * 
     * @param span
     *            a span
     * @param editable
     *            whether the data is editable or not
     * @return an set operation
     */
    public Operation setEditable(Span span, Boolean editable)
    {
        return setSpanItemProperty(span, mEditable, editable, EDITABLE_SETTER);
    }

    private static final AbstractElement.PropertySetter EDITABLE_SETTER = new AbstractElement.PropertySetter<Data, Boolean>()
    {
        @Override
        public void setProperty(Data element, Boolean value)
        {
            element.mEditable = value != null && value;
        }

        @Override
        public String getPropertyName()
        {
            return EDITABLE_PROPERTY;
        }
    };

    public static final String SPELLCHECKING_PROPERTY = "Data.Spellchecking";

    /**
     * Sets whether the data is spellchecking anabled or not (if needed only).
     * 
     * @param span
     *            a span
     * @param spellchecking
     *            whether the data is spellchecking anabled or not
     * @return an set operation
     */
    public Operation setSpellchecking(Span span, Boolean spellchecking)
    {
        return setSpanItemProperty(span, mSpellchecking, spellchecking, SPELLCHECKING_SETTER);
    }

    private static final AbstractElement.PropertySetter SPELLCHECKING_SETTER = new AbstractElement.PropertySetter<Data, Boolean>()
    {
        @Override
        public void setProperty(Data element, Boolean value)
        {
            // A null value turns spell checking off instead of being unboxed.
            if (value == null)
            {
                value = false;
            }

            element.mSpellchecking = value;
        }

        @Override
        public String getPropertyName()
        {
            return SPELLCHECKING_PROPERTY;
        }
    };

    public static final String RESOLVE_PROPERTY = "Data.Resolve";

    /**
     * Sets whether the data should be resolved (if needed only).
     * 
     * @param span
     *            a span
     * @param resolve
     *            whether the data should be resolved or not
     * @return an set operation
     */
    public Operation setResolve(Span span, Boolean resolve)
    {
        return setSpanItemProperty(span, mResolve, resolve, RESOLVE_SETTER);
    }

    private static final AbstractElement.PropertySetter RESOLVE_SETTER = new AbstractElement.PropertySetter<Data, Boolean>()
    {
        @Override
        public void setProperty(Data element, Boolean value)
        {
            element.mResolve = value != null && value;
        }

        @Override
        public String getPropertyName()
        {
            return RESOLVE_PROPERTY;
        }
    };

    @Override
    public String toString()
    {
        return "Data(" + mExpression + ")";
    }

    @Override
    public SpanItem cloneSpanItem(Span parent)
    {
        // The clone gets the given span as parent and a copy of all fields, via the same path as
        // the builder.
        return new Builder(parent).copyFrom(this).build();
    }

    @Override
    public void reparentSpanItem(SpanItemParent parent)
    {
        // The parent is recorded after the superclass has reparented, so later lookups reach the
        // new span.
        super.reparentSpanItem(parent);
        mSpanItemParent = parent;
    }
}
