/*
 * Defines the extra operations a Graphics2D target can offer beyond plain drawing. These are
 * filling an AWT glyph vector as text, embedding an AFP font whose AWT font, AFM bytes and PFB
 * bytes come from a provider, and drawing FOP images of the flavors it reports.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.g2d;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;

public interface AFPImageG2DExtension {
  void fillGlyphVector(GlyphVector glyphVector);

  boolean supportsEmbeddedAFPFonts();

  void embedAFPFont( AFPImageFontDataProvider fontDataProvider ) throws IOException;

  ImageFlavor[] getSupportedFOPImageFlavors();
  void drawFOPImage( Image image, Rectangle2D targetArea, Map<Object,Object> hints ) throws IOException;

  public interface AFPImageFontDataProvider {
    public Font getAWTFont() throws IOException;
    public byte[] getAFMBytes() throws IOException;
    public byte[] getPFBBytes() throws IOException;
  }
}
