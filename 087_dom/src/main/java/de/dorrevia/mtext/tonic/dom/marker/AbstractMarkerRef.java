/*
 * Reference to a marker placed in a span, carrying a placeholder, scope, occurrence, combining
 * operation, output format, script and hyperlink flag. Per part instance it caches a resolved
 * string and a list of preresolved MarkerInfo, and resolveText and length read the string cache
 * first. Most editing setters go through setSpanItemProperty with a static PropertySetter. When
 * ElementFinder finds an ancestor part with a for-each marker, those setters flag the returned
 * operation to instantiate. The nested builder writes fields straight onto the instance being
 * built, and clearPreresolvedMarkers empties both caches together.
 */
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

public abstract class AbstractMarkerRef extends AbstractContentMarker {

    protected String mPlaceholder;
    protected MarkerOccurrence mOccurrence;
    /**
     * Defaults to CONCAT only for the no-arg constructor; the five-argument constructor overwrites
     * it with whatever it is given, null included.
     */
    protected MarkerOperation mOperation = MarkerOperation.CONCAT;
    protected MarkerScope mScope;
    protected AbstractValueFormat mOutputFormat;
    protected Script mScript;
    /**
     * Three-state: null means unset, is read as false by isProduceHyperlink, and is returned
     * unchanged by the serialized getter.
     */
    protected Boolean mProduceHyperlink;

    /**
     * Keyed by the nearest enclosing part instance that has a marker, not by the instance callers
     * pass. All refs below one such instance therefore share an entry. The key is null when no
     * ancestor has a marker, which HashMap accepts.
     */
    private Map<AbstractPartInstance, List<MarkerInfo>> mPreresolvedMarkers = new HashMap<AbstractPartInstance, List<MarkerInfo>>();
    /**
     * Per-instance resolved text, filled by updateStringValue and consulted first by resolveText.
     */
    protected Map<AbstractPartInstance, String> mStringValuesMap = new HashMap<AbstractPartInstance, String>();

    /**
     * Starts with an empty name and leaves the other fields for a builder to fill.
     */
    protected AbstractMarkerRef() {
        super("");
    }

    public AbstractMarkerRef(String name, String placeholder, MarkerScope scope, MarkerOccurrence occurrence, MarkerOperation operation) {
        super(name);
        mPlaceholder = placeholder;
        mScope = scope;
        mOccurrence = occurrence;
        mOperation = operation;
    }

    public MarkerOccurrence getOccurrence() {
        return mOccurrence;
    }

    /**
     * Returns the raw field, so an unset scope stays null when serialized instead of being written
     * as DOCUMENT; getScope supplies that default.
     */
    @Attribute(name = "scope")
    public MarkerScope getSerializedScope() {
        return mScope;
    }

    public MarkerScope getScope() {
        return (mScope == null ? MarkerScope.DOCUMENT : mScope);
    }

    public MarkerOperation getOperation() {
        return mOperation;
    }

    public String getPlaceholder() {
        return mPlaceholder;
    }

    public String getName() {
        return super.getName();
    }

    /**
     * Measures whatever resolveText returns. With no cached value and placeholder "Total", this
     * gives 5; with no cache and a null placeholder, it gives 0.
     */
    public int length(AbstractPartInstance instance, Language language) {
        String stringValue = resolveText(instance, language);
        return stringValue.length();
    }

    /**
     * Resolution order is the cached string for this exact instance, then the placeholder, then
     * "". The language argument is not consulted here.
     */
    public String resolveText(AbstractPartInstance instance, Language language) {
        String stringValue = mStringValuesMap.get(instance);

        return stringValue != null ? stringValue : (mPlaceholder == null ? "" : mPlaceholder);
    }

    public AbstractValueFormat getOutputFormat() {
        return mOutputFormat;
    }

    public abstract AbstractValueFormat getInputFormat();

