/*
 * Holds the settings of a marker-based visibility condition: a referenced marker name, its
 * occurrence, a for-each scope and an optional script. The constructor is private, so instances
 * are filled only through the nested Builder, which writes straight into the instance being built.
 * The name, occurrence and scope getters carry serialization attributes. equals and hashCode cover
 * all four fields, so markers with the same settings compare and hash alike.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class VisibleIfMarker implements MarkerLogicElement
{

    private String mMarkerName;
    private MarkerOccurrence mOccurrence;
    private ForEachMarkerScope mScope;
    private Script mScript;

    @Override
    @Attribute(name="name")
    public String getNameRef()
    {
        return mMarkerName;
    }

    @Attribute()
    public MarkerOccurrence getOccurrence()
    {
        return mOccurrence;
    }

    @Override
    @Attribute()
    public ForEachMarkerScope getScope()
    {
        return mScope;
    }

    /**
     * Returns the script text, or null when no script was set.
     */
    public String getScript()
    {
        return mScript == null ? null : mScript.getScript();
    }

    public Script getScriptObject()
    {
        return mScript;
    }

    private VisibleIfMarker()
    {

    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<VisibleIfMarker>
    {
        @Override
        protected VisibleIfMarker createInstance()
        {
            return new VisibleIfMarker();
        }

        public Builder setNameRef(final String name)
        {
            this.getBuiltInstance().mMarkerName = name;
            return this;
        }

        public Builder setOccurrence(final MarkerOccurrence occurrence)
        {
            this.getBuiltInstance().mOccurrence = occurrence;
            return this;
        }

        public Builder setScope(final ForEachMarkerScope scope)
        {
            this.getBuiltInstance().mScope = scope;
            return this;
        }

        public Builder setScript(final String script)
        {
            // Converts the text to a Script object; this and setScriptObject write the same field,
            // so the later call wins.
            this.getBuiltInstance().mScript = Script.fromString(script);
            return this;
        }

        public Builder setScriptObject(Script script)
        {
            this.getBuiltInstance().mScript = script;
            return this;
        }
    }

    @Override
    public int hashCode()
    {
        // Null fields add 0 at their step; with only the name set, the result is 923521 + 29791 *
        // name.hashCode(), since 1 is multiplied by 31 four times.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mMarkerName == null) ? 0 : mMarkerName.hashCode());
        result = prime * result
                + ((mOccurrence == null) ? 0 : mOccurrence.hashCode());
        result = prime * result + ((mScope == null) ? 0 : mScope.hashCode());
        result = prime * result
                + ((mScript == null) ? 0 : mScript.hashCode());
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
        VisibleIfMarker other = (VisibleIfMarker)obj;
        if (mMarkerName == null)
        {
            if (other.mMarkerName != null)
                return false;
        }
        else
            if (!mMarkerName.equals(other.mMarkerName))
                return false;
        // Occurrence and scope are compared by reference rather than with equals.
        if (mOccurrence != other.mOccurrence)
            return false;
        if (mScope != other.mScope)
            return false;
        // A null script equals only another null script.
        if (mScript == null)
        {
            if (other.mScript != null)
                return false;
        }
        else
            if (!mScript.equals(other.mScript))
                return false;
            
        return true;
    }
    
}
