package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.InputLocation;

import java.util.HashMap;
import java.util.Stack;

/*
 * Extends the DeserializerContext to record the input location at which
 * each deserialized object was found. The stack is used to allow nesting
 * of objects.  
 */
class LocationTrackerDeserializerContext extends DeserializerContext
{
    /**
     * Objects are pushed when they start and popped when they end, so inner objects are popped and
     * recorded before their enclosing object.
     */
    private final Input mInput;
    private final HashMap<Object, InputLocation> mLocations = new HashMap<Object, InputLocation>();
    private final Stack<InputLocation> mLocationStack = new Stack<InputLocation>();

    /**
     * Standard constructor getting the {@link Input}.
     * 
     * @param input the input stream.
     */
    public LocationTrackerDeserializerContext(Input input)
    {
        mInput = input;
    }

    @Override
    public void pushDeserializedObject(Object value)
    {
        super.pushDeserializedObject(value);
        // The location is read from the input at push time, so it is where the object starts, not
        // where it ends.
        mLocationStack.push(mInput.getLocation());
    }

    @Override
    public void pushDeserializedObject(Object value, InputLocation location)
    {
        super.pushDeserializedObject(value, location);
        mLocationStack.push(location);
    }

    @Override
    public void popDeserializedObject(Object value)
    {
        // Pops must pair one to one with pushes; an extra pop throws EmptyStackException. The
        // location is popped before the null check so the stack stays aligned for null values too.
        InputLocation location = mLocationStack.pop();
        if (value != null) {
            // Keys use equals and hashCode, so two equal objects share one entry and the one
            // popped later wins.
            mLocations.put(value, location);
        }
        super.popDeserializedObject(value);
    }

    /**
     * Get the {@link HashMap} with the collected locations.
     * 
     * @return the {@link HashMap} with the collected locations.
     */
    public HashMap<Object, InputLocation> getLocations()
    {
        // Returns the live map, not a copy.
        return mLocations;
    }
}
