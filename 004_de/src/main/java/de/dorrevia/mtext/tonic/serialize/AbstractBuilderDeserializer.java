package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.Callable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;

/**
 * Base class for deserializers of classes that can be created via builders that implement
 * the {@link Builder} interface. This abstract base class therefore
 * controls the process of the deserialization. It creates the builder by calling
 * <code>createBuilder()</code>, it retrieves the object to be deserialized from the
 * builder by calling <code>builder.getBuiltInstance()</code>
 * and it finally calls the builder's <code>build()</code> method
 * to create the resulting object within <code>createDeserializedObject()</code>.
 */
public abstract class AbstractBuilderDeserializer<T, B extends Builder<T>>
        extends AbstractDeserializer<T>
{
    /**
     * Builder instance for creating the object being deserialized.
     */
    protected B mBuilder;

    // ======================================================================
    // Construction
    // ======================================================================

    /**
     * Construct instance. Simply calls super constructor.
     */
    public AbstractBuilderDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    // ======================================================================
    // Deserialization
    // ======================================================================

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked") // Cast result of super.deserialize() to (T)
    public T deserialize(final Input input, final DeserializerContext context)
            throws SerializationException
    {
        // This is the object of the enclosing element, or null at top level. The parent check is
        // skipped when there is no parent.
        Object parent = context.getCurrentDeserializedObject();
        if (parent != null)
        {
            // Check if the current object on the stack matches the parent element
            if (!checkParentObject(parent))
            {
                // The error names the expected class from getParentObjectClass. That class may be
                // null for deserializers that return it.
                String parentClass = parent.getClass().toString();
                throw new SerializationException("Unexpected parent element for '" + mSerializedClassName + "' deserializer. " +
                        "Expected '" + getParentObjectClass() + "', found '" + parentClass + "'");
            }
        }

        // Create the builder instance for building the object being deserialized
        mBuilder = createBuilder(parent);
        // Get the object that gets filled by the builder
        T builtInstance = mBuilder.getBuiltInstance();
        // The instance is pushed before the children are read, so their deserializers find it as
        // their parent through getCurrentDeserializedObject.
        context.pushDeserializedObject(builtInstance);
        ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(builtInstance));
        try
        {
            // If the object being constructed implements the ContextSource interface we have to set
            // the contexts temporarily while deserializing so that child elements have access to them.
            if (builtInstance instanceof ContextSource)
            {
                // For a ContextSource, its contexts are active only while this element's content
                // is deserialized. In this branch builtInstance keeps the pushed instance, and
                // that is the object popped.
                return ContextRegistry.getInstance().callWithContexts(new Callable<T>()
                {
                    public T call() throws SerializationException
                    {
                        return (T) AbstractBuilderDeserializer.super.deserialize(input, context);
                    }
                }, (ContextSource) builtInstance);
            }

            // Here the result of super.deserialize replaces builtInstance, and that result is the
            // object passed to popDeserializedObject.
            builtInstance = super.deserialize(input, context);
            return builtInstance;
        }
        catch (Throwable t)
        {
            // On failure null is passed to popDeserializedObject instead of the instance, and the
            // original Throwable is rethrown unchanged.
            builtInstance = null;
            throw t;
        }
        finally
        {
            // The pops run in reverse order of the two pushes. They also run on failure, so both
            // stacks stay balanced for the enclosing element.
            ContextRegistry.getInstance().pop(ParentContext.class);
            context.popDeserializedObject(builtInstance);
        }
    }

    /**
     * Create deserialized object. Returns instance built by the builder.
     *
     * @return The deserialized object.
     */
    protected final T createDeserializedObject()
    {
        // This is final, so the result always comes from the builder's build method.
        return mBuilder.build();
    }

    /**
     * Create builder instance for building resulting object. Refers to the parent (if there
     * is any) which may be used by some builders.
     *
     * @param parent   The parent object from the context or <code>null</code> if there is none.
     *                 It can be used to set up the builder.
     */
    protected abstract B createBuilder(Object parent);

    /**
     * Get expected class of parent deserialized object. It is reported in the error message
     * if <code>checkParentObject()</code> rejects the parent object.
     *
     * @return The class of the expected parent deserialized object or <code>null</code>.
     */
    protected abstract Class<?> getParentObjectClass();

    /**
     * Check if parent object matches the element being deserialized. This method
     * is called whenever a parent object is present in the context.
     *
     * @param parent The parent object which is retrieved from the context.
     *
     * @return <code>true</code> if parent object matches, <code>false</code> if not.
     */
    protected abstract boolean checkParentObject(Object parent);

    /**
     * Get instance of internally created builder. Can be used from processors in
     * order to pass the object that is filled by the builder to another target object.
     *
     * @return The builder instance.
     */
    public B getBuilder()
    {
        // mBuilder is reassigned on every deserialize call, so this returns the builder of the
        // most recent call.
        return mBuilder;
    }
}
