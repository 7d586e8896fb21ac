package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.util.wordwrap.ITextWidth;
import de.dorrevia.mtext.util.wordwrap.WordWrapper;

import java.util.ArrayList;
import java.util.List;

public class RenderedTextfield extends RenderedComponent
{
    private static int DEFAULT_CHARACTER_SPACING = 0;
    
    /**
     * Calculates the line spacing for MuText for a given fontSizePt.
     * 
     * @param fontSizePt
     *            The font size in points to calculate the line spacing for.
     * @return The line spacing in Twips
     */
    public static int getLineSpacing( double fontSizePt )
    {
        // Worked example: 10 pt gives round(113.0) = 113, which Constants then converts to twips.
        return Constants.mtextLineSpacingToTwips( (int) Math.round( 11.3 * fontSizePt ) );
    }
    
    /**
     * Returns the first baseline in mtext over top coordinate system.
     * 
     * @param ascent ascent of the font
     * @param renderHeight height of the visible rectangle where we paint the text.
     * @param lineSpacing line spacing in twips.
     * @param lineCount number of the lines.
     * @return the y position of the first baseline relative to the top of the widget
     */
    public static double getFirstBaseline( int ascent, int renderHeight, double lineSpacing, int lineCount )
    {
        // We make an attempt to set it back to it's default position,
        // but it might be too big! (goes outside the widget)
        double result = TEXT_MARGIN + ascent * 1.5;
        
        // We check wether the attempt was right or not.
        if ( lineSpacing * lineCount + result - ascent > renderHeight )
        {
            // Retry with a smaller distance above the first line.
            result = TEXT_MARGIN + ascent * 1.1;
            if ( lineSpacing * lineCount + result - ascent > renderHeight )
            {
                // Still too big - use no margin at all.
                result = ascent * 1.1;
            }
        }
        // Worked example: for ascent 200, 2 lines and spacing 240, the first try gives 2300. The
        // test is 480 + 2300 - 200 = 2580 against renderHeight; the fallbacks give 2220, then 220.
        return result;
    }

    public RenderedTextfield( Textfield component, FontManager fontManager, int baseX, int baseY, boolean absolutePosition, boolean editor )
    {
        super( component, fontManager, baseX, baseY, absolutePosition, editor );
    }
    
    @Override
    public void draw( Device device )
    {
        if( notDraw() )
        {
            return;
        }
        
        int xPos = getPosX();
        int yPos = getPosY();
        int width = getWidth();
        int height = getHeight();
        
        // Widgets with zero or negative size draw nothing at all, not even a background or border.
        if( width <= 0 || height <=0 )
        {
            return;
        }
        final Textfield textfield = (Textfield) mComponent;
        
        // draw background and border of textfield, or in transparent -> grey line
        if( textfield.isTransparent() )
        {
            // A transparent field gets only a gray outline, and only in the editor.
            if( mEditor )
            {
                device.drawRectangle( Color.GRAY, xPos, yPos, width, height );
            }
        }
        else {
            if( mComponent.getBackgroundColor() != null )
            {
                device.fillRectangle( mComponent.getBackgroundColor(), BrushStyle.BS_SOLID, xPos, yPos, width, height );
            }
            final Color borderColor = mComponent.getBorderColor();
            // Color.NONE suppresses the border. Null is never stored here because setBorderColor
            // replaces it.
            if( !Color.NONE.equals( borderColor ) )
            {
                device.drawRectangle( borderColor, xPos, yPos, width, height );
            }
        }
        
        // Without a font manager, only the background and border are drawn.
        if( hasFontManager() )
        {
            // make sure that text that is not completely visible inside the widget is not painted
            {
                int clipX = getPosX();
                int clipY = getPosY();
                int clipW = getWidth();
                int clipH = getHeight();
                // The clip is stretched back to the origin, so only the right and bottom edges
                // actually limit drawing. For example, x 5000 and width 3000 give a clip from 0 to
                // 8000.
                if( clipX > 0 )
                {
                    clipW += clipX;
                    clipX = 0;
                }
                if( clipY > 0 )
                {
                    clipH += clipY;
                    clipY = 0;
                }
                // Every path between this push and the pop below must keep the two paired.
                device.pushClipRect( clipX, clipY, clipW, clipH );
            }
            
            // Work on a separate FontInformation so the automatic size set by getFont lands here.
            // drawTextMultiline still reads the textfield's own size to decide whether to fit.
            FontInformation fi = new FontInformation( textfield.getFont() );
            // Multiline fields with automatic size start at 12 pt and are shrunk in
            // drawTextMultiline.
            if ( textfield.isMultiline() && fi.getPointSize() == 0 )
            {
                fi.setPointSize(MAX_FONT_SIZE_MULTILINE);
            }
            
            // The available width excludes a margin on each side; for example, 20000 twips leave
            // 16000.
            FontData font = getFont( fi, textfield.getColor(), textfield.getText(), width - 2 * TEXT_MARGIN );
            
            // draw text in textfield
            if( textfield.isComb() )
            {
                // Text is drawn before the comb borders, so the cell lines are drawn over it.
                drawCombText( device, textfield, font );
                drawCombBorders( device, textfield );
            }
            else if ( textfield.isMultiline() )
            {
                drawTextMultiline( device, textfield, font );
            }
            else
            {
                drawText( device, textfield, font );
            }
            device.popClipRect();
        }
    }
    
