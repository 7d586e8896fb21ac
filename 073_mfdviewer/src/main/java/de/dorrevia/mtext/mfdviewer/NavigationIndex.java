/*
 * Maps page numbers to the areas drawn on them, so a point on a page can be traced back to the
 * record drawn there. Records keep the order in which they were added.
 */
package de.dorrevia.mtext.mfdviewer;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NavigationIndex {
  private Map<Integer, List<NavigationRecord>> mIndex;

  public NavigationIndex() {
    mIndex = new HashMap<Integer, List<NavigationRecord>>();
  }

  /**
   * The page's list is created with the first record for that page. Duplicate records are kept.
   */
  public void add(int pageNum, NavigationRecord navigationRecord) {
    List<NavigationRecord> page = mIndex.get(pageNum);
    if (page == null) {
      List<NavigationRecord> temp = new ArrayList<NavigationRecord>();
      temp.add(navigationRecord);
      mIndex.put(pageNum, temp);
    } else
      page.add(navigationRecord);
  }

  /**
   * Returns the first-added record whose rectangle contains the point, so where areas overlap the
   * earlier one wins. Returns null when the page has no records or none contains the point.
   */
  public NavigationRecord getNavigationRecord(int pageNum, Point point) {
    NavigationRecord navigationRecord;
    List<NavigationRecord> page = mIndex.get(pageNum);
    if (page != null) {
      Iterator<NavigationRecord> iterator = page.iterator();
      while (iterator.hasNext()) {
        navigationRecord = iterator.next();
        if (navigationRecord.getRectangle().contains(point))
          return navigationRecord;
      }
    }
    return null;
  }

}
