package de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters;

import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables.CellPosition;

/**
 * Converts old-model table borders and insets into line styles, indents and box borders.
 * Throughout, null means "not set", which is what lets the merge methods keep base values.
 */
public class TableStyleConverter
{
  /**
   * Borders with all four sides null. convertToBorders never returns this shape; it returns null
   * instead.
   */
  public static final Borders EMPTY_BORDERS = new Borders( null, null, null, null );

  public static Indents convertToIndents( final TableCellBorders borders )
  {
    if( borders == null )
    {
      return null;
    }

    return convertToIndents( borders.getLeft(), borders.getTop(), borders.getRight(), borders.getBottom() );
  }

  private static UnitValue getInset( final Border border )
  {
    // A null border or a null inset yields null for that side, so a later merge keeps the base
    // indent.
    return (border != null && border.getInset() != null) ? UnitValue.valueOf( border.getInset().intValue(), UnitValue.Unit.MPT ) : null;
  }

  public static Indents convertToIndents( final Border left, final Border top,
      final Border right, final Border bottom )
  {
    return new Indents( getInset( left ), getInset( top ),
        getInset( right ), getInset( bottom ));
  }

  private static UnitValue mergeIndent( final UnitValue base, final UnitValue change )
  {
    return change != null ? change : base;
  }

  /**
   * Merges side by side, with a non-null side in change winning. If either argument is null the
   * other is returned, and two nulls give null.
   */
  public static Indents mergeIndets( final Indents base, final Indents change )
  {
    if( base == null || change == null )
    {
      return (base != null) ? base : change;
    }

    return new Indents( mergeIndent( base.getLeft(),   change.getLeft() ),
                        mergeIndent( base.getTop(),    change.getTop() ),
                        mergeIndent( base.getRight(),  change.getRight() ),
                        mergeIndent( base.getBottom(), change.getBottom() ) );

  }

  public static Borders convertToBorders( final TableCellBorders borders )
  {
    return (borders == null) ? null : convertToBorders( borders.getLeft(), borders.getTop(), borders.getRight(), borders.getBottom() );
  }

  public static Borders convertToBorders( final Border left, final Border top,
      final Border right, final Border bottom )
  {
    final Borders borders = new Borders( convertToLineStyle( left ),
        convertToLineStyle( top ),
        convertToLineStyle( right ),
        convertToLineStyle( bottom ));

    // A result with no side set collapses to null, so callers only ever see Borders with at least
    // one side.
    return (borders.getTop() == null && borders.getRight() == null &&
        borders.getBottom() == null && borders.getLeft() == null) ? null : borders;
  }

  // TODO : mergeBorders() and mergeLineStyles() contain nearly the same code ->
  // try to make this more generic.

  public static Borders mergeBorders( final Borders base, final Borders change )
  {
    if( base == null || change == null )
    {
      return (change != null) ? change : base;
    }

    return new Borders( mergeLineStyle( base.getLeft(),   change.getLeft() ),
                        mergeLineStyle( base.getTop(),    change.getTop() ),
                        mergeLineStyle( base.getRight(),  change.getRight() ),
                        mergeLineStyle( base.getBottom(), change.getBottom() ) );
  }

  private static LineStyle mergeLineStyle( final LineStyle base, final LineStyle change )
  {
    if( base == null || change == null )
    {
      return (change != null) ? change : base;
    }

    // Merges per attribute: width, type and color from change win wherever they are non-null.
    return new LineStyle( (change.getWidth() != null) ? change.getWidth() : base.getWidth(),
                          (change.getStyle() != null) ? change.getStyle() : base.getStyle(),
                          (change.getColor() != null) ? change.getColor() : base.getColor() );

  }

  public static LineStyle convertToLineStyle( final Border border )
  {
    // A border with no type, width or color counts as absent.
    if( border == null || (border.getType() == null &&
        border.getWidth() == null &&
        border.getColor() == null) )
    {
      return null;
    }

    return new LineStyle( convertBorderWidth( border.getWidth() ),
        (border.getType() != null) ? convertToLineType( border.getType() ) : null,
        (border.getColor() != null) ? PropertyConverter.convertColor( border.getColor() ) : null );
  }

