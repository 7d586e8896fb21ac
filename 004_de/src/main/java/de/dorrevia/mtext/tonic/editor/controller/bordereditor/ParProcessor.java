/*
 * Reads the borders of a run of selected paragraphs into a side-keyed model for the border editor,
 * and writes an edited model back as border changes on those paragraphs. updateSelection fills the
 * model: the top side comes from the first paragraph, the bottom side from the last, and left and
 * right are narrowed across every paragraph through CellProcessor.filterEqualAttributes.
 * applyBorderModel walks the same stored selection and adds one border change per affected
 * paragraph to a ComplexOperation. Both methods share mSelection, so the list last passed to
 * updateSelection (the constructor also calls it) decides which paragraphs the next apply touches.
 * selectionHasChanged lets a caller decide whether a rebuild is needed.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.cellhandlers.CellHandler;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Controls the behavior of the border editor dialog when the selection contains paragraph elements.
 */
public class ParProcessor {

    /**
     * Ordered paragraph list; its first element owns the top border and its last element owns the
     * bottom border, in both reading and writing.
     */
    private List<Par> mSelection;

    /**
     * Rebuilt as a new EnumMap on every updateSelection; after that it always holds LEFT, RIGHT,
     * TOP and BOTTOM, each of which may map to null when nothing is set.
     */
    private Map<Border, LineStyle> mBorderModel;

    /**
     * Calling updateSelection here means getBorderModel already returns a filled model right after
     * construction.
     */
    public ParProcessor(List<Par> selection) {
        this.mSelection = selection;
        updateSelection(this.mSelection);
    }

    /**
     * Each paragraph gets only the sides that apply to its position, merged into its current
     * border, and paragraphs with nothing to change add no operation; the model passed in is used,
     * not mBorderModel.
     */
    public void applyBorderModel(final Map<Border, LineStyle> borderModel, ComplexOperation complexOperation,
            TreePosition caretPosition) throws OperationFailedException {

        for (int i = 0; i < mSelection.size(); i++) {
            final Par par = mSelection.get(i);
            final ParStyle parStyle = par.getStyle();

            LineStyle leftLineStyle = null;
            LineStyle topLineStyle = null;
            LineStyle rightLineStyle = null;
            LineStyle bottomLineStyle = null;

            // With three paragraphs, index 0 can get top, left and right, index 1 only left and
            // right, and index 2 bottom, left and right; a single paragraph is both first and last
            // and can get all four. A key mapped to null counts as absent.
            if (i == 0 && borderModel.containsKey(Border.TOP)) {
                topLineStyle = borderModel.get(Border.TOP);
            }
            if (borderModel.containsKey(Border.LEFT)) {
                leftLineStyle = borderModel.get(Border.LEFT);
            }
            if (borderModel.containsKey(Border.RIGHT)) {
                rightLineStyle = borderModel.get(Border.RIGHT);
            }
            if (i == mSelection.size() - 1 && borderModel.containsKey(Border.BOTTOM)) {
                bottomLineStyle = borderModel.get(Border.BOTTOM);
            }

            // When every side is null, no operation is added, so an empty model or one holding
            // only nulls leaves the paragraph untouched.
            if (leftLineStyle == null && topLineStyle == null && rightLineStyle == null && bottomLineStyle == null) {
                // no border to be modified
                continue;
            }

            Borders oldBorders = parStyle.getBorder();
            // Sides are merged component by component: if the old left is 1pt wide and the new
            // left sets only a colour, the result keeps the 1pt width and the old line type. A
            // side with no new setting is rebuilt from its old values, and if the paragraph had no
            // border at all, that side becomes a LineStyle with all components null.
            Borders newBorders =
                    new Borders(CellHandler.getModifiedLineStyle((oldBorders != null) ? oldBorders.getLeft() : null,
                            leftLineStyle), CellHandler.getModifiedLineStyle(
                            (oldBorders != null) ? oldBorders.getTop() : null, topLineStyle),
                            CellHandler.getModifiedLineStyle((oldBorders != null) ? oldBorders.getRight() : null,
                            rightLineStyle), CellHandler.getModifiedLineStyle(
                            (oldBorders != null) ? oldBorders.getBottom() : null, bottomLineStyle));

            // The returned operation is added to complexOperation, so the changes for all
            // paragraphs end up in one combined operation.
            complexOperation.addOperation(par.changeStyleProperty(caretPosition, null, BackgroundBorderProperties.BORDER, newBorders));
        }
    }

    public Map<Border, LineStyle> getBorderModel() {
        return mBorderModel;
    }

