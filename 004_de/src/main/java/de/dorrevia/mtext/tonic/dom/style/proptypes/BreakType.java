/*
 * Lists break kinds, each ranking itself through importance(). The ranks are NONE 0, COLUMN 1,
 * PAGE 2, PAGE_FORCED 3, PAGE_FRONT 4 and PAGE_BACK 5, which is not the declaration order.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum BreakType {

  NONE {

    public int importance() {
      return 0;
    }

  },

  PAGE {

    public int importance() {
      return 2;
    }

  },
  PAGE_FORCED {

    public int importance() {
      return 3;
    }

  },
  COLUMN {

    public int importance() {
      return 1;
    }

  },
  PAGE_FRONT {

    public int importance() {
      return 4;
    }

  },
  PAGE_BACK {

    public int importance() {
      return 5;
    }

  };

  // === methods =============================================================
  public boolean isPageBreak() {
    // PAGE_FRONT and PAGE_BACK rank higher than either page type, yet return false here.
    return this == PAGE || this == PAGE_FORCED;
  }

  public abstract int importance();

}