    /**
     * Exposes the script as its string form, or null when no Script object is set.
     */
    public String getScript() {
        return mScript == null ? null : mScript.getScript();
    }

    public Script getScriptObject() {
        return mScript;
    }

    /**
     * The name property lives in AbstractContentMarker, so this only adds the instantiate flag
     * when the parent span sits under a part with a for-each marker. A null operation is returned
     * unchanged.
     */
    public Operation setName(Span parent, String name) {
        Operation setMarkerRefNameOperation = super.setName(parent, name);
        // The cast relies on setSpanItemProperty returning an AbstractOperation.
        if (setMarkerRefNameOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null)
            ((AbstractOperation) setMarkerRefNameOperation).setInstantiate(true);
        return setMarkerRefNameOperation;
    }

    public Operation setPlaceholder(Span parent, String placeholder) {
        Operation setMarkerRefPlaceholderOperation = setSpanItemProperty(parent, mPlaceholder, placeholder, PLACEHOLDER_SETTER);
        if (setMarkerRefPlaceholderOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null)
            ((AbstractOperation) setMarkerRefPlaceholderOperation).setInstantiate(true);
        return setMarkerRefPlaceholderOperation;
    }

    /**
     * Compares the old and new script as strings, and SCRIPT_SETTER converts back with
     * Script.fromString. Unlike the neighbouring setters, this one never sets the instantiate
     * flag.
     */
    public Operation setScript(Span parent, String script) {
        return setSpanItemProperty(parent, getScript(), script, SCRIPT_SETTER);
    }

    public Operation setOccurrence(Span parent, MarkerOccurrence occurrence) {
        Operation setMarkerRefOccurencePropertyOperation = setSpanItemProperty(parent, mOccurrence, occurrence, OCCURRENCE_SETTER);
        if (setMarkerRefOccurencePropertyOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null)
            ((AbstractOperation) setMarkerRefOccurencePropertyOperation).setInstantiate(true);
        return setMarkerRefOccurencePropertyOperation;
    }

    public Operation setOperation(Span parent, MarkerOperation operation) {
        Operation setMarkerRefOperationOperation = setSpanItemProperty(parent, mOperation, operation, OPERATION_SETTER);
        if (setMarkerRefOperationOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null)
            ((AbstractOperation) setMarkerRefOperationOperation).setInstantiate(true);
        return setMarkerRefOperationOperation;
    }

    public Operation setOutputFormat(Span parent, AbstractValueFormat format) {
        Operation setMarkerRefOutputFormatOperation = setSpanItemProperty(parent, mOutputFormat, format, OUTPUT_FORMAT_SETTER);
        if (setMarkerRefOutputFormatOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null)
            ((AbstractOperation) setMarkerRefOutputFormatOperation).setInstantiate(true);
        return setMarkerRefOutputFormatOperation;
    }

    public Operation setScope(Span parent, MarkerScope scope) {
        Operation setMarkerRefScopePropertyOperation = setSpanItemProperty(parent, mScope, scope, SCOPE_SETTER);
        if (setMarkerRefScopePropertyOperation != null && ElementFinder.getParentAbstractPartWithForEachMarker(parent) != null)
            ((AbstractOperation) setMarkerRefScopePropertyOperation).setInstantiate(true);
        return setMarkerRefScopePropertyOperation;
    }

    /**
     * Collapses the three-state field to a primitive, treating null as false.
     */
    public boolean isProduceHyperlink() {
        return mProduceHyperlink == null ? false : mProduceHyperlink.booleanValue();
    }

    @Attribute
    public Boolean getProduceHyperlink() {
        return mProduceHyperlink;
    }

    /**
     * Builds a fresh anonymous setter on each call, with a property name not exposed as a
     * constant, and adds no instantiate flag.
     */
    public Operation setProduceHyperlink(Span parent, Boolean value) {
        return setSpanItemProperty(parent, mProduceHyperlink, value, new AbstractElement.PropertySetter<AbstractMarkerRef, Boolean>() {
            public void setProperty(AbstractMarkerRef element, Boolean produceHyperlink) {
                mProduceHyperlink = produceHyperlink;
            }

            public String getPropertyName() {
                return "AbstractMarkerRef.ProduceHyperlink";
            }
        });
    }

