package de.dorrevia.mtext.editor.model.graf;

/**
 * Abstract base class for all graf data serializer which are derived
 * from AttributedGrafObject.
 */
public abstract class AttributedGrafObjectSerializer implements GrafObjectSerializer
{
	/**
	 * Returns true if the paint attributes have a fill style which
	 * supports filling for this graf object. In this case fill attributes
	 * will be written to the output (e.g. a pattern image or solid fill color).
	 * 
	 * @return supports fill attributes.
	 */
	protected abstract boolean checkFillAttributes();
	
	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.model.graf.GrafObjectSerializer#serialize(de.dorrevia.mtext.editor.model.graf.MGrafSerializer, de.dorrevia.mtext.editor.model.graf.GrafObject)
	 */
	public void serialize(MGrafSerializer mgrafSerializer, GrafObject element) throws MGrafSerializationFailedException
	{
		// element must be an AttributedGrafObject, or the cast throws ClassCastException.
		AttributedGrafObject elem = (AttributedGrafObject)element;
		// Each subclass decides through checkFillAttributes whether fill data is written for its
		// shape.
		mgrafSerializer.handlePaintAttributes(elem.getPaintAttributes(),checkFillAttributes());
	}
}
