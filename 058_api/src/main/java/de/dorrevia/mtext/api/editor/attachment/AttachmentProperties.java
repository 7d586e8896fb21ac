package de.dorrevia.mtext.api.editor.attachment;

import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.io.InputStream;

/**
 * Contains the properties of an attachment and it associated content.
 */
public interface AttachmentProperties
{
   /**
    * Returns the originally stored content as a stream or a null if no content was provided. The stream should always
    * be closed by the implementor after he is done reading the content.
    */
   public InputStream getOriginalContent()
      throws OperationFailedException;

   /**
    * Sets a new content provider whose content is returned when calling getNewContent().
    */
   public void setNewContent(AttachmentContentProvider contentProvider);

   /**
    * Returns a stream with the current document bytes. The stream needs to be closed by the caller.
    */
   public InputStream getNewContent()
      throws OperationFailedException;

   /**
    * Returns the name of the attachment + extension. If the editor supports different file types (e.g. PDF/Word), this
    * name extension might be part of the name and can serve as a hint in discovering the original file type.
    */
   public String getName();

   /**
    * Sets the name of the attachment + extension. If the editor supports different file types (e.g. PDF/Word), this
    * name extension is part of the name and serves as a hint in discovering the original file type.
    */
   public void setName(String name);

   /**
    * Returns the service provider ID of the service that created the attachment.
    */
   public String getServiceProviderId();

   /**
    * Whether the page header needs to be printed on this attachment.
    *
    * @return True if the header shall be printed on this attachment page.
    */
   public boolean isPrintHeader();

   /**
    * Sets whether the page header needs to be printed on this attachment.
    */
   public void setPrintHeader(boolean printHeader);

   /**
    * Whether the page footer needs to be printed on this attachment.
    *
    * @return True if the footer shall be printed on this attachment page.
    */
   public boolean isPrintFooter();

   /**
    * Sets whether the page footer needs to be printed on this attachment.
    */
   public void setPrintFooter(boolean printFooter);

   /**
    * Sets a value custom property (e.g. a configuration).
    */
   public void setCustomProperty(String key, Object value);

   /**
    * Returns a custom property. Returns null if a key does not exist.
    */
   public Object getCustomProperty(String key);

   /**
    * Sets the position of the attachment from left.
    *
    * @param leftOffset The new left offset: a value in range [0,..], or a null for the service to decide.
    */
   public void setLeftOffset(Integer leftOffset);

   /**
    * Returns the left offset or null if it was not set.
    */
   public Integer getLeftOffset();

   /**
    * Sets the position of the attachment from top.
    *
    * @param topOffset The new top offset: a value in range [0,..], or a null for the service to decide.
    */
   public void setTopOffset(Integer topOffset);

   /**
    * Returns the top offset or null if it was not set.
    */
   public Integer getTopOffset();

   /**
    * Sets the page width to use.
    *
    * @param pageWidth The new page width: a value in range [0,..], or a null for the service to decide.
    */
   public void setPageWidth(Integer pageWidth);

   /**
    * Returns the page width to be used or null if it was not set.
    */
   public Integer getPageWidth();

   /**
    * Sets the page height to use.
    *
    * @param pageHeight The new page height: a value in range [0,..], or a null for the service to decide.
    */
   public void setPageHeight(Integer pageHeight);

   /**
    * Returns the page height to be used or null if it was not set.
    */
   public Integer getPageHeight();

   /**
    * Determines whether the attachment should use the original page height and width.
    */
   public boolean isUseAttachmentPageSize();

   /**
    * Sets whether the attachment shall use the original page height and width.
    */
   public void setUseAttachmentPageSize(boolean usePageSize);

   /**
    * Returns the page ranges of the attachment or null if no ranges were defined.
    */
   public PageRange[] getPageRanges();

   /**
    * Sets the page ranges to be used.
    */
   public void setPageRanges(PageRange[] pageRanges);

   /**
    * Adds an additional page ranges to be used.
    */
   public void addPageRange(PageRange pageRange);

   /**
    * Removes a page ranges.
    */
   public void removePageRange(PageRange pageRange);

   /**
    * Adds an additional page index to be used.
    */
   public void addPage(int pageIndex);

   /**
    * Removes a page index.
    */
   public void removePage(int pageIndex);

