/*
 * Defines the rendering hint key under which a Graphics2D publishes its PCLImageG2DExtension. The
 * key accepts only values of that interface.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d;

import java.awt.RenderingHints;

public class PCLImageRenderingHints {
	/**
	 * The value is a PCLImageG2DExtension instance.
	 */
	public static final RenderingHints.Key KEY_PCL_IMAGE_G2D_EXTENSION = new RenderingHints.Key(1) {
		@Override
		public boolean isCompatibleValue(Object value) {
			return value instanceof PCLImageG2DExtension;
		}
	};

	private PCLImageRenderingHints() {
	}
}
