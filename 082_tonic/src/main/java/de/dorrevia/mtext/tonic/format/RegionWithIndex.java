/*
 * Immutable holder that pairs a region with an integer index and an artificial flag, all fixed
 * when the object is built.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;

public class RegionWithIndex {
  private final Region mRegion;
  private final int mIndex;
  private final boolean mArtificial;

  public RegionWithIndex(Region region, int index, boolean artificial) {
    mRegion = region;
    mIndex = index;
    mArtificial = artificial;
  }

  public Region getRegion() {
    return mRegion;
  }

  public int getIndex() {
    return mIndex;
  }

  public boolean isArtificial() {
    return mArtificial;
  }
}