   /**
    * Returns true if a page is included in the page ranges or false if not included.
    */
   public boolean isPageIncluded(int pageIndex);

   /**
    * Resets all page ranges so that all attachment pages are included.
    */
   public void resetPageRanges();

   /**
    * Sets the duplex mode.
    *
    * @param mode The new duplex mode.
    */
   public void setDuplexMode(DuplexMode mode);

   /**
    * Returns the duplex mode.
    */
   public DuplexMode getDuplexMode();

   /**
    * Sets the page number starting value for this document.
    *
    * @param pageNumberStart The new page start number: a value in range [0,..], or a null for the service to decide. If
    *        set to 1, the page numbering will start with 1.
    */
   public void setPageNumberStart(Integer pageNumberStart);

   /**
    * Returns the new page number start value or null.
    */
   public Integer getPageNumberStart();

   /**
    * Sets the page header to be used.
    */
   public void setHeader(String header);

   /**
    * @return the page header to be used or null if the no header shall be printed on the attachment.
    */
   public String getHeader();

   /**
    * Sets the page footer to be used.
    */
   public void setFooter(String footer);

   /**
    * @return the page footer to be used or null if the no footer shall be printed on the attachment.
    */
   public String getFooter();

   /**
    * Sets whether only the last page of the attachment shall have a footer.
    */
   public void setFooterOnLastPage(Boolean lastPage);

   /**
    * Returns whether the footer shall only be printed on the last page.
    */
   public Boolean getFooterOnLastPage();

   /**
    * Sets whether the page shall be ended on the attachment start page.
    */
   public void setBreakAfter(Boolean pageBreak);

   /**
    * Returns whether the page shall be ended on the attachment start page.
    */
   public Boolean getBreakAfter();

   /**
    * Sets the parameters for a layout to be used when printing on a page of occurrence.
    *
    * @param occurrence The page occurrence for which this layout shall be used.
    * @param layoutName The name of the layout to be used on print.
    */
   public void addLayout(LayoutOccurrence occurrence, String layoutName);

   /**
    * Removes the parameters for a layout to be used when printing on a page of occurrence.
    *
    * @param occurrence The occurrence which shall be removed.
    */
   public void removeLayout(LayoutOccurrence occurrence);

   /**
    * Sets the layout parameters to be used for printing the attachment.
    */
   public void setLayouts(Layout[] layoutParameters);

   /**
    * Returns the layout parameters or null if they were not set.
    */
   public Layout[] getLayouts();

   /**
    * Sets the parameters for a layout for an empty back page and a page of occurrence.
    *
    * @param occurrence The page occurrence for which this layout shall be used.
    * @param layoutName The name of the layout to be used on print.
    */
   public void addEmptyBackPageLayout(LayoutOccurrence occurrence, String layoutName);

   /**
    * Removes the parameters for a layout to be used for an empty back page a page of occurrence.
    *
    * @param occurrence The occurrence which shall be removed.
    */
   public void removeEmptyBackPageLayout(LayoutOccurrence occurrence);

   /**
    * Sets the layouts to be used for printing on an empty backside of an attachment.
    */
   public void setEmptyBackPageLayouts(Layout[] emptyBackPageLayouts);

   /**
    * Returns the layouts for printing on an empty backside of an attachment or null.
    */
   public Layout[] getEmptyBackPageLayouts();

   /**
    * Sets the watermark to be used.
    */
   public void setWatermark(Watermark watermark);

   /**
    * Returns the watermark to be used or null if it was not set.
    */
   public Watermark getWatermark();

   /**
    * Sets the paper source to use.
    *
    * @param paperSource The paper source to use, or a null for the service to decide.
    */
   public void setPaperSource(String paperSource);

   /**
    * Returns the paper source to use or null.
    */
   public String getPaperSource();

   /**
    * Sets the output tray to be used.
    */
   public void setOutputTray(String outputTray);

   /**
    * Returns the output tray to be used or null if it was not set.
    */
   public String getOutputTray();

   /**
    * Sets the page side to be used or null.
    */
   public void setPageSide(PageSide pageSide);

   /**
    * Returns the page side to be used or null.
    */
   public PageSide getPageSide();

   /**
    * Sets the mediumMap to be used or null.
    */
   public void setMediumMap(String mediumMap);

   /**
    * Returns the mediumMap to be used or null.
    */
   public String getMediumMap();
}
