package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.AbstractTableHeaderFooterInstance;
import de.dorrevia.mtext.editor.model.PageFooterInstance;
import de.dorrevia.mtext.editor.model.PageHeaderInstance;
import de.dorrevia.mtext.editor.model.WatermarkInstance;

/**
 * An object of this class is returned by methods of the interface {@link PageBreakListener} before and
 * after page breaks to express which {@link PageHeaderInstance}s, {@link PageFooterInstance}s, {@link AbstractTableHeaderFooterInstance}s and
 * {@link WatermarkInstance} will be used.
 */
public class PageBreakResult
{

   /**
    * Every entry may be null, which means there is no such instance for the result page. All
    * setters accept null as well.
    */
   private PageHeaderInstance mPageHeaderInstance;

   private PageFooterInstance mPageFooterInstance;

   private WatermarkInstance mWatermarkInstance;

   /**
    * The table header and footer share one type. Swapped constructor arguments therefore still
    * compile, so keep header before footer.
    */
   private AbstractTableHeaderFooterInstance mTableHeaderInstance;

   private AbstractTableHeaderFooterInstance mTableFooterInstance;

   /**
    * Creates a new instance of the <code>PageBreakResult</code> holding the given instances.
    *
    * @param pageHeaderInstance
    *           the page header instance
    * @param pageFooterInstance
    *           the page footer instance
    * @param watermarkInstance
    *           the watermarkInstance
    * @param tableHeaderInstance
    *           the table header instance
    * @param tableFooterInstance
    *           the table footer instance
    */
   public PageBreakResult(PageHeaderInstance pageHeaderInstance, PageFooterInstance pageFooterInstance,
         WatermarkInstance watermarkInstance, AbstractTableHeaderFooterInstance tableHeaderInstance,
         AbstractTableHeaderFooterInstance tableFooterInstance)
   {
      // Arguments are stored as given, without checks. The parameter order follows the HeaderType
      // order: header, footer, watermark, table header, table footer.
      mPageHeaderInstance = pageHeaderInstance;
      mPageFooterInstance = pageFooterInstance;
      mWatermarkInstance = watermarkInstance;
      mTableHeaderInstance = tableHeaderInstance;
      mTableFooterInstance = tableFooterInstance;
   }

   /**
    * Returns the page header for the result page.
    *
    * @return a {@link PageHeaderInstance} or <code>null</code>
    */
   public PageHeaderInstance getPageHeaderInstance()
   {
      return mPageHeaderInstance;
   }

   /**
    * Sets the new page header for the result page.
    *
    * @param pageHeaderInstance
    *           the {@link PageHeaderInstance} to use on the result page, or <code>null</code>
    * @see #getPageHeaderInstance()
    */
   public void setPageHeaderInstance(PageHeaderInstance pageHeaderInstance)
   {
      // The result stays mutable after construction, so a holder can replace single entries
      // without building a new result.
      mPageHeaderInstance = pageHeaderInstance;
   }

   /**
    * Returns the watermark instance for the result page.
    *
    * @return a {@link WatermarkInstance} or <code>null</code>
    */
   public WatermarkInstance getWatermarkInstance()
   {
      return mWatermarkInstance;
   }

   /**
    * Sets the new watermark for the result page.
    *
    * @param watermarkInstance
    *           the {@link WatermarkInstance} to use on the result page, or <code>null</code>
    * @see #getWatermarkInstance()
    */
   public void setWatermarkInstance(WatermarkInstance watermarkInstance)
   {
      mWatermarkInstance = watermarkInstance;
   }

   /**
    * Returns the table header instance for the result page.
    *
    * @return the table header instance or <code>null</code>
    */
   public AbstractTableHeaderFooterInstance getTableHeaderInstance()
   {
      return mTableHeaderInstance;
   }

   /**
    * Sets the new table header instance for the result page.
    *
    * @param tableHeaderInstance
    *           the table header instance to use on the result page, or <code>null</code>
    * @see #getTableHeaderInstance()
    */
   public void setTableHeaderInstance(AbstractTableHeaderFooterInstance tableHeaderInstance)
   {
      mTableHeaderInstance = tableHeaderInstance;
   }

   /**
    * Returns the page footer for this result page.
    *
    * @return a {@link PageFooterInstance} or <code>null</code>
    */
   public PageFooterInstance getPageFooterInstance()
   {
      return mPageFooterInstance;
   }

   /**
    * Sets the new page footer for the result page.
    *
    * @param pageFooterInstance
    *           the {@link PageFooterInstance} to use on the result page, or <code>null</code>
    * @see #getPageFooterInstance()
    */
   public void setPageFooterInstance(PageFooterInstance pageFooterInstance)
   {
      mPageFooterInstance = pageFooterInstance;
   }

   /**
    * Returns the table footer instance for this result page.
    *
    * @return the table footer instance or <code>null</code>
    */
   public AbstractTableHeaderFooterInstance getTableFooterInstance()
   {
      return mTableFooterInstance;
   }

   /**
    * Sets the new table footer instance for the result page.
    *
    * @param tableFooterInstance
    *           the table footer instance to use on the result page, or <code>null</code>
    * @see #getTableFooterInstance()
    */
   public void setTableFooterInstance(AbstractTableHeaderFooterInstance tableFooterInstance)
   {
      mTableFooterInstance = tableFooterInstance;
   }
}
