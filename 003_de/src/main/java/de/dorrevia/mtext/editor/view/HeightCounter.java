package de.dorrevia.mtext.editor.view;

/**
 * Hilfsklasse zum Zaehlen und Messen von Seitenhoehen bei der Gestaltung.
 */
public class HeightCounter 
{
  /**
   * Starts with the first section's inset already in the page top and no break flagged, so the
   * first section keeps its inset until a page break or nextSection.
   */
  public HeightCounter(int topInset, int requiredHeight, int physicalPageHeight, int footerHeight)
  {
    mCurrentPageTop = topInset;  
    mAbsCurrentPageTop = 0;  
    mAbsPageHeight = 0;  
    mTopInset = topInset;
    mPageStartTopInset = mTopInset;
    mSectionRequiredPageHeight = requiredHeight;
    mRequiredPageHeight = mSectionRequiredPageHeight;
    mPhysicalPageHeight = physicalPageHeight;
    mSectionProducedPageBreak = false;
    mNumberOfSectionsProducedAfterPageBreak = 0;
    mLastHeaderHeight = 0;
    mFooterHeight = footerHeight;
  }
  
  public HeightCounter( HeightCounter other )
  {
    copyFrom( other );
  }
  
  public void breakPage( int topInset, int breakHeight, int nextPageHeight, int nextPhysicalPageHeight, int footerHeight )
  {
    mCurrentPageTop += mPageHeight + breakHeight + topInset;
    // Reads the old page's values before the lines below reset them; e.g. earlier sections 300,
    // tallest column 200, break 50, start inset 20, headers 30 advance the absolute top by 600.
    mAbsCurrentPageTop += mAbsPageHeight + mPageHeight + breakHeight + mPageStartTopInset + mLastHeaderHeight;
    mTopInset = topInset;
    mPageStartTopInset = mTopInset;
    mColumnHeight = 0;
    mAbsPageHeight = 0;
    mPageHeight = 0;
    mPageSumHeight = 0;
    mRebalancingHeight = 0;
    mSectionRequiredPageHeight = nextPageHeight;
    mRequiredPageHeight = mSectionRequiredPageHeight;
    mPhysicalPageHeight = nextPhysicalPageHeight;
    // With the flag set and the section count at zero, the next nextSection places its section at
    // page top 0, dropping its inset.
    mSectionProducedPageBreak = true;
    mNumberOfSectionsProducedAfterPageBreak = 0;
    mLastHeaderHeight = 0;
    mPageHasText = false;
    mFooterHeight = footerHeight;
    mHadNonBindedRow = false;
    mFootnotesHeight = 0;
  }
  
  /**
   * The inset is suppressed after a page break and for every further section until the next break.
   */
  private int calculateCurrentTopInset()
  {
    int result = mSectionProducedPageBreak ? 0 : mTopInset;
    result = mNumberOfSectionsProducedAfterPageBreak > 0 ? 0 : result;
    return result;
  }
  
  public void nextSection( int newTopInset )
  {
    // Remaining height shrinks by the finished section's tallest column, e.g. 1000 - 250 leaves
    // 750.
    mSectionRequiredPageHeight -= mPageHeight;
    mRequiredPageHeight = mSectionRequiredPageHeight;
    // Must run before the inset and flags below change, since it reads the state of the section
    // just finished.
    mCurrentPageTop = calculateCurrentTopInset();
    mTopInset = newTopInset;
    mColumnHeight = 0;
    mRebalancingHeight = 0;
    // Accumulate before the section height is cleared on the next line.
    mAbsPageHeight += mPageHeight;
    mPageHeight = 0;
    mPageSumHeight = 0;
    mOverlayedBottom = 0;
    mSectionProducedPageBreak = false;
    mNumberOfSectionsProducedAfterPageBreak++;
  }
  
  public void breakColumn( boolean manualBreak )
  {
    // Only manual breaks record the tallest column including footnotes; restartLastPage later
    // keeps the limit at least this high.
    if( manualBreak )
      mRebalancingHeight = (mColumnHeight+mFootnotesHeight) > mRebalancingHeight ? mColumnHeight+mFootnotesHeight : mRebalancingHeight;
    mFootnotesHeight = 0;  
    mColumnHeight = 0;
  }
  