    /**
     * Replaces the stored selection before building the model, so any later applyBorderModel uses
     * this list.
     */
    public void updateSelection(final List<Par> selectedPars) {
        this.mSelection = selectedPars;
        this.mBorderModel = new EnumMap<>(Border.class);

        // 1.) take the initial borders, padding and margin from the first and last paragraph
        final ParStyle firstParStyle = mSelection.size() > 0 ? mSelection.get(0).getStyle() : ParStyle.builder().build();
        // Top, left and right start from the first paragraph; a missing Borders object yields null
        // sides.
        Borders tmpBorders = firstParStyle.getBorder();
        LineStyle topLineStyle = tmpBorders != null ? tmpBorders.getTop() : null;
        LineStyle leftLineStyle = tmpBorders != null ? tmpBorders.getLeft() : null;
        LineStyle rightLineStyle = tmpBorders != null ? tmpBorders.getRight() : null;

        // With an empty selection both styles are the same style built with no settings, and the
        // loop below does nothing, so the model takes whatever that empty style reports.
        final ParStyle lastParStyle =
                mSelection.size() > 0 ? mSelection.get(mSelection.size() - 1).getStyle() : firstParStyle;
        tmpBorders = lastParStyle.getBorder();
        LineStyle bottomLineStyle = tmpBorders != null ? tmpBorders.getBottom() : null;

        Indents firstIndents = firstParStyle.getPadding();
        UnitValue firstPaddingLeft = null;
        UnitValue firstPaddingTop = null;
        UnitValue firstPaddingRight = null;
        UnitValue firstPaddingBottom = null;
        if (firstIndents != null) {
            firstPaddingLeft = firstIndents.getLeft();
            firstPaddingTop = firstIndents.getTop();
            firstPaddingRight = firstIndents.getRight();
            firstPaddingBottom = firstIndents.getBottom();
        }
        firstIndents = firstParStyle.getMargin();
        UnitValue firstMarginLeft = null;
        UnitValue firstMarginTop = null;
        UnitValue firstMarginRight = null;
        UnitValue firstMarginBottom = null;
        if (firstIndents != null) {
            firstMarginLeft = firstIndents.getLeft();
            firstMarginTop = firstIndents.getTop();
            firstMarginRight = firstIndents.getRight();
            firstMarginBottom = firstIndents.getBottom();
        }

        // 2.) drop every value that differs in any selected paragraph
        for (Par par : mSelection) {
            ParStyle parStyle = par.getStyle();

            tmpBorders = parStyle.getBorder();
            // Left and right are compared against every paragraph, the first one included. Top and
            // bottom are not part of this loop because only one paragraph owns each of them.
            leftLineStyle =
                    CellProcessor.filterEqualAttributes(leftLineStyle, tmpBorders != null ? tmpBorders.getLeft()
                            : null);
            rightLineStyle =
                    CellProcessor.filterEqualAttributes(rightLineStyle,
                            tmpBorders != null ? tmpBorders.getRight() : null);

            Indents indents = parStyle.getPadding();
            if (indents != null) {
                // compare against the current value

                if (firstPaddingLeft != null && !firstPaddingLeft.equals(indents.getLeft())) {
                    firstPaddingLeft = null;
                }
                if (firstPaddingTop != null && !firstPaddingTop.equals(indents.getTop())) {
                    firstPaddingTop = null;
                }
                if (firstPaddingRight != null && !firstPaddingRight.equals(indents.getRight())) {
                    firstPaddingRight = null;
                }
                if (firstPaddingBottom != null && !firstPaddingBottom.equals(indents.getBottom())) {
                    firstPaddingBottom = null;
                }
            }

            indents = parStyle.getMargin();
            if (indents != null) {
                // compare against the current value

                if (firstMarginLeft != null && !firstMarginLeft.equals(indents.getLeft())) {
                    firstMarginLeft = null;
                }
                if (firstMarginTop != null && !firstMarginTop.equals(indents.getTop())) {
                    firstMarginTop = null;
                }
                if (firstMarginRight != null && !firstMarginRight.equals(indents.getRight())) {
                    firstMarginRight = null;
                }
                if (firstMarginBottom != null && !firstMarginBottom.equals(indents.getBottom())) {
                    firstMarginBottom = null;
                }
            }
        }

        // copy the established settings into the model
        mBorderModel.put(Border.LEFT, leftLineStyle);
        mBorderModel.put(Border.RIGHT, rightLineStyle);
        // TOP holds the first paragraph's value and BOTTOM holds the last paragraph's value,
        // unchanged by the other paragraphs.
        mBorderModel.put(Border.TOP, topLineStyle);
        mBorderModel.put(Border.BOTTOM, bottomLineStyle);
    }

    /**
     * List equality compares the elements in order, so the same paragraphs in a different order
     * count as a change; two null lists count as equal.
     */
    public boolean selectionHasChanged(List<Par> newSelectedPars) {
        return !Objects.equals(mSelection, newSelectedPars);
    }
}
