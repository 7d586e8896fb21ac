/*
 * Base for edit parts whose children come from a list-valued model property. It supplies the
 * context-menu button and popup, a recursive vertical layout, and a drop-position indicator.
 * refreshChildren walks up to the outermost AbstractParentPart and calls updateChildPositions
 * there. That call stacks each child figure, lays out nested parents recursively and resizes every
 * parent to fit. Subclasses steer placement through getButtonOffset and getTopOffset.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.Activator;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;

public abstract class AbstractParentPart extends AbstractPart {

   static final int GROUP_WIDTH = 310;
   static final int GROUP_BOUNDS_WIDTH = 11;
   static final int GROUP_BOUNDS_OVERLAP = 19;

   private static final Color LINE_BORDER_COLOR = ResourceHelper.getColor(133, 172, 203);

   /**
    * The list stored under this property supplies the model children; an unset value means none.
    */
   private final Property<? extends List> mChildProperty;

   AbstractParentPart(Property<? extends List> childProperty) {
      mChildProperty = childProperty;
   }

   public Property<? extends List> getChildProperty() {
      return mChildProperty;
   }

   /**
    * The button's bounds are read when it is clicked, so the menu opens where the button sits at
    * that moment.
    */
   protected IFigure createAddButton(final BasicModel model, final IFigure parent) {
      final Clickable result = new ContextMenuButton(Activator.getImage("icons/view_menu.gif"));
      updateButtonLocation(result, parent);
      result.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent event) {
            final Rectangle bounds = result.getBounds();
            showPopupMenu(model, bounds.x, bounds.y, parent);
         }
      });
      return result;
   }

   /**
    * Places a 16x16 button at the parent's top-left corner, shifted right by getButtonOffset.
    */
   protected void updateButtonLocation(IFigure button, IFigure parent) {
      Rectangle parentBounds = parent.getBounds();
      int x = parentBounds.x + getButtonOffset(parent);
      int y = parentBounds.y;
      button.setBounds(new Rectangle(x, y, 16, 16));
   }

   protected int getButtonOffset(IFigure parent) {
      return 0;
   }

   @SuppressWarnings( { "restriction" })
   private void showPopupMenu(final BasicModel model, int x, int y, final IFigure group) {
      // This part is selected first, so the editor's context-menu actions apply to it.
      getViewer().select(this);
      final Control parent = getViewer().getControl();

      // compensate scrolling
      int vOffset = 0;
      int hOffset = 0;
      ScrollBar vertical = ((FigureCanvas) parent).getVerticalBar();
      ScrollBar horizontal = ((FigureCanvas) parent).getHorizontalBar();
      if (vertical.isVisible()) {
         vOffset = vertical.getSelection();
      }
      if (horizontal.isVisible()) {
         hOffset = horizontal.getSelection();
      }
      // Scroll offsets turn figure coordinates into control coordinates, and +16 puts the menu
      // just below the button. Example: a button at y=100 with the view scrolled by 40 gives
      // y0=76.
      int y0 = y + 16 - vOffset;
      int x0 = x - hOffset;

      MenuManager contextMenu = getEditor().getContextMenu();

      final Menu menu = contextMenu.createContextMenu(parent);
      menu.setLocation(parent.toDisplay(x0, y0));
      MenuListener listener = new MenuListener() {

         @Override
         public void menuShown(MenuEvent event) {
         }

         @Override
         public void menuHidden(MenuEvent event) {
            Runnable task = new Runnable() {

               @Override
               public void run() {
                  menu.dispose();
               }
            };
            // Disposal is posted with asyncExec, so it runs after the hide event has finished
            // dispatching rather than during it.
            Display.getDefault().asyncExec(task);

         }
      };

      menu.addMenuListener(listener);

      menu.setVisible(true);
   }

   @Override
   public void refreshVisuals() {
      super.refreshVisuals();
   }

   @Override
   protected void refreshChildren() {
      super.refreshChildren();

      // The loop keeps the last AbstractParentPart it meets, which is the outermost one. Layout
      // restarts from there because a changed child height shifts everything below it at every
      // level.
      AbstractParentPart topParent = this;
      EditPart parent = getParent();
      while (parent != null) {
         if (parent instanceof AbstractParentPart) {
            topParent = ((AbstractParentPart) parent);
         }
         parent = parent.getParent();
      }
      topParent.updateChildPositions();
   }

   /**
    * Children are placed 5 pixels in from the left edge, starting getTopOffset below the top, with
    * 5-pixel gaps between them. Example: y=0, offset 5 and child heights 20 and 30 put the
    * children at y=5 and y=30 and make this figure 70 high. Nested parents are laid out right
    * after being placed.
    */
   public void updateChildPositions() {
      List<EditPart> kids = getChildren();
      Rectangle thisBounds = getFigure().getBounds();
      int top = getTopOffset() + thisBounds.y;
      int maxWidth = GROUP_WIDTH;
      for (EditPart child : kids) {
         if (child instanceof AbstractGraphicalEditPart) {
            IFigure childFigure = ((AbstractGraphicalEditPart) child).getFigure();
            Rectangle bounds = childFigure.getBounds();
            childFigure.setLocation(new Point(thisBounds.x + 5, top));
            if (child instanceof AbstractParentPart) {
               ((AbstractParentPart) child).updateChildPositions();
            }
            top += bounds.height + 5;
            // The width is at least GROUP_WIDTH and grows to the widest child's right edge plus 5.
            maxWidth = Math.max(maxWidth, bounds.x + bounds.width + 5 - thisBounds.x);
         }
      }

      // A guide nested below another parent, not directly under a UIContributionPart, is moved 7
      // pixels right of where its parent just placed it.
      if ((this instanceof AbstractGuidePart) && !(this.getParent() instanceof UIContributionPart)) {
         Point location = getFigure().getBounds().getLocation();
         location.setX(location.x + 7);
         getFigure().setLocation(location);
      }

      getFigure().setSize(new Dimension(maxWidth, top - thisBounds.y + 5));
   }

   protected int getTopOffset() {
      return 5;
   }

   /**
    * Borderless white image button; updateLocation does nothing until the button has a parent
    * figure.
    */
   class ContextMenuButton extends Button {

      ContextMenuButton(Image image) {
         super(image);
         setBorder(new MarginBorder(0, 0, 0, 0));
         setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
      }

      void updateLocation() {
         if (getParent() != null) {
            updateButtonLocation(this, getParent());
         }
      }
   }

   /**
    * Collections.EMPTY_LIST stands in for an unset property, so callers never get null.
    */
   protected List getModelChildren() {
      BasicModel model = getModel();
      List result = (List) model.get(mChildProperty);
      return result == null ? Collections.EMPTY_LIST : result;
   }

   /**
    * Moves only the first ContextMenuButton, then refreshes the part.
    */
   public void updateButtonLocation() {
      for (Object child : getFigure().getChildren()) {
         if (child instanceof ContextMenuButton) {
            ((ContextMenuButton) child).updateLocation();
            break;
         }
      }
      refresh();
   }

   /**
    * The indicator is one shared instance, so it must be taken out of this figure before another
    * figure can show it.
    */
   protected void removeDropIndicator() {
      getFigure().remove(UIContributionEditorTargetIndicator.getInstance());
      getFigure().setBorder(null);
   }

   /**
    * Runs only if the indicator is not already in this figure. The line goes just above the first
    * child whose bottom is below the pointer, or below the last child if none is. An empty group
    * gets it at its vertical middle, and menu buttons are ignored when finding children.
    */
   protected void showDropIndicator(Request request) {
      if ( !getFigure().getChildren().contains(UIContributionEditorTargetIndicator.getInstance())) {
         int yPosition = -1;
         List<IFigure> childrenFromEditParts = new ArrayList<IFigure>();
         for (Object child : getFigure().getChildren()) {
            if ( !(child instanceof ContextMenuButton)) {
               childrenFromEditParts.add((IFigure) child);
            }
         }
         if ( !childrenFromEditParts.isEmpty()) {
            FigureCanvas control = (FigureCanvas) getViewer().getControl();
            Point viewLocation = control.getViewport().getViewLocation();
            Point location = ((ChangeBoundsRequest) request).getLocation();

            for (IFigure child : childrenFromEditParts) {
               // The request location is in control coordinates, so the viewport's view location
               // is added before comparing it with figure bounds.
               if (child.getBounds().getBottomLeft().y > location.y + viewLocation.y) {
                  yPosition = child.getBounds().y - 1;
                  break;
               }
            }

            if (yPosition == -1) {
               yPosition = childrenFromEditParts.get(childrenFromEditParts.size() - 1).getBounds()
                  .bottom() - 1;
            }
         }
         else {
            yPosition = getFigure().getBounds().y + getFigure().getBounds().height / 2;
         }

         Point start = new Point(getFigure().getBounds().x, yPosition);
         Point end = new Point(getFigure().getBounds().x + getFigure().getBounds().width,
            yPosition);

         UIContributionEditorTargetIndicator indicator = UIContributionEditorTargetIndicator
            .getInstance();
         indicator.setEndpoints(start, end);

         getFigure().add(indicator);
         LineBorder lineBorder = new LineBorder(1);
         lineBorder.setStyle(Graphics.LINE_DOT);
         lineBorder.setColor(LINE_BORDER_COLOR);
         getFigure().setBorder(lineBorder);
      }
   }
}
