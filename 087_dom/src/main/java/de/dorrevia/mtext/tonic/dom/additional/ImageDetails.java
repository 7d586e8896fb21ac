/*
 * Pairs an image's metadata with a page number, both stored exactly as passed, including null, and
 * fixed after construction.
 */
package de.dorrevia.mtext.tonic.dom.additional;

public class ImageDetails {

  private final ImageMetadata mDimensions;
  private final Integer mPageNumber;

  public ImageDetails(ImageMetadata dimensions, Integer pageNumber) {
    mDimensions = dimensions;
    mPageNumber = pageNumber;
  }

  public ImageMetadata getDimensions() {
    return mDimensions;
  }

  public Integer getPageNumber() {
    return mPageNumber;
  }
}
