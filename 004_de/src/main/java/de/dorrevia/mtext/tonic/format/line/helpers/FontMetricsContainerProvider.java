/*
 * Builds FontMetricsContainer objects for spans, explicit fonts and content views by looking up
 * FontMetrics in the shared FontMetricsManager. loadSpanFontMetrics derives a Font from the span
 * style and delegates to loadFontMetrics. That method turns the style's char height into a line
 * height override, then picks a plain container or a sub/superscript one. Sub- and superscript
 * fonts are looked up at a reduced size, so their metrics match the smaller glyphs. A font the
 * manager cannot supply surfaces as MissingFontException.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties;

/**
 * Provider for FontMetricsContainer objects depending on span information from
 * the DOM model.
 * 
 * Use FontMetricsContainer to retrieve fontMetrics for character width and height
 * calculations.
 *
 */
public class FontMetricsContainerProvider {
       
    /**
     * Scale applied to the font size for sub- and superscript text; provideStyledFontMetrics
     * truncates the product to int, so size 10 becomes 6.
     */
    public static final double SUPER_SUB_SCRIPT_FONT_MULTIPLIER = 0.6666666666666666;
    public static final double SUPER_SCRIPT_ASCENT_MULTIPLIER = -0.5;
    public static final double SUB_SCRIPT_ASCENT_MULTIPLIER = 0.3333333333333333;

    private final FontMetricsManager mFontManager;

    public FontMetricsContainerProvider(final FontMetricsManager fontManager) {
        mFontManager = fontManager;
    }   
      
     
    public FontMetricsContainer loadSpanFontMetrics(final Span span) throws MissingFontException
    {        
        final SpanStyle spanStyle = span.getStyle();
        final Font font = Font.createFont(spanStyle);        
        return loadFontMetrics(font, spanStyle);
    }        
       
                     
    public FontMetricsContainer loadFontMetrics(final Font font, final SpanStyle spanStyle) throws MissingFontException
    {
        final FontMetricsContainer fontMetricsContainer; 
  
        // Stays 0 when there is no style, no char height or an unmatched type, and that 0 is still
        // handed to the container.
        int lineHeightOverride = 0;
        if (spanStyle != null) {
            final CharHeight charHeight = spanStyle.getCharHeight();
            if (charHeight != null) {
                switch(charHeight.getType()) {
                      case ABSOLUTE:
                          lineHeightOverride = charHeight.getMpt();
                          break;
                      case RELATIVE:
                          final double relationalCharHeightMultiplier = 120D;
                          // RELATIVE multiplies the relative value by 120 and rounds, so a
                          // relative value of 1.5 gives 180.
                          lineHeightOverride = (int)Math.round(relationalCharHeightMultiplier * charHeight.getValue(UnitValue.Unit.RELATIVE));
                          break;
                      case AUTOMATIC:
                          final double automaticCharHeightAutomatic = 1.2;
                          // AUTOMATIC uses 1.2 times the unshrunk font size, even for sub- or
                          // superscript text, so size 10 gives 12.
                          lineHeightOverride = (int)Math.round(automaticCharHeightAutomatic * font.getSize());
                          break;
                      default:
                          break;
                }
            }
        }
        
        // Either flag selects the shrunken-font path; the override computed above is passed along
        // unchanged.
        if (font.isSubscript() || font.isSuperscript()) {
            fontMetricsContainer = provideStyledFontMetrics(font, lineHeightOverride);
        } else {
            fontMetricsContainer = provideDefaultFontMetrics(font, lineHeightOverride);
        }
      
        return fontMetricsContainer;
        
    }
    
    private FontMetricsContainer provideDefaultFontMetrics(final Font font, int lineHeightOverride) throws MissingFontException {
        final FontMetrics fontMetrics = mFontManager.getFontMetrics(font);
        return new FontMetricsContainer(fontMetrics, font.getSize(), lineHeightOverride);
    }

    private FontMetricsContainer provideStyledFontMetrics(final Font font, int lineHeightOverride) throws MissingFontException {
        final FontSize modifiedFontSize = new ModifiedFontSize((int)(font.getSize() * SUPER_SUB_SCRIPT_FONT_MULTIPLIER), font.getSizeType());
        // Family, style and base size are copied, so only the size differs from the original font.
        final Font modifiedFont = new Font(modifiedFontSize, font.getFamilyType(), font.getStyleType(), font.getBaseSize());
        final FontMetrics subScriptMetrics = mFontManager.getFontMetrics(modifiedFont);
        return new StyledFontMetricsContainer(subScriptMetrics, modifiedFont, lineHeightOverride);
    } 

    public ViewFontMetricsContainer loadViewFontMetrics(final ContentView view) throws MissingFontException
    {
        final Font font = view.getProperty(TextFontProperties.FONT);
        final FontMetrics metric = mFontManager.getFontMetrics(font);
        // Views never get a line height override, because the ViewFontMetricsContainer constructor
        // passes 0.
        return new ViewFontMetricsContainer(metric, font.getSize(), view);
    }
    
}
