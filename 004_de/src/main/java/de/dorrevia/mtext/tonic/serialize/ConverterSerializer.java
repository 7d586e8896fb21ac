/*
 * Turns a value into one element whose only content is the converter's string, written as CDATA or
 * plain characters according to the content type on the context.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

class ConverterSerializer<T> extends AbstractSerializer<T> {
    private final Converter<T> mConverter;

    public ConverterSerializer(Converter<T> converter) {
        // With no class name, the element takes its name from the property name the caller set on
        // the context.
        super(null);
        mConverter = converter;
    }

    @Override
    protected void serializeElementText(T value, Output output, SerializerContext context) throws SerializationException {
        String text = mConverter.convert(value);
        switch (context.getContentType()) {
            case CDATA:
                output.writeCData(text);
                break;
            default:
                output.writeCharacters(text);
                break;
        }
    }
}