  private static UnitValue convertBorderWidth( final Integer value )
  {
    if( value == null )
    {
      return null;
    }

    /*
     * MTEXT uses a "line weight" value which means "line width" as an
     * integer multiplier of the default line width.
     */
    return UnitValue.valueOf( value.intValue() * LineStyle.DEFAULT_LINE_WIDTH.getMpt(), UnitValue.Unit.MPT );
  }

  /**
   * If the given border styles do not have an attribute for some property
   * (e.g. line-width), a default value is inserted to have a more consistent
   * internal data model. This has the advantage that then we do not have to
   * check for 'null' values anymore.
   *
   * @param borders The border in which properties might be missing.
   * @return A border with all properties of its present sides filled. In case
   *         the input border is null, the returned border is null.
   */

  public static Borders addMissingBorderAttributes( final Borders borders )
  {
    return (borders== null) ? null : new Borders( finalizeLineStyle( borders.getLeft() ),
                                                  finalizeLineStyle( borders.getTop() ),
                                                  finalizeLineStyle( borders.getRight() ),
                                                  finalizeLineStyle( borders.getBottom() ) );
  }

  private static LineStyle finalizeLineStyle( final LineStyle lineStyle )
  {
    if( lineStyle == null )
    {
      return null;
    }

    // Fills only the gaps: width 0 mpt, type NONE, and black with alpha 0 (fully transparent).
    // Sides that are null stay null.
    return new LineStyle(
        (lineStyle.getWidth() != null) ? lineStyle.getWidth() : UnitValue.valueOf( 0.0, UnitValue.Unit.MPT ),
        (lineStyle.getStyle() != null) ? lineStyle.getStyle() : LineType.NONE,
        (lineStyle.getColor() != null) ? lineStyle.getColor() : Color.fromRGBA( 0, 0, 0, 0 ));
  }

  private static LineType convertToLineType( final Border.BorderType type )
  {
    // Only ids 1, 2, 3 and 5 are mapped. Any other id yields null.
    switch( type.getId() )
    {
      case 1:   return LineType.SOLID;
      case 5:   return LineType.DOUBLE;
      case 2:   return LineType.DASHED;
      case 3:   return LineType.DOTTED;
      default: return null;
    }
  }

  /**
   * Extract the name of a table-style. Some table styles are stored as name(XYZ).
   * Hence, we have to extract 'name' in this case.
   *
   * @param tableStyle The table style object.
   * @return The name of the table style.
   */

  public static String getTableBorderType( final TableBorderStyle tableStyle )
  {
    // Requires a non-null style with a non-null name; otherwise a NullPointerException is thrown.
    final String tableStyleData = tableStyle.getName();
    if( tableStyleData.contains( "(" ))
    {
      final int styleNameEnd = tableStyleData.indexOf( '(' );
      // "Grid(XYZ)" gives "grid". A name starting with "(" is returned unchanged, and names
      // without "(" keep their original case.
      return (styleNameEnd > 0) ? tableStyleData.substring( 0, styleNameEnd ).toLowerCase() : tableStyleData;
    }

    return tableStyleData;
  }

  public static Borders resolveBoxBordersForCell( final TableCellBorders boxBorders,
      final CellPosition cellPosition )
  {
    // Only sides on the outer edge of the box take the box border. Inner sides stay null, so
    // merging keeps the cell's own borders there. boxBorders must be non-null.
    return new Borders(
        (cellPosition.isLeft())   ? TableStyleConverter.convertToLineStyle( boxBorders.getLeft() )   : null,
        (cellPosition.isTop())    ? TableStyleConverter.convertToLineStyle( boxBorders.getTop() )    : null,
        (cellPosition.isRight())  ? TableStyleConverter.convertToLineStyle( boxBorders.getRight() )  : null,
        (cellPosition.isBottom()) ? TableStyleConverter.convertToLineStyle( boxBorders.getBottom() ) : null );
  }
}