    /**
     * Starts at the given instance itself and climbs parents while they are part instances,
     * returning the first whose getMarker is non-null. For example, a ref instance without a
     * marker whose parent part instance has one yields that parent. It yields null once the chain
     * leaves part instances.
     */
    private static AbstractPartInstance getParentMarkerInstance(AbstractPartInstance markerRefInstance) {
        Element instance = markerRefInstance;
        while (instance instanceof AbstractPartInstance) {
            AbstractPartInstance partInstance = (AbstractPartInstance) instance;
            if (partInstance.getMarker() != null)
                return partInstance;
            instance = instance.getParent();
        }
        return null;
    }

    /**
     * Looks up by the same ancestor key that addPreresolvedMarkers stored under, so any instance
     * below the same marker instance finds the list. Returns null if nothing was added.
     */
    public List<MarkerInfo> getPreresolvedMarkers(AbstractPartInstance markerInstance) {
        return mPreresolvedMarkers.get(getParentMarkerInstance(markerInstance));
    }

    /**
     * Replaces any list stored earlier for the same marker-carrying ancestor.
     */
    public void addPreresolvedMarkers(AbstractPartInstance markerInstance, List<MarkerInfo> preresolvedMarkers) {
        mPreresolvedMarkers.put(getParentMarkerInstance(markerInstance), preresolvedMarkers);
    }

    /**
     * A null value removes the entry, so resolveText falls back to the placeholder for that
     * instance.
     */
    public void updateStringValue(String newStringValue, AbstractPartInstance abstractPartInstance) {
        if (newStringValue == null)
            mStringValuesMap.remove(abstractPartInstance);
        else
            mStringValuesMap.put(abstractPartInstance, newStringValue);
    }

    /**
     * Removes preresolved markers and string values.
     */
    public void clearPreresolvedMarkers() {
        mPreresolvedMarkers.clear();
        mStringValuesMap.clear();
    }

    /**
     * Writes the placeholder field directly; the property name constant is declared just below.
     */
    private static final AbstractElement.PropertySetter PLACEHOLDER_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, String>() {
        public void setProperty(AbstractMarkerRef element, String value) {
            element.mPlaceholder = value;
        }

        public String getPropertyName() {
            return PLACEHOLDER_PROPERTY;
        }
    };
    public static final String PLACEHOLDER_PROPERTY = "AbstractMarkerRef.Placeholder";


    public static final String SCRIPT_PROPERTY = "AbstractMarkerRef.Script";

    /**
     * Stores a Script parsed from the given string via Script.fromString.
     */
    private static final AbstractElement.PropertySetter SCRIPT_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, String>() {
        public void setProperty(AbstractMarkerRef element, String value) {
            element.mScript = Script.fromString(value);
        }

        public String getPropertyName() {
            return SCRIPT_PROPERTY;
        }
    };


    public static final String OPERATION_PROPERTY = "AbstractMarkerRef.Operation";

    private static final AbstractElement.PropertySetter OPERATION_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, MarkerOperation>() {
        public void setProperty(AbstractMarkerRef element, MarkerOperation value) {
            element.mOperation = value;
        }

        public String getPropertyName() {
            return OPERATION_PROPERTY;
        }
    };


    public static final String POSITION_PROPERTY = "AbstractMarkerRef.Position";

    /**
     * Occurrence changes are reported under POSITION_PROPERTY, the "Position" name, not under a
     * property named after occurrence.
     */
    private static final AbstractElement.PropertySetter OCCURRENCE_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, MarkerOccurrence>() {
        public void setProperty(AbstractMarkerRef element, MarkerOccurrence value) {
            element.mOccurrence = value;
        }

        public String getPropertyName() {
            return POSITION_PROPERTY;
        }
    };


