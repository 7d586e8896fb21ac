package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.editor.device.Layer;

/**
 * Holds information for page section with static page content.
 * */
class StaticSectionInfo implements PageElement {

	private final String mURI;

	public StaticSectionInfo(String uri) {
		mURI = uri;
	}

	/** {@inheritDoc} */
	public int getLayer() {
		// Always on the images layer, whatever the section contains.
		return Layer.IMAGES.getZValue();
	}

	/** @return URI of static section. */
	public String getURI() {
		return mURI;
	}

	@Override
	public void dispose() {
		// nothing to do
	}

	@Override
	public boolean isDisposed() {
		// dispose releases nothing, so this is always false. hasContent is likewise always true.
		return false;
	}

	@Override
	public boolean hasContent() {
		return true;
	}
}
