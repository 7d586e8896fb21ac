/*
 * Marker carrying a for-each scope and a name reference, filled in only through its Builder. The
 * scope is exposed to serialization as the attribute "scope", while the name reference carries no
 * attribute annotation.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class ForEachMarker implements MarkerLogicElement
{
    private ForEachMarkerScope mScope;

    private String mNameRef;

    /**
     * Private, so instances come only from the Builder.
     */
    private ForEachMarker()
    {
    }

    @Override
    public String getNameRef()
    {
        return mNameRef;
    }

    @Override
    @Attribute(name="scope")
    public ForEachMarkerScope getScope()
    {
        return mScope;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ForEachMarker>
    {
        @Override
        protected ForEachMarker createInstance()
        {
            return new ForEachMarker();
        }

        public Builder setNameRef(String nameRef)
        {
            getBuiltInstance().mNameRef = nameRef;
            return this;
        }

        public Builder setScope(ForEachMarkerScope scope)
        {
            getBuiltInstance().mScope = scope;
            return this;
        }
    }
}
