/*
 * Level definition of type IMAGE that stores a URI as given and always reports an empty numbering
 * text representation.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

public class ImageDefinition extends LevelDefinition {

	private final String mUri;

	public ImageDefinition(String uri) {
		mUri = uri;
	}

	@Override
	public NumberingType getNumberingType() {
		return NumberingType.IMAGE;
	}

	public String getUri() {
		return mUri;
	}

	@Override
	public String getNumberingTextRepresentation() {
		return "";
	}

	public static ImageDefinition getDefaultInstance() {
		return new ImageDefinition("");
	}
}
