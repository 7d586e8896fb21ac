/*
 * Interprets PTOCA text controls as a small printer state machine that paints text and rules
 * through an AFPBoxPainter. Setters update font, colour, rotations, margins and adjustments;
 * passing null restores the value last captured by saveDefaults. Move controls update mPosition,
 * which is kept in y-down text units. Painting mirrors positions into y-up coordinates with
 * mPTOCAExtent.height - y. Text runs build a glyph vector, apply variable-space and intercharacter
 * corrections, advance mPosition to the last escapement point, and then draw the glyphs that are
 * not blanks.
 */
package de.dorrevia.mtext.afpbox.paint.ptoca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotMappedException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorBuilder;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAAdjustmentDirection;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCATemporaryBaselineMoveDirection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class PaintPTOCAHandler implements PTOCAHandler
{
  /**
   * Used for the initial colour and whenever a colour reset finds no saved default.
   */
  private static final AFPColor DEFAULT_AFP_COLOR = AFPColor.DEVICE_DEFAULT_3;

  /**
   * Rule thickness in text units when a rule control gives no width.
   */
  private static final double DEFAULT_RULE_WIDTH = 1.0;

  private final AFPBoxPainter mPainter;
  /**
   * Its height mirrors y between y-down positions and y-up painting; the width and height also
   * anchor absolute moves at 180 and 270 degrees.
   */
  private final Dimension mPTOCAExtent;
  private final Point2D mUserUnitsPerInch;
  /**
   * Keyed by the coded font local ID; needFontMapValue throws for any ID not present.
   */
  private final Map<Integer, AFPPaintFontMapValue> mFontMap;
  private final AFPColorManager mColorManager;

  /**
   * PTOCA presentation position as discrete coordinates in user units.
   */
  Point mPosition = new Point();

  /**
   * Saved state of the PTOCA printer, restored when a control resets a value to its default.
   */
  PaintPTOCAHandlerDefaults mDefaults = new PaintPTOCAHandlerDefaults();

  /*
   * State variables with binary defaults.
   */
  Integer mBaselineIncrement = null;

  int mCodedFontLocalID = 0;

  int mIntercharacterAdjustment = 0;

  PTOCAAdjustmentDirection mIntercharacterDirection = PTOCAAdjustmentDirection.POSITIVE;

  int mInlineMargin = 0;

  /**
   * Starts as the device default colour resolved in the constructor.
   */
  Color mColor; // AWT color

  AFPRotation mInlineRotation = AFPRotation.ROTATION_0;

  AFPRotation mBaselineRotation = AFPRotation.ROTATION_90;

  /*
   * State variables with no binary defaults.
   */
  Integer mVariableSpaceCharacterIncrement = null;

  /**
   * True, if next invoked InterCharacterAdjustment() should apply (even in the case of a space in between).
   */
  boolean mIsNextIntercharacterAdjustment = false;

  /**
   * Resolves the default colour at once, so a colour manager failure surfaces here.
   */
  public PaintPTOCAHandler( final AFPBoxPainter painter, final Dimension ptocaExtent, final Point2D userUnitsPerInch, final AFPColorManager colorManager, final Map<Integer, AFPPaintFontMapValue> fontMap )
      throws IOException
  {
    this.mPainter = painter;
    this.mPTOCAExtent = ptocaExtent;
    this.mUserUnitsPerInch = userUnitsPerInch;
    this.mFontMap = fontMap;
    this.mColorManager = colorManager;

    this.mColor = DEFAULT_AFP_COLOR.toAWTColor( this.mColorManager );
  }

  /**
   * Copies only the state variables that have binary defaults; mPosition and the variable space
   * increment are not captured.
   */
  public void saveDefaults()
  {
    this.mDefaults.mBaselineIncrement = this.mBaselineIncrement;
    this.mDefaults.mCodedFontLocalID = this.mCodedFontLocalID;
    this.mDefaults.mIntercharacterAdjustment = this.mIntercharacterAdjustment;
    this.mDefaults.mIntercharacterDirection = this.mIntercharacterDirection;
    this.mDefaults.mInlineMargin = this.mInlineMargin;
    this.mDefaults.mColor = this.mColor;
    this.mDefaults.mInlineRotation = this.mInlineRotation;
    this.mDefaults.mBaselineRotation = this.mBaselineRotation;
  }

  /**
   * The saved value may itself be null; calculateBaselineIncrement then treats it as 0.
   */
  private void applyDefaultBaselineIncrement()
  {
    this.mBaselineIncrement = this.mDefaults.mBaselineIncrement;
  }

  private void applyDefaultCodedFontLocalID()
  {
    this.mCodedFontLocalID = this.mDefaults.mCodedFontLocalID;
  }

  private void applyDefaultIntercharacterAdjustment()
  {
    this.mIntercharacterAdjustment = this.mDefaults.mIntercharacterAdjustment;
  }

  private void applyDefaultIntercharacterDirection()
  {
    this.mIntercharacterDirection = this.mDefaults.mIntercharacterDirection;
  }

  private void applyDefaultInlineMargin()
  {
    this.mInlineMargin = this.mDefaults.mInlineMargin;
  }

  /**
   * mDefaults.mColor stays null until saveDefaults runs, so the device default is used.
   */
  private void applyDefaultColor() throws AFPException
  {
    this.mColor = this.mDefaults.mColor != null ? this.mDefaults.mColor : DEFAULT_AFP_COLOR.toAWTColor( this.mColorManager );
  }

  private void applyDefaultInlineRotation() throws AFPException
  {
    // Falls back to 0 degrees while no default has been saved.
    this.mInlineRotation = this.mDefaults.mInlineRotation != null ? this.mDefaults.mInlineRotation : AFPRotation.ROTATION_0;
  }

  private void applyDefaultBaselineRotation() throws AFPException
  {
    // Falls back to 90 degrees while no default has been saved.
    this.mBaselineRotation = this.mDefaults.mBaselineRotation != null ? this.mDefaults.mBaselineRotation : AFPRotation.ROTATION_90;
  }

  @Override
  public void setInlineMargin( final Integer displacement ) throws IOException
  {
    if (displacement != null)
      this.mInlineMargin = displacement;
    else
      this.applyDefaultInlineMargin();
  }

  /**
   * Each argument is reset on its own, so a null direction restores only the direction.
   */
  @Override
  public void setIntercharacterAdjustment( final Integer adjustment, final PTOCAAdjustmentDirection direction ) throws IOException
  {
    if (adjustment != null)
      this.mIntercharacterAdjustment = adjustment;
    else
      this.applyDefaultIntercharacterAdjustment();

    if (direction != null)
      this.mIntercharacterDirection = direction;
    else
      this.applyDefaultIntercharacterDirection();
  }

  @Override
  public void setVariableSpaceCharacterIncrement( Integer increment ) throws IOException
  {
    // No default applies here; null is stored and switches off the variable-space step in
    // doPaintText.
    this.mVariableSpaceCharacterIncrement = increment;
  }

  @Override
  public void absoluteMoveInline( final int displacement ) throws IOException
  {
    this.doAbsoluteMove( this.mInlineRotation, displacement );
    // Clears the pending adjustment, so the first character after an inline jump is not shifted.
    this.mIsNextIntercharacterAdjustment = false;
  }

  @Override
  public void relativeMoveInline( int increment ) throws IOException
  {
    // Example: inline rotation 180 gives (-1, 0), so increment 10 from (100, 50) moves to (90,
    // 50).
    final Point direction = getRotationVector( this.mInlineRotation );
    this.mPosition.setLocation( this.mPosition.x + increment * direction.x, this.mPosition.y + increment * direction.y );
    this.mIsNextIntercharacterAdjustment = false;
  }

  @Override
  public void setBaselineIncrement( final Integer increment ) throws IOException
  {
    if (increment != null)
      this.mBaselineIncrement = increment;
    else
      this.applyDefaultBaselineIncrement();
  }

  @Override
  public void absoluteMoveBaseline( int displacement ) throws IOException
  {
    // Unlike inline moves, baseline moves leave mIsNextIntercharacterAdjustment unchanged.
    this.doAbsoluteMove( this.mBaselineRotation, displacement );
  }

  @Override
  public void relativeMoveBaseline( int increment ) throws IOException
  {
    final Point direction = getRotationVector( this.mBaselineRotation );
    this.mPosition.setLocation( this.mPosition.x + increment * direction.x, this.mPosition.y + increment * direction.y );
  }

  /**
   * At 0 and 90 degrees the displacement is the coordinate itself; at 180 and 270 it is measured
   * from the far edge. Example: width 1000 and displacement 200 at 180 degrees give x = 800.
   */
  private void doAbsoluteMove( AFPRotation rotation, int displacement ) throws AFPDataException
  {
    if (Objects.equals( rotation, AFPRotation.ROTATION_0 ))
      this.mPosition.setLocation( displacement, this.mPosition.y );
    else if (Objects.equals( rotation, AFPRotation.ROTATION_90 ))
      this.mPosition.setLocation( this.mPosition.x, displacement );
    else if (Objects.equals( rotation, AFPRotation.ROTATION_180 ))
      this.mPosition.setLocation( this.mPTOCAExtent.width - displacement, this.mPosition.y );
    else if (Objects.equals( rotation, AFPRotation.ROTATION_270 ))
      this.mPosition.setLocation( this.mPosition.x, this.mPTOCAExtent.height - displacement );
    else
      throw new AFPDataException( String.format( "Unsupported rotation: %s", rotation ) );

  }

  @Override
  public void beginLine() throws IOException
  {
    // Example: default rotations, position (350, 100), increment 40 and margin 20 give (20, 140).
    this.relativeMoveBaseline( this.calculateBaselineIncrement() );
    this.absoluteMoveInline( this.mInlineMargin );
    this.mIsNextIntercharacterAdjustment = false;
  }

  /**
   * With no increment set, a new line stays on the current baseline.
   */
  private int calculateBaselineIncrement()
  {
    return this.mBaselineIncrement != null ? this.mBaselineIncrement : 0;
  }

  @Override
  public void setTextOrientation( final AFPRotation rotationInline, final AFPRotation rotationBaseline ) throws IOException
  {
    // Each rotation is reset independently when null.
    if (rotationInline != null)
      this.mInlineRotation = rotationInline;
    else
      this.applyDefaultInlineRotation();

    if (rotationBaseline != null)
      this.mBaselineRotation = rotationBaseline;
    else
      this.applyDefaultBaselineRotation();
  }

  @Override
  public void transparentData( byte[] text ) throws IOException
  {
    this.doPaintText( text );
  }

  @Override
  public void repeatString( final int repeatLength, final byte[] text ) throws IOException
  {
    // An empty text with a non-zero length would divide by zero in the modulo below. An empty text
    // with length 0 paints an empty run.
    if (text.length == 0 && repeatLength != 0)
      throw new AFPDataException( String.format( "Invalid arguments to repeatString: No data with repeatLength=%s.", repeatLength ) );

    // Cycles through the input bytes: 2 bytes with repeatLength 5 give the pattern 0,1,0,1,0.
    final byte[] repeatedText = new byte[repeatLength];
    for (int i = 0; i < repeatLength; i++)
      repeatedText[i] = text[i % text.length];

    this.doPaintText( repeatedText );
  }

  /**
   * Accepted without changing state or painting.
   */
  @Override
  public void noOperation( final byte[] data ) throws IOException
  {
  }

  @Override
  public void drawIAxisRule( final int length, Double width ) throws IOException
  {
    // An I-axis rule runs along the inline direction and takes its thickness along the baseline
    // direction.
    this.doDrawRule( length, width, this.mInlineRotation, this.mBaselineRotation );
  }

  @Override
  public void drawBAxisRule( final int length, Double width ) throws IOException
  {
    // A B-axis rule swaps the roles: length along the baseline, thickness along the inline
    // direction.
    this.doDrawRule( length, width, this.mBaselineRotation, this.mInlineRotation );
  }

  /**
   * Builds the rectangle from two mirrored corners and does not move mPosition. Example: position
   * (100, 200), height 1000, rotations 0 and 90, length 50, width 2 give corners (100, 800) and
   * (150, 798).
   */
  private void doDrawRule( final int length, Double width, final AFPRotation lengthRotation, final AFPRotation widthRotation ) throws AFPException, IOException
  {
    if (width == null)
      width = DEFAULT_RULE_WIDTH;

    final Rectangle2D rect = new Rectangle2D.Double( this.mPosition.x, this.mPTOCAExtent.height - this.mPosition.y, 0, 0 );
    final Point lengthDirection = getRotationVector( lengthRotation );
    final Point widthDirection = getRotationVector( widthRotation );
    rect.add( this.mPosition.x + length * lengthDirection.x + width * widthDirection.x, this.mPTOCAExtent.height - (this.mPosition.y + length * lengthDirection.y + width * widthDirection.y) );
    this.mPainter.fill( rect, this.mColor );
  }

  /**
   * The precision argument has no effect; only the colour is applied.
   */
  @Override
  public void setTextColor( final AFPColor foregroundColor, final Integer precision ) throws IOException
  {
    // Ignore precision
    this.doSetTextColor( foregroundColor );
  }

  @Override
  public void setExtendedTextColor( final AFPProcessColor color ) throws IOException
  {
    this.doSetTextColor( color );
  }

  /**
   * A null colour restores the saved default, or the device default if none was saved.
   */
  private void doSetTextColor( final AFPGeneralColor color ) throws AFPException
  {
    if (color != null)
      this.mColor = color.toAWTColor( this.mColorManager );
    else
      this.applyDefaultColor();
  }

  @Override
  public void setCodedFontLocal( Integer lid ) throws IOException
  {
    // The ID is only stored; an unmapped ID fails later, when text is painted.
    if (lid != null)
      this.mCodedFontLocalID = lid;
    else
      this.applyDefaultCodedFontLocalID();
  }

  /**
   * This control and the four handlers after it are accepted without changing state or painting.
   */
  @Override
  public void beginSuppression( int lid ) throws IOException
  {
  }

  @Override
  public void endSuppression( int lid ) throws IOException
  {
  }

  @Override
  public void overstrike( int bypass, int overstrikeCharacter ) throws IOException
  {
  }

  @Override
  public void underscore( int bypass ) throws IOException
  {
  }

  @Override
  public void temporaryBaselineMove( PTOCATemporaryBaselineMoveDirection direction, Integer precision, Integer increment ) throws IOException
  {
  }

  @Override
  public void freeText( byte[] text ) throws IOException
  {
    this.doPaintText( text );
  }

  /**
   * Corrections must run before the position update, because the new position is read from the
   * adjusted escapement points.
   */
  private void doPaintText( byte[] text ) throws IOException
  {
    // Throws AFPResourceNotMappedException if the current local ID has no font.
    final AFPPaintFontMapValue fontMapValue = this.needFontMapValue();

    final AFPGlyphVectorBuilder glyphVectorBuilder = new AFPGlyphVectorBuilder( this.mUserUnitsPerInch );
    glyphVectorBuilder.setCodedFont( fontMapValue.mCodedFont );
    glyphVectorBuilder.setInlineRotation( this.mInlineRotation );
    glyphVectorBuilder.setCharacterRotation( fontMapValue.mCharacterRotation );
    // The builder works in y-up coordinates, so the position's y is mirrored here.
    glyphVectorBuilder.setCurrentPosition( this.mPosition.getX(), this.mPTOCAExtent.height - this.mPosition.getY() );
    glyphVectorBuilder.append( text );
    List<AFPPositionedGlyph> glyphVector = glyphVectorBuilder.toGlyphVector();

    // Runs only when an increment is set and the coded font allows variable spaces.
    if (this.mVariableSpaceCharacterIncrement != null && fontMapValue.mCodedFont.isVariableSpaceEnabled())
      this.applyVariableSpaceCharacterIncrement( glyphVector );

    if (this.mIntercharacterAdjustment != 0)
      this.applyIntercharacterAdjustment( glyphVector );

    // An empty vector leaves the builder's start position. The result is rounded to whole units
    // and mirrored back to y-down.
    final Point2D escapementPoint = glyphVector.isEmpty() ? glyphVectorBuilder.getCurrentPosition() : glyphVector.get( glyphVector.size() - 1 ).mEscapementPoint;
    this.mPosition = new Point( (int) Math.round( escapementPoint.getX() ), this.mPTOCAExtent.height - (int) Math.round( escapementPoint.getY() ) );

    // Create glyph vector without blanks to prevent decorating glyphs like overstriking or underscoring to paint wrongly.
    // Note that blanks still must be included above, so that escapement and potentially adjustments update correctly.
    glyphVector = AFPGlyphVectorUtil.cloneWithoutSpaces( glyphVector );

    // A run made only of blanks still moves the position but draws nothing.
    if (!glyphVector.isEmpty())
      this.mPainter.drawGlyphVector( glyphVector, this.mColor );
  }

  /**
   * Walks the glyphs while carrying a correction. Each glyph is shifted by the correction from the
   * glyphs before it. A space gets its escapement reset to its reference point plus the increment,
   * and the gap from its old escapement adds to the correction. Example: inline 0, increment 30, a
   * space at 0 with advance 20 gets escapement 30 and correction 10 for later glyphs.
   */
  private void applyVariableSpaceCharacterIncrement( List<AFPPositionedGlyph> glyphVector ) throws AFPException
  {
    final Point2D correctionVector = new Point2D.Double( 0, 0 );
    // The y component is negated because glyph coordinates are y-up, while rotation vectors point
    // y-down.
    final Point variableSpaceIncrementVector = getRotationVector( this.mInlineRotation );
    // increment flipped in v direction.
    variableSpaceIncrementVector.setLocation( this.mVariableSpaceCharacterIncrement * variableSpaceIncrementVector.x, -this.mVariableSpaceCharacterIncrement * variableSpaceIncrementVector.y );
    for (AFPPositionedGlyph positionedGlyph : glyphVector)
    {
      this.translateReferencePoint( positionedGlyph, correctionVector );
      this.translateGlyphTransform( positionedGlyph, correctionVector );
      if (CharacterGIDRegistry.INSTANCE.isSpace( positionedGlyph.mCharacterGID ))
      {
        final double escapementX = positionedGlyph.mReferencePoint.getX() + variableSpaceIncrementVector.getX();
        final double escapementY = positionedGlyph.mReferencePoint.getY() + variableSpaceIncrementVector.getY();
        correctionVector.setLocation( escapementX - positionedGlyph.mEscapementPoint.getX(), escapementY - positionedGlyph.mEscapementPoint.getY() );
        positionedGlyph.mEscapementPoint.setLocation( escapementX, escapementY );
      }
      else
      {
        this.translateEscapementPoint( positionedGlyph, correctionVector );
      }
    }
  }

  /**
   * Moves each non-space glyph by the oriented adjustment when the character before it advanced
   * the position. The flag is a field, so the pending adjustment carries over into the next run
   * unless a space, an inline move or beginLine clears it.
   */
  private void applyIntercharacterAdjustment( List<AFPPositionedGlyph> glyphVector ) throws AFPException
  {
    final Point2D correctionVector = new Point2D.Double( 0, 0 );
    final Point intercharacterAdjustmentVector = getRotationVector( this.mInlineRotation );
    // A NEGATIVE direction negates the adjustment; any other direction keeps it.
    final int orientedIntercharacterAdjustment = this.mIntercharacterDirection != PTOCAAdjustmentDirection.NEGATIVE ? this.mIntercharacterAdjustment : -this.mIntercharacterAdjustment;
    intercharacterAdjustmentVector.setLocation( orientedIntercharacterAdjustment * intercharacterAdjustmentVector.x, -orientedIntercharacterAdjustment * intercharacterAdjustmentVector.y ); // in v direction
    for (AFPPositionedGlyph positionedGlyph : glyphVector)
    {
      // Compared before any translation, so this detects whether the glyph originally had a
      // non-zero advance.
      final boolean isNonZeroIncrement = !Objects.equals( positionedGlyph.mReferencePoint, positionedGlyph.mEscapementPoint );

      // The reference point is moved before the correction grows, so it lags by one adjustment
      // while the escapement point and transform take the new amount.
      this.translateReferencePoint( positionedGlyph, correctionVector );

      if (CharacterGIDRegistry.INSTANCE.isSpace( positionedGlyph.mCharacterGID ))
      {
        // A space ends the chain, so the character after a space is not adjusted.
        this.mIsNextIntercharacterAdjustment = false;
      }
      else
      {
        if (this.mIsNextIntercharacterAdjustment)
          correctionVector.setLocation( correctionVector.getX() + intercharacterAdjustmentVector.getX(), correctionVector.getY() + intercharacterAdjustmentVector.getY() );

        // Remember if the current character advances the position, so that the adjustment is applied with the next character.
        this.mIsNextIntercharacterAdjustment = isNonZeroIncrement;
      }

      this.translateEscapementPoint( positionedGlyph, correctionVector );
      this.translateGlyphTransform( positionedGlyph, correctionVector );
    }
  }

  /**
   * Translation helpers mutate the glyph's points and transform in place.
   */
  private void translateReferencePoint( AFPPositionedGlyph positionedGlyph, Point2D translation )
  {
    positionedGlyph.mReferencePoint.setLocation( positionedGlyph.mReferencePoint.getX() + translation.getX(), positionedGlyph.mReferencePoint.getY() + translation.getY() );
  }

  private void translateEscapementPoint( AFPPositionedGlyph positionedGlyph, Point2D translation )
  {
    positionedGlyph.mEscapementPoint.setLocation( positionedGlyph.mEscapementPoint.getX() + translation.getX(), positionedGlyph.mEscapementPoint.getY() + translation.getY() );
  }

  /**
   * Keeps scale and shear and only adds the translation to the transform's offset.
   */
  private void translateGlyphTransform( AFPPositionedGlyph positionedGlyph, Point2D translation )
  {
    positionedGlyph.mTransform.setTransform( positionedGlyph.mTransform.getScaleX(), positionedGlyph.mTransform.getShearY(),
      positionedGlyph.mTransform.getShearX(), positionedGlyph.mTransform.getScaleY(),
      positionedGlyph.mTransform.getTranslateX() + translation.getX(), positionedGlyph.mTransform.getTranslateY() + translation.getY() );
  }

  private AFPPaintFontMapValue needFontMapValue() throws AFPException
  {
    AFPPaintFontMapValue fontMapValue = this.mFontMap.get( this.mCodedFontLocalID );
    if (fontMapValue == null)
      throw new AFPResourceNotMappedException( String.format( "Font local ID %s is not mapped.", this.mCodedFontLocalID ) );

    return fontMapValue;
  }

  /**
   * Unit steps in y-down text units. Any rotation other than the four quarter turns throws
   * AFPDataException.
   */
  private static Point getRotationVector( final AFPRotation rotation ) throws AFPException
  {
    // NOTE: Because of the flip of the y axis, vectors with y=1 extend *downwards*.
    if (Objects.equals( rotation, AFPRotation.ROTATION_0 ))
      return new Point( 1, 0 );
    else if (Objects.equals( rotation, AFPRotation.ROTATION_90 ))
      return new Point( 0, 1 );
    else if (Objects.equals( rotation, AFPRotation.ROTATION_180 ))
      return new Point( -1, 0 );
    else if (Objects.equals( rotation, AFPRotation.ROTATION_270 ))
      return new Point( 0, -1 );
    else
      throw new AFPDataException( String.format( "Unsupported rotation: %s", rotation ) );
  }

  /**
   * PTOCA printer state with default values.
   */
  private static class PaintPTOCAHandlerDefaults
  {
    /**
     * Mirrors the handler's state fields and holds the values that saveDefaults copies.
     */
    public Integer mBaselineIncrement = null;

    public int mCodedFontLocalID = 0;

    public int mIntercharacterAdjustment = 0;

    public PTOCAAdjustmentDirection mIntercharacterDirection = PTOCAAdjustmentDirection.POSITIVE;

    public int mInlineMargin = 0;

    /**
     * Null until saveDefaults runs; applyDefaultColor then uses the device default.
     */
    public Color mColor = null;

    /**
     * No initialiser, so this is null until saveDefaults; the apply methods then fall back to 90
     * and 0 degrees.
     */
    public AFPRotation mBaselineRotation;

    public AFPRotation mInlineRotation;
  }
}
