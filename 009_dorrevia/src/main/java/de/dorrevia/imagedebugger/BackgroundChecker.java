/*
 * Builds a 16×16 two-tone checkerboard once, when the class loads, and exposes it as a shared
 * image for tiling behind images that may be transparent.
 */
package de.dorrevia.imagedebugger;

import java.awt.image.BufferedImage;

public class BackgroundChecker {
	private static final int BACKGROUND_IMAGE_SIZE = 16;
	private static final int[] BACKGROUND_RGB = new int[] { 0xE0E0E0, 0xA0A0A0 };
	/**
	 * This must stay below BACKGROUND_RGB, which has to be set before createBackgroundImage runs.
	 */
	public static final BufferedImage BACKGROUND_IMAGE = createBackgroundImage();

	private static BufferedImage createBackgroundImage() {
		BufferedImage result = new BufferedImage(BACKGROUND_IMAGE_SIZE, BACKGROUND_IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
		for(int y = 0; y < BACKGROUND_IMAGE_SIZE; y++) {
			for(int x = 0; x < BACKGROUND_IMAGE_SIZE; x++) {
				// Each half of the image, 8 pixels, is one square. For example, x=9, y=3 gives
				// 1+0=1, which is 0xA0A0A0.
				int checkerIndex = ((x * 2) / BACKGROUND_IMAGE_SIZE + (y * 2) / BACKGROUND_IMAGE_SIZE) % 2;
				result.setRGB(x, y, BACKGROUND_RGB[checkerIndex]);
			}
		}
		return result;
	}

	private BackgroundChecker() {
	}
}
