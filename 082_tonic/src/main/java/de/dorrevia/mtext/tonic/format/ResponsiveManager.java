/*
 * Gathers views that may take part in responsive filling, keeping each only once, and reports
 * whether a responsive layout has been resolved.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.format.helper.PageLayoutProvider;
import de.dorrevia.mtext.tonic.view.ParentedView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that keeps track of responsive features.
 */
public class ResponsiveManager {

  /** List of potential responsive views. */
  private List<ParentedView> mResponsiveFillViewsList = new ArrayList<ParentedView>();
  private PageLayoutProvider mLayoutProvider;


  /** Add a potential responsive view. */
  public void addResponsiveFillView(ParentedView view) {
    // The contains check uses equals in a linear scan, so adding the same view again is ignored.
    if (!mResponsiveFillViewsList.contains(view)) {
      mResponsiveFillViewsList.add(view);
    }
  }

  public List<ParentedView> getResponsiveFillViews() {
    return mResponsiveFillViewsList;
  }

  public int getRegionWidth() {
    // not implemented, always 0
    return 0;
  }

  public boolean isResponsiveLayoutSet() {
    // Stays false until setLayoutProvider has supplied a provider, and after that while the
    // provider has no resolved layout.
    if (mLayoutProvider != null) {
      return mLayoutProvider.getResolvedResponsiveLayout() != null;
    }
    return false;
  }

  public void setLayoutProvider(PageLayoutProvider layoutProvider) {
    mLayoutProvider = layoutProvider;
  }
}
