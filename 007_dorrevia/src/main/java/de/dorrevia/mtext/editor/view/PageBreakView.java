package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.PageNumberProvider;

import java.awt.Point;

/**
 * A view for a page break.
 */
public class PageBreakView extends FormattedView implements Renderable
{

   /**
    * This is the unused page height above the break. Rendering skips it, and the visible strip
    * starts below it.
    */
   private int mRemainingHeight;

   private boolean mManualPageBreak;

   /**
    * The number of the page started by this page break.
    */
   private int mPageNumber;

   private PageNumberProvider.PagePosition mPagePosition;

   private int mNextPageNumber;

   private Point mNextPageSizeOverride;

   /**
    * False until set, so a break does not mark the next page as an empty back page by default.
    */
   private boolean mNextPageEmptyBackPage = false;

   /**
    * Creates a new instance of the <code>PageBreakView</code>.
    *
    * @param parent
    *           the parent view
    * @param documentOffset
    *           the document offset assigned to the break view
    */
   public PageBreakView(FormattedView parent, int documentOffset)
   {
      super(parent);
      // start and end offset both point to the given document offset
      updateOffsets(documentOffset, documentOffset);
   }

   public int breakCandidate()
   {
      // The same value for every page break, whether manual or automatic.
      return 600;
   }

   public int getHeight()
   {
      // The remaining page height plus a fixed strip. For a remaining height of 2000, the height
      // is 2000 + DEFAULT_CHAR_WIDTH_TWIPS, and render paints only the strip.
      return mRemainingHeight + Constants.DEFAULT_CHAR_WIDTH_TWIPS;
   }

   public int getWidth()
   {
      // A width of 0 means none was set, so the parent's width is used.
      return mWidth == 0 ? mParent.getWidth() : mWidth;
   }

   void setLeft(int value)
   {
      mLeft = value;
   }

   void setTop(int value)
   {
      mTop = value;
   }

   public Element getElement()
   {
      return null;
   }

   public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
   {
      x += mLeft;

      /*
       * The drawing of the break will not start at the bottom of the drawn object but
       * below the remaining height.
       */
      y += mTop + mRemainingHeight;
      int w = getWidth();

      /*
       * The height here is only that part that we draw.
       */
      int h = getHeight() - mRemainingHeight;
      ViewFactoryColors viewColors = getDocumentView().getViewFactory().getColors();
      Color backgroundColor = viewColors.getEditorBackgroundColor();
      device.fillRectangleSolid(backgroundColor, x, y, w, h);
      if (mManualPageBreak)
      {
         // For a manual break, the bottom third of the strip is filled blue. For h = 300, bar =
         // 100 and mid = 200; any remainder from the division stays background colour.
         int bar = h / 3;
         int mid = h - bar;
         device.fillRectangleSolid(Color.BLUE, x, y + mid, w, bar);
      }
   }

