package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.Element;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

/**
 * This class is an intermediate class that may be used to implement custom serializers. The purpose of
 * this class is to provide helper methods to make the serialization of your data objects as easy as possible.
 * <p>
 * Serializers for nested values are looked up in the SerializerRegistry class.
 * <p>
 * Here is a sample custom serializer which serializes an instance of the following data class:
 *
 * <code>
 *   class Customer {
 *
 *     private String mName;
 *     private Address mAddress;
 *     private List<Invoice> mInvoices;
 *
 *     [...]
 *
 *   }
 * </code>
 *
 * The following is an example for a custom serializer for the data class outlined above.
 *
 * <code>
 *   public class MyCustomerSerializer extends AbstractSerializer<Customer> {
 *
 *     public MyCustomerSerializer() {
 *       super("Customer");
 *     }
 *
 *     protected void serializeAttributes(Customer entity, Output output, SerializerContext context) {
 *
 *       serializeAttribute("name", entity.getName(), output);
 *     }
 *
 *     protected void serializeElements(Customer entity, Output output, SerializerContext context) {
 *
 *       serializeElement("Address", entity.getAddress(), output, context);
 *       serializeIterable("Invoices", entity.getInvoices(), output, context);
 *     }
 *   }
 * </code>
 */
public abstract class AbstractSerializer<T> implements Serializer<T> {
    /**
     * Supplies serializer instances on request. Each call of createSerializer may return a new or
     * a shared serializer.
     */
    public interface SerializerFactory<T> {
        Serializer<T> createSerializer();
    }

    private final String mSerializedClassName;
    /**
     * When set, each hook of the delegate runs right after the same hook of this serializer. The
     * delegate therefore adds attributes, children and text to the element this serializer opened,
     * not to an element of its own.
     */
    protected AbstractSerializer<T> mDelegate;

    /**
     * The class name is the element name only when the context carries no property name. It may be
     * null when every use sets a property name.
     */
    protected AbstractSerializer(String serializedClassName) {
        mSerializedClassName = serializedClassName;
    }

    /**
     * Non-null rules are pushed on the override context for this value and for every value
     * serialized beneath it.
     */
    protected OverrideRules getOverrideRules() {
        return null;
    }

    protected void beforeSerialize(T value, Output output, SerializerContext context) throws SerializationException {
    }

    protected void afterSerialize(T value, Output output, SerializerContext context) throws SerializationException {
    }

    @Override
    public void serialize(T value, Output output, SerializerContext context) throws SerializationException {
        beforeSerialize(value, output, context);

        if(mDelegate != null) {
            mDelegate.beforeSerialize(value, output, context);
        }

        OverrideRules overrideRules = getOverrideRules();
        // The push happens when this serializer or an enclosing one has rules. The finally block
        // pops under the same condition, so both flags are computed once here to keep push and pop
        // paired.
        boolean hasContextOverrideRules = context.getOverrideContext().getOverrideRules() != null;
        if(overrideRules != null || hasContextOverrideRules) {
            context.getOverrideContext().pushOverrideRules(overrideRules);
        }

        try {
            String namespace = getNamespace();
            if(namespace != null) {
                // The namespace is set before the start element so that it applies to this
                // element.
                output.setNamespace(namespace);
            }

            String elementName = getElementName(context);

            SourceTrack.Info info = getSourceTrackingInfo(output, value, elementName, context.getSourceTrackContext().getCurrentSourceTrackInfo());
            // A SourceTrackAware value pushes even a null info, so values nested in it do not
            // borrow this value's parent info. Line 127 repeats this exact condition so that every
            // push is popped.
            if(info != null || value instanceof SourceTrack.SourceTrackAware) {
                if(info != null) {
                    // Resetting lets children match their recorded entries from the first child
                    // again, each time this value is written.
                    info.resetProcessedChildren();
                }
                context.getSourceTrackContext().pushSourceTrackInfo(info);
            }
            try {
                SourceTrackingOutput.writeStartElement(output, elementName, info);

                // A null value still produces an empty element with no attributes, children or
                // text. The serializeElement helpers never get here with null, because they skip
                // null values.
                if(value != null) {
                    serializeAttributes(value, output, context);
                    if (mDelegate != null) {
                        mDelegate.serializeAttributes(value, output, context);
                    }
                    // Comments go after all attributes, including the delegate's, and before the
                    // first child.
                    if (output instanceof SourceTrackingOutput) {
                        ((SourceTrackingOutput) output).writeCommentsAfterStartElement(info);
                    }
                    serializeElements(value, output, context);
                    if (mDelegate != null) {
                        mDelegate.serializeElements(value, output, context);
                    }
                    serializeElementText(value, output, context);
                    if (mDelegate != null) {
                        mDelegate.serializeElementText(value, output, context);
                    }
                }

                SourceTrackingOutput.writeEndElement(output, info);
            } finally {
                if (info != null || value instanceof SourceTrack.SourceTrackAware) {
                    context.getSourceTrackContext().popSourceTrackInfo();
                }
            }
        } finally {
            // This block runs even when writing fails. The override pop and both afterSerialize
            // hooks then run on a partially written element.
            if(overrideRules != null || hasContextOverrideRules) {
                context.getOverrideContext().popOverrideRules();
            }

            afterSerialize(value, output, context);

            if (mDelegate != null) {
                mDelegate.afterSerialize(value, output, context);
            }
        }
    }

