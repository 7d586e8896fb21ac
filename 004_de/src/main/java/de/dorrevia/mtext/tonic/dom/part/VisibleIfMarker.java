/*
 * VisibleIfMarker is a marker logic element that describes a visibility condition through a marker
 * name, occurrence, scope and script. It has no setters; values are written only by its Builder,
 * directly into the instance under construction. The three getters marked @Attribute expose values
 * for serialization. equals and hashCode cover all four fields.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class VisibleIfMarker implements MarkerLogicElement
{
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<VisibleIfMarker>
    {
        @Override
        protected VisibleIfMarker createInstance()
        {
            return new VisibleIfMarker();
        }

        /**
         * Each setter writes straight into the instance returned by getBuiltInstance and returns
         * the builder for chaining. Calling a setter twice keeps the last value.
         */
        public Builder setNameRef(String name)
        {
            getBuiltInstance().mMarkerName = name;
            return this;
        }

        public Builder setOccurrence(MarkerOccurrence occurrence)
        {
            getBuiltInstance().mOccurrence = occurrence;
            return this;
        }

        public Builder setScope(ForEachMarkerScope scope)
        {
            getBuiltInstance().mScope = scope;
            return this;
        }

        /**
         * Parses text through Script.fromString. setScriptObject stores a Script as given, and
         * both write the same field, so whichever runs last wins.
         */
        public Builder setScript(String script)
        {
            getBuiltInstance().mScript = Script.fromString(script);
            return this;
        }

        public Builder setScriptObject(Script script)
        {
            getBuiltInstance().mScript = script;
            return this;
        }
    }

    private String mMarkerName;
    private MarkerOccurrence mOccurrence;
    private ForEachMarkerScope mScope;

    private Script mScript;

    /**
     * The marker name is serialized under the attribute "name", although the field is mMarkerName
     * and the getter is getNameRef.
     */
    @Override
    @Attribute(name="name")
    public String getNameRef()
    {
        return mMarkerName;
    }

    @Attribute
    public MarkerOccurrence getOccurrence()
    {
        return mOccurrence;
    }

    @Override
    @Attribute
    public ForEachMarkerScope getScope()
    {
        return mScope;
    }

    public String getScript()
    {
        return (mScript == null ? null : mScript.getScript());
    }

    public Script getScriptObject()
    {
        return mScript;
    }

    /**
     * Private, so instances come only from builder().
     */
    private VisibleIfMarker()
    {
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Folds the four fields with multiplier 31, counting null as 0. With all fields null the
     * result is 31^4 = 923521.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMarkerName == null) ? 0 : mMarkerName.hashCode());
        result = prime * result + ((mOccurrence == null) ? 0 : mOccurrence.hashCode());
        result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
        result = prime * result + ((mScript == null) ? 0 : mScript.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VisibleIfMarker other = (VisibleIfMarker) obj;
        if (mMarkerName == null)
        {
            if (other.mMarkerName != null)
                return false;
        }
        else if (!mMarkerName.equals(other.mMarkerName))
            return false;
        // Occurrence and scope are compared by reference, so two markers are equal only if they
        // hold the same instances of these values.
        if (mOccurrence != other.mOccurrence)
            return false;
        if (mScope != other.mScope)
            return false;
        if (mScript == null)
        {
            if (other.mScript != null)
                return false;
        }
        else if (!mScript.equals(other.mScript))
            return false;
        return true;
    }
}
