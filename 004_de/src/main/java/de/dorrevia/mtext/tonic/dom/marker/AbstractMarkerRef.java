package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.FormatDeserializerDelegate;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for marker references
 */
public abstract class AbstractMarkerRef extends AbstractContentMarker {

    /**
     * Builder base class
     * @param <T> Target type to build
     * @param <B> Implementing builder type
     */
    public static abstract class AbstractMarkerRefBuilder<T extends AbstractMarkerRef, B extends AbstractMarkerRefBuilder> extends Span.SpanItemBuilder<T, B> implements FormatDeserializerDelegate.FormatAwareBuilder {
        /**
         * Subclasses must implement getThisBuilder() so every setter below returns the concrete
         * builder type and calls can be chained.
         */
        protected AbstractMarkerRefBuilder(SpanItemParent parent) {
            super(parent);
        }

        protected abstract B getThisBuilder();

        /**
         * Sets the text to display when the referenced marker is not yet assigned
         * a value.
         * @param value The text to display as placeholder.
         * @return The builder
         */
        public B setPlaceholder(String value) {
            getBuiltInstance().mPlaceholder = value;
            return getThisBuilder();
        }

        /**
         * Sets which occurrences of the referenced marker within the scope are used.
         * @param occurrence The occurrence to search for markers in the referenced scope
         * @return The builder
         */
        public B setOccurrence(MarkerOccurrence occurrence) {
            getBuiltInstance().mOccurrence = occurrence;
            return getThisBuilder();
        }

        /**
         * Sets the operation to perform on the referenced markers. The default is {@link MarkerOperation#CONCAT}
         * which means that all referenced markers will be concatenated.
         * @param operation The operation to perform
         * @return The builder
         */
        public B setOperation(MarkerOperation operation) {
            getBuiltInstance().mOperation = operation;
            return getThisBuilder();
        }

        /**
         * Sets the scope from which to resolve the markers.
         * @param scope The scope to resolve the markers
         * @return The builder
         */
        public B setScope(MarkerScope scope) {
            getBuiltInstance().mScope = scope;
            return getThisBuilder();
        }

        /**
         * Sets the scope as read from the serialized form.
         * It is the same as calling {@link #setScope(MarkerScope)}.
         * @param scope The scope
         * @return The builder
         */
        public B setSerializedScope(MarkerScope scope) {
            // Stores the value as given, so a null scope stays unset and getScope() later falls
            // back to DOCUMENT.
            return setScope(scope);
        }

        /**
         * Sets the name of the referenced marker.
         * @param name The name of the referenced marker
         * @return The builder
         */
        public B setName(String name) {
            getBuiltInstance().mName = name;
            return getThisBuilder();
        }

        @Override
        /**
         * Sets the output format
         */
        public B setOutputFormat(AbstractValueFormat outputFormat) {
            getBuiltInstance().mOutputFormat = outputFormat;
            return getThisBuilder();
        }

        /**
         * Sets a script to run on the marker values.
         * @param script Script to execute on the marker values
         * @return The builder
         */
        public B setScript(String script) {
            // The text is turned into a Script here; setScriptObject stores a Script as it is.
            getBuiltInstance().mScript = Script.fromString(script);
            return getThisBuilder();
        }

        /**
         * Sets the script object to run on the marker values.
         * @param script Script to execute on the marker values
         * @return The builder
         */
        public B setScriptObject(Script script) {
            getBuiltInstance().mScript = script;
            return getThisBuilder();
        }

        @Override
        public abstract DataType getPredefinedDataType();

        /**
         * Copies the raw fields rather than the effective values, so an unset scope or operation
         * stays unset in the copy instead of becoming DOCUMENT or CONCAT.
         */
        @Override
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setName(instanceToCopy.mName);
            setPlaceholder(instanceToCopy.mPlaceholder);
            setOccurrence(instanceToCopy.mOccurrence);
            setScope(instanceToCopy.mScope);
            setOutputFormat(instanceToCopy.mOutputFormat);
            // Uses the Script object directly, so the copy does not rebuild it from its text.
            setScriptObject(instanceToCopy.mScript);
            setProduceHyperlink(instanceToCopy.mProduceHyperlink);
            setOperation(instanceToCopy.getOperation());
            return (B)this;
        }

