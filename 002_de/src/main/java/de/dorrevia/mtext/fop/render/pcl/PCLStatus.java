package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.fop.render.DocumentStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * status information for PCL printer
 */
public class PCLStatus extends DocumentStatus
{
  /**
   * Numeric PCL selector values returned by the translate methods.
   */
  private static final Integer PCL_SIMPLEX = 0;
  private static final Integer PCL_DUPLEX_LONG_EDGE = 1;
  private static final Integer PCL_DUPLEX_SHORT_EDGE = 2;

  private static final Integer PCL_NEXT_SIDE = 0;
  private static final Integer PCL_FRONT_SIDE = 1;
  private static final Integer PCL_BACK_SIDE = 2;

  private static final Log log = LogFactory.getLog(PCLStatus.class);

  public PCLStatus(IFDocumentHandler handler)
  {
    super(handler);
  }

  public Integer translateDuplexMode(DuplexMode duplexMode)
  {
    if (duplexMode == null)
    {
      return null;
    }
    // A null mode gives null. Semi-duplex modes map to the same value as their duplex
    // counterparts. Unknown modes are logged and give null.
    switch (duplexMode)
    {
    case DUPLEX_LONG_EDGE:
    case SEMI_DUPLEX_LONG_EDGE:
      return PCL_DUPLEX_LONG_EDGE;

    case DUPLEX_SHORT_EDGE:
    case SEMI_DUPLEX_SHORT_EDGE:
      return PCL_DUPLEX_SHORT_EDGE;

    case SIMPLEX:
      return PCL_SIMPLEX;

    default:
      log.warn("Unknown duplex mode '" + duplexMode + "' - discarding");
      return null;
    }
  }

  @Override
  protected int getMaxNumberOfCopies()
  {
    return 32767;
  }

  public Integer translatePageSide(PageSide pageSide)
  {
    if (pageSide == null)
    {
      return null;
    }
    // A null side gives null; unknown sides are logged and give null.
    switch (pageSide)
    {
    case FRONT:
      return PCL_FRONT_SIDE;

    case BACK:
      return PCL_BACK_SIDE;

    case NEXT:
      return PCL_NEXT_SIDE;

    default:
      log.warn("Unknown page side '" + pageSide + "' - discarding");
      return null;
    }
  }

  /** @return the current page size as PCL selector */
  public Integer getPageSizeSelector()
  {
    return mPageSizeSelector;
  }

  /**
   * sets the current page size
   * 
   * @param pageSizeSelector
   *          - the page size as PCL selector
   * @return this
   * 
   * @see "PCL reference guide for details"
   */
  public PCLStatus setPageSizeSelector(Integer pageSizeSelector)
  {
    log.trace("setPageSizeSelector " + pageSizeSelector);
    mPageSizeSelector = pageSizeSelector;
    return this;
  }

  /** issues a form feed -> generate a page ejection */
  public void formFeed()
  {
    // A page ejection is expressed as a request for the next side, not as a separate flag.
    setPageSide(PageSide.NEXT);
  }

  @Override
  public boolean equals(Object other)
  {
    if (!super.equals(other))
    {
      return false;
    }
    PCLStatus second = (PCLStatus) other;
    // The page size is compared in addition to the fields checked by the base class.
    if (!checkEqual(getPageSizeSelector(), second.getPageSizeSelector()))
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append(super.toString());
    result.append(" pageSize=" + getPageSizeSelector());
    return result.toString();
  }

  /**
   * checks whether status has changed or not
   * 
   * @param newStatus
   *          - the new status to be compared with this instance
   * @return true: status has changed, false: status has not changed
   */
  public boolean statusChanged(PCLStatus newStatus)
  {
    // A null new status counts as unchanged. The page size is checked first, then the base fields.
    if (null == newStatus)
    {
      return false;
    }
    if (checkChanged(getPageSizeSelector(), newStatus.getPageSizeSelector()))
    {
      return true;
    }
    return statusChanged((DocumentStatus) newStatus);
  }

  private Integer mPageSizeSelector = null;
}
