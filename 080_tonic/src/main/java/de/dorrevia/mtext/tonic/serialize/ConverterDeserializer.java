/*
 * Turns an element's text into a value through a Converter. The text hook passes the element text
 * to deconvert and stores the result. createDeserializedObject later returns that stored result.
 */
package de.dorrevia.mtext.tonic.serialize;

public class ConverterDeserializer<T> extends AbstractDeserializer<T> {
	private final Converter<T>	mConverter;
	/**
	 * Instance state carried between the two hooks, so a single instance holds the result of its
	 * last deserialized element.
	 */
	private T					mDeserializedObject;

	public ConverterDeserializer (Converter<T> pConverter) {
		super(null);
		mConverter = pConverter;
	}
	
	/**
	 * @see de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#deserializeElementText(de.dorrevia.mtext.tonic.serialize.Input, de.dorrevia.mtext.tonic.serialize.DeserializerContext)
	 */
	@Override
	protected void deserializeElementText (Input pInput, DeserializerContext pContext) throws SerializationException {
		super.deserializeElementText(pInput, pContext);
		mDeserializedObject = mConverter.deconvert(pInput.getElementText());
	}
	
	
	/**
	 * @see de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#createDeserializedObject()
	 */
	@Override
	protected T createDeserializedObject () {
		return mDeserializedObject;
	}
	
	public Converter<T> getConverter () {
		return mConverter;
	}
	
}
