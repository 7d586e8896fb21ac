/*
 * Renders a responsive grid layout as a GEF edit part and turns editor actions into model
 * commands. A layout pass runs the layout manager, which has the grid figure derive column and row
 * sizes and offsets from the model's track definitions, gaps and current bounds. Painting then
 * reads those cached ColumnInfo and RowInfo lists to draw track boundaries, gray gap bands and
 * value labels. The same cached lists map a point to a grid cell, while a rows-by-columns matrix
 * built from the regions' start and end cells finds the first free cell for a new region. The
 * command getters each wrap the typed model and the root model provider in a new command object.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.responsive.ResponsiveValue;
import de.dorrevia.mtext.tonic.responsive.resolve.ColumnInfo;
import de.dorrevia.mtext.tonic.responsive.resolve.RowInfo;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.AddColumnCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.AddRowCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.ChangeGridColumnCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.ChangeGridRowCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.ChangePropertyCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.CreateRegionChildCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.DeleteRegionChildCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.RemoveColumnCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.RemoveRowCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Children are the layout's regions. The grid figure's cached track geometry is filled only by
 * computeColumnsAndRows during a layout pass, so cell lookups and painting see whatever that last
 * pass computed.
 */
public class ResponsiveLayoutPart extends AbstractEditPart<ResponsiveLayoutModel>
        implements ResponsiveLayoutModelCommandProvider {
    /**
     * Key under which the static block registers a 10-point font; painting looks the font up by
     * this key instead of holding a Font instance.
     */
    static final String DEFAULT_FONT = "AbstractPart.Font";
    
    
    static {
        // Runs once when the class loads, so the derived font is in the shared JFace registry
        // before any figure paints. The JFace default font's data is copied with only its height
        // changed to 10, and storing that data under DEFAULT_FONT lets the registry create and own
        // the Font.
        FontRegistry fontRegistry = JFaceResources.getFontRegistry();
        FontDescriptor defaultFontDescriptor = FontDescriptor.createFrom(fontRegistry.get(JFaceResources.DEFAULT_FONT));
        defaultFontDescriptor = defaultFontDescriptor.setHeight(10);
        fontRegistry.put(DEFAULT_FONT, defaultFontDescriptor.getFontData());
    }
    
    public ResponsiveLayoutPart(ResponsiveLayoutModel model) {
        super(model);
    }
    
    @Override
    protected IFigure createFigure() {
        // Returning false from useLocalCoordinates keeps child figures in the parent's coordinate
        // space, which matches painting that adds the bounds' x and y to the grid offsets.
        GridFigure gridFigure = new GridFigure() {
            
            @Override
            protected boolean useLocalCoordinates() {
                return false;
            }
            
        };
        // The layout manager recomputes track geometry on every layout pass, so track sizes follow
        // the figure's current bounds.
        gridFigure.setLayoutManager(new ResponsiveLayoutPartLayoutManager());
        gridFigure.setBackgroundColor(ResourceHelper.getColor(Display.getCurrent(), new RGB(220, 220, 220)));
        return gridFigure;
    }
    
    @Override
    protected void createEditPolicies() {
        // Passing null clears these roles so no policy answers them; only the root component
        // policy and the XY layout policy stay active.
        installEditPolicy(EditPolicy.NODE_ROLE, null);
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, null);
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new ResponsiveLayoutXYPolicy());
    }
    
    @Override
    protected List<ResponsiveRegionModel> getModelChildren() {
        // Each region model becomes a child edit part, in the list's order.
        return getTypedModel().getRegions();
    }
    
    @Override
    protected void refreshVisuals() {
        GridFigure gridFigure = (GridFigure) this.getFigure();

        RootEditPart root = this.getRoot();
        IFigure rootFigure = ((AbstractGraphicalEditPart) root).getFigure();

        // Invalidating and validating the root figure runs a layout pass from the top; revalidate
        // then marks the grid figure for layout so its tracks are recomputed, and repaint redraws
        // it with the new geometry.
        rootFigure.invalidate();
        rootFigure.validate();

        gridFigure.revalidate();
        gridFigure.repaint();
    }
    
    /**
     * Holds the computed track geometry for the part. Both lists are cleared and refilled by each
     * computeColumnsAndRows call and are read by painting and, through the getters, by
     * getCoordinatesByLocation.
     */
    public class GridFigure extends RoundedRectangle {
        /**
         * One entry per model column in model order, holding width, start offset from the figure's
         * left edge, the column's value and the gap.
         */
        private List<ColumnInfo> mColumnInfos = new ArrayList<>();
        /**
         * One entry per model row in model order, holding height, start offset from the figure's
         * top edge, the row's value and the gap.
         */
        private List<RowInfo> mRowInfos = new ArrayList<>();

        /**
         * Both axes use two passes. The first subtracts pixel tracks and the gaps between tracks
         * from the available length and sums the fragment weights, with auto counting as weight 1.
         * The second gives pixel tracks their own size and each fragment track its weighted share
         * of what is left. For example, width 500, gap 10 and columns 100px, 1fr, 2fr: space is
         * 500 - 100 - 2 * 10 = 380 and weight is 3, so widths are 100, 126.67 and 253.33 at
         * offsets 0, 110 and 246.67.
         */
        public void computeColumnsAndRows() {
            Rectangle rectangleBounds = this.getBounds();

            ResponsiveLayoutModel responsiveLayoutModel = getTypedModel();

            List<GridColumn> gridColumns = responsiveLayoutModel.get(ResponsiveLayoutProperties.GRID_COLUMNS);
            PixelValue columnGap = responsiveLayoutModel.get(ResponsiveLayoutProperties.COLUMN_GAP);

            // Cleared before refilling so columns from an earlier model state never remain.
            mColumnInfos.clear();

            int horizontalSpace = rectangleBounds.width;
            double fragmentRate = 0.0;
            // compute width available for columns

            double columnGapValue = 0.0;

            // A missing gap property is treated as no gap.
            if (columnGap != null) {
                columnGapValue = columnGap.getValue();
            }

            for (GridColumn gridColumn : gridColumns) {
                ResponsiveValue responsiveValue = gridColumn.getResponsiveValue();

                // A value matching none of the three cases adds nothing here and gets width 0 in
                // the second pass.
                if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.FRAGMENT)) {
                    fragmentRate += responsiveValue.getValue();
                } else if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.PIXEL)) {
                    horizontalSpace -= responsiveValue.getValue();
                } else if (ResponsiveValue.RESPONSIVE_AUTO.equals(responsiveValue)) {
                    fragmentRate += 1;
                }
                // subtract column and column-gap

                if (gridColumns.indexOf(gridColumn) != gridColumns.size() - 1) {
                    // Gaps sit only between columns, so n columns remove n - 1 gaps; indexOf gives
                    // the column's position in the list.
                    horizontalSpace -= columnGapValue;
                }
            }

            // horizontalSpace is an int and fragmentRate a double, so the division is floating
            // point and keeps fractions. fragment is only multiplied into fragment and auto
            // columns, so its value matters only when at least one such column exists.
            double fragment = horizontalSpace / fragmentRate;
            // compute column widths

            double columnOffset = 0;
            for (GridColumn gridColumn : gridColumns) {
                double columnWidth = 0d;
                ResponsiveValue responsiveValue = gridColumn.getResponsiveValue();

                if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.FRAGMENT)) {
                    columnWidth = fragment * responsiveValue.getValue();
                } else if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.PIXEL)) {
                    columnWidth = responsiveValue.getValue();
                } else if (ResponsiveValue.RESPONSIVE_AUTO.equals(responsiveValue)) {
                    columnWidth = fragment;
                }

                // Each next column starts after this width plus one gap, measured from the
                // figure's left edge.
                mColumnInfos.add(new ColumnInfo(columnWidth, columnOffset, responsiveValue, columnGapValue));
                columnOffset += columnWidth;
                columnOffset += columnGapValue;
            }

            // compute height available for rows

            List<GridRow> gridRows = responsiveLayoutModel.get(ResponsiveLayoutProperties.GRID_ROWS);
            PixelValue rowGap = responsiveLayoutModel.get(ResponsiveLayoutProperties.ROW_GAP);
            // Rows repeat the column algorithm on the figure's height with the row gap;
            // fragmentRate is reset so column weights do not carry over.
            int verticalSpace = rectangleBounds.height;
            fragmentRate = 0.0;

            double rowGapValue = 0.0;

            if (rowGap != null) {
                rowGapValue = rowGap.getValue();
            }

            for (GridRow gridRow : gridRows) {
                ResponsiveValue responsiveValue = gridRow.getResponsiveValue();

                if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.FRAGMENT)) {
                    fragmentRate += responsiveValue.getValue();
                } else if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.PIXEL)) {
                    verticalSpace -= responsiveValue.getValue();
                } else if (ResponsiveValue.RESPONSIVE_AUTO.equals(responsiveValue)) {
                    fragmentRate += 1;
                }
                // subtract row and row-gap

                if (gridRows.indexOf(gridRow) != gridRows.size() - 1) {
                    verticalSpace -= rowGapValue;
                }
            }

            // Same share per unit of weight as for columns, now taken over the height left after
            // pixel rows and gaps.
            fragment = verticalSpace / fragmentRate;
            // compute row heights

            double rowOffset = 0;
            mRowInfos.clear();
            for (GridRow gridRow : gridRows) {
                double rowHeight = 0d;
                ResponsiveValue responsiveValue = gridRow.getResponsiveValue();

                if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.FRAGMENT)) {
                    rowHeight = fragment * responsiveValue.getValue();
                } else if (responsiveValue.getResponsiveUnit().equals(ResponsiveValue.ResponsiveUnit.PIXEL)) {
                    rowHeight = responsiveValue.getValue();
                } else if (ResponsiveValue.RESPONSIVE_AUTO.equals(responsiveValue)) {
                    rowHeight = fragment;
                }

                // Row n starts after the heights of all earlier rows plus one gap each, measured
                // from the figure's top edge.
                mRowInfos.add(new RowInfo(rowHeight, rowOffset, responsiveValue, rowGapValue));
                rowOffset += rowHeight;
                rowOffset += rowGapValue;
            }
        }

        @Override
        public void paintFigure(Graphics graphics) {
            // The rounded rectangle background is painted first so the track lines and labels are
            // drawn over it.
            super.paintFigure(graphics);
            
            // Grid offsets are relative to the figure, so every coordinate below adds the bounds'
            // x or y.
            Rectangle rectangleBounds = this.getBounds();
            ResponsiveLayoutModel responsiveLayoutModel = getTypedModel();
            PixelValue columnGap = responsiveLayoutModel.get(ResponsiveLayoutProperties.COLUMN_GAP);

            double columnGapValue = 0.0;

            if (columnGap != null) {
                columnGapValue = columnGap.getValue();
            }
            
            for (ColumnInfo columnInfo : mColumnInfos) {
                // With a non-zero gap, each column after the first gets a dotted line at its
                // start, marking the far edge of the gap before it; with no gap, the previous
                // column's end line already marks that boundary.
                if (columnGapValue != 0 && mColumnInfos.indexOf(columnInfo) != 0) {
                    // Line style is saved and restored in finally so later drawing keeps the
                    // caller's graphics state.
                    int lineStyleBackup = graphics.getLineStyle();
                    
                    try {
                        graphics.setLineStyle(Graphics.LINE_DOT);
                        
                        graphics.drawLine(rectangleBounds.x + (int) columnInfo.getStartXOffset(), rectangleBounds.y,
                                rectangleBounds.x + (int) columnInfo.getStartXOffset(),
                                rectangleBounds.y + rectangleBounds.height);
                    } finally {
                        graphics.setLineStyle(lineStyleBackup);
                    }
                }
                // Draw column-gap

                if (mColumnInfos.indexOf(columnInfo) != mColumnInfos.size() - 1) {
                    // Every column but the last gets a dotted line at its end offset reported by
                    // ColumnInfo; when a gap exists, the gap is also filled gray, inset by one
                    // pixel so the dotted line and the top and bottom borders stay visible.
                    int lineStyleBackup = graphics.getLineStyle();
                    Color backgroundColorBackup = graphics.getBackgroundColor();

                    try {
                        graphics.setLineStyle(Graphics.LINE_DOT);
                        graphics.drawLine(rectangleBounds.x + (int) columnInfo.getEndXOffset(), rectangleBounds.y,
                                rectangleBounds.x + (int) columnInfo.getEndXOffset(),
                                rectangleBounds.y + rectangleBounds.height);

                        if (columnGapValue != 0) {
                            graphics.setLineStyle(Graphics.LINE_SOLID);
                            graphics.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
                            // The fill starts one pixel right of the end line and is gap - 1 wide;
                            // a gap of 10 at end offset 100 fills x = 101 to 109 relative to the
                            // figure.
                            graphics.fillRectangle(rectangleBounds.x + (int) columnInfo.getEndXOffset() + 1,
                                    rectangleBounds.y + 1, (int) columnGapValue - 1, rectangleBounds.height - 2);
                        }
                    } finally {
                        graphics.setBackgroundColor(backgroundColorBackup);
                        graphics.setLineStyle(lineStyleBackup);
                    }
                }
                // Draw value

                Font mainFont = JFaceResources.getFontRegistry().get(DEFAULT_FONT);
                // The registered 10-point font is applied only for the label, and the previous
                // font is restored in finally.
                Font fontBackup = graphics.getFont();

                try {
                    String columnText = columnInfo.getValue().toString();
                    graphics.setFont(mainFont);
                    // The label is centered on the column: start plus half the width minus half
                    // the text width, on the top edge. Start 110, width 126.67 and text 40 wide
                    // give x = 110 + 63.33 - 20, truncated to 153.
                    int textWidth = FigureUtilities.getTextWidth(columnText, mainFont);
                    
                    graphics.fillText(columnText, (int) (rectangleBounds.x + columnInfo.getStartXOffset()
                            + columnInfo.getColumnWidth() / 2 - textWidth / 2), rectangleBounds.y);
                } finally {
                    graphics.setFont(fontBackup);
                }
            }
            
            PixelValue rowGap = responsiveLayoutModel.get(ResponsiveLayoutProperties.ROW_GAP);
            double rowGapValue = 0.0;

            if (rowGap != null) {
                rowGapValue = rowGap.getValue();
            }
            
            // Rows mirror the column drawing with horizontal dotted lines and gray bands across
            // the full width.
            for (RowInfo rowInfo : mRowInfos) {
                if (rowGapValue != 0 && mRowInfos.indexOf(rowInfo) != 0) {
                    int lineStyleBackup = graphics.getLineStyle();
                    
                    try {
                        graphics.setLineStyle(Graphics.LINE_DOT);
                        
                        graphics.drawLine(rectangleBounds.x, rectangleBounds.y + (int) rowInfo.getStartYOffset(),
                                rectangleBounds.x + rectangleBounds.width,
                                rectangleBounds.y + (int) rowInfo.getStartYOffset());
                    } finally {
                        graphics.setLineStyle(lineStyleBackup);
                    }
                }
                // Draw row-gap

                if (mRowInfos.indexOf(rowInfo) != mRowInfos.size() - 1) {
                    int lineStyleBackup = graphics.getLineStyle();
                    Color backgroundColorBackup = graphics.getBackgroundColor();
                    
                    try {
                        graphics.setLineStyle(Graphics.LINE_DOT);
                        graphics.drawLine(rectangleBounds.x, rectangleBounds.y + (int) rowInfo.getEndYOffset(),
                                rectangleBounds.x + rectangleBounds.width,
                                rectangleBounds.y + (int) rowInfo.getEndYOffset());

                        if (rowGapValue != 0) {
                            graphics.setLineStyle(Graphics.LINE_SOLID);
                            graphics.setBackgroundColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
                            graphics.fillRectangle(rectangleBounds.x + 1,
                                    rectangleBounds.y + (int) rowInfo.getEndYOffset() + 1, rectangleBounds.width - 2,
                                    (int) rowGapValue - 1);
                        }
                    } finally {
                        graphics.setBackgroundColor(backgroundColorBackup);
                        graphics.setLineStyle(lineStyleBackup);
                    }
                }
                // Draw value

                Font mainFont = JFaceResources.getFontRegistry().get(DEFAULT_FONT);
                Font fontBackup = graphics.getFont();

                try {
                    graphics.setFont(mainFont);
                    // The label is centered vertically in the row using the font's line height and
                    // is placed 5 pixels from the left edge.
                    int textHeight = graphics.getFontMetrics().getHeight();
                    
                    graphics.fillText(rowInfo.getValue().toString(), rectangleBounds.x + 5,
                            (int) (rectangleBounds.y + rowInfo.getStartYOffset() + rowInfo.getRowHeight() / 2
                                    - textHeight / 2));
                } finally {
                    graphics.setFont(fontBackup);
                }
            }
        }

        /**
         * Returns the field itself, not a copy, so callers see the values from the latest
         * computeColumnsAndRows call.
         */
        public List<RowInfo> getRowInfos() {
            return mRowInfos;
        }

        public List<ColumnInfo> getColumnInfos() {
            return mColumnInfos;
        }

    }
    
    /**
     * Replaces XY positioning with a step that recomputes grid tracks and invalidates the children
     * it has seen.
     */
    public class ResponsiveLayoutPartLayoutManager extends XYLayout {
        /**
         * Children registered through setConstraint and not removed since; layout invalidates each
         * of them after the tracks change.
         */
        protected List<IFigure> mChildFigures = new ArrayList<>();

        @Override
        public void layout(IFigure container) {
            // XYLayout.layout is not called, so this method sets no child bounds itself; it only
            // refreshes the grid's track geometry and invalidates tracked children so they lay out
            // again against the new tracks.
            if (container instanceof GridFigure) {
                ((GridFigure) container).computeColumnsAndRows();
            }

            for (IFigure childFigure : mChildFigures) {
                childFigure.invalidate();
            }
        }
        
        @Override
        protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
            // The preferred size is the figure's current bounds size, so this layout never asks
            // the container to grow or shrink.
            return ResponsiveLayoutPart.this.getFigure().getBounds().getSize();
        }
        
        @Override
        public void setConstraint(IFigure child, Object constraint) {
            // Each constrained child is recorded so layout can invalidate it.
            mChildFigures.add(child);
            super.setConstraint(child, constraint);
        }
        
        @Override
        public void remove(IFigure child) {
            // Dropped from the list so a removed figure is no longer invalidated.
            mChildFigures.remove(child);
            super.remove(child);
        }
    }
    
    /**
     * Maps a point to a cell, returned with the row in x and the column in y, the same order
     * createRegionsMatrix uses. The point is compared directly with offsets measured from the
     * grid's top-left. Each boundary after the first is moved back by half the gap, so a point
     * inside a gap goes to the nearer track. The loops count tracks whose shifted start is at or
     * before the point, and that count minus one is the index. With columns at 0 and 110 and gap
     * 10, x = 107 gives column 1 and x = 104 gives column 0.
     */
    public Point getCoordinatesByLocation(Point location) {
        int locationColumnIndex = 0;

        for (ColumnInfo columnInfo : ((GridFigure) this.getFigure()).getColumnInfos()) {
            double columnOffset = columnInfo.getStartXOffset()
                    - (locationColumnIndex != 0 && columnInfo.getGap() != 0 ? columnInfo.getGap() / 2 : 0);

            if (columnOffset > location.x) {
                break;
            }

            locationColumnIndex++;
        }
        int locationRowIndex = 0;

        for (RowInfo rowInfo : ((GridFigure) this.getFigure()).getRowInfos()) {
            double rowOffset = rowInfo.getStartYOffset()
                    - (locationRowIndex != 0 && rowInfo.getGap() != 0 ? rowInfo.getGap() / 2 : 0);

            if (rowOffset > location.y) {
                break;
            }

            locationRowIndex++;
        }
        // A point before the first track, or an axis with no tracks, clamps to index 0; a point
        // past the last track maps to the last one.
        return new Point(locationRowIndex - 1 < 0 ? 0 : locationRowIndex - 1,
                locationColumnIndex - 1 < 0 ? 0 : locationColumnIndex - 1);
    }
    
    /**
     * Scans the occupancy matrix row by row, left to right, and returns the first cell no region
     * covers, as (row, column), or null when every cell is taken or the grid has no rows or no
     * columns.
     */
    public Point getFirstEmptyCoordinate() {
        String[][] regionsMatrix = createRegionsMatrix();
        
        for (int i = 0; i < regionsMatrix.length; i++) {
            for (int j = 0; j < regionsMatrix[i].length; j++) {
                String region = regionsMatrix[i][j];
                
                if (region == null) {
                    return new Point(i, j);
                }
            }
        }
        return null;
    }
    
    /**
     * Builds a rows-by-columns matrix holding the name of the region covering each cell. Start and
     * end cells are inclusive, with x as row and y as column; a region overlapping an earlier one
     * overwrites those cells, an end before its start covers nothing, and coordinates outside the
     * grid throw ArrayIndexOutOfBoundsException.
     */
    private String[][] createRegionsMatrix() {
        ResponsiveLayoutModel responsiveLayoutModel = getTypedModel();
        String[][] regionsMatrix = new String[responsiveLayoutModel.get(ResponsiveLayoutProperties.GRID_ROWS).size()][responsiveLayoutModel
                .get(ResponsiveLayoutProperties.GRID_COLUMNS).size()];
        List<ResponsiveRegionModel> modelChildren = this.getModelChildren();

        for (ResponsiveRegionModel responsiveRegionModel : modelChildren) {
            Point startingCoordinate = responsiveRegionModel.get(ResponsiveRegionProperties.STARTING_COORDINATE);
            Point endingCoordinate = responsiveRegionModel.get(ResponsiveRegionProperties.ENDING_COORDINATE);

            for (int i = startingCoordinate.x; i <= endingCoordinate.x; i++) {
                for (int j = startingCoordinate.y; j <= endingCoordinate.y; j++) {
                    regionsMatrix[i][j] = responsiveRegionModel.get(ResponsiveRegionProperties.NAME);
                }
            }
        }
        return regionsMatrix;
    }
    
    private List<String> getRegionNames() {
        // Names are collected in region order; repeated names stay in the list, which does not
        // change the contains check in generateAvaiableName.
        List<String> regionNames = new ArrayList<>();
        for (ResponsiveRegionModel responsiveRegionModel : this.getModelChildren()) {
            regionNames.add(responsiveRegionModel.get(ResponsiveRegionProperties.NAME));
        }
        
        return regionNames;
    }
    
    /**
     * Returns the default region name if unused, otherwise the default followed by the smallest
     * free counter from 1 upward. With the default and default + "1" both taken, the loop tries
     * default + "1", then returns default + "2".
     */
    public String generateAvaiableName() {
        int newRegionIndex = 1;

        String name = Messages.getString("ResponsiveRegion.DefaultName"); //$NON-NLS-1$

        String result = name;

        List<String> regionNames = this.getRegionNames();

        while (regionNames.contains(result)) {
            result = name + newRegionIndex;
            newRegionIndex++;
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Command getAddColumnCommand() {
        // Each command getter builds a new command object from the typed model and the root model
        // provider on every call.
        return new AddColumnCommand(this.getTypedModel(), this.getRootModelProvider());
    }
    
    /** {@inheritDoc} */
    @Override
    public Command getAddRowCommand() {
        return new AddRowCommand(this.getTypedModel(), this.getRootModelProvider());
    }
    
    /** {@inheritDoc} */
    @Override
    public Command getDeleteColumnCommand(GridColumn column) {
        return new RemoveColumnCommand(this.getTypedModel(), column, this.getRootModelProvider());
    }

    /** {@inheritDoc} */
    @Override
    public Command getDeleteRowCommand(GridRow row) {
        return new RemoveRowCommand(this.getTypedModel(), row, this.getRootModelProvider());
    }
    
    /** {@inheritDoc} */
    @Override
    public Command getChangePropertyCommand(Property property, Object value) {
        return new ChangePropertyCommand<>(this.getTypedModel(), property, value, this.getRootModelProvider());
    }

    /** {@inheritDoc} */
    @Override
    public Command getAddRegionCommand() {
        // The new region is created from the root model before the free cell is looked up; it
        // starts as a single cell at the first empty position.
        ResponsiveRegionModel newRegionModel = getModelFactory().createNewRegionModel(getRootModelProvider().getRoot());
        
        Point firstEmptyCoordinate = getFirstEmptyCoordinate();
        if (firstEmptyCoordinate != null) {
            try {
                // Events are blocked while the three properties are set so the initial values are
                // not reported as separate changes, and are unblocked in finally even if a set
                // fails.
                newRegionModel.setBlockEvents(true);
                newRegionModel.set(ResponsiveRegionProperties.STARTING_COORDINATE, firstEmptyCoordinate);
                newRegionModel.set(ResponsiveRegionProperties.ENDING_COORDINATE, firstEmptyCoordinate);
                newRegionModel.set(ResponsiveRegionProperties.NAME, generateAvaiableName());
            } finally {
                newRegionModel.setBlockEvents(false);
            }
            
            return new CreateRegionChildCommand(getTypedModel(), newRegionModel, getRootModelProvider());
        } else {
            // A full grid yields null instead of a command, so callers must check for null before
            // executing.
            return null;
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public Command getDeleteRegionCommand(ResponsiveRegionModel child) {
        return new DeleteRegionChildCommand(this.getTypedModel(), child, this.getRootModelProvider());
    }
    
    /** {@inheritDoc} */
    @Override
    public Command getChangeGridColumnCommand(GridColumn gridColumn, GridColumn newGridColumn) {
        // Both the current and the replacement column go to the command, together with the model
        // and root provider as in the other getters.
        return new ChangeGridColumnCommand(this.getTypedModel(), gridColumn, newGridColumn,
                this.getRootModelProvider());
    }
    
    /** {@inheritDoc} */
    @Override
    public Command getChangeGridRowCommand(GridRow gridRow, GridRow newGridRow) {
        return new ChangeGridRowCommand(this.getTypedModel(), gridRow, newGridRow, this.getRootModelProvider());
    }
}
