/*
 * Translates legacy font data into span style properties during migration. convertToFontData wraps
 * a FontInformation in a MockedFontData through the nested factory, so names and styles can be
 * read without real font metrics. convertFont copies the name as family, a positive point size in
 * points, and the style bit mask, which convertFontStyles walks bit by bit through
 * convertFontStyle; bits that cannot be mapped are logged to the shared report and dropped.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

import java.util.ArrayList;
import java.util.List;

public class FontConverter
{
  /**
   * Receives the once-per-line warnings for style bits that have no counterpart in the new model.
   */
  private final ConversionReport mReport;

  public FontConverter( final ConversionReport report )
  {
    mReport = report;
  }

  // -------------------------------------------------------------------------

  public static class MockedFontDataFactory implements FontManager
  {
    /**
     * Used when getFont is given null, so the returned font data still has a FontInformation
     * behind it.
     */
    private static final FontInformation BLANK_FONT = new FontInformation(
        null, null, null, 0.0, Color.BLACK, Color.NONE, 0, 0, 0, null, null, false );

    public FontData getFont( final FontInformation fontInformation )
    {
      if( fontInformation == null )
      {
        // Empty strings, not nulls, are passed so every forced getter returns an empty name
        // instead of consulting the blank font.
        return new MockedFontData( this, BLANK_FONT, "", "", "", "" );
      }

      if( hasNoName( fontInformation ) )
      {
        // Only the resolved name is forced; null family, name and MText name make MockedFontData
        // fall back to the FontInformation values.
        return new MockedFontData( this, fontInformation, fontInformation.getFontName(), null, null, null );
      }

      return new MockedFontData( this, fontInformation, fontInformation.getFontName(), null, null, null );
    }

    /**
     * True only when font name, family and MText name are all non-null and empty; a null in any of
     * them yields false.
     */
    private static boolean hasNoName( final FontInformation fontInformation )
    {
      if( fontInformation.getFontName() != null && fontInformation.getFontName().isEmpty() &&
          fontInformation.getFontFamily() != null && fontInformation.getFontFamily().isEmpty() &&
          fontInformation.getMTextName() != null && fontInformation.getMTextName().isEmpty())
      {
        return true;
      }

      return false;
    }
  }

  // -------------------------------------------------------------------------

  public static FontData convertToFontData( final FontInformation font )
  {
    // A fresh factory per call is enough because the factory holds no state.
    return new MockedFontDataFactory().getFont( font );
  }

  // -------------------------------------------------------------------------

  public void convertFont( SpanStyle.Builder style, FontData font )
  {
    // A null or empty name leaves any family already in the builder untouched.
    if( (font.getFontName() != null) && (font.getFontName().length() > 0) )
    {
      style.setFontFamily( new FontFamily( font.getFontName() ));
    }
    // Zero or negative sizes are treated as unset and not written.
    if( font.getPointSize() > 0 )
    {
      style.setFontSize( new FontSize( font.getPointSize(), UnitValue.Unit.PT ) );
    }
    FontStyleValue convertedFontStyle = convertFontStyles( font.getStyle() );
    if( convertedFontStyle.getStyle() == 0 )
    {
      // don't pollute the destination model with "font-style: normal"
      PropertyConverter.removeSpanStyleProperty( TextFontProperties.FONT_STYLE, style);
    }
    else
    {
      style.setFontStyle( convertedFontStyle );
    }
  }

  // -------------------------------------------------------------------------

  public FontStyle convertFontStyle( int style )
  {
    // Each case is a single bit of the legacy mask; a combined value such as 3 falls to default
    // and returns null without a warning.
    switch( style )
    {
      case 1:
        return FontStyle.BOLD;

      case 2:
        return FontStyle.ITALICS;

      case 4:
        return FontStyle.UNDERLINED;

      case 64:
        return FontStyle.SUPERSCRIPT;

      case 32:
        return FontStyle.SUBSCRIPT;

      case 256:
        return FontStyle.STRIKEOUT;

      case 8:
        // Recognized but unconvertible bits are reported once per line and return null, so callers
        // skip them.
        mReport.warnOncePerLine( Messages.notImplemented( "PlainModelConverter.Properties.FontStyle.FONT_STYLE_REVERSED" ) );
        return null;

      case 512:
        mReport.warnOncePerLine( Messages.notSupported( "PlainModelConverter.Properties.FontStyle.FONT_STYLE_FIXEDPITCH" ) );
        return null;

      case 16:
        mReport.warnOncePerLine( Messages.notSupported( "PlainModelConverter.Properties.FontStyle.FONT_STYLE_PROTECTED" ) );
        return null;

      case 1024:
        mReport.warnOncePerLine( Messages.notImplemented( "PlainModelConverter.Properties.FontStyle.FONT_STYLE_HIDDEN" ) );
        return null;

      case 128:
        mReport.warnOncePerLine( Messages.notImplemented( "PlainModelConverter.Properties.FontStyle.FONT_STYLE_BOOKMARK" ) );
        return null;

      case 2048:
        mReport.warnOncePerLine( Messages.notImplemented( "PlainModelConverter.Properties.FontStyle.FONT_DISABLE_LINEBREAKS" ) );
        return null;

      default:
        return null;
    }
  }

  // -------------------------------------------------------------------------

  /**
   * Convert a bit mask of encoded styles into a {@link FontStyleValue} of {@link FontStyle} values.
   *
   * @param oldStyleMask The MTexT style value.
   * @return A {@link FontStyleValue} of {@link FontStyle} (note: this may be empty but never null).
   */
  public FontStyleValue convertFontStyles( final int oldStyleMask )
  {
    final List<FontStyle> newStyles = new ArrayList<FontStyle>();

    // Visits the twelve single-bit values 1, 2, 4 up to 2048; the next shift gives 4096, which is
    // not below 0xFFF. If hasStyle reports bits 1, 2 and 8 for mask 11, bit 1 gives BOLD, bit 2
    // gives ITALICS, and bit 8 logs a warning and adds nothing.
    for( int i = 1; i < 0xFFF; i = i << 1 )
    {
      if( de.dorrevia.mtext.editor.device.FontStyle.hasStyle( i, oldStyleMask ) )
      {
        final FontStyle style = convertFontStyle( i );
        if( style != null )
        {
          newStyles.add( style );
        }
      }
    }

    // Styles come out in ascending bit order; with no matching bits the array is empty, not null.
    return new FontStyleValue( newStyles.toArray( new FontStyle[ newStyles.size() ] ));
  }

}