    private void drawCombText( Device device, final Textfield textfield, FontData font )
    {
        String text = textfield.getText();
        // Replaces the two-character sequence backslash-n, not a newline, with a space when the
        // field is not multiline.
        text = textfield.isMultiline() ? text : text.replace( "\\n", " " );
        
        // Without a positive maximum length there are no cells. This also prevents the division by
        // zero below.
        if( textfield.getMaxLength() <= 0 )
        {
            return;
        }
        int xPos = getPosX();
        int yPos = getPosY();
        int height = getHeight();
        // Worked example: a width of 20000 and a maximum length of 10 give cells of 2000 twips.
        double fieldWidth = textfield.getSize().getWidth() / textfield.getMaxLength();
        
        // retrieve text position and apply it
        int textPosY = yPos + height / 2 - font.getCharHeight( 'A' ) / 2;
        int offset = 0;
        if (text.length() < textfield.getMaxLength()) 
        {
            switch( textfield.getAlignment() )
            {
                // Alignment 1 centers the text and 2 right-aligns it. With a maximum length of 10
                // and 4 characters, the offset is 3 or 6. Text at or above the maximum length
                // starts in cell 0, and extra characters fall beyond the last cell.
                case 1 : offset = (int)((textfield.getMaxLength() - text.length()) / 2); break; // center
                case 2 : offset =textfield.getMaxLength() - text.length(); break; // right
                default:
            }
        }
        for( int i = 0; i < text.length(); i++ )
        {
            // Each character is centered horizontally in its own cell.
            int textPosX = (int) Math.round( xPos + fieldWidth * (i + offset) + fieldWidth/2 - font.getStringWidth( ""+text.charAt( i ) ) /2.0  );
            device.drawString( textPosX, textPosY, 0, height, new TextStartPosition( 'L','U' ), 0, DEFAULT_CHARACTER_SPACING, font, new String[]{ ""+text.charAt( i )}  );
        }
    }
    
    private void drawCombBorders( Device device, final Textfield textfield )
    {
        // draw comb borders
        if( !textfield.isTransparent() && textfield.getMaxLength() > 0 )
        {
            final Color borderColor = mComponent.getBorderColor();
            if( !Color.NONE.equals( borderColor ) )
            {
                int xPos = getPosX();
                int yPos = getPosY();
                int height = getHeight();
                // Cell edges are rounded. For example, 10000 / 3 puts boxes at 0, 3333 and 6667,
                // each 3333 wide.
                double fieldWidth = (double)getWidth() / textfield.getMaxLength();
                for( int i = 0; i < textfield.getMaxLength(); i++ )
                {
                    device.drawRectangle( borderColor, (int) Math.round( xPos + fieldWidth * i ), yPos, (int) Math.round( fieldWidth ), height );
                }
            }
        }
    }
    
