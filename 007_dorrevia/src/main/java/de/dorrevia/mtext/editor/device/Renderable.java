package de.dorrevia.mtext.editor.device;

/**
 * An element drawn on a Device. Content and background are rendered by separate calls and report
 * separate layers.
 */
public interface Renderable
{
	/**
	 * Renders the element.
	 *
	 * @param device           the device to render the element.
	 * @param clippingRect     the rectangle where the element must be placed in.
	 * @param xSpace           a vertical space between this object and the next.
	 * @param ySpace           a horizontal space between this object and the next.
	 * @param recalculate      a flag indicating if a text element must be recalculated, i.e.
	 *                         resized.
	 */
	void render(Device device, de.dorrevia.mtext.editor.device.Rectangle clippingRect,
							int xSpace, int ySpace,
							boolean recalculate);

	/**
	 * Renders the background of the element.
	 *
	 * @param device           the device to render the element.
	 * @param clippingRect     the rectangle where the element must be placed in.
	 * @param xSpace           a vertical space between this object and the next.
	 * @param ySpace           a horizontal space between this object and the next.
	 * @param recalculate      a flag indicating if a text element must be recalculated, i.e.
	 *                         resized.
	 */
	void renderBackground(Device device, de.dorrevia.mtext.editor.device.Rectangle clippingRect,
												int xSpace, int ySpace,
												boolean recalculate, boolean selected);


	/**
	 * Layer used for render. getBackgroundLayer gives the one for renderBackground.
	 */
	Layer getLayer();
	Layer getBackgroundLayer();


	/**
	 * Informs this renderable element that its page position has changed.
	 *
	 * @param device   the device used for painting.
	 * @param left     the new left position.
	 * @param top      the new top position.
	 */
	void positionChanged(Device device, int left, int top);
}
