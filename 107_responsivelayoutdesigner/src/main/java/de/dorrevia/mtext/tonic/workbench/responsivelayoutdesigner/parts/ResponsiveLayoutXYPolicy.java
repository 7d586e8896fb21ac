/*
 * Turns pointer gestures on the responsive layout grid into commands that create, move or resize
 * regions, and stores each region as a start and an end grid cell instead of pixels. Creating and
 * resizing snap the requested pixel rectangle to cells through findRegionCoordinatesByRectangle.
 * Moving shifts the region's stored cells by the number of cells the pointer crossed, then pulls
 * the result back inside the grid. In every coordinate Point, x holds the row index and y the
 * column index, and ResponsiveRegionPart reads them the same way.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.parts;

import de.dorrevia.mtext.tonic.responsive.resolve.ColumnInfo;
import de.dorrevia.mtext.tonic.responsive.resolve.RowInfo;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.CreateRegionChildCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;
import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

public class ResponsiveLayoutXYPolicy extends AbstractXYLayoutPolicy
{
    // CHECKSTYLE:OFF
    @Override
    protected Command getCreateCommand(CreateRequest pRequest)
    {
        // The casts assume the tool delivers a ResponsiveRegionModel and the host is a
        // ResponsiveLayoutPart showing a GridFigure; anything else throws a ClassCastException.
        ResponsiveRegionModel regionModel = (ResponsiveRegionModel)pRequest.getNewObject();
        ResponsiveLayoutPart host = (ResponsiveLayoutPart)getHost();
        ResponsiveLayoutPart.GridFigure gridFigure = (ResponsiveLayoutPart.GridFigure)host.getFigure();
        Rectangle figureRectangle = (Rectangle)getConstraintFor(pRequest);
        List<ColumnInfo> columnInfos = gridFigure.getColumnInfos();
        List<RowInfo> rowInfos = gridFigure.getRowInfos();
        // Without any columns or rows there is no cell to snap to, so creation is refused.
        if (Utils.isEmpty(columnInfos) || Utils.isEmpty(rowInfos))
        {
            return UnexecutableCommand.INSTANCE;
        }
        
        Point[] regionCoordinates = findRegionCoordinatesByRectangle(figureRectangle, columnInfos, rowInfos);
        
        // Events are blocked while the new region is being initialized.
        try
        {
            regionModel.setBlockEvents(true);
            regionModel.set(ResponsiveRegionProperties.STARTING_COORDINATE, regionCoordinates[0]);
            regionModel.set(ResponsiveRegionProperties.ENDING_COORDINATE, regionCoordinates[1]);
            regionModel.set(ResponsiveRegionProperties.NAME, host.generateAvaiableName());
        }
        finally
        {
            // Unblocking in finally keeps the model sending events even if one of the set calls
            // throws.
            regionModel.setBlockEvents(false);
        }
        
        return new CreateRegionChildCommand((BasicModel)host.getModel(), regionModel, ((AbstractEditPart)host).getRootModelProvider());
    }
    // CHECKSTYLE:ON

    @Override
    protected Command createChangeConstraintCommand(ChangeBoundsRequest pRequest, EditPart pChild, Object pConstraint)
    {
        // Only region children can be moved or resized; any other child gets an unexecutable
        // command.
        if (pChild instanceof ResponsiveRegionPart)
        {
            ResponsiveLayoutPart host = (ResponsiveLayoutPart)getHost();
            ResponsiveLayoutPart.GridFigure gridFigure = (ResponsiveLayoutPart.GridFigure)host.getFigure();
            Rectangle figureRectangle = (Rectangle)pConstraint;
            List<ColumnInfo> columnInfos = gridFigure.getColumnInfos();
            List<RowInfo> rowInfos = gridFigure.getRowInfos();

            PrecisionDimension moveDelta = new PrecisionDimension(pRequest.getMoveDelta().preciseX(), pRequest.getMoveDelta().preciseY());
            // "move children" is the GEF move request type. A move keeps the region's size in
            // cells, while any other type, such as a resize, snaps the new rectangle instead.
            if ("move children".equals(pRequest.getType()))
            {
                Point mouseLocation = pRequest.getLocation().getCopy();
                // The origin is the current pointer location minus the accumulated drag delta, so
                // moveVector counts whole cells crossed rather than pixels.
                translateFromAbsoluteToLayoutRelative(mouseLocation);
                
                Point mouseLocationCoordinate = host.getCoordinatesByLocation(mouseLocation);
                Point mouseOriginLocation = host.getCoordinatesByLocation(mouseLocation.getTranslated(moveDelta.getNegated()));
                Point moveVector = new Point(mouseLocationCoordinate.x - mouseOriginLocation.x, mouseLocationCoordinate.y - mouseOriginLocation.y);

                Point regionStartingCoordinate = ((ResponsiveRegionModel)((ResponsiveRegionPart)pChild).getTypedModel()).
                    get(ResponsiveRegionProperties.STARTING_COORDINATE);
                int startCoordinateX = regionStartingCoordinate.x + moveVector.x;
                int startCoordinateY = regionStartingCoordinate.y + moveVector.y;
                
                // Don't allow regions to be moved to illegal positions with negative x/y coordinates. Use
                // smaller movements if necessary
                int xAdjust = startCoordinateX < 0 ? Math.abs(startCoordinateX) : 0;
                int yAdjust = startCoordinateY < 0 ? Math.abs(startCoordinateY) : 0;

                Point regionEndingCoordinate = ((ResponsiveRegionModel)((ResponsiveRegionPart)pChild).getTypedModel()).
                    get(ResponsiveRegionProperties.ENDING_COORDINATE);
                int endCoordinateX = regionEndingCoordinate.x + moveVector.x; 
                int endCoordinateY = regionEndingCoordinate.y + moveVector.y;

                // Also adapt movements in the right/bottom part if necessary
                xAdjust -= endCoordinateX >= rowInfos.size() ? (endCoordinateX - (rowInfos.size() - 1)) : 0;
                yAdjust -= endCoordinateY >= columnInfos.size() ? (endCoordinateY - (columnInfos.size() - 1)) : 0;
                
                Point startCoordinate = new Point(startCoordinateX + xAdjust, startCoordinateY + yAdjust);
                Point endCoordinate = new Point(endCoordinateX + xAdjust, endCoordinateY + yAdjust);
                return ((ResponsiveRegionPart)pChild).createSetBoundsCommand(startCoordinate, endCoordinate);
            }
            else
            {
                // This branch has no empty-grid check; with empty lists both loops are skipped and
                // both corners become cell (0,0).
                Point[] regionCoordinates = findRegionCoordinatesByRectangle(figureRectangle, columnInfos, rowInfos);
                return ((ResponsiveRegionPart)pChild).createSetBoundsCommand(regionCoordinates[0], regionCoordinates[1]);
            }
        }

        return UnexecutableCommand.INSTANCE;
    }

    /**
     * Snaps a pixel rectangle to cells. Each column's right border is pushed halfway into the gap
     * after it, except for the last column or a zero gap. The start column is the first border
     * that reaches the left edge, and the end column is the first that reaches the right edge. If
     * no border reaches an edge, the end falls back to the last index and the start stays 0.
     */
    private Point[] findRegionCoordinatesByRectangle(Rectangle pRectangle, List<ColumnInfo> pColumnInfos, List<RowInfo> pRowInfos)
    {
        
        // Clamping negative sizes keeps the right and bottom edges at or after x and y, so the
        // start cell is always found no later than the end cell.
        Rectangle figureRectangle = new Rectangle(pRectangle.x, pRectangle.y, pRectangle.width < 0 ? 0 : pRectangle.width, pRectangle.height < 0 ? 0 : pRectangle.height);
        int startColumnIndex = 0;
        int endColumnIndex = 0;
        int columnIndex = 0;
        boolean startColumnFound = false;
        for (ColumnInfo columnInfo : pColumnInfos)
        {
            // Example: columns ending at 100 and 200, with a gap of 20 after the first, give
            // borders 110 and 200. A rectangle from x 105 to 150 then yields start column 0 and
            // end column 1.
            double columnEndXOffset = columnInfo.getEndXOffset() + (columnIndex == pColumnInfos.size() - 1 || columnInfo.getGap() == 0.0 ? 0 : columnInfo.getGap() / 2.0);
            if (columnEndXOffset >= figureRectangle.x && startColumnFound == false )
            {
                startColumnIndex = columnIndex;
                startColumnFound = true;
            }
            if (columnEndXOffset >= figureRectangle.getBottomRight().x)
            {
                endColumnIndex = columnIndex;
                break;
            }
            // Stores the current index as the fallback end before advancing, so a right edge
            // beyond every border ends on the last column.
            endColumnIndex = columnIndex++;
        }
        
        int startRowIndex = 0;
        int endRowIndex = 0;
        int rowIndex = 0;
        boolean startRowFound = false;
        for (RowInfo rowInfo : pRowInfos)
        {
            double rowEndYOffset = rowInfo.getEndYOffset() + (rowIndex == pRowInfos.size() - 1 || rowInfo.getGap() == 0.0 ? 0 : rowInfo.getGap() / 2.0);
            if (rowEndYOffset >= figureRectangle.y && startRowFound == false )
            {
                startRowIndex = rowIndex;
                startRowFound = true;
            }
            if (rowEndYOffset >= figureRectangle.getBottomRight().y)
            {
                endRowIndex = rowIndex;
                break;
            }
            endRowIndex = rowIndex++;
        }
        
        return new Point[] {new Point(startRowIndex, startColumnIndex), new Point(endRowIndex, endColumnIndex)};
    }
    
}
