/*
 * Derives a four-sided border summary from a list of paragraphs, and turns a border model back
 * into style-change operations on those paragraphs. updateSelection, which the constructor also
 * runs, stores the list and rebuilds mBorderModel. Top, left and right start from the first par
 * and bottom comes from the last par; left and right are then combined across every par with
 * CellProcessor.filterEqualAttributes. applyBorderModel walks the stored list and adds one border
 * operation to the caller's ComplexOperation for each par that has a side to change.
 * selectionHasChanged lets the caller decide whether updateSelection must run again before
 * applying.
 */
package de.dorrevia.mtext.tonic.editor.controller.bordereditor;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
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
 * Used to process par edits on par borders
 */
public class ParProcessor
{

    /**
     * Kept by reference, not copied; applyBorderModel uses its order to tell the first par from
     * the last.
     */
    private List<Par> mSelection;
    /**
     * Filled by updateSelection with all four Border keys, and any of the values may be null.
     */
    private Map<Border, LineStyle> mBorderModel;

    public ParProcessor(List<Par> selection) {
        mSelection = selection;
        updateSelection(mSelection);
    }

    /**
     * Applies the provided border model to all of the pars in the selection.
     *
     * @param parBorderModel Border model containing all borders of the par.
     * @param complexOperation The operation for the changes to apply to.
     * @param caretPosition caret position for the operation.
     * @throws OperationFailedException When operation fails.
     */
    public void applyBorderModel(Map<Border, LineStyle> parBorderModel, ComplexOperation complexOperation,
            TreePosition caretPosition) throws OperationFailedException
    {
        // defaultBorderStyle is never assigned, so a par without any Borders is merged from a null
        // base and keeps only the components the model gives.
        LineStyle top, left, right, bottom, defaultBorderStyle = null;
        for (int i = 0; i < mSelection.size(); i++) {
            Par par = mSelection.get(i);
            // Reset for each par so a side picked for an earlier par never carries into a later
            // one. Example with three pars and a model of TOP=t, BOTTOM=b and null LEFT and RIGHT:
            // par 0 gets top t, par 1 has nothing and is skipped, and par 2 gets bottom b.
            top = left = right = bottom = null;
            ParStyle style = par.getStyle();
            //only apply top border to the first par in selection
            if (i == 0 && parBorderModel.containsKey(Border.TOP)) {
                top = parBorderModel.get(Border.TOP);
            }
            // A key mapped to null counts as no change, which is what a model from getBorderModel
            // holds for any side updateSelection found no style for.
            if (parBorderModel.containsKey(Border.LEFT)) {
                left = parBorderModel.get(Border.LEFT);
            }
            if (parBorderModel.containsKey(Border.RIGHT)) {
                right = parBorderModel.get(Border.RIGHT);
            }
            //only apply bottom border to the last par in selection
            if (i == mSelection.size() - 1 && parBorderModel.containsKey(Border.BOTTOM)) {
                bottom = parBorderModel.get(Border.BOTTOM);
            }

            if (left != null || top != null || right != null || bottom != null) {
                Borders parBorders = style.getBorder();
                // Borders takes left, top, right and bottom in that order. Each side merges the
                // change into the current side with getModifiedLineStyle, and a null change yields
                // a copy of the current side, so untouched sides keep their look.
                Borders newBorders = new Borders(
                        CellHandler.getModifiedLineStyle(parBorders != null ? parBorders.getLeft() : defaultBorderStyle, left),
                        CellHandler.getModifiedLineStyle(parBorders != null ? parBorders.getTop() : defaultBorderStyle, top),
                        CellHandler.getModifiedLineStyle(parBorders != null ? parBorders.getRight() : defaultBorderStyle, right),
                        CellHandler.getModifiedLineStyle(parBorders != null ? parBorders.getBottom() : defaultBorderStyle, bottom));
                // Operations are only queued here, not run. If an OperationFailedException is
                // thrown, the operations already added for earlier pars stay in complexOperation.
                Operation changeStyle = par.changeStyleProperty(caretPosition, null,
                        BackgroundBorderProperties.BORDER, newBorders);
                complexOperation.addOperation(changeStyle);
            }
        }
    }

    public Map<Border, LineStyle> getBorderModel() {
        return mBorderModel;
    }

