/*
 * A marker logic element with a name reference and a scope. Both are set only through the Builder,
 * and the scope is serialized as the attribute "scope".
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

public class ForEachMarker implements MarkerLogicElement
{
    /**
     * The constructor is private, so the Builder is the only way to create a marker. Its setters
     * write into the instance under construction.
     */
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

    private ForEachMarkerScope mScope;

    private String mNameRef;

    private ForEachMarker()
    {
    }

    @Override
    public String getNameRef()
    {
	return mNameRef;
    }

    @Override
    @Attribute(name = "scope")
    public ForEachMarkerScope getScope()
    {
	return mScope;
    }

    public static Builder builder()
    {
	return new Builder();
    }

}