   public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable)
   {
      // Assumes the parent is a DocumentSectionView backed by a DocumentSection. Any other parent
      // throws ClassCastException.
      DocumentSectionView sectionView = (DocumentSectionView) getParent();
      DocumentSection section = (DocumentSection) sectionView.getSection();
      Document document = section.getDocument();
      PageNumberProvider pageNumberProvider = document.getPageNumberProvider();
      try
      {
         // While the next page is painted, the document reports mNextPageNumber as the page
         // number, a MIDDLE position and no empty back page.
         document.setPageNumberProvider(new PageNumberProvider()
         {
            public int getPageNumber()
            {
               return mNextPageNumber;
            }
            public boolean isCurrentPageEmptyBackPage()
            {
               return false;
            }
            public PageNumberProvider.PagePosition getPagePosition()
            {
               return PageNumberProvider.PagePosition.MIDDLE;
            }
         });
         // An override replaces both dimensions of the section's physical page size.
         int h = section.getPhysicalPageHeight();
         int w = section.getPhysicalPageWidth();
         if (mNextPageSizeOverride != null)
         {
            w = (int) mNextPageSizeOverride.getX();
            h = (int) mNextPageSizeOverride.getY();
         }
         // The next page area starts directly below this view (mTop + getHeight()) and is filled
         // in the window colour.
         device.fillRectangleSolid(getColors().getWindowColor(false), x, y + mTop + getHeight(), w,
               h);
      }
      finally
      {
         // The previous provider is restored even if painting throws.
         document.setPageNumberProvider(pageNumberProvider);
      }
   }

   public View getChild(int index)
   {
      // Always throws, matching the child count of 0.
      throw new IndexOutOfBoundsException("PageBreakView does not have any children");
   }

   public int getChildCount()
   {
      return 0;
   }

   public DocumentView getDocumentView()
   {
      return mParent.getDocumentView();
   }

   int getRemainingHeight()
   {
      return mRemainingHeight;
   }

   public void setRemainingHeight(int value)
   {
      mRemainingHeight = value;
   }

   public int getPartId()
   {
      return -1;
   }

   int viewPositionToModel(int x, int y, int searchRange, Distance minDistance)
   {
      // Coordinates are taken relative to this view. minDistance is updated only when this view is
      // closer; otherwise -1 signals no hit.
      Distance dist = new VerticalPriorityDistance(x - getRelLeft(), y - getRelTop());
      if (dist.isCloser(minDistance))
      {
         minDistance.setDistance(dist);
         // the break maps to its own start offset
         return getDocumentStartOffset();
      }
      else
      {
         return -1;
      }
   }

   ViewPosition getViewAtPosition(int xRelParent, int yRelParent, Distance minDistance, int range)
   {
      Distance dist = new VerticalPriorityDistance(xRelParent - getRelLeft(), yRelParent
            - getRelTop());
      if (dist.isCloser(minDistance))
      {
         minDistance.setDistance(dist);
         // The break has no inner positions, so a hit always maps to position 0.
         return new ViewPosition(this, 0);
      }
      else
      {
         return null;
      }
   }

   public Layer getLayer()
   {
      return Layer.BACKGROUND;
   }

   public ViewVisitorResult visit(ViewVisitor handler) throws ViewVisitorException
   {
      // There are no children, so the start and end handlers run back to back.
      ViewVisitorResult result = handler.handlePageBreakStart(this);
      result = handler.handlePageBreakEnd(this, result);
      return result;
   }

   ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult)
         throws ViewVisitorException
   {
      return handler.handlePageBreakEnd(this, currentResult);
   }

   ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException
   {
      return handler.handlePageBreakStart(this);
   }

   boolean isManualPageBreak()
   {
      return mManualPageBreak;
   }
   
   void setManualPageBreak(boolean manualPageBreak)
   {
      mManualPageBreak = manualPageBreak;
   }

   /**
    * Returns the number of the page that this page break starts.
    * 
    * @return the number of the starting page
    */
   public int getPageNumber()
   {
      return mPageNumber;
   }

   /**
    * Sets the number of the page that this page break starts.
    * 
    * @param pageNumber
    *           the page number
    */
   public void setPageNumber(int pageNumber)
   {
      mPageNumber = pageNumber;
   }

   public int getNextPageNumber()
   {
      return mNextPageNumber;
   }

   /**
    * This is the number exposed through the temporary page number provider during
    * renderBackground.
    */
   public void setNextPageNumber(int nextPageNumber)
   {
      mNextPageNumber = nextPageNumber;
   }

   /**
    * Returns a size that is different from the usual next page size, or <code>null</code>.
    * 
    * @return the next page size override
    */
   public Point getNextPageSizeOverride()
   {
      return mNextPageSizeOverride;
   }

   /**
    * Sets a size that is different from the usual next page size.
    * 
    * @param nextPageSizeOverride the next page size override
    */
   public void setNextPageSizeOverride(Point nextPageSizeOverride)
   {
      // x is read as the width and y as the height. Null means the section's own page size is
      // used.
      mNextPageSizeOverride = nextPageSizeOverride;
   }

   /**
    * Returns the position of the page that starts with this page break in the document.
    * 
    * @return a page position
    */
   public PageNumberProvider.PagePosition getPagePosition()
   {
      return mPagePosition;
   }

   /**
    * Sets the position of the page that starts with this page break in the document.
    * 
    * @param pagePosition
    *           a page position
    */
   public void setPagePosition(PageNumberProvider.PagePosition pagePosition)
   {
      mPagePosition = pagePosition;
   }

   public boolean isNextPageEmptyBackPage()
   {
      return mNextPageEmptyBackPage;
   }

   public void setNextPageEmptyBackPage(boolean nextPageEmptyBackPage)
   {
      mNextPageEmptyBackPage = nextPageEmptyBackPage;
   }
}
