/*
 * Holds a border editor's working values. Line type, width and color are kept in arrays with one
 * slot per Border constant, indexed by ordinal; padding and margin are kept in four-slot arrays
 * indexed by the TOP, RIGHT, BOTTOM and LEFT ordinals, which works only while those ordinals are
 * below 4. The setInitial methods load values from a model, and the set methods apply one value to
 * a group of borders, usually a Preset's list. The getCommon methods return the value shared by a
 * group, or null when the values differ or are unset. createEnumMap and createModifiedIndents turn
 * the values back into model objects.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BorderProperties {

    /**
     * A null slot means this border has no line type; the width and color arrays below follow the
     * same rule.
     */
    final LineType[] mLineTypes = new LineType[Border.values().length];

    final UnitValue[] mLineWidths = new UnitValue[Border.values().length];

    final Color[] mLineColors = new Color[Border.values().length];

    final UnitValue[] mPaddings = new UnitValue[4];

    final UnitValue[] mMargins = new UnitValue[4];
    
    /**
     * Keys of the last non-empty border model; the getCommon line getters compare only borders
     * contained here.
     */
    private  Set mBordersPresetnInCurrentModel = Collections.EMPTY_SET;


    /**
     * Named groups of borders that an edit applies to, each listing its Border constants.
     */
    public enum Preset {
        OUTER(Border.TOP, Border.RIGHT, Border.BOTTOM, Border.LEFT),
        TOP(Border.TOP),
        ALL(Border.TOP, Border.RIGHT, Border.BOTTOM, Border.LEFT, Border.INNER_HORIZONTAL, Border.INNER_VERTICAL),
        LEFT(Border.LEFT),
        INNER(Border.INNER_HORIZONTAL, Border.INNER_VERTICAL),
        RIGHT(Border.RIGHT),
        VERTICAL(Border.INNER_VERTICAL),
        BOTTOM(Border.BOTTOM),
        HORIZONTAL(Border.INNER_HORIZONTAL);

        private Border[] mBorders;

        private Preset(Border... borders) {
            mBorders = borders;
        }

        public Border[] getBorders() {
            return mBorders;
        }
    }

    /**
     * A non-empty map replaces the set of present borders and overwrites only the slots of its
     * keys, leaving the other slots unchanged. A null or empty map clears every slot, and a null
     * LineStyle clears its border's three slots.
     */
    public void setInitialLineStyles(Map<Border, LineStyle> borderModel) {
        if (borderModel != null && !borderModel.isEmpty()) {
            mBordersPresetnInCurrentModel = borderModel.keySet();
            borderModel.forEach((border, lineStyle) -> {
                int ordinal = border.ordinal();
                mLineTypes[ordinal] = lineStyle == null ? null : lineStyle.getStyle();
                mLineWidths[ordinal] = lineStyle == null ? null : lineStyle.getWidth();
                mLineColors[ordinal] = lineStyle == null ? null : lineStyle.getColor();
            });
        } else {
            mBordersPresetnInCurrentModel = Collections.EMPTY_SET;
            Arrays.fill(mLineTypes, null);
            Arrays.fill(mLineWidths, null);
            Arrays.fill(mLineColors, null);
        }
    }

    /**
     * A null Indents clears all four margin slots; padding below follows the same rule.
     */
    public void setInitialMargins(Indents margin) {
        mMargins[Border.TOP.ordinal()] = margin == null ? null : margin.getTop();
        mMargins[Border.RIGHT.ordinal()] = margin == null ? null : margin.getRight();
        mMargins[Border.BOTTOM.ordinal()] = margin == null ? null : margin.getBottom();
        mMargins[Border.LEFT.ordinal()] = margin == null ? null : margin.getLeft();
    }

    public void setInitialPaddings(Indents padding) {
        mPaddings[Border.TOP.ordinal()] = padding == null ? null : padding.getTop();
        mPaddings[Border.RIGHT.ordinal()] = padding == null ? null : padding.getRight();
        mPaddings[Border.BOTTOM.ordinal()] = padding == null ? null : padding.getBottom();
        mPaddings[Border.LEFT.ordinal()] = padding == null ? null : padding.getLeft();
    }

    /**
     * Unlike setLineWidth and the indent setters, the line type and color setters do not report
     * whether anything changed.
     */
    public void setLineType(Border[] borders, LineType lineType) {
        for (Border border : borders) {
            mLineTypes[border.ordinal()] = lineType;
        }
    }

    public void setLineColor(Border[] borders, Color lineColor) {
        for (Border border : borders) {
            mLineColors[border.ordinal()] = lineColor;
        }
    }

    /**
     * Returns true if the value was changed.
     */
    public boolean setLineWidth(Border[] borders, UnitValue lineWidth) {
        // Snapshot compared with Arrays.equals, which uses UnitValue.equals, so writing the value
        // already present returns false.
        UnitValue[] original = Arrays.copyOf(mLineWidths, mLineWidths.length);
        for (Border border : borders) {
            mLineWidths[border.ordinal()] = lineWidth;
        }
        return !Arrays.equals(original, mLineWidths);
    }
    
    
    /**
     * Inner borders map onto outer sides: INNER_HORIZONTAL writes TOP and BOTTOM, and
     * INNER_VERTICAL writes LEFT and RIGHT. So Preset.INNER changes all four slots, and returns
     * true only if at least one slot actually changed.
     */
    private static boolean setIndents(UnitValue[] indents, Border[] borders, 
            UnitValue indentValue) {
        UnitValue[] original = Arrays.copyOf(indents, indents.length);
        for (Border border : borders) {
            switch (border) {
                case INNER_HORIZONTAL:
                    indents[Border.TOP.ordinal()] = indentValue;
                    indents[Border.BOTTOM.ordinal()] = indentValue;
                    break;
                case INNER_VERTICAL:
                    indents[Border.LEFT.ordinal()] = indentValue;
                    indents[Border.RIGHT.ordinal()] = indentValue;
                    break;
                default:
                    indents[border.ordinal()] = indentValue;
                    break;
            }
        }
        return !Arrays.equals(original, indents);
    }
    
    /**
     * Returns true if the value was changed.
     */
    public boolean setPadding(Border[] borders, UnitValue padding) {
        return setIndents(mPaddings, borders, padding);
    }

    /**
     * Returns true if the value was changed.
     */
    public boolean setMargin(Border[] borders, UnitValue margin) {
        return setIndents(mMargins, borders, margin);
    }

    public LineType getCommonLineType(Border[] borders) {
        // The first border's slot is the reference value, and the result is either that value or
        // null.
        return hasEqualProperties(mLineTypes, borders, mBordersPresetnInCurrentModel) ? mLineTypes[borders[0].ordinal()] : null;
    }

    public Color getCommonLineColor(Border[] borders) {
        return hasEqualProperties(mLineColors, borders, mBordersPresetnInCurrentModel) ? mLineColors[borders[0].ordinal()] :
            null;
    }

    public UnitValue getCommonLineWidth(Border[] borders) {
        return hasEqualProperties(mLineWidths, borders, mBordersPresetnInCurrentModel) ? mLineWidths[borders[0].ordinal()] :
            null;
    }

    public UnitValue getCommonPadding(Border[] borders) {
        return getEqualIndentProperty(mPaddings, borders);
    }

    public UnitValue getCommonMargin(Border[] borders) {
        return getEqualIndentProperty(mMargins, borders);
    }
    
    /**
     * Expands inner borders the same way setIndents does, and the HashSet drops duplicates, so
     * Preset.ALL reduces to the four sides. Every border is treated as present, so all the
     * expanded slots must match; the order of the HashSet does not matter, because a non-null
     * result means every slot holds the same value.
     */
    private static UnitValue getEqualIndentProperty(UnitValue[] indents, Border[] borders) {
        Set<Border> newBorders = new HashSet<>();
        for (Border border : borders) {
            if (border.equals(Border.INNER_HORIZONTAL)) {
                newBorders.add(Border.TOP);
                newBorders.add(Border.BOTTOM);
            } else if (border.equals(Border.INNER_VERTICAL)) {
                newBorders.add(Border.LEFT);
                newBorders.add(Border.RIGHT);
            } else {
                newBorders.add(border);
            }
        }
        Border[] expanded = newBorders.toArray(new Border[newBorders.size()]);
        return hasEqualProperties(indents, expanded, EnumSet.allOf(Border.class)) ?
                indents[expanded[0].ordinal()] :
                null;
    }

    /**
     * Returns false for an empty group or when the first slot is null. Later borders missing from
     * bordersInCurrentModel are skipped. For example, with TOP set to solid and LEFT absent from
     * the model, {TOP, LEFT} yields true; but a present border whose slot is null fails the equals
     * test.
     */
    private static boolean hasEqualProperties(Object[] properties, Border[] borders, Set<Border> bordersInCurrentModel) {
        if (borders.length < 1) {
            return false;
        }
        Object first = properties[borders[0].ordinal()];
        if (first == null) {
            return false;
        }
        for (int i = 1; i < borders.length; i++) {
            if (bordersInCurrentModel.contains(borders[i]) && 
                    !first.equals(properties[borders[i].ordinal()])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the style from the three slots of one border, in width, type, color order; absent
     * parts stay null.
     */
    public LineStyle getLineStyleForBorder(Border border) {
        return LineStyle.withoutDefaults(
                mLineWidths[border.ordinal()],
                mLineTypes[border.ordinal()],
                mLineColors[border.ordinal()]);
    }

    /**
     * Contains only the preset's borders, each with its current style; EnumMap iterates in Border
     * declaration order.
     */
    public EnumMap<Border, LineStyle> createEnumMap(Preset preset) {
        EnumMap<Border, LineStyle> bordersLineStyles = new EnumMap<>(Border.class);
        for (Border border : preset.getBorders()) {
            bordersLineStyles.put(border, getLineStyleForBorder(border));
        }
        return bordersLineStyles;
    }
    
    /**
     * True only for Preset.ALL with all four sides present and at least one inner border.
     */
    public static boolean bordersAreValidForPresetAll(Preset preset, Set<Border> borders) {
        return preset == BorderProperties.Preset.ALL
                && borders.contains(Border.LEFT)
                && borders.contains(Border.TOP)
                && borders.contains(Border.RIGHT)
                && borders.contains(Border.BOTTOM)
                && (borders.contains(Border.INNER_HORIZONTAL)
                        || borders.contains(Border.INNER_VERTICAL));
    }
    
    /**
     * LEFT, TOP, RIGHT and BOTTOM set one side, HORIZONTAL sets top and bottom, and VERTICAL sets
     * left and right. OUTER, ALL and INNER fall to the default and set all four sides; the other
     * sides stay null.
     */
    public static Indents createModifiedIndents(UnitValue unitValue, Preset preset) {
        UnitValue left = null;
        UnitValue top = null;
        UnitValue right = null;
        UnitValue bottom = null;
        switch (preset) {
            case LEFT:
                left = unitValue;
                break;
            case TOP:
                top = unitValue;
                break;
            case RIGHT:
                right = unitValue;
                break;
            case BOTTOM:
                bottom = unitValue;
                break;
            case HORIZONTAL:
                top = unitValue;
                bottom = unitValue;
                break;
            case VERTICAL:
                left = unitValue;
                right = unitValue;
                break;
            default:
                left = unitValue;
                top = unitValue;
                right = unitValue;
                bottom = unitValue;
                break;
        }
        return new Indents(left, top, right, bottom);
    }
}
