/*
 * Writes a value as element text through its Converter, as CDATA or as characters depending on the
 * content type that callElementSerializer set.
 */
package de.dorrevia.mtext.tonic.serialize;

class ConverterSerializer<T> extends AbstractSerializer<T> {
	private final Converter<T>				mConverter;
	
	public ConverterSerializer (Converter<T> pConverter) {
		super(null);
		mConverter = pConverter;
	}

	@Override
	protected void serializeElementText (T pObject, Output pOutput, SerializerContext pContext) throws SerializationException {
		String aText = mConverter.convert(pObject);
		switch (pContext.getContentType()) {
			case CDATA	: pOutput.writeCData(aText); break;
			default		: pOutput.writeCharacters(aText);
		}
	}
}
