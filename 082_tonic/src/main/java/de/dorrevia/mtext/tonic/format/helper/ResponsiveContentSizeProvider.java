package de.dorrevia.mtext.tonic.format.helper;

public interface ResponsiveContentSizeProvider {

  int provideContentWidth();

  /**
   * The content width in 1/1000 point, the unit used by the conversions below.
   */
  double provideContentWidthMpt();

  /**
   * Converts a pixel length into a 1/1000 point length.
   *
   * @param px a pixel length
   * @return a 1/1000 point length
   */
  double providePxToMptConversion(double px);

  /**
   * An inverse of the {@link #providePxToMptConversion(double)}. It converts a 1/1000 point length into a pixel
   * length.
   *
   * @param mpt a 1/1000 point length
   * @return a pixel length
   */
  double provideMptToPxConversion(double mpt);
}