    private void drawTextMultiline( Device device, final Textfield textfield, FontData font )
    {
        String text = textfield.getText();
        
        int yPos = getPosY();
        int width = getWidth();
        int height = getHeight();
        
        List<String> lines;
        final List<FontData> fontDataList = new ArrayList<FontData>();
        // Turns the two-character sequence backslash-n into a real line break before wrapping.
        String replacedText = text.replace( "\\n", "\n" ); // replace manual \n 
        
        // retrieve lines and it's size
        fontDataList.add( font );
        // The callback reads slot 0 of the list, so rewrapping after a size change uses the
        // current font without building a new callback.
        ITextWidth textWidth = new ITextWidth()
        {
            @Override
            public int textWidth( String text )
            {
                return fontDataList.get( 0 ).getStringWidth( text );
            }
        };
        lines = WordWrapper.wordwrap( replacedText, width - 2 * TEXT_MARGIN, textWidth );
        // Line spacing is in twips. For example, 12 pt * 1000 * 1.2 gives 14400.
        double lineSpacing = font.getPointSize() * 1000 * LINE_SPACING_MULTILINE;
        // Fitting only happens when the textfield's own font size is automatic (0).
        if( textfield.getFont().getPointSize() == 0 ) // fit to text height
        {
            double textHeight = lines.size() * lineSpacing + 2 * TEXT_MARGIN;
            while( textHeight > height && font.getPointSize() - 0.1 > 0 ) // adapt size with rewrapping
            {
                // Shrinks by 0.1 pt per step and rewraps until all lines plus both margins fit the
                // height.
                font = font.getModifiedSize( font.getPointSize() - 0.1 );
                fontDataList.set( 0, font );
                lines = WordWrapper.wordwrap( replacedText, width - 2 * TEXT_MARGIN, textWidth );
                lineSpacing = font.getPointSize() * LINE_SPACING_MULTILINE * 1000.0;
                textHeight = lines.size()* lineSpacing + 2 * TEXT_MARGIN;
            }
        }
        
        // paint each line
        for( int i = 0; i < lines.size(); i++ )
        {
            // rounding to int is not optimal, but to set the position exactly wanted, a editor change is needed
            int textPosY = (int)Math.round( yPos + lineSpacing * ( i + 1 ) );
            // Each line is aligned separately, using that line's own width.
            int textPosX = calculateTextPosX( textfield, lines.get( i ), font );
            device.drawString( textPosX, textPosY, 0, (int)Math.round( lineSpacing ), new TextStartPosition( 'L', 'L' ), 0, DEFAULT_CHARACTER_SPACING, font,
                    new String[] { lines.get( i ) } );
        }
    }
    
    private void drawText( Device device, final Textfield textfield, FontData font )
    {
        String text = textfield.getText();
        text = textfield.isMultiline() ? text : text.replace( "\\n", " " );
        
        int xPos = getPosX();
        int yPos = getPosY();
        int width = getWidth();
        int height = getHeight();
        
        // retrieve text position and apply it
        int textPosX = calculateTextPosX( textfield, textfield.getText(), font );
        // Text is centered vertically using the height of a capital 'A'.
        int textPosY = yPos + height / 2 - font.getCharHeight( 'A' ) / 2;
        device.drawString( textPosX, textPosY, 0, height, new TextStartPosition( 'L','U' ), 0, DEFAULT_CHARACTER_SPACING, font, new String[]{ text }, 
                new Rectangle( xPos, yPos, width, height ) );
    }
    
    /**
     * Comb fields return the raw x position, because drawCombText places each character itself.
     * Worked example for width 20000 and text width 6000: center adds 7000, right adds 12000, left
     * adds 2000.
     */
    private int calculateTextPosX( final Textfield textfield, String text, FontData font )
    {
        int posX = getPosX();
        if( !textfield.isComb() )
        {
            switch( textfield.getAlignment() )
            {
                case 1 : // center
                    posX += getWidth() / 2 - font.getStringWidth( text ) / 2; break;
                case 2 : // right
                    posX += getWidth() - font.getStringWidth( text ) - TEXT_MARGIN; break;
                default : posX += TEXT_MARGIN;
            }
        }
        return posX;
    }
}
