/*
 * Base for GEF edit parts whose figure draws a numbered title and word-wrapped hint text and,
 * except for folder parts, turns Ctrl plus hover into a highlight and Ctrl+click into selection
 * requests. The flags mCtrlPressed and mMouseOver are written by the figure's mouse and key
 * listeners and by display-wide key filters, and read by the highlight, paint and click code.
 * Filters are installed on mouse enter and removed on re-entry, exit and deactivate.
 * getTextLineCount wraps text the same way drawStringMultiLine does, so a hint's line count
 * matches what gets painted.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkProperties;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.GuideContributionModel;
import de.dorrevia.mtext.workbench.common.swt.SystemCursor;

import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.KeyListener;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class AbstractGuidePart extends AbstractParentPart {

   /**
    * Both flags must be true at once for the dotted border, hand cursor, bold title and Ctrl+click
    * handling.
    */
   protected boolean mCtrlPressed;
   protected boolean mMouseOver;
   /**
    * Display-wide filters created on each mouse enter; the references are kept so the same
    * instances can be removed later.
    */
   protected Listener mKeyDownListenter;
   protected Listener mKeyUpListenter;

   static final int GUIDE_BOUNDS_WIDTH = 11;
   static final int GUIDE_BOUNDS_OVERLAP = 19;
   /**
    * Hint text wraps at this width minus 15, which matches the 15-pixel indent the hint is painted
    * at.
    */
   static final int GUIDE_WIDTH = 310;

   public AbstractGuidePart(Property<? extends List> childProperty) {
      super(childProperty);
   }

   @Override
   protected IFigure createFigure() {
      return new GuideFigure(getParent(), this);
   }

   @Override
   public void deactivate() {
      // Filters are registered on the Display, not on this part, so without this they would keep
      // firing after the part is deactivated.
      removeKeyFilters();
      super.deactivate();
   }

   private void removeKeyFilters() {
      if (mKeyDownListenter != null) {
         Display.getDefault().removeFilter(SWT.KeyDown, mKeyDownListenter);
      }
      if (mKeyUpListenter != null) {
         Display.getDefault().removeFilter(SWT.KeyUp, mKeyUpListenter);
      }
   }

   /**
    * Numbers a guide across all UIContributionParts under the grandparent, counting every child of
    * earlier contributions and then this part's place in its own. Example: if the first
    * contribution has 3 children and this is the 2nd child of the second, the result is "5.".
    * Returns "" if the parent is not a UIContributionPart or this part is not found.
    */
   protected String getChildRankPosition() {
      int position = 0;
      EditPart parent = this.getParent();
      if ( !(parent instanceof UIContributionPart)) {
         return "";
      }
      for (Object grandChild : parent.getParent().getChildren()) {
         if (grandChild.equals(parent)) {
            for (Object child : ((EditPart) grandChild).getChildren()) {
               position++;
               if (this.equals(child)) {
                  return Integer.toString(position) + ".";
               }
            }
            continue;
         }
         // An earlier contribution adds its whole child count to the running position.
         position = position + ((EditPart) grandChild).getChildren().size();
      }
      return "";
   }

   /**
    * Uses the same smaller font and the same width as the hint painting in paintFigure.
    */
   protected int getHintLineCount(String hint) {
      Font font = JFaceResources.getFontRegistry()
         .get("AbstractPart.Font.DefaultSmaller");
      return getTextLineCount(hint, font, GUIDE_WIDTH - 15);
   }

   /**
    * Greedy word wrap on single spaces: a word that no longer fits starts a new line. A single
    * word wider than the limit still counts as one line. Text narrower than the limit returns 1
    * without splitting.
    */
   protected int getTextLineCount(String text, Font lineFont, int maxLinewidth) {
      int textWidth = FigureUtilities.getTextWidth(text, lineFont);
      String fontType = lineFont.getFontData()[0].getName();
      int lineCount = 1;
      if (textWidth < maxLinewidth) {
         return lineCount;
      }

      String[] words = text.split(" ");
      String currentLine = words[0];

      for (int i = 1; i < words.length; i++) {
         int currentLineWidth = FigureUtilities.getTextWidth(currentLine + " " + words[i], lineFont);
         if (currentLineWidth < maxLinewidth) {
            currentLine = currentLine + " " + words[i];
         }
         else {
            lineCount++;
            currentLine = words[i];
         }
      }
      return lineCount;
   }

   protected boolean isHighlighted() {
      if (mCtrlPressed && mMouseOver) {
         return true;
      }
      return false;
   }

   /**
    * Only ContentLinkPart reacts; it sends two requests in turn, select by target id and then by
    * data node, both read from the model.
    */
   public void handleControlMousePressed() {
      if (this instanceof ContentLinkPart) {
         final String targetId = (String) this.getModel().get(ContentLinkProperties.TARGETID);
         mModelRequestListener.handleSelectElementByIdRequest(targetId);

         final String targetDataNode = (String) this.getModel().get(ContentLinkProperties.DATANODE);
         mModelRequestListener.handleSelectElementByDataNodeRequest(targetDataNode);
      }
   }

   /**
    * The default title is used only for a ContentLinkPart whose title is missing or empty. The
    * result is padded with one space on each side, so "Intro" becomes " Intro ".
    */
   protected String composeTitle() {
      Localizable titleProperty = ((GuideContributionModel) this.getModel()).getTitle();
      String title = titleProperty == null ? "" : titleProperty.getValue();
      if (Utils.isEmpty(title) && this instanceof ContentLinkPart) {
         title = ((ContentLinkModel) this.getModel()).getDefaultTitle();
      }

      title = " " + title + " ";
      return title;
   }

   public class GuideFigure extends RectangleFigure {

      AbstractGuidePart mOwner;

      public GuideFigure(EditPart parent, final AbstractGuidePart owner) {
         // The context-menu button is added before the layout is set. Width and height here are
         // only starting values; updateChildPositions resizes the figure later.
         this.add(createAddButton(AbstractGuidePart.this.getModel(), this));
         int width = 323;
         this.setSize(width, AbstractParentPart.GROUP_BOUNDS_OVERLAP); 
         XYLayout layout = new XYLayout();
         this.setLayoutManager(layout);
         this.setFont(JFaceResources.getFontRegistry().get("AbstractPart.Font"));
         mOwner = owner;
         createListeners(owner);
      }

      private void createListeners(final AbstractGuidePart owner) {
         // Folder parts get no listeners, so they never highlight and ignore Ctrl+click.
         if ( !(owner instanceof GuideFolderPart)) {

            addMouseMotionListener(new MouseMotionListener.Stub() {

               @Override
               public void mouseMoved(MouseEvent mouseEvent) {
                  // Ctrl is read from the state mask on every move, so holding Ctrl before the
                  // pointer enters is still noticed.
                  mCtrlPressed = (mouseEvent.getState() & SWT.CTRL) != 0;
                  mMouseOver = true;
                  setPartHighlights();
                  repaintFigureAndButton();
               }

               @Override
               public void mouseExited(MouseEvent mouseEvent) {
                  mCtrlPressed = (mouseEvent.getState() & SWT.CTRL) != 0;
                  getViewer().getControl().getDisplay().removeFilter(SWT.KeyDown, mKeyDownListenter);
                  getViewer().getControl().getDisplay().removeFilter(SWT.KeyUp, mKeyUpListenter);
                  mMouseOver = false;
                  setPartHighlights();
                  repaintFigureAndButton();
               }

               @Override
               public void mouseEntered(MouseEvent mouseEvent) {
                  mCtrlPressed = (mouseEvent.getState() & SWT.CTRL) != 0;
                  // Drops any filters left from an earlier enter before creating new ones, so one
                  // part registers at most one pair at a time.
                  removeKeyFilters();
                  mKeyDownListenter = new Listener() {

                     @Override
                     public void handleEvent(Event event) {
                        mCtrlPressed = (event.keyCode & SWT.CTRL) != 0;
                        setPartHighlights();
                        repaintFigureAndButton();
                     }
                  };
                  mKeyUpListenter = new Listener() {

                     @Override
                     public void handleEvent(Event event) {
                        // Any key release clears the Ctrl flag, whichever key it was.
                        mCtrlPressed = false;
                        setPartHighlights();
                        repaintFigureAndButton();
                     }
                  };
                  getViewer().getControl().getDisplay()
                     .addFilter(SWT.KeyDown, mKeyDownListenter);
                  getViewer().getControl().getDisplay().addFilter(SWT.KeyUp, mKeyUpListenter);
                  // The border and cursor are not updated here; setPartHighlights runs on the next
                  // move or key event.
                  mMouseOver = true;
                  repaintFigureAndButton();
               }
            });

            addKeyListener(new KeyListener() {

               @Override
               public void keyReleased(KeyEvent keyEvent) {
                  mCtrlPressed = false;
                  setPartHighlights();
                  repaintFigureAndButton();
               }

               @Override
               public void keyPressed(KeyEvent keyEvent) {
                  mCtrlPressed = (keyEvent.keycode & SWT.CTRL) != 0;
                  setPartHighlights();
                  repaintFigureAndButton();
               }
            });

            addMouseListener(new MouseListener.Stub() {

               @Override
               public void mousePressed(MouseEvent mouseEvent) {
                  // The event is consumed only when a Ctrl+click was handled; otherwise it passes
                  // on unchanged.
                  if (mMouseOver && mCtrlPressed) {
                     handleControlMousePressed();
                     mouseEvent.consume();
                  }
               }
            });
         }
      }

      /**
       * Repaints and then moves only the first ContextMenuButton found.
       */
      protected void repaintFigureAndButton() {
         this.repaint();
         for (Object child : this.getChildren()) {
            if (child instanceof ContextMenuButton) {
               ((ContextMenuButton) child).updateLocation();
               return;
            }
         }
      }

      /**
       * A dotted border and a hand cursor mark a part that a Ctrl+click will follow; otherwise the
       * arrow cursor is set and the border cleared.
       */
      protected void setPartHighlights() {
         if (mMouseOver && mCtrlPressed) {
            LineBorder lineBorder = new LineBorder();
            lineBorder.setStyle(Graphics.LINE_DOT);
            this.setBorder(lineBorder);
            this.setCursor(SystemCursor.HAND);
         }
         else {
            this.setCursor(SystemCursor.ARROW);
            this.setBorder(null);
         }
      }

      @Override
      public void paintFigure(Graphics graphics) {
         graphics.setLineWidth(3);
         final Rectangle b = this.getBounds();
         // The title is drawn bold only while highlighted.
         Font mainFont = mCtrlPressed && mMouseOver ? JFaceResources.getFontRegistry().getBold(
            "AbstractPart.Font") : JFaceResources.getFontRegistry().get(
            "AbstractPart.Font");
         graphics.setFont(mainFont);
         graphics.setForegroundColor(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
         // Rank and title share one line at the top-left, for example "5." + " Intro ".
         graphics.fillText(getChildRankPosition() + composeTitle(), new Point(b.x, b.y));

         // hint
         Font oldF = graphics.getFont();
         try {
            Font f = JFaceResources.getFontRegistry().get(
               "AbstractPart.Font.DefaultSmaller");
            graphics.setFont(f);
            Localizable hintProperty = ((GuideContributionModel) getModel()).getHint();
            final String hint = hintProperty == null ? null : hintProperty.getValue();
            if (hint != null && !hint.isEmpty()) {
               // The hint is indented 15 pixels and starts one DEFAULT_FONT_LINE_HEIGHT below the
               // title.
               drawStringMultiLine(graphics, f, hint, GUIDE_WIDTH - 15, b.x + 15, b.y
                  + DEFAULT_FONT_LINE_HEIGHT);
            }
         }
         finally {
            graphics.setFont(oldF);
         }
      }

      @Override
      public void setBounds(Rectangle rect) {
         // After the figure moves, each ContextMenuButton is repositioned from the new bounds so
         // it stays at the figure's top-left.
         super.setBounds(rect);

         List kids = getChildren();
         for (int i = 0; i < kids.size(); i++) {
            IFigure fig = (IFigure) kids.get(i);
            if (fig instanceof ContextMenuButton) {
               ((ContextMenuButton) fig).updateLocation();
            }
         }
      }

      /**
       * Same greedy wrap as getTextLineCount. Each finished line is painted at y, and y then
       * advances by the current font height.
       */
      public void drawStringMultiLine(Graphics graphics, Font lineFont, String text,
         int lineMaxWidth, int x, int y) {
         int textWidth = FigureUtilities.getTextWidth(text, lineFont);

         if (textWidth >= lineMaxWidth) {
            String[] words = text.split(" ");
            String currentLine = words[0];

            for (int i = 1; i < words.length; i++) {
               int currentLineWidth = FigureUtilities.getTextWidth(currentLine + " " + words[i],
                  lineFont);
               if (currentLineWidth < lineMaxWidth) {
                  currentLine = currentLine + " " + words[i];
               }
               else {
                  graphics.fillText(currentLine, x, y);
                  y += graphics.getFontMetrics().getHeight();
                  currentLine = words[i];
               }
            }
            // Paints the last pending line unless it is blank.
            if (currentLine.trim().length() > 0) {
               graphics.fillText(currentLine, x, y);
            }
         }
         else {
            graphics.fillText(text, x, y);
         }
      }
   }
}