    /**
     * Returns null unless the output is a SourceTrackingOutput that has a SourceTrack. An aware
     * value uses only its own recorded info. Any other value takes the parent's next unprocessed
     * child with the same element name.
     */
    private SourceTrack.Info getSourceTrackingInfo(Output output, T value, String elementName, SourceTrack.Info parentInfo) {
        if(output instanceof SourceTrackingOutput) {
            SourceTrackingOutput sourceTrackingOutput = (SourceTrackingOutput)output;
            SourceTrack sourceTrack = sourceTrackingOutput.getSourceTrack();
            if(sourceTrack != null) {
                SourceTrack.Info info = null;
                if(value instanceof SourceTrack.SourceTrackAware) {
                    info = sourceTrack.get((SourceTrack.SourceTrackAware)value);
                }
                if(info == null && parentInfo != null && !(value instanceof SourceTrack.SourceTrackAware)) {
                    // if the current value is marked as sourced tracking aware, then we assume that it's aware
                    // of processing its source tracking information in a dedicated way. if its a regular content,
                    // then we use the parent's source tracking info for tracking the non-existing element.
                    info = parentInfo.nextUnprocessedChild(elementName, value);
                }
                return info;
            }
        }
        return null;
    }

    protected String getNamespace() {
        return null;
    }

    private String getElementName(SerializerContext context) {
        // For example, a Customer written at top level is named "Customer", but when it is written
        // under property "Owner" the element is named "Owner".
        return context.getPropertyName() == null ? mSerializedClassName : context.getPropertyName();
    }

    protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
    }

    protected void serializeElementText(T value, Output output, SerializerContext context) throws SerializationException {
    }

    protected void serializeElementText(T value, Output output, SerializerContext context, ContentType contentType) throws SerializationException {
    }

    protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException {
    }

    protected final <X> void serializeElement(String propertyName, Converter<X> converter, X propertyValue, Output output, SerializerContext context) throws SerializationException {
        serializeElement(propertyName, converter, propertyValue, output, context, ContentType.TEXT, null);
    }

    protected final <X> void serializeElement(String propertyName, Converter<X> converter, X propertyValue, Output output, SerializerContext context, Class<X> propertyClazz) throws SerializationException {
        serializeElement(propertyName, converter, propertyValue, output, context, ContentType.TEXT, propertyClazz);
    }

    protected final <X> void serializeElement(String propertyName, Converter<X> converter, X propertyValue, Output output, SerializerContext context, ContentType contentType) throws SerializationException {
        serializeElement(propertyName, converter, propertyValue, output, context, contentType, null);
    }

    /**
     * Null and Nullable-null values produce no element at all. With a converter, the value becomes
     * element text. Otherwise the serializer is looked up for propertyClazz, or failing that for
     * the runtime class, so a subclass value uses its own class's serializer.
     */
    protected final <X> void serializeElement(String propertyName, Converter<X> converter, X propertyValue, Output output, SerializerContext context, ContentType contentType, Class<X> propertyClazz) throws SerializationException {
        if (!isNull(propertyValue)) {
            Serializer<X> serializer;
            if(converter != null) {
                serializer = new ConverterSerializer<X>(converter);
            } else {
                Class<X> propertyClass = propertyClazz != null ? propertyClazz : (Class<X>) propertyValue.getClass();
                serializer = SerializerRegistry.getInstance().needSerializer(propertyClass);
            }
            callElementSerializer(propertyName, propertyValue, output, context, serializer, contentType);
        }
    }

    /**
     * A Nullable lets a non-null object count as absent. Subclasses may widen this test, and all
     * the element, attribute and adopted helpers use it.
     */
    protected <X> boolean isNull(X propertyValue) {
        if(propertyValue == null) {
            return true;
        } else if(propertyValue instanceof Nullable) {
            return ((Nullable)propertyValue).isNull();
        } else {
           return false;
        }
    }

    protected final <X> void serializeElement(String propertyName, X propertyValue, Output output, SerializerContext context, ContentType contentType) throws SerializationException {
        serializeElement(propertyName, null, propertyValue, output, context, contentType, null);
    }

    protected final <X> void serializeElement(String propertyName, X propertyValue, Output output, SerializerContext context) throws SerializationException {
        serializeElement(propertyName, null, propertyValue, output, context, ContentType.TEXT, null);
    }

    /**
     * Only the property name is restored afterwards, so siblings see the caller's name again. The
     * content type keeps the value set here.
     */
    protected <X> void callElementSerializer(String propertyName, X propertyValue, Output output, SerializerContext context, Serializer<X> serializer, ContentType contentType) throws SerializationException {
        String contextPropertyName = context.getPropertyName();
        try {
            context.setPropertyName(propertyName);
            context.setContentType(contentType);
            serializer.serialize(propertyValue, output, context);
        } finally{
            context.setPropertyName(contextPropertyName);
        }
    }

    /**
     * Null text writes nothing. Every content type other than CDATA is written as plain
     * characters.
     */
    protected final void serializeText(String text, Output output, ContentType contentType) throws SerializationException {
        if (text != null) {
            switch (contentType) {
                case CDATA:
                    output.writeCData(text);
                    break;
                default:
                    output.writeCharacters(text);
                    break;
            }
        }
    }

    protected final void serializeText(String text, Output output) throws SerializationException {
        serializeText(text, output, ContentType.TEXT);
    }

    protected final void serializeAttribute(String propertyName, String propertyValue, Output output) throws SerializationException {
        if (!isNull(propertyValue)) {
            output.writeAttribute(propertyName, propertyValue);
        }
    }

    /**
     * The converter runs only for non-null values. If it returns null, no attribute is written.
     */
    protected final <X> void serializeAttribute(String propertyName, Converter<X> converter, X propertyValue, Output output) throws SerializationException {
        if (!isNull(propertyValue)) {
            serializeAttribute(propertyName, converter.convert(propertyValue), output);
        }
    }

    /**
     * The MultiConverter writes to the output itself and may write several attributes under the
     * given property name.
     */
    protected final <X> void serializeMultiAttribute(String propertyName, MultiConverter<X> converter, X propertyValue, Output output) throws SerializationException {
        if (!isNull(propertyValue)) {
            converter.convert(propertyName, propertyValue, output);
        }
    }

    /**
     * Serialize the iterable's elements as children of an outermost element named <code>propertyName</code>.
     */
    protected final <X> void serializeIterable(String propertyName, Iterable<X> iterable, Output output, SerializerContext context) throws SerializationException {
        serializeIterable(propertyName, null, iterable, output, context);
    }

    /**
     * Serialize the iterable's elements as children.
     */
    protected final <X> void serializeChildrenIterable(Iterable<X> iterable, Output output, SerializerContext context) throws SerializationException {
        serializeIterable((String)null, null, null, iterable, output, context, true);
    }

    protected final <X> void serializeChildrenIterable(String elementName, Converter converter, Iterable<X> iterable, Output output, SerializerContext context) throws SerializationException {
        serializeIterable(null, elementName, converter, iterable, output, context, true);
    }

    protected final <X> void serializeChildrenIterable(String elementName, Iterable<X> iterable, Output output, SerializerContext context) throws SerializationException {
        serializeIterable(null, elementName, null, iterable, output, context, true);
    }

    /**
     * Serialize the iterable's elements as children of an outermost element named <code>propertyName</code>.
     */
    protected final <X> void serializeIterable(String propertyName, Converter<X> converter, Iterable<X> iterable, Output output, SerializerContext context) throws SerializationException {
        serializeIterable(propertyName, null, converter, iterable, output, context, false);
    }

    /**
     * Serialize the iterable's elements as children of an outermost element named <code>propertyName</code> with each element carrying an element name of <code>elementName</code>
     * @param propertyName outermost element name
     * @param elementName name to set on child elements
     * @param converter converter to use for the elements
     * @param iterable list to serialize
     * @param output output
     * @param context context
     * @param <X> element type
     * @throws SerializationException
     */
    protected final <X> void serializeList(String propertyName, String elementName, Converter<X> converter, Iterable<X> iterable, Output output, SerializerContext context) throws SerializationException {
        serializeIterable(propertyName, elementName, converter, iterable, output, context, false);
    }

    /**
     * A null or Nullable-null iterable writes nothing, not even a wrapper. An empty iterable with
     * children false still writes an empty wrapper element. With children true, elements go
     * straight into the current element with no wrapper and no source tracking push. A null
     * elementName makes each child use its serializer's class name.
     */
    private final <X> void serializeIterable(String propertyName, String elementName, Converter<X> converter, Iterable<X> iterable, Output output, SerializerContext context, boolean children) throws SerializationException {
        if(iterable == null) {
            return;
        }
        if(iterable instanceof Nullable && ((Nullable)iterable).isNull()) {
            return;
        }

        SourceTrack.Info info = null;
        if(!children) {
            // A null value is passed, so the wrapper always takes the parent's next unprocessed
            // child named propertyName.
            info = getSourceTrackingInfo(output, null, propertyName, context.getSourceTrackContext().getCurrentSourceTrackInfo());
            if(info != null) {
                info.resetProcessedChildren();
                context.getSourceTrackContext().pushSourceTrackInfo(info);
            }
            boolean started = false;
            try {
                SourceTrackingOutput.writeStartElement(output, propertyName, info);
                started = true;
            } finally {
                // The pop below only follows a written start element, so a failed start pops here.
                if(!started && info != null) {
                    context.getSourceTrackContext().popSourceTrackInfo();
                }
            }
        }
        try {
            for (final X child : iterable) {
                // Override to filter children. Null and Nullable-null children are skipped later
                // in any case.
                if(shouldSerializeChild(child, context)) {
                    serializeElement(elementName, converter, child, output, context);
                }
            }
        } finally {
            // The wrapper is closed even when a child throws, and the pop only follows a push.
            if (!children) {
                SourceTrackingOutput.writeEndElement(output, info);
                if(info != null) {
                    context.getSourceTrackContext().popSourceTrackInfo();
                }
            }
        }
    }

    protected <X> boolean shouldSerializeChild(X child, SerializerContext context) {
        return true;
    }

    /**
     * Looks up the serializer by the runtime class. A serializer that does not extend
     * AbstractSerializer gives null, and the adopted call then writes nothing.
     */
    private <X> AbstractSerializer<X> getAdoptedSerializer(X propertyValue) throws SerializationException {
        if (!isNull(propertyValue)) {
            Class<X> propertyClass = (Class<X>) propertyValue.getClass();
            Serializer<X> serializer = SerializerRegistry.getInstance().needSerializer(propertyClass);
            if (serializer instanceof AbstractSerializer) {
                return (AbstractSerializer<X>) serializer;
            }
        }
        return null;
    }

    /**
     * The adopted serializer's hook writes into the current element. Its start and end element,
     * before and after hooks, override rules and delegate are not applied.
     */
    protected final <X> void serializeAdoptedAttributes(X propertyValue, Output output, SerializerContext context) throws SerializationException {
        AbstractSerializer<X> serializer = getAdoptedSerializer(propertyValue);
        if (serializer != null) {
            serializer.serializeAttributes(propertyValue, output, context);
        }
    }

    protected final <X> void serializeAdoptedElements(X propertyValue, Output output, SerializerContext context) throws SerializationException {
        AbstractSerializer<X> serializer = getAdoptedSerializer(propertyValue);
        if (serializer != null) {
            serializer.serializeElements(propertyValue, output, context);
        }
    }

    protected final <X> void serializeAdoptedElementText(X propertyValue, Output output, SerializerContext context) throws SerializationException {
        AbstractSerializer<X> serializer = getAdoptedSerializer(propertyValue);
        if (serializer != null) {
            serializer.serializeElementText(propertyValue, output, context);
        }
    }

    /**
     * Serializes the value as an attribute if it is confgured as such in the current overrides definition.
     *
     * @param context the serializer context
     * @param propertyName property name to overrride
     * @param serializedClass entity class to override
     * @param propertyValue value to be serializaed
     * @param output output to serialize to
     * @throws SerializationException
     */
    protected final void serializeAttributeIfOverridden(SerializerContext context, Class<?> serializedClass, String propertyName, String propertyValue, Output output) throws SerializationException {
        // Writes only when the rule is of the Attribute kind. Each IfOverridden method handles one
        // kind, so calling all three for a property writes it at most once.
        OverrideRule overrideRule = context.getOverrideContext().getOverrideRule(serializedClass, propertyName);
        if (overrideRule != null && overrideRule.getSerializeAs() instanceof Attribute) {
            String attributeName = ((Attribute) overrideRule.getSerializeAs()).getName();
            serializeAttribute(attributeName, propertyValue, output);
        }
    }

    /**
     * Serializes the value as an element if it is confgured as such in the current overrides definition.
     *
     * @param context the serializer context
     * @param propertyName property name to overrride
     * @param serializedClass entity class to override
     * @param propertyValue value to be serializaed
     * @param output output to serialize to
     * @throws SerializationException
     */
    protected final <X> void serializeElementIfOverridden(SerializerContext context, Class<?> serializedClass, String propertyName, X propertyValue, Output output) throws SerializationException {
        OverrideRule overrideRule = context.getOverrideContext().getOverrideRule(serializedClass, propertyName);
        if (overrideRule != null && overrideRule.getSerializeAs() instanceof Element) {
            Element element = (Element) overrideRule.getSerializeAs();
            // Both the element name and the content type come from the rule, not from the caller.
            serializeElement(element.getName(), null, propertyValue, output, context, element.getContentType(), null);
        }
    }

    /**
     * Serializes the value as element text if it is confgured as such in the current overrides definition.
     *
     * @param context the serializer context
     * @param propertyName property name to overrride
     * @param serializedClass entity class to override
     * @param propertyValue value to be serializaed
     * @param output output to serialize to
     * @throws SerializationException
     */
    protected final <X> void serializeElementTextIfOverridden(SerializerContext context, Class<?> serializedClass, String propertyName, String propertyValue, Output output) throws SerializationException {
        OverrideRule overrideRule = context.getOverrideContext().getOverrideRule(serializedClass, propertyName);
        if (overrideRule != null && overrideRule.getSerializeAs() instanceof ElementText) {
            ElementText elementText = (ElementText) overrideRule.getSerializeAs();
            serializeText(propertyValue, output, elementText.getContentType());
        }
    }
}
