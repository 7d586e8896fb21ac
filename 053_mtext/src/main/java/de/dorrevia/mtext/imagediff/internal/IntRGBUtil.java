package de.dorrevia.mtext.imagediff.internal;

/**
 * Collection of static utility methods to work with RGB colors provided as
 * <code>int</code> values (32 bit) as used by {@link java.awt.image.BufferedImage}. Arrays of
 * colors can be obtained from a buffered image via
 * {@link java.awt.image.BufferedImage#getRGB(int, int, int, int, int[], int, int)} and new
 * images can be created from such color arrays via
 * {@link java.awt.image.BufferedImage#setRGB(int, int, int, int, int[], int, int)}.
 */
public class IntRGBUtil
{
  private IntRGBUtil()
  {
  }

  /**
   * Creates a gray color with the same intensity as given color.
   */
  public static int toGray(int rgb)
  {
    int intensity = getIntensity(rgb);
    // Alpha is taken unchanged from the input color.
    return (rgb & 0xff000000) | (intensity << 16) | (intensity << 8) | intensity;
  }

  /**
   * Calculates an intensity value from the given RGB color.
   */
  public static int getIntensity(int rgb)
  {
    int red = (rgb >>> 16) & 0xFF;
    int green = (rgb >>> 8) & 0xFF;
    int blue = rgb & 0xFF;

    // Weights 77 + 150 + 29 = 256 give a fixed-point luma, and +128 rounds; white yields (65280 +
    // 128) >>> 8 = 255.
    return (77 * red + 150 * green + 29 * blue + 128) >>> 8;
  }

  /**
   * Blends the two given colors with the same amount of each.
   */
  public static int blendHalf(int rgb1, int rgb2)
  {
    // Because >> rounds down, channels 0 and 255 mix to 127 in either order.
    return blend(rgb1, rgb2, 128);
  }

  /**
   * Blends the two given colors with the amount of the second color provided in
   * the value range of <code>0</code> ... <code>256</code>. Both given colors are
   * interpolated with the given amount for alpha, red, green and blue.
   */
  public static int blend(int rgb1, int rgb2, int weight)
  {
    // Out-of-range weights are clamped: at most 0 returns rgb1, at least 256 returns rgb2.
    if (weight <= 0)
      return rgb1;

    if (weight >= 256)
      return rgb2;

    int alpha1 = (rgb1 >>> 24) & 0xff;
    int alpha2 = (rgb2 >>> 24) & 0xff;
    // The arithmetic shift floors negative products, so each result stays between the two input
    // channels.
    int alpha = (alpha1 + (((alpha2 - alpha1) * weight) >> 8)) & 0xff;

    int red1 = (rgb1 >>> 16) & 0xff;
    int red2 = (rgb2 >>> 16) & 0xff;
    int red = (red1 + (((red2 - red1) * weight) >> 8)) & 0xff;

    int green1 = (rgb1 >>> 8) & 0xff;
    int green2 = (rgb2 >>> 8) & 0xff;
    int green = (green1 + (((green2 - green1) * weight) >> 8)) & 0xff;

    int blue1 = rgb1 & 0xff;
    int blue2 = rgb2 & 0xff;
    int blue = (blue1 + (((blue2 - blue1) * weight) >> 8)) & 0xff;

    return (alpha << 24) | (red << 16) | (green << 8) | blue;
  }

  /**
   * Difference = (rgb1 - rgb2) * valueScale + 0x80; clipped to value range.
   */
  public static int difference(int rgb1, int rgb2, int valueScale)
  {
    int alpha1 = (rgb1 >>> 24) & 0xff;
    int red1 = (rgb1 >>> 16) & 0xff;
    int green1 = (rgb1 >>> 8) & 0xff;
    int blue1 = rgb1 & 0xff;

    int alpha2 = (rgb2 >>> 24) & 0xff;
    int red2 = (rgb2 >>> 16) & 0xff;
    int green2 = (rgb2 >>> 8) & 0xff;
    int blue2 = rgb2 & 0xff;

    // 128 is the zero point: equal channels give 128, 200 vs 100 at scale 1 gives 228, and at
    // scale 2 it clips to 255.
    int alpha = Math.max(0, Math.min(255, 0x80 + (alpha1 - alpha2) * valueScale));
    int red = Math.max(0, Math.min(255, 0x80 + (red1 - red2) * valueScale));
    int green = Math.max(0, Math.min(255, 0x80 + (green1 - green2) * valueScale));
    int blue = Math.max(0, Math.min(255, 0x80 + (blue1 - blue2) * valueScale));

    int rgb = (alpha << 24) | (red << 16) | (green << 8) | blue;
    return rgb;
  }

  /**
   * Absolute difference = abs(rgb1 - rgb2) * valueScale; clipped to value range.
   */
  public static int absDifference(int rgb1, int rgb2, int valueScale)
  {
    int alpha1 = (rgb1 >>> 24) & 0xff;
    int red1 = (rgb1 >>> 16) & 0xff;
    int green1 = (rgb1 >>> 8) & 0xff;
    int blue1 = rgb1 & 0xff;

    int alpha2 = (rgb2 >>> 24) & 0xff;
    int red2 = (rgb2 >>> 16) & 0xff;
    int green2 = (rgb2 >>> 8) & 0xff;
    int blue2 = rgb2 & 0xff;

    // Alpha is differenced too, so two opaque colors yield alpha 0; getIntensity ignores alpha.
    int alpha = Math.min(255, Math.abs(alpha1 - alpha2) * valueScale);
    int red = Math.min(255, Math.abs(red1 - red2) * valueScale);
    int green = Math.min(255, Math.abs(green1 - green2) * valueScale);
    int blue = Math.min(255, Math.abs(blue1 - blue2) * valueScale);

    int rgb = (alpha << 24) | (red << 16) | (green << 8) | blue;
    return rgb;
  }
}
