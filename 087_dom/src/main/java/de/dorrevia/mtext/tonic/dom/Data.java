/*
 * Models a span item that holds a script expression, whose text comes from evaluating the script
 * against a part instance, together with editable, spellchecking and resolve flags. Instances come
 * from the Builder, which stores the span item parent that resolveText and getLogId later use to
 * reach the enclosing span. Each setter taking a Span returns an Operation from
 * setSpanItemProperty, passing the old and new value with a static PropertySetter that writes the
 * field and names the property. UndeleteImpl captures the expression and flags so a deleted item
 * can be rebuilt.
 */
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
 * Data element containing a text part that is evaluated via a script.<br/>
 * The script part is converted into the resulting text part.
 */
public class Data extends AbstractSpanItem implements Undeletable<Data>
{
    /**
     * May be null, for example from the private constructor or setExpressionScript(null);
     * getExpression then returns null.
     */
    private Script mExpression;
    private boolean mEditable;
    private boolean mSpellchecking;
    /**
     * the parent must be set before line elements are added!
     */
    private SpanItemParent mSpanItemParent;
    private boolean mResolve;

    /**
     * Used only by Builder.createInstance; the builder fills the fields afterwards.
     */
    private Data()
    {
    }

    protected Data(Script expression)
    {
        mExpression = expression;
    }

    protected Data(String expression)
    {
        this(Script.fromString(expression));
    }

    public String getExpression()
    {
        return (mExpression == null ? null : mExpression.getScript());
    }

    public Script getExpressionScript()
    {
        return mExpression;
    }

    public Operation setExpression(Span span, String expression)
    {
        // The current Script is passed as the old value next to the new one, and EXPRESSION_SETTER
        // writes the field.
        return setSpanItemProperty(span, mExpression, Script.fromString(expression), EXPRESSION_SETTER);
    }

    @Override
    public int length(AbstractPartInstance instance, Language language)
    {
        // With an instance, this is the length of the evaluated result, not of the expression
        // text; a null result counts as 0.
        String text = resolveText(instance, language);
        return (text == null ? 0 : text.length());
    }

    @Override
    public Undelete<Data> createUndelete()
    {
        return new UndeleteImpl(mExpression, mEditable, mSpellchecking, mResolve);
    }

    static class UndeleteImpl implements Undelete<Data>
    {
        private final Script mExpression;
        private final boolean mEditable;
        private final boolean mSpellchecking;
        private final boolean mResolve;

        public UndeleteImpl(Script expression, boolean editable, boolean spellchecking, boolean resolve)
        {
            mExpression = expression;
            mEditable = editable;
            mSpellchecking = spellchecking;
            mResolve = resolve;
        }

        /**
         * The dom argument is not used, and the builder gets a null parent, so the rebuilt item
         * has no span item parent.
         */
        @Override
        public Data create(Element dom)
        {
            // spanItemId is not to be set - a new one may be created now
            Data ret =  Data.builder(null).
                    setExpressionScript(mExpression).
                    setEditable(mEditable).
                    setSpellchecking(mSpellchecking).
                    setResolve(mResolve).
                    build();
            return ret;
        }
    }

    @Override
    public String resolveText(AbstractPartInstance instance, Language language)
    {
        String ret;
        // Without an instance, no evaluation happens and the raw expression text, or null, is
        // returned.
        if (instance == null)
        {
            ret = getExpression();
        }
        else
        {
            // Only when this call pushed a handler is it popped in finally, so a handler the
            // caller installed stays in place.
            boolean managedHandler = ContextExceptionCollector.ensureExceptionHandler();

            try
            {
                // Requires a non-null span item parent, which is set by the Builder constructor or
                // reparentSpanItem.
                Span span = mSpanItemParent.getSpan();
                String scriptID = SpanItem.generateScriptID(span, this);
                String formatted = instance.getExpressionFormattedValue(mExpression, language, span, this, scriptID);
                // DOC: results in the expression if the expression cannot be resolved in the instance AND
                // the expression is no valid conditional expression - does that really make sense? Or should XMLRenderer
                // make that decision?
                ret = (formatted == null ? getExpression() : formatted);
            }
            finally
            {
                if (managedHandler)
                {
                    ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
                }
            }

        }

        return ret;
    }

    public boolean isEditable()
    {
        return mEditable;
    }

    public boolean isSpellchecking()
    {
        return mSpellchecking;
    }

    public boolean isResolve() { return mResolve; }

    public SpanItemParent getSpanItemParent()
    {
        return mSpanItemParent;
    }

    public static Builder builder(SpanItemParent parentElement)
    {
        return new Builder(parentElement);
    }

