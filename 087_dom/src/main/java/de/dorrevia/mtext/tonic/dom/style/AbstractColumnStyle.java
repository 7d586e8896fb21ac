/*
 * Resolves column style properties and lets a column style apply to the cells under its column. A
 * value comes first from the column's visible dynamic style references, then from this style's own
 * settings, then from its parent chain, where each recursive lookup runs with dynamic resolution
 * off. Changing a column clears cached style values in the cells at its index.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

public abstract class AbstractColumnStyle extends AbstractStyle<Column> {

    @Override
    public <Y extends ContentElement> boolean matchesElement(Y element) {
        if (super.matchesElement(element)) {
            return true;
        }
        // A cell matches when the column at its computed index matches, so a column style reaches
        // its cells.
        if (element instanceof Cell) {
            Column column = AbstractCellStyle.getColumn((Cell) element);
            return super.matchesElement(column);
        }
        return false;
    }

    public <T, X extends PropertyGroup> T getColumnPropertyValue(Property<T, X> property) {
        return getColumnPropertyValue(property, true);
    }

    public <T, X extends PropertyGroup> T getColumnPropertyValue(Property<T, X> property,
                                                                 boolean resolveDynamicStyles) {
        checkPropertyValid(property);

        T result = null;
        // Only the outermost call consults dynamic styles; the recursive calls pass false, so the
        // references are not reapplied at every level.
        if (resolveDynamicStyles) {
            result = getDynamicStylesPropertyValue(property);
        }

        if (result == null) {
            result = getLocalProperty(property);

            if (result == null) {
                Style<Column> parent = getParent();
                if (parent != null) {
                    // A parent with the same name as this style counts as a self-reference and
                    // throws instead of being followed.
                    if (getName() != null && parent.getName() != null && getName().equals(parent.getName())) {
                        throw new IllegalArgumentException("Style " + getName() + " cannot be referenced by itself");
                    }
                    // The parent must be an AbstractColumnStyle; any other Style type fails this
                    // cast.
                    result = ((AbstractColumnStyle) parent).getColumnPropertyValue(property, false);
                }
            }
        }

        return result;
    }

    protected <T, X extends PropertyGroup> T getDynamicStylesPropertyValue(Property<T, X> property) {
        if (mElement != null) {
            List<DynamicStyleRef> visibleDynamicReferences = mElement.getAllVisibleDynamicStyleReferences();
            // References are tried in list order, and the first non-null value wins.
            for (DynamicStyleRef dynamicStyleRef : visibleDynamicReferences) {

                Style<Column> style = dynamicStyleRef.getStyle();
                if (style != null) {
                    if (getName() != null && style.getName() != null && getName().equals(style.getName())) {
                        throw new IllegalArgumentException("Style " + getName() + " cannot be referenced by itself");
                    }
                    T result = ((AbstractColumnStyle) style).getColumnPropertyValue(property, false);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void resetElementCachedProps(Element<?, ?> element) {
        if (element instanceof Column) {

            // Cells are found by the column's index in its parent table, and each cell's cached
            // child style values are cleared in place of the base-class reset.
            List<Cell> cells = ElementFinder.getCellsByColumnIndex((TableElement) ((Column) element).getParent(),
                    ((Column) element).getIndex());
            for (Cell cell : cells) {
                cell.getStyle().resetCachedChildElementStyleProperties();
            }

        } else {
            super.resetElementCachedProps(element);
        }
    }

}