  /**
   * Headers move the page top and shrink the remaining height but are not content; other values
   * grow the column, and only positive values mark the page as having text.
   */
  void add( int value, boolean isHeader )
  {
    if (isHeader)
    {
      mCurrentPageTop += value;
      mLastHeaderHeight += value;
      mSectionRequiredPageHeight -= value;
      mRequiredPageHeight = mSectionRequiredPageHeight;
    }
    else
    {
      mColumnHeight += value;
      mPageSumHeight += value;  
      if( mColumnHeight > mPageHeight )
        mPageHeight = mColumnHeight;
      mPageHasText |= (value > 0);
    }
  }
  
  void addOverlay( int bottom )
  {
    if( bottom > mOverlayedBottom )
      mOverlayedBottom = bottom;
  }
  
  public int current()
  { 
    return mCurrentPageTop + mColumnHeight;
  }
  
  public int columnHeight()
  {
    return mColumnHeight;
  }
  
  /**
   * Diese Methode schaut ob {@code newHeight} auf den Rest der Seite passt. 
   * Ist {@code treatFirstBlockOnPageSpecial} gesetzt, passt alles auf eine Seite, die noch keinen Inhalt hat.
   * 
   * @param newHeight benoetigte Hoehe
   * @param treatFirstBlockOnPageSpecial Sonderbehandlung fuer den ersten Block auf der Seite
   * @return true, wenn {@code newHeight} nicht auf Seite passt
   */
  public boolean hasNoSpaceFor( int newHeight, boolean treatFirstBlockOnPageSpecial ) 
  { 
    // auf einer Seite ohne Inhalt passt der erste Block immer
    if( treatFirstBlockOnPageSpecial && !isPageHasText())
    {
      return false;
    }
      
    if (newHeight == 0)
    {
      // newHeight 0 passt immer
      return false;
    }
    // Footnotes count against the space, and the limit is mRequiredPageHeight, which
    // addRequiredHeight can raise; e.g. column 600 + footnotes 50 + 400 exceeds 1000, so there is
    // no space.
    if( mColumnHeight + mFootnotesHeight + newHeight > mRequiredPageHeight )    
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  boolean isEmptyPage()
  {
    return ! mPageHasText;
  }

  /**
   * Gibt die Hoehe zurueck, die auf der physikalischen Seite noch uebrig bleibt.
   * 
   * @param lastObjectOnPage ob ueberlagernde Objekte mitgerechnet werden
   * @return verbleibende Hoehe, nie negativ
   */
  public int remainingOnPage( boolean lastObjectOnPage )
  {
    // mCurrentPageTop cancels out unless an overlay reaches lower; e.g. earlier sections 300, top
    // 40, tallest column 200, inset 20, headers 30 use 550, leaving 450 of 1000.
    final int requiredPageHeight = 
      mAbsPageHeight + requiredHeight( lastObjectOnPage ) -
      mCurrentPageTop + mPageStartTopInset + mLastHeaderHeight;
    
    return Math.max( mPhysicalPageHeight - requiredPageHeight, 0 );
  } 
  
  public int pageBottom()
  {
    return mCurrentPageTop + mPageHeight;
  }
  
  int pageSumHeight()
  {
    return mPageSumHeight + mFootnotesHeight;
  }

  
  void restartLastPage( int requiredPageHeight )
  {
    // The restart limit never drops below the tallest manually broken column, so rebalancing
    // cannot shorten those columns.
    mRequiredPageHeight = (mRebalancingHeight > requiredPageHeight) ? mRebalancingHeight : requiredPageHeight;
    mColumnHeight = 0;
    mPageHeight = 0;
    mPageSumHeight = 0;
    mFootnotesHeight = 0;
    mPageHasText = false;
    mHadNonBindedRow = false;
  }
  
  int requiredHeight( boolean lastBlockOnPage )
  {
    // For the last block, overlays ending below the content extend the required height.
    return lastBlockOnPage ? 
        Math.max( mOverlayedBottom, mCurrentPageTop + mPageHeight ) :
        mCurrentPageTop + mPageHeight;
  }
  
  /**
   * Gibt die Seitenhoehe zurueck, also die groesste Spaltenhoehe im aktuellen Abschnitt.
   * 
   * Die vom Header belegte Hoehe ist in diesem Wert nicht enthalten.
   */
  int pageHeight()
  {
    return mPageHeight;
  }
  
  int overlayedBottom()
  {
    return mOverlayedBottom;
  }
  
  void copyFrom( HeightCounter other )
  {
    mColumnHeight = other.mColumnHeight;
    mCurrentPageTop = other.mCurrentPageTop;
    mNumberOfSectionsProducedAfterPageBreak = other.mNumberOfSectionsProducedAfterPageBreak;
    mOverlayedBottom = other.mOverlayedBottom;
    mPageHeight = other.mPageHeight;
    mPageSumHeight = other.mPageSumHeight;
    mPhysicalPageHeight = other.mPhysicalPageHeight;
    mRequiredPageHeight = other.mRequiredPageHeight;
    mSectionProducedPageBreak = other.mSectionProducedPageBreak;
    mSectionRequiredPageHeight = other.mSectionRequiredPageHeight;
    mTopInset = other.mTopInset;
    mPageStartTopInset = other.mPageStartTopInset;
    mAbsCurrentPageTop = other.mAbsCurrentPageTop;
    mAbsPageHeight = other.mAbsPageHeight;
    mRebalancingHeight = other.mRebalancingHeight;
    mLastHeaderHeight = other.mLastHeaderHeight;
    mPageHasText = other.mPageHasText;
    mFooterHeight = other.mFooterHeight;
    mHadNonBindedRow = other.mHadNonBindedRow;
    mOnlyTableHeaderRowOnPage = other.mOnlyTableHeaderRowOnPage;
    mFootnotesHeight = other.mFootnotesHeight;
  }

  public int getTopInset()
  {
    return mTopInset;
  }

  boolean isPageHasText()
  {
    return mPageHasText;
  }

  void setPageHasText( boolean pageHasText )
  {
    mPageHasText = pageHasText;
  }

  
  /**
   * @return die absolute Position oben auf der aktuellen Seite.
   * Die Position wird unabhaengig von den unterschiedlichen Seitenhoehen berechnet.
   */
  public int getAbsCurrentPageTop()
  {
    return mAbsCurrentPageTop;
  }

  public void updatePageHeight(int newPageHeight)
  {
    // Example: page 1000, earlier sections 300 and headers 30 leave 670 for this section.
    mSectionRequiredPageHeight = newPageHeight - mAbsPageHeight - mLastHeaderHeight;
    mRequiredPageHeight = mSectionRequiredPageHeight;
  }

  public int getSectionRelativePageTop() 
  {
    return mCurrentPageTop - mLastHeaderHeight;
  }

  public int getCurrentPositionOnPage()
  {
    // Counts earlier sections, this section's tallest column and headers, but no insets.
    final int result = mAbsPageHeight + mPageHeight + mLastHeaderHeight;
    return result;
  }

  public boolean isSectionProducedPageBreak()
  {
    return mSectionProducedPageBreak;
  }

  public int getSectionRequiredPageHeight()
  {
    return mSectionRequiredPageHeight;
  }

  public void addRequiredHeight(int heightIncrease) 
  {
    // Only the working limit grows; nextSection, updatePageHeight, a header add or breakPage
    // overwrite it from the section value.
    mRequiredPageHeight += heightIncrease;
  }
  
  /**
   * Diese Funktion fuegt einen hoehenwert hinzu der immer auf der Seite sichtbar gemacht wird.
   * Die uebergebene Hoehe muss nicht reell sein, sondern gibt nur an wieviel Platz auf der Seite beansprucht wird.
   * Wenn der Hoehenwert nicht komplett auf der Seite unterzubringen ist, 
   *  wird nur bis zur benoetigten Seitenhoehe aufgefuellt.
   * 
   * @param value hinzuzufuegende Hoehe
   */
  public void addUpToRequiredPageHeight(int value) 
  {
    // Passes false, so an empty page gets no first-block exemption; on overflow the column is
    // filled only up to the limit, e.g. limit 1000, column 900, value 300 adds 100, with footnotes
    // not subtracted.
    if( value > 0 && hasNoSpaceFor( value, false ))
      add( mRequiredPageHeight - mColumnHeight, false);
    else 
      add( value, false);
  }

  public int getLastHeaderHeight()
  {
    return mLastHeaderHeight;
  }

  public int getFooterHeight()
  {
    return mFooterHeight;
  }

  public void setPhysicalPageHeight(int physicalPageHeight)
  {
    mPhysicalPageHeight = physicalPageHeight;
  }

  public void resetTopInset(int topInset)
  {
    // Only before any content; the page top moves by the inset difference, e.g. 20 to 50 shifts it
    // by 30.
    if( isEmptyPage())
    {
      // update top of possible page
      mCurrentPageTop += topInset - mTopInset;
      mTopInset = topInset;
      mPageStartTopInset = topInset;
    }
  }

  public boolean hadNonBindedRow()
  {
    return mHadNonBindedRow;
  }

  public void setHadNonBindedRow(boolean hadNonBindedRow)
  {
    mHadNonBindedRow = hadNonBindedRow;
  }

  public boolean isOnlyTableHeaderRowOnPage()
  {
    return mOnlyTableHeaderRowOnPage;
  }

  public void setOnlyTableHeaderRowOnPage(boolean onlyTableHeaderRowOnPage)
  {
    mOnlyTableHeaderRowOnPage = onlyTableHeaderRowOnPage;
  }
  
  public void addFootnote( int height )
  {
    mFootnotesHeight += height;
  }

  public int getFootnotesHeight()
  {
    return mFootnotesHeight;
  }

  public void setFootnotesHeight( int height )
  {
    mFootnotesHeight = height;
  }

  
  
  private int mCurrentPageTop;
  private int mColumnHeight;
  /** Top-Inset zu Beginn der aktuellen Seite */
  private int mPageStartTopInset;
  /** absolute Position oben auf der aktuellen Seite */
  private int mAbsCurrentPageTop;
  /** Hoehe der vorherigen Abschnitte auf der Seite. Wird bei Seitenumbruch zurueckgesetzt. */
  private int mAbsPageHeight;
  /** Seitenhoehen-Rest */
  private int mRequiredPageHeight;
  /** Seitenhoehen-Rest bis zum naechsten Umbruch */
  private int mSectionRequiredPageHeight;
  /** groesste Spaltenhoehe im aktuellen Abschnitt */
  private int mPageHeight;  
  /** Summe der Hoehen aller Spalten im aktuellen Abschnitt */
  private int mPageSumHeight;
  /** Unterster Rand ueberlagernder Objekte */
  private int mOverlayedBottom;
  /** Physikalische Seitenhoehe ohne margin insets nur Papier */
  private int mPhysicalPageHeight;
  /** oberer Abstand des aktuellen Abschnitts */
  private int mTopInset;
  /** war der vorherige Abschnitt mit SEITENUMBRUCH ? */
  private boolean mSectionProducedPageBreak = true;
  /** Anzahl der Abschnitte die nach einem Seitenumbruch gekommen sind 
   * (ohne einen weiteren Seitenumbruch dazwischen).
   * wird benutzt um topInset vom aktuellen abschnitt zu unterdruecken. */
  private int mNumberOfSectionsProducedAfterPageBreak = 0;
  /** groesste Spaltenhoehe (inkl. Footnotes) bei manuellen Spaltenumbruechen */
  private int mRebalancingHeight;
  /** Hoehe der Header auf der aktuellen Seite */ 
  private int mLastHeaderHeight;
  /** hat die aktuelle Seite Inhalt? Header zaehlen nicht als Inhalt */
  private boolean mPageHasText;
  /** steht nur die Kopfzeile einer Tabelle auf der Seite */ 
  private boolean mOnlyTableHeaderRowOnPage;
  /** Hoehe der Footnotes die auf der Seite erwartet werden */
  private int mFootnotesHeight;
  
  /**
   * Zeigt an, ob auf der Seite schon eine nicht gebundene Tabellenzeile registriert wurde.
   */
  private boolean mHadNonBindedRow;
  /**
   * Hoehe des Footers der aktuellen Seite.
   * */
  private int mFooterHeight;

}
