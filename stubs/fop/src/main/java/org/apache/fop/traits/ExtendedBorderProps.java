package org.apache.fop.traits;


import org.apache.fop.fo.Constants;

/**
 * Stand-in for the extended border properties of a modified FOP build that no registry serves:
 * a table cell border that also carries the borders of the neighbouring cell, so that a painter
 * can join the border lines of adjacent cells. The border itself is drawn as the plain
 * {@link BorderProps} it extends.
 */
public class ExtendedBorderProps extends BorderProps {

    private static final long serialVersionUID = 1L;

    /** Position of this border: 0 start, 1 end, 2 before, 3 after. */
    private final int mainBorderPosition;

    /** Borders of the neighbouring cell in the order start, end, before, after. */
    private final BorderProps[] neighboringCellBorderProps;

    private final boolean hasNeighboringCell;

    /**
     * @param mainBorderPosition position of this border: 0 start, 1 end, 2 before, 3 after
     * @param mainBorderProps the border of the cell itself
     * @param neighboringCellBorderProps borders of the neighbouring cell (start, end, before,
     *        after); an entry is null where that cell has no border
     * @param hasNeighboringCell whether there is a neighbouring cell at all
     */
    public ExtendedBorderProps(int mainBorderPosition, BorderProps mainBorderProps,
            BorderProps[] neighboringCellBorderProps, boolean hasNeighboringCell) {
        super(mainBorderProps.style, mainBorderProps.width, mainBorderProps.color, mainBorderProps.mode);
        this.mainBorderPosition = mainBorderPosition;
        this.neighboringCellBorderProps = neighboringCellBorderProps;
        this.hasNeighboringCell = hasNeighboringCell;
    }

    /**
     * @param border a border or null
     * @return null where the border draws nothing (null, no width, style none or hidden),
     *         otherwise the border itself
     */
    public static BorderProps checkEmpty(BorderProps border) {
        if (border == null || border.width == 0
                || border.style == Constants.EN_NONE || border.style == Constants.EN_HIDDEN) {
            return null;
        }
        return border;
    }
}
