/*
 * Holds the mutable state that deserializers share during one read. This state is the property
 * name being read, a stack of objects under construction, an input nesting level, a delegating
 * deserializer, and a source-tracking and an override context. Reader creates a new instance per
 * read and may push a parent object before any element is handled. The validator is looked up
 * once, at construction, from the context registry. Validation later uses that instance, so a
 * validator registered afterwards is not seen by this context.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.override.OverrideContext;

import java.util.Stack;

public class DeserializerContext
{
    /**
     * The name of the element property that is currently deserialized.
     */
    private String mPropertyName;

    /**
     * The top is the object currently being built. Reader may seed the stack with the parent
     * object so the first deserializer sees it as current.
     */
    private final Stack<Object> mDeserializedObjects = new Stack<Object>();

    /**
     * A tree level variable for the input.
     */
    private int mInputLevel;

    private AbstractDeserializer<?> mDelegatingDeserializer;

    private final SourceTrackInfoContext mSourceTrackContext = new SourceTrackInfoContext();
    private DeserializationValidator mValidator;

    private final OverrideContext mOverrideContext = new OverrideContext();

    public DeserializerContext()
    {
        mValidator = ContextRegistry.getInstance().get(DeserializationValidator.class);
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public void setPropertyName(final String propertyName)
    {
        this.mPropertyName = propertyName;
    }

    /**
     * Returns null rather than throwing when nothing has been pushed.
     */
    public Object getCurrentDeserializedObject()
    {
        if (mDeserializedObjects.empty())
            return null;

        return mDeserializedObjects.peek();
    }

    public void pushDeserializedObject(Object value)
    {
        mDeserializedObjects.push(value);
    }

    public void pushDeserializedObject(Object value, InputLocation location)
    {
        mDeserializedObjects.push(value);
    }

    public void popDeserializedObject(Object value)
    {
        mDeserializedObjects.pop();
    }

    /**
     * Returns the level after the change, so starting from 0 the call gives 1.
     */
    public int incInputLevel()
    {
        mInputLevel++;
        return mInputLevel;
    }

    public int decInputLevel()
    {
        mInputLevel--;
        return mInputLevel;
    }

    public int getInputLevel()
    {
        return mInputLevel;
    }

    public void setInputLevel(int inputLevel)
    {
        mInputLevel = inputLevel;
    }

    public AbstractDeserializer<?> getDelegatingDeserializer()
    {
        return mDelegatingDeserializer;
    }

    public void setDelegatingDeserializer(AbstractDeserializer<?> delegatingDeserializer)
    {
        mDelegatingDeserializer = delegatingDeserializer;
    }

    public SourceTrackInfoContext getSourceTrackContext()
    {
        return mSourceTrackContext;
    }

    /**
     * Does nothing when no validator was found at construction. Otherwise the validator receives
     * this whole context together with the element name.
     */
    public void validate(String elementName) throws SerializationException
    {
        if (mValidator != null)
        {
            mValidator.validate(this, elementName);
        }
    }

    public OverrideContext getOverrideContext()
    {
        return mOverrideContext;
    }
}
