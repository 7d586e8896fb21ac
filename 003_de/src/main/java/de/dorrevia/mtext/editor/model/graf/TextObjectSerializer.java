package de.dorrevia.mtext.editor.model.graf;

public class TextObjectSerializer implements GrafObjectSerializer {

	/**
	 * Writes the attribute and start-position records before returning the font string, so they
	 * precede the text lines.
	 */
	protected String handleTextAttributes(MGrafSerializer mgrafSerializer, TextObject text) {
		// serialize text attributes
		mgrafSerializer.handleTextAttributes(text.getTextAttributes());
		// serialize start position
		mgrafSerializer.handleTextStartPosition(text.getTSP());
		// serialize font description
		String fontAttr = mgrafSerializer.handleFont(text.getFontInformation());

		return fontAttr;
	}

	@Override
	public void serialize(MGrafSerializer mgrafSerializer, GrafObject element) throws MGrafSerializationFailedException {
		TextObject text = (TextObject) element;

		String fontAttr = handleTextAttributes(mgrafSerializer, text);

		// Writes resolved text, so variables must be resolved first. An object without lines
		// writes only the header records.
		for (String line : text.getText()) {
			// note that the font attribute data (fontAttr) is contained in every line!
			mgrafSerializer.addLine(".GRF .TXL " + fontAttr + line);
		}
	}

}