        /**
         * Null leaves the flag undefined; isProduceHyperlink() treats that as false.
         */
        public B setProduceHyperlink(Boolean produceHyperlink) {
            getBuiltInstance().mProduceHyperlink = produceHyperlink;
            return (B)this;
        }
    }

    /**
     * CONCAT is the default only for builder-created instances; the public constructor overwrites
     * it with whatever operation is passed, including null.
     */
    protected MarkerOperation mOperation = MarkerOperation.CONCAT;
    protected MarkerScope mScope;
    protected MarkerOccurrence mOccurrence;

    /**
     * The text to display in case the referenced marker has no value or is not found
     */
    protected String mPlaceholder;

    /**
     * The format used to format the output.
     */
    protected AbstractValueFormat mOutputFormat;

    /**
     * If defined a script to run against the result of the processed marker.
     */
    protected Script mScript;
    protected Boolean mProduceHyperlink;

    /**
     * Keyed by the nearest enclosing part instance that carries a marker (see
     * getParentMarkerInstance), not by the instance passed in. References with no such ancestor
     * all share the null key.
     */
    private Map<AbstractPartInstance, List<MarkerInfo>> mPreresolvedMarkers = new HashMap<AbstractPartInstance, List<MarkerInfo>>();
    /**
     * Resolved text per part instance. A missing entry means resolveText shows the placeholder.
     */
    protected Map<AbstractPartInstance, String> mStringValuesMap = new HashMap<AbstractPartInstance, String>();

    /**
     * Protected constructor
     */
    protected AbstractMarkerRef() {
        // Builder-created instances start with an empty name; the builder sets the real name
        // afterwards.
        super("");
    }

    /**
     * Constructor
     * @param name The marker name to reference
     * @param placeholder The text to display if the marker has no value
     * @param scope The scope to resolve the markers
     * @param occurrence The occurrence of markers to resolve in the referenced scope
     * @param operation The operation to perform on the selected markers
     */
    public AbstractMarkerRef(String name, String placeholder, MarkerScope scope, MarkerOccurrence occurrence, MarkerOperation operation) {
        super(name);
        mPlaceholder = placeholder;
        mScope = scope;
        mOccurrence = occurrence;
        mOperation = operation;
    }

    /**
     * Returns the marker occurrence if defined or null if {@link MarkerOccurrence#ALWAYS}
     * is to be assumed.
     * @return The marker occurrence
     */
    public MarkerOccurrence getOccurrence() {
        return mOccurrence;
    }

    /**
     * Returns the scope for serialization if defined or null if {@link MarkerScope#DOCUMENT}
     * is to be assumed.
     * @return The scope for serialization
     */
    @Attribute(name="scope")
    public MarkerScope getSerializedScope() {
        return mScope;
    }

    /**
     * Returns the effective scope to resolve the markers. If no explicit scope
     * is defined the default scope {@link MarkerScope#DOCUMENT} is used.
     * @return The effective scope to resolve the markers
     */
    public MarkerScope getScope() {
        // Never returns null.
        return mScope == null ? MarkerScope.DOCUMENT : mScope;
    }

    /**
     * Returns the operation to perform on the selected markers if defined
     * or null if {@link MarkerOperation#CONCAT} is to be assumed.
     * @return The operation to perform on the selected markers
     */
    public MarkerOperation getOperation() {
        return mOperation;
    }

    public String getPlaceholder() {
        return mPlaceholder;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public int length(AbstractPartInstance instance, Language language) {
        // Counts the text that is actually shown, placeholder included. With no resolved value and
        // the placeholder "n/a", the length is 3.
        String stringValue = resolveText(instance, language);
        return stringValue.length();
    }

    @Override
    public String resolveText(AbstractPartInstance instance, Language language) {
        String stringValue = mStringValuesMap.get(instance);
        // Fallback order: resolved value, then placeholder, then the empty string. This never
        // returns null.
        return stringValue != null ? stringValue : (mPlaceholder == null ? "" : mPlaceholder);
    }

    public AbstractValueFormat getOutputFormat() {
        return mOutputFormat;
    }

    public abstract AbstractValueFormat getInputFormat();

    public String getScript() {
        return mScript == null ? null : mScript.getScript();
    }

    public Script getScriptObject() {
        return mScript;
    }

    @Override
    public Operation setName(Span parent, String name) {
        // A null operation is returned unchanged. A non-null one is flagged for instantiation when
        // the span sits inside a part with a for-each marker. Placeholder, occurrence, operation,
        // output format and scope follow the same rule; script and produce-hyperlink do not.
        Operation setMarkerRefNameOperation = super.setName(parent, name);
        if(setMarkerRefNameOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null) {
            ((AbstractOperation)setMarkerRefNameOperation).setInstantiate(true);
        }
        return setMarkerRefNameOperation;
    }

    public Operation setPlaceholder(Span parent, String placeholder) {
        Operation setMarkerRefPlaceholderOperation = setSpanItemProperty(parent, mPlaceholder, placeholder, PLACEHOLDER_SETTER);
        if(setMarkerRefPlaceholderOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null) {
            ((AbstractOperation)setMarkerRefPlaceholderOperation).setInstantiate(true);
        }
        return setMarkerRefPlaceholderOperation;
    }

    public Operation setScript(Span parent, String script) {
        // Both values are text; SCRIPT_SETTER converts them with Script.fromString.
        return setSpanItemProperty(parent, getScript(), script, SCRIPT_SETTER);
    }

    public Operation setOccurrence(Span parent, MarkerOccurrence occurrence) {
        Operation setMarkerRefOccurencePropertyOperation = setSpanItemProperty(parent, mOccurrence, occurrence, OCCURRENCE_SETTER);
        if(setMarkerRefOccurencePropertyOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null) {
            ((AbstractOperation)setMarkerRefOccurencePropertyOperation).setInstantiate(true);
        }
        return setMarkerRefOccurencePropertyOperation;
    }

    public Operation setOperation(Span parent, MarkerOperation operation) {
        Operation setMarkerRefOperationOperation = setSpanItemProperty(parent, mOperation, operation, OPERATION_SETTER);
        if(setMarkerRefOperationOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null) {
            ((AbstractOperation)setMarkerRefOperationOperation).setInstantiate(true);
        }
        return setMarkerRefOperationOperation;
    }

    public Operation setOutputFormat(Span parent, AbstractValueFormat format) {
        Operation setMarkerRefOutputFormatOperation = setSpanItemProperty(parent, mOutputFormat, format, OUTPUT_FORMAT_SETTER);
        if(setMarkerRefOutputFormatOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null) {
            ((AbstractOperation)setMarkerRefOutputFormatOperation).setInstantiate(true);
        }
        return setMarkerRefOutputFormatOperation;
    }

    public Operation setScope(Span parent, MarkerScope scope) {
        Operation setMarkerRefScopePropertyOperation = setSpanItemProperty(parent, mScope, scope, SCOPE_SETTER);
        if(setMarkerRefScopePropertyOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null) {
            ((AbstractOperation)setMarkerRefScopePropertyOperation).setInstantiate(true);
        }
        return setMarkerRefScopePropertyOperation;
    }

    public boolean isProduceHyperlink() {
        // Null counts as false.
        return mProduceHyperlink == null ? false : mProduceHyperlink;
    }

    @Attribute
    public Boolean getProduceHyperlink() {
        return mProduceHyperlink;
    }

    public Operation setProduceHyperlink(Span parent, Boolean value) {
        return setSpanItemProperty(parent, mProduceHyperlink, value, new AbstractElement.PropertySetter<AbstractMarkerRef, Boolean>() {
            @Override
            public void setProperty(AbstractMarkerRef element, Boolean produceHyperlink) {
                AbstractMarkerRef.this.mProduceHyperlink = produceHyperlink;
            }

            @Override
            public String getPropertyName() {
                // Name under which this property change is reported.
                return "AbstractMarkerRef.ProduceHyperlink";
            }
        });
    }

    /**
     * Walks up from the given instance itself through AbstractPartInstance parents and returns the
     * first one with a marker. Returns null once the chain leaves part instances without a match.
     */
    private static AbstractPartInstance getParentMarkerInstance(AbstractPartInstance markerRefInstance) {
        for(Element instance = markerRefInstance; instance instanceof AbstractPartInstance; instance = instance.getParent()) {
            if(((AbstractPartInstance)instance).getMarker() != null) {
                return (AbstractPartInstance)instance;
            }
        }
        return null;
    }

    public List<MarkerInfo> getPreresolvedMarkers(AbstractPartInstance markerInstance) {
        // Every instance below the same marker-carrying ancestor gets the same list; null if
        // nothing was stored for that ancestor.
        return mPreresolvedMarkers.get(getParentMarkerInstance(markerInstance));
    }

    public void addPreresolvedMarkers(AbstractPartInstance markerInstance, List<MarkerInfo> preresolvedMarkers) {
        // Replaces any list stored earlier for the same ancestor.
        mPreresolvedMarkers.put(getParentMarkerInstance(markerInstance), preresolvedMarkers);
    }


    public void updateStringValue(String newStringValue, AbstractPartInstance abstractPartInstance) {
        // Null removes the entry, so resolveText falls back to the placeholder instead of showing
        // nothing.
        if(newStringValue == null) {
            mStringValuesMap.remove(abstractPartInstance);
        }
        else {
            mStringValuesMap.put(abstractPartInstance, newStringValue);
        }
    }

    /**
     * Also drops all resolved text, so afterwards every instance shows the placeholder until
     * values are set again.
     */
    public void clearPreresolvedMarkers() {
        mPreresolvedMarkers.clear();
        mStringValuesMap.clear();
    }

    /**
     * The setters are shared static instances; each one writes to the element it is handed.
     */
    private final static AbstractElement.PropertySetter PLACEHOLDER_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, String>() {
        @Override
        public void setProperty(AbstractMarkerRef element, String value) {
            element.mPlaceholder = value;
        }

        @Override
        public String getPropertyName() {
            return PLACEHOLDER_PROPERTY;
        }
    };

    /**
     * Name of the placeholder property
     */
    public static final String PLACEHOLDER_PROPERTY = "AbstractMarkerRef.Placeholder";

    public static final String SCRIPT_PROPERTY = "AbstractMarkerRef.Script";

    private final static AbstractElement.PropertySetter SCRIPT_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, String>() {
        @Override
        public void setProperty(AbstractMarkerRef element, String value) {
            element.mScript = Script.fromString(value);
        }

        @Override
        public String getPropertyName() {
            return SCRIPT_PROPERTY;
        }
    };

    public static final String OPERATION_PROPERTY = "AbstractMarkerRef.Operation";

    private final static AbstractElement.PropertySetter OPERATION_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, MarkerOperation>() {
        @Override
        public void setProperty(AbstractMarkerRef element, MarkerOperation value) {
            element.mOperation = value;
        }

        @Override
        public String getPropertyName() {
            return OPERATION_PROPERTY;
        }
    };

    public static final String POSITION_PROPERTY = "AbstractMarkerRef.Position";

    /**
     * Occurrence changes are reported under POSITION_PROPERTY; there is no separate occurrence
     * property name.
     */
    private final static AbstractElement.PropertySetter OCCURRENCE_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, MarkerOccurrence>() {
        @Override
        public void setProperty(AbstractMarkerRef element, MarkerOccurrence value) {
            element.mOccurrence = value;
        }

        @Override
        public String getPropertyName() {
            return POSITION_PROPERTY;
        }
    };

    public static final String OUTPUT_FORMAT_PROPERTY = "AbstractMarkerRef.OutputFormat";

    private final static AbstractElement.PropertySetter OUTPUT_FORMAT_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, AbstractValueFormat>() {
        @Override
        public void setProperty(AbstractMarkerRef element, AbstractValueFormat value) {
            element.mOutputFormat = value;
        }

        @Override
        public String getPropertyName() {
            return OUTPUT_FORMAT_PROPERTY;
        }
    };

    public static final String SCOPE_PROPERTY = "AbstractMarkerRef.Scope";

    private final static AbstractElement.PropertySetter SCOPE_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, MarkerScope>() {
        @Override
        public void setProperty(AbstractMarkerRef element, MarkerScope value) {
            element.mScope = value;
        }

        @Override
        public String getPropertyName() {
            return SCOPE_PROPERTY;
        }
    };
}
