package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import java.awt.RenderingHints;

/**
 * Provides the rendering hint key under which the {@link AFPImageG2DExtension} is registered in the G2D rendering.
 */
public class AFPImageRenderingHints {
  /**
   * Accepts only AFPImageG2DExtension values, which matches the cast the painter applies when it
   * reads this hint.
   */
  public static final RenderingHints.Key KEY_AFP_IMAGE_G2D_EXTENSION = new RenderingHints.Key(1) {
    @Override
    public boolean isCompatibleValue(Object val) {
      return val instanceof AFPImageG2DExtension;
    }
  };

  private AFPImageRenderingHints() {
  }
}
