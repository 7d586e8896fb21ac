/*
 * Carries per-write state for serializers: the current property name, a content type, and
 * source-tracking and override contexts created with it. Its hooks pass values through unchanged:
 * every child is serialized, and text is the default value or the converted value.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.OverrideContext;

public class SerializerContext
{
    private String mPropertyName;
    private ContentType mContentType;

    private final SourceTrackInfoContext mSourceTrackContext = new SourceTrackInfoContext();

    private final OverrideContext mOverrideContext = new OverrideContext();

    public ContentType getContentType()
    {
        return mContentType;
    }

    public void setContentType(ContentType contentType)
    {
        this.mContentType = contentType;
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public void setPropertyName(final String propertyName)
    {
        this.mPropertyName = propertyName;
    }

    public boolean shouldSerializeChild(final Object child)
    {
        return true;
    }

    public String getSerializedText(final Object textElement, final String defaultText)
    {
        return defaultText;
    }

    /**
     * String.valueOf turns a null Integer into the text "null".
     */
    public String getSerializedText(final Object textElement, final Integer serializedValue)
    {
        return String.valueOf(serializedValue);
    }

    public <X> String getSerializedText(final Object textElement, final Converter<X> converter,
            final X convertedObj) throws SerializationException
    {
        // A null object yields null without calling the converter, so the converter never receives
        // null here.
        return convertedObj == null ? null : converter.convert(convertedObj);
    }

    public SourceTrackInfoContext getSourceTrackContext()
    {
        return mSourceTrackContext;
    }

    public OverrideContext getOverrideContext()
    {
        return mOverrideContext;
    }
}