    @Override
    public Builder getBulder(SpanItemParent parentElement)
    {
        return builder(parentElement);
    }

    public static class Builder extends Span.SpanItemBuilder<Data, Builder>
    {
        // for creation reflection or extension mechanisms may define other constructors
        protected Builder(SpanItemParent parentElement)
        {
            super(parentElement);
            // The parent is stored on the instance at construction, before any field setters run.
            getBuiltInstance().mSpanItemParent = parentElement;
        }

        public Builder setExpression(String value)
        {
            getBuiltInstance().mExpression = Script.fromString(value);
            return this;
        }

        public Builder setExpressionScript(Script value)
        {
            getBuiltInstance().mExpression = value;
            return this;
        }

        /**
         * A null value leaves the flag unchanged, which is false on a fresh instance; the same
         * holds for the other flag setters.
         */
        public Builder setEditable(Boolean value)
        {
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
        public Builder copyFrom(Data elementToCopy)
        {
            super.copyFrom(elementToCopy);

            // Assigns the same Script reference, so the original and the copy share one Script
            // object.
            setExpressionScript(elementToCopy.mExpression);
            setEditable(elementToCopy.mEditable);
            setSpellchecking(elementToCopy.mSpellchecking);
            setResolve(elementToCopy.mResolve);

            return this;
        }
    }


    /**
     * Writes the field directly and reports EXPRESSION_PROPERTY as the name of the changed
     * property.
     */
    private static final AbstractElement.PropertySetter<Data, Script> EXPRESSION_SETTER = new AbstractElement.PropertySetter<Data, Script>()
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


    public Operation setEditable(Span span, Boolean editable)
    {
        return setSpanItemProperty(span, mEditable, editable, EDITABLE_SETTER);
    }

    @SuppressWarnings("rawtypes")
    private static final AbstractElement.PropertySetter EDITABLE_SETTER = new AbstractElement.PropertySetter<Data, Boolean>()
    {
        @Override
        public void setProperty(Data element, Boolean editable)
        {
            // A null value is stored as false.
            element.mEditable = editable != null && editable;
        }

        @Override
        public String getPropertyName()
        {
            return EDITABLE_PROPERTY;
        }
    };

    public static final String EDITABLE_PROPERTY = "Data.Editable";


    public Operation setSpellchecking(Span span, Boolean spellchecking)
    {
        return setSpanItemProperty(span, mSpellchecking, spellchecking, SPELLCHECKING_SETTER);
    }

    @SuppressWarnings("rawtypes")
    private static final AbstractElement.PropertySetter SPELLCHECKING_SETTER = new AbstractElement.PropertySetter<Data, Boolean>()
    {
        @Override
        public void setProperty(Data element, Boolean spellchecking)
        {
            // A null value maps to false, as in the editable and resolve setters.
            if (spellchecking == null)
            {
                spellchecking = Boolean.FALSE;
            }
            element.mSpellchecking = spellchecking;
        }

        @Override
        public String getPropertyName()
        {
            return SPELLCHECKING_PROPERTY;
        }
    };

    public static final String SPELLCHECKING_PROPERTY = "Data.Spellchecking";


    public Operation setResolve(Span span, Boolean resolve)
    {
        return setSpanItemProperty(span, mResolve, resolve, RESOLVE_SETTER);
    }

    @SuppressWarnings("rawtypes")
    private static final AbstractElement.PropertySetter RESOLVE_SETTER = new AbstractElement.PropertySetter<Data, Boolean>()
    {
        @Override
        public void setProperty(Data element, Boolean resolve)
        {
            element.mResolve = resolve != null && resolve;
        }

        @Override
        public String getPropertyName()
        {
            return RESOLVE_PROPERTY;
        }
    };

    public static final String RESOLVE_PROPERTY = "Data.Resolve";

    @Override
    public String toString() {
        String ret = "Data(" + mExpression + ")";
        return ret;
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        // Copies the expression and flags through copyFrom under the given span, so the clone's
        // span item parent is that span.
        SpanItem ret = (SpanItem) (new Data.Builder(parent).copyFrom(this).build());
        return ret;
    }

    @Override
    public void reparentSpanItem(SpanItemParent parent) {
        super.reparentSpanItem(parent);

        // Updated together with the superclass parent, so that later calls to resolveText and
        // getLogId go through the new span.
        mSpanItemParent = parent;
    }
    

	public String getLogId() {
		StringBuilder ret = new StringBuilder();

		// Requires a parent; for a span item id of 7, the result starts with /Data7, followed by
		// the parent span's log id.
		ret. append("/Data").append(getSpanItemId()).append(getSpanItemParent().getSpan().getLogId());

		return ret.toString();
	}


}