    /**
     * Needs a non-null list, and the model is rebuilt from scratch on every call.
     */
    public void updateSelection(List<Par> selectedPars) {
        mSelection = selectedPars;
        mBorderModel = new EnumMap<>(Border.class);

        LineStyle top = null;
        LineStyle left = null;
        LineStyle right = null;
        LineStyle bottom = null;

        // An empty list falls back to a newly built ParStyle, which lastStyle below reuses, so
        // every side comes from that style's borders, or is null if it has none.
        ParStyle firstStyle = mSelection.size() > 0 ?
                mSelection.get(0).getStyle() : ParStyle.builder().build();
        Borders firstBorders = firstStyle.getBorder();
        top = firstBorders  != null ? firstBorders.getTop()  : null;
        left = firstBorders != null ? firstBorders.getLeft() : null;
        right = firstBorders!= null ? firstBorders.getRight(): null;

        // Bottom is read only from the last par, just as applyBorderModel writes bottom only to
        // the last par.
        ParStyle lastStyle = mSelection.size() > 0 ?
                mSelection.get(mSelection.size() - 1).getStyle() : firstStyle;
        Borders lastBorders = lastStyle.getBorder();
        bottom = lastBorders != null ? lastBorders.getBottom() : null;

        Indents firstPadding = firstStyle.getPadding();
        UnitValue paddingLeft = null;
        UnitValue paddingTop = null;
        UnitValue paddingRight = null;
        UnitValue paddingBottom = null;
        if (firstPadding != null) {
            paddingLeft   = firstPadding.getLeft();
            paddingTop    = firstPadding.getTop();
            paddingRight  = firstPadding.getRight();
            paddingBottom = firstPadding.getBottom();
        }

        Indents firstMargin = firstStyle.getMargin();
        UnitValue marginLeft   = null;
        UnitValue marginTop    = null;
        UnitValue marginRight  = null;
        UnitValue marginBottom = null;
        if (firstMargin != null) {
            marginLeft   = firstMargin.getLeft();
            marginTop    = firstMargin.getTop();
            marginRight  = firstMargin.getRight();
            marginBottom = firstMargin.getBottom();
        }

        for (Par element : mSelection)
        {
            ParStyle parStyle = element.getStyle();
            Borders parStyleBorders = parStyle.getBorder();
            // Only left and right are folded across all pars; top and bottom stay as read from the
            // first and last par.
            left   = CellProcessor.filterEqualAttributes(left,  parStyleBorders != null ? parStyleBorders.getLeft()  : null);
            right  = CellProcessor.filterEqualAttributes(right, parStyleBorders != null ? parStyleBorders.getRight() : null);

            Indents elementPadding = parStyle.getPadding();
            if (elementPadding != null) {
                if(paddingLeft != null && !paddingLeft.equals(elementPadding.getLeft())){
                    paddingLeft = null;
                }
                if(paddingTop != null && !paddingTop.equals(elementPadding.getTop())){
                    paddingTop = null;
                }
                if(paddingRight != null && !paddingRight.equals(elementPadding.getRight())){
                    paddingRight = null;
                }
                if(paddingBottom != null && !paddingBottom.equals(elementPadding.getBottom())){
                    paddingBottom = null;
                }
            }

            Indents elementMargin = parStyle.getMargin();
            if (elementMargin != null) {
                if(marginLeft != null && !marginLeft.equals(elementMargin.getLeft())){
                    marginLeft = null;
                }
                if(marginTop != null && !marginTop.equals(elementMargin.getTop())){
                    marginTop = null;
                }
                if(marginRight != null && !marginRight.equals(elementMargin.getRight())){
                    marginRight = null;
                }
                if(marginBottom != null && !marginBottom.equals(elementMargin.getBottom())){
                    marginBottom = null;
                }
            }
        }

        // All four keys are put even when the value is null, which EnumMap allows.
        mBorderModel.put(Border.LEFT, left);
        mBorderModel.put(Border.RIGHT, right);
        mBorderModel.put(Border.TOP, top);
        mBorderModel.put(Border.BOTTOM, bottom);
    }

    /**
     * Uses List.equals, so a distinct list holding equal pars in the same order counts as
     * unchanged, and a null argument counts as changed.
     */
    public boolean selectionHasChanged(List<Par> newSelectedPars)
    {
        return !Objects.equals(mSelection, newSelectedPars);
    }
}
