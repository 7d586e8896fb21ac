/*
 * Shows one responsive region in the graphical editor as a semi-transparent rounded rectangle over
 * the grid cells stored in its model, with the region name centred on it in parentheses. Its
 * layout manager reads the start and end cells, looks up the parent grid figure's column and row
 * offsets and sets the figure's bounds, so revalidating after a model change is enough to move or
 * resize it. The part also supplies the set-bounds and rename commands used by the layout policy
 * and the name editor. A request on the name label opens a text cell editor, typed text shows on
 * the label at once, and a valid value becomes a rename command.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import de.dorrevia.mtext.tonic.responsive.resolve.ColumnInfo;
import de.dorrevia.mtext.tonic.responsive.resolve.RowInfo;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.ChangeResponsiveRegionNameCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.SetBoundsCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.RegionNameCellEditorInitializer;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveRegionModelCommandProvider;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.RootModelProvider;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

public class ResponsiveRegionPart extends AbstractEditPart<ResponsiveRegionModel> implements ResponsiveRegionModelCommandProvider
{

    public ResponsiveRegionPart(ResponsiveRegionModel pModel)
    {
        super(pModel);
        init();
    }

    private void init()
    {
        // The fill colour depends on selection, so each selection change forces a repaint.
        addEditPartListener(new EditPartListener.Stub() {

            @Override
            public void selectedStateChanged(EditPart pEditPart)
            {
                getFigure().repaint();
            }
            
        });
    }

    @Override
    protected IFigure createFigure()
    {
        ResponsiveRegionFigure result = new ResponsiveRegionFigure();
        // The manager is set on the region figure itself, so its layout call positions that figure
        // from the model's cells.
        result.setLayoutManager(new ResponsiveLayoutPartLayoutManager());
        return result;
    }

    @Override
    protected void createEditPolicies()
    {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ResponsiveLayoutDesignerRegionEditPolicy());
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new LabelDirectEditPolicy());
    }

    @Override
    protected void refreshVisuals()
    {
        // Revalidating makes the layout manager recompute the bounds from the current cell
        // coordinates; the repaint then redraws the fill and the name.
        getFigure().revalidate();
        getFigure().repaint();
    }

    public class ResponsiveRegionFigure extends RoundedRectangle
    {
        /**
         * Label paints its sub-string text, which is the text shortened when it does not fit.
         * Wrapping that text here shows the name in parentheses while getText keeps the bare name.
         */
        private Label mLabel = new Label() {
            @Override public String getSubStringText()
            {
                return MessageFormat.format("({0})", super.getSubStringText());
            }
        };

        public ResponsiveRegionFigure()
        {
            add(mLabel);
        }

        @Override
        protected void fillShape(Graphics pGraphics)
        {
            Color backgroundColor = ResourceHelper.getColor(Display.getCurrent(), new RGB(255,255,255));
            // Only the primary selection is highlighted; secondary selections stay white.
            if (getSelected() == EditPart.SELECTED_PRIMARY)
            {
                backgroundColor = ResourceHelper.getColor(Display.getCurrent(), new RGB(168,203,255));
            }
            setBackgroundColor(backgroundColor);
            
            // Alpha 200 makes the fill partly transparent. The previous alpha is restored in
            // finally so later painting on the same Graphics is unaffected.
            int alpha = pGraphics.getAlpha();
            try
            {
                pGraphics.setAlpha(200);
                super.fillShape(pGraphics);
            }
            finally
            {
                pGraphics.setAlpha(alpha);
            }
        }
        
        @Override
        public void paintFigure(Graphics pGraphics)
        {
            super.paintFigure(pGraphics);

            String name = getTypedModel().get(ResponsiveRegionProperties.NAME);
            if (name == null)
            {
                name = "<no name>";
            }
            // The caption is used only to measure the width, matching what the label paints once
            // its override adds parentheses to the bare name set below.
            String caption = MessageFormat.format("({0})", name);
            mLabel.setText(name);
            
            double fontSize = 10;
            fontSize /= pGraphics.getAbsoluteScale();
            fontSize = fontSize > 10000 ? 12000 : fontSize;
            Font f = mLabel.getFont();

            int width = FigureUtilities.getTextWidth(caption, f);
            FontMetrics fontMetrics = pGraphics.getFontMetrics();
            int height = fontMetrics.getHeight();
            Rectangle figureBounds = getBounds();
            // Centres the label in the figure; for example, bounds at x 0 with width 200 and a
            // caption 60 wide put the label at x 70. A caption wider than the figure gets a
            // negative offset and overhangs on both sides.
            mLabel.setBounds(new Rectangle(figureBounds.x + (figureBounds.width - width) / 2, figureBounds.y + (figureBounds.height - height) / 2, width, height));
        }
        
        public Label getNameLabel()
        {
            return mLabel;
        }
        
    }

    //*******************************************************
    // Inner class - Dimension provider
    //*******************************************************
    /**
     * Dimension provider.<br>
     */
    public class ResponsiveLayoutPartLayoutManager extends AbstractLayout
    {

        /**
         * @see org.eclipse.draw2d.AbstractLayout#getMinimumSize(org.eclipse.draw2d.IFigure, int, int)
         */
        @Override
        public Dimension getMinimumSize(IFigure pParent, int pWHint, int pHHint)
        {
            // Minimum and preferred size both report the figure's current bounds size, which
            // layout derives from the grid cells.
            return getFigure().getBounds().getSize();
        }

        /**
         * @see org.eclipse.draw2d.Layout#layout(org.eclipse.draw2d.IFigure)
         */
        @Override
        public void layout(IFigure pParent)
        {
            // Without grid data the figure keeps its previous bounds.
            Rectangle bounds = getBounds();
            if (bounds != null)
            {
                pParent.setBounds(bounds);
            }
        }

        /**
         * @see org.eclipse.draw2d.AbstractLayout#calculatePreferredSize(org.eclipse.draw2d.IFigure, int, int)
         */
        @Override
        protected Dimension calculatePreferredSize(IFigure pParent, int pWHint, int pHHint)
        {
            return getFigure().getBounds().getSize();
        }
        
        /**
         * Converts the region's cells to pixels. It returns null unless the parent part is a
         * ResponsiveLayoutPart whose GridFigure has both columns and rows.
         */
        private Rectangle getBounds()
        {
            EditPart parent = ResponsiveRegionPart.this.getParent();
            if (parent instanceof ResponsiveLayoutPart)
            {
                IFigure parentFigure = ((ResponsiveLayoutPart)parent).getFigure();
                if (parentFigure instanceof ResponsiveLayoutPart.GridFigure)
                {
                    ResponsiveLayoutPart.GridFigure gridFigure = (ResponsiveLayoutPart.GridFigure)parentFigure;
                    
                    ResponsiveRegionModel model = getTypedModel();
                    Point startingCoordinate = model.get(ResponsiveRegionProperties.STARTING_COORDINATE);
                    Point endingCoordinate = model.get(ResponsiveRegionProperties.ENDING_COORDINATE);
                    List<ColumnInfo> columnInfos = gridFigure.getColumnInfos();
                    List<RowInfo> rowInfos = gridFigure.getRowInfos();
                    // A coordinate's x indexes rows and its y indexes columns, and both must be
                    // valid indices or List.get throws. Example: start column 0 beginning at 0 and
                    // end column 1 ending at 220 give x 0 and width 220, which includes the gap
                    // between them.
                    if (Utils.isNotEmpty(columnInfos) && Utils.isNotEmpty(rowInfos))
                    {
                        // TODO Check methods for the columns when an area is overlapping several columns
                        return new Rectangle(
                            (int)(columnInfos.get(startingCoordinate.y).getStartXOffset()), 
                            (int)(rowInfos.get(startingCoordinate.x).getStartYOffset()),
                            (int)(columnInfos.get(endingCoordinate.y).getEndXOffset() - columnInfos.get(startingCoordinate.y).getStartXOffset()),
                            (int)(rowInfos.get(endingCoordinate.x).getEndYOffset() - rowInfos.get(startingCoordinate.x).getStartYOffset()));
                    }
                }
            }
            return null;
        }
        
    }

    @Override
    public Command createSetBoundsCommand(Point pStartCoordinate, Point pEndCoordinate)
    {
        // ResponsiveLayoutXYPolicy calls this with the cells it computed for a move or a resize.
        return new SetBoundsCommand(getTypedModel(), pStartCoordinate, pEndCoordinate, getRootModelProvider());
    }

    @Override
    public Command createChangeResponsiveRegionNameCommand(String pNewName)
    {
        return new ChangeResponsiveRegionNameCommand(getTypedModel(), pNewName, getRootModelProvider());
    }

    @Override
    /**
     * Starts direct editing of the region name for a direct edit request on the name label
     * or for a forced direct edit request.
     * @param pReq the Request to be performed
     */
    public void performRequest(Request pReq)
    {
        // && binds tighter than ||, so the label position is checked only for REQ_DIRECT_EDIT
        // requests. A forced direct edit opens the editor wherever it was requested, and other
        // request types do nothing.
        if (pReq.getType() == RequestConstants.REQ_DIRECT_EDIT
                && checkDirectEditPosition((DirectEditRequest)pReq) || pReq.getType() == "forced direct edit")
        {
            performDirectEditing();
        }
    }

    private boolean checkDirectEditPosition(DirectEditRequest pReq)
    {
        Point location = pReq.getLocation();
        // Converts the location to the figure's relative coordinates so it can be compared with
        // the name label's bounds.
        getFigure().translateToRelative(location);
        return ((ResponsiveRegionFigure)getFigure()).getNameLabel().getBounds().contains(pReq.getLocation());
    }

    private void performDirectEditing()
    {
        Label label = ((ResponsiveRegionFigure)getFigure()).getNameLabel();
        // The locator places the TextCellEditor over the label's text, and the manager fills it
        // from the label.
        ResponsiveRegionNameDirectEditManager manager =
            new ResponsiveRegionNameDirectEditManager(this, TextCellEditor.class, new ResponsiveRegionNameCellEditorLocator(label), label);
        manager.show();
    }


    /**
     * EditPolicy for direct editing.<br>
     */
    public class LabelDirectEditPolicy extends DirectEditPolicy
    {
    
        /**
         * @see org.eclipse.gef.editpolicies.DirectEditPolicy#getDirectEditCommand(org.eclipse.gef.requests.DirectEditRequest)
         */
        @Override
        protected Command getDirectEditCommand(DirectEditRequest pReq)
        {
            // An invalid value yields no command, so the model's name stays unchanged.
            if (pReq.getCellEditor().isValueValid())
            {
                final ResponsiveRegionPart part = (ResponsiveRegionPart)getHost();
                return part.createChangeResponsiveRegionNameCommand((String)pReq.getCellEditor().getValue());
            }

            return null;
        }

        /**
         * @see org.eclipse.gef.editpolicies.DirectEditPolicy#showCurrentEditValue(org.eclipse.gef.requests.DirectEditRequest)
         */
        @Override
        protected void showCurrentEditValue(DirectEditRequest pReq)
        {
            // Mirrors the typed text on the label before any command runs; paintFigure sets the
            // label back to the model's name on the next paint.
            String value = (String)pReq.getCellEditor().getValue();
            ((ResponsiveRegionFigure)getFigure()).getNameLabel().setText(value);
        }

    }

    public class ResponsiveRegionNameCellEditorLocator implements CellEditorLocator
    {
        
        private Label mNameLabel;
        
        
        public ResponsiveRegionNameCellEditorLocator(Label pLabel)
        {
            mNameLabel = pLabel;
        }
        @Override
        public void relocate(CellEditor pCelleditor)
        {
            Text text = (Text)pCelleditor.getControl();
            org.eclipse.swt.graphics.Point pref = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // The label's text bounds are copied and translated to absolute coordinates before
            // they position the SWT control.
            Rectangle rect = mNameLabel.getTextBounds().getCopy();
            mNameLabel.translateToAbsolute(rect);
            // The control sits one pixel above and left of the label text and is one pixel larger
            // than its own preferred size.
            text.setBounds(rect.x - 1, rect.y - 1, pref.x + 1, pref.y + 1);
        }

    }

    public class ResponsiveRegionNameDirectEditManager extends DirectEditManager {

        private Label mLabel;

        
        public ResponsiveRegionNameDirectEditManager(GraphicalEditPart pSource, @SuppressWarnings("rawtypes") Class pEditorType, CellEditorLocator pLocator, Label pLabel)
        {
            super(pSource, pEditorType, pLocator);
            mLabel = pLabel;
        }

        @Override
        protected void initCellEditor()
        {
           // The editor starts with the label's current text, which is the bare name without
           // parentheses.
           String labelText = mLabel.getText();
           getCellEditor().setValue(labelText);
           
           RootModelProvider rootModelProvider = getRootModelProvider();
           ResponsiveLayoutModel responsiveLayoutModel = rootModelProvider.getRoot();
           ResponsiveRegionModel responsiveRegionModel = (ResponsiveRegionModel)getModel();
           // Hands the initializer every region of the root layout except this one, compared by
           // equals, together with the editor.
           List<ResponsiveRegionModel> filteredGridRegions = ((List<ResponsiveRegionModel>) responsiveLayoutModel.getRegions()).stream().filter(r -> r.equals(responsiveRegionModel) == false).collect(Collectors.toList());
           RegionNameCellEditorInitializer.initRegionNameCellEditor((TextCellEditor)getCellEditor(), filteredGridRegions);
       }
    }
}