    public static final String OUTPUT_FORMAT_PROPERTY = "AbstractMarkerRef.OutputFormat";

    private static final AbstractElement.PropertySetter OUTPUT_FORMAT_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, AbstractValueFormat>() {
        public void setProperty(AbstractMarkerRef element, AbstractValueFormat value) {
            element.mOutputFormat = value;
        }

        public String getPropertyName() {
            return OUTPUT_FORMAT_PROPERTY;
        }
    };


    public static final String SCOPE_PROPERTY = "AbstractMarkerRef.Scope";

    private static final AbstractElement.PropertySetter SCOPE_SETTER = new AbstractElement.PropertySetter<AbstractMarkerRef, MarkerScope>() {
        public void setProperty(AbstractMarkerRef element, MarkerScope value) {
            element.mScope = value;
        }

        public String getPropertyName() {
            return SCOPE_PROPERTY;
        }
    };


    /**
     * Generic builder in which B is the concrete builder type; subclasses return themselves from
     * getThisBuilder so chained calls keep that type.
     */
    public static abstract class AbstractMarkerRefBuilder<T extends AbstractMarkerRef, B extends AbstractMarkerRefBuilder>
            extends Span.SpanItemBuilder<T, B>
            implements FormatDeserializerDelegate.FormatAwareBuilder {

        protected AbstractMarkerRefBuilder(SpanItemParent parent) {
            super(parent);
        }

        protected abstract B getThisBuilder();

        public B setPlaceholder(String value) {
            getBuiltInstance().mPlaceholder = value;
            return getThisBuilder();
        }

        public B setOccurrence(MarkerOccurrence occurrence) {
            getBuiltInstance().mOccurrence = occurrence;
            return getThisBuilder();
        }

        public B setOperation(MarkerOperation operation) {
            getBuiltInstance().mOperation = operation;
            return getThisBuilder();
        }

        public B setScope(MarkerScope scope) {
            getBuiltInstance().mScope = scope;
            return getThisBuilder();
        }

        /**
         * Mirrors getSerializedScope and simply forwards to setScope.
         */
        public B setSerializedScope(MarkerScope scope) {
            return setScope(scope);
        }

        /**
         * Despite the parameter name, this sets the marker name inherited from
         * AbstractContentMarker.
         */
        public B setName(String className) {
            getBuiltInstance().mName = className;
            return getThisBuilder();
        }

        public B setOutputFormat(AbstractValueFormat outputFormat) {
            getBuiltInstance().mOutputFormat = outputFormat;
            return getThisBuilder();
        }

        public B setScript(String script) {
            getBuiltInstance().mScript = Script.fromString(script);
            return getThisBuilder();
        }

        public B setScriptObject(Script script) {
            getBuiltInstance().mScript = script;
            return getThisBuilder();
        }

        /**
         * Copies the configuration fields as raw values, so a null scope stays null. It does not
         * copy the per-instance caches, the preresolved markers or the string values.
         */
        public B copyFrom(T instanceToCopy) {
            super.copyFrom(instanceToCopy);
            setName(instanceToCopy.mName);
            setPlaceholder(instanceToCopy.mPlaceholder);
            setOccurrence(instanceToCopy.mOccurrence);
            setScope(instanceToCopy.mScope);
            setOutputFormat(instanceToCopy.mOutputFormat);
            setScriptObject(instanceToCopy.mScript);
            setProduceHyperlink(instanceToCopy.mProduceHyperlink);
            setOperation(instanceToCopy.getOperation());
            return (B) this;
        }

        public abstract DataType getPredefinedDataType();

        /**
         * Returns by casting this rather than through getThisBuilder.
         */
        public B setProduceHyperlink(Boolean deconvert) {
            getBuiltInstance().mProduceHyperlink = deconvert;
            return (B) this;
        }
    }
}
