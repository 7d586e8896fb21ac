/*
 * Paints GOCA drawing orders onto an AFPBoxPainter by keeping a current graphics state (position,
 * colour, stroke, character, marker and arc settings) and collecting geometry in one pending
 * even-odd Path2D. Attribute setters usually flush first: outside an area the pending path is
 * stroked with the attributes that were in effect while it was built, and then the state changes.
 * Drawing orders extend the path through needPath. endArea fills it, and close strokes whatever is
 * left. Image orders buffer one-bit rows between beginImage and endImage and then paint them in
 * the current colour. Most orders are skipped while the segment last begun has flag bit 0x80 set.
 */
package de.dorrevia.mtext.afpbox.paint.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPResourceNotMappedException;
import de.dorrevia.mtext.afpbox.goca.GOCACharacterDirection;
import de.dorrevia.mtext.afpbox.goca.GOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAImageFormat;
import de.dorrevia.mtext.afpbox.goca.GOCALineEnd;
import de.dorrevia.mtext.afpbox.goca.GOCALineJoin;
import de.dorrevia.mtext.afpbox.goca.GOCALineType;
import de.dorrevia.mtext.afpbox.goca.GOCAMixMode;
import de.dorrevia.mtext.afpbox.goca.GOCAPrecision;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.ShapeUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorBuilder;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPGlyphVectorUtil;
import de.dorrevia.mtext.afpbox.paint.foca.glyphvector.AFPPositionedGlyph;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class PaintGOCAHandler implements GOCAHandler, Closeable {

  /**
   * Standard constant for approximating a quarter circle with one cubic Bézier: each handle runs
   * this fraction of the way from an endpoint toward the corner. doFilletAtCurrentPosition uses it
   * for its control points.
   */
  private static final double RATIO_CIRCLE = 0.55228474983079;

  /**
   * Turns a character direction into the rotation that doCharacterStringAtCurrentPosition uses to
   * work out the inline and character rotations of the glyph vector.
   */
  private static final Map<GOCACharacterDirection, AFPRotation> MAP_DIRECTION_TO_ROTATION;

  static {
    MAP_DIRECTION_TO_ROTATION = new EnumMap<>(GOCACharacterDirection.class);
    MAP_DIRECTION_TO_ROTATION.put(GOCACharacterDirection.LEFT_TO_RIGHT, AFPRotation.ROTATION_0);
    MAP_DIRECTION_TO_ROTATION.put(GOCACharacterDirection.TOP_TO_BOTTOM, AFPRotation.ROTATION_90);
    MAP_DIRECTION_TO_ROTATION.put(GOCACharacterDirection.RIGHT_TO_LEFT, AFPRotation.ROTATION_180);
    MAP_DIRECTION_TO_ROTATION.put(GOCACharacterDirection.BOTTOM_TO_TOP, AFPRotation.ROTATION_270);
  }

  /**
   * Fallback marker symbol, used when the defaults give none or a marker order passes 0; in
   * doMarkerAtGivenPosition value 1 draws the diagonal cross.
   */
  private static final int DEFAULT_MARKER_SYMBOL = 0x01;

  /**
   * Fallback pattern symbol, handed to GOCAPatternPaint.newPaint when an area is filled.
   */
  private static final int DEFAULT_PATTERN_SYMBOL = 0x10;

  /**
   * Marker size in inches, converted with the units per inch; at 1440 units per inch a marker is
   * 144 units across, with radius 72.
   */
  private static final double MARKER_SIZE_INCHES = 0.100;

  /**
   * Stroke width of outlined markers in inches; at 1440 units per inch this is 14.4 units.
   */
  private static final float MARKER_LINE_WIDTH_INCHES = 0.010f;

  /**
   * Size of one unit of the descriptor's normal line width, in inches; a value of 12 gives 12/1440
   * = 0.00833 inch, the same as the fallback below.
   */
  private static final float UNIT_NORMAL_LINE_WIDTH_INCHES = 1 / 1440f;

  /**
   * Normal line width used when the descriptor gives none.
   */
  private static final float DEFAULT_NORMAL_LINE_WIDTH_INCHES = 0.00833f;

  private final AFPBoxPainter mPainter;

  /**
   * Scale from inches to user coordinates; only the x component is read
   * (estimateScaleInchesToUserCoords).
   */
  private final Point2D mUserUnitsPerInch;

  /**
   * Maps a local character set ID to the font used for character strings; needFontMapValue throws
   * when the current ID has no entry.
   */
  private final Map<Integer, AFPPaintFontMapValue> mFontMap;

  private final AFPColorManager mColorManager;

  /**
   * Private copy of the active defaults, read again whenever a setter receives null or 0 to
   * restore a default.
   */
  private GraphicsDataDescriptor.GDDCurrentDefaults mDefaults = new GraphicsDataDescriptor.GDDCurrentDefaults();

  /**
   * Set from the flags of the last beginSegment; while true, nearly all orders return without
   * effect.
   */
  private boolean isUnchained = false;

  /**
   * Factor applied to the normal line width by makeStroke; it comes from setLineWidth,
   * setFractionalLineWidth or the defaults.
   */
  private float mLineWidthMultiplier;

  private GOCALineType mLineType;

  private GOCALineEnd mLineEnd;

  private GOCALineJoin mLineJoin;

  /**
   * Width in inches that a multiplier of 1 stands for.
   */
  private float mNormalLineWidthInches;

  /**
   * Current postition in user unit
   */
  Point mPosition = new Point();

  /**
   * Current AWT colour, used for strokes, area fills, text, markers and the on-pixels of images.
   */
  Color mColor;

  /**
   * Rebuilt by makeStroke after every change to line width, type, end or join, so it always
   * matches those fields.
   */
  BasicStroke mStroke;

  int mPatternSymbol;

  int mMarkerSymbol;

  /**
   * The four arc parameters are the columns of the matrix that maps the unit circle in the arc
   * orders: (majorX, majorY) is the image of the x axis, and the negated (minorX, minorY) is the
   * image of the y axis.
   */
  double mArcMajorX;

  double mArcMinorY;

  double mArcMinorX;

  double mArcMajorY;

  GOCACharacterDirection mCharacterDirection = GOCACharacterDirection.LEFT_TO_RIGHT;

  AFPRotation mCharacterAngle = AFPRotation.ROTATION_0;

  Integer mCharacterSetLocalID = 0;

  /**
   * Pending geometry. It is null when nothing is pending and is created lazily by needPath at the
   * current position.
   */
  private Path2D.Double mPath = null;

  /**
   * True between beginArea and endArea; it stops flushPathOrder from stroking the path, so that
   * the whole area is filled at once.
   */
  boolean mIsArea = false;

  /**
   * Flags from beginArea; endArea reads bit 0x40 to decide whether to also stroke the boundary.
   */
  private int mAreaFlags = 0;

  /**
   * Image state set by doBeginImageAtCurrentPosition; the position and colour model are captured
   * there, so later position or colour changes do not affect the image.
   */
  private Point mImagePosition = null;

  private BufferedImage mImage = null;

  private ColorModel mImageColorModel = null;

  private int mImageWidth = 0;

  private int mImageHeight = 0;

  /**
   * Packed scanlines collected by imageData; null until an image has begun, which imageData and
   * endImage check for.
   */
  private List<byte[]> mImageRows = null;

  /**
   * Counts the rows received so far; it is -1 before any image and is reset to 0 at each image
   * start.
   */
  private int mImageScanline = -1;

  public PaintGOCAHandler(final AFPBoxPainter painter,
      final Point2D userUnitsPerInch, final AFPColorManager colorManager,
      Map<Integer, AFPPaintFontMapValue> fontMap)
      throws IOException
  {
    // The defaults passed in below are empty, so every field falls back to its built-in value; the
    // painter and scale must be assigned first because makeStroke and the colour lookup use them.
    mPainter = painter;
    mUserUnitsPerInch = userUnitsPerInch;
    mFontMap = fontMap;
    mColorManager = colorManager;
    applyDefaults(new GraphicsDataDescriptor.GDDCurrentDefaults());
  }

  @Override
  public void close()
      throws IOException
  {
    // Strokes any pending path. A path left inside an unclosed area is not painted, because
    // mIsArea still blocks the flush.
    this.flushPathOrder();
  }

  /**
   * Replaces the active defaults and resets the current attributes to them; it does not flush a
   * pending path or move the current position.
   */
  public void applyDefaults(GraphicsDataDescriptor.GDDCurrentDefaults defaults)
      throws IOException
  {
    // copy the defaults because it is possible that the original
    // defaults are changing in the GOCAHandler chain.
    mDefaults = new GraphicsDataDescriptor.GDDCurrentDefaults(defaults);
    // Apply defaults to the fields
    this.applyDefaultColor();
    // The line attributes and normal width must be set before makeStroke, which reads all of them.
    this.applyDefaultLineType();
    this.applyDefaultLineWidth();
    this.applyDefaultLineEnd();
    this.applyDefaultLineJoin();
    // For example, a descriptor normal width of 24 gives 24/1440, about 0.0167 inch.
    mNormalLineWidthInches = (mDefaults.mNormalLineWidth != null) ? mDefaults.mNormalLineWidth *
        UNIT_NORMAL_LINE_WIDTH_INCHES
        : DEFAULT_NORMAL_LINE_WIDTH_INCHES;
    // Rebuilds the stroke once from the line attributes restored above.
    makeStroke();
    this.applyDefaultCharacterSet();
    // Throws AFPDataException if the default angle is not along an axis.
    this.applyDefaultCharacterAngle();
    this.applyDefaultCharacterDirection();
    this.applyDefaultMarkerSymbol();
    this.applyDefaultPatternSymbol();
    // Without descriptor values the arc matrix is x' = x, y' = -y: a circle of radius equal to the
    // multiplier, mirrored in y.
    mArcMajorX = (mDefaults.mArcMajorX != null) ? mDefaults.mArcMajorX : 1;
    mArcMinorY = (mDefaults.mArcMinorY != null) ? mDefaults.mArcMinorY : 1;
    mArcMinorX = (mDefaults.mArcMinorX != null) ? mDefaults.mArcMinorX : 0;
    mArcMajorY = (mDefaults.mArcMajorY != null) ? mDefaults.mArcMajorY : 0;
  }

  private void applyDefaultColor()
      throws AFPException
  {
    // Falls back to the device default colour when the defaults carry none.
    mColor = (mDefaults.mColor != null) ? mDefaults.mColor.toAWTColor(mColorManager)
        : AFPColor.DEVICE_DEFAULT_3.toAWTColor(mColorManager);
  }

  private void applyDefaultLineType()
  {
    mLineType = (mDefaults.mLineType != null) ? mDefaults.mLineType : GOCALineType.SOLID;
  }

  private void applyDefaultLineWidth()
  {
    mLineWidthMultiplier = (mDefaults.mLineWidth != null) ? mDefaults.mLineWidth.floatValue() : 1;
  }

  private void applyDefaultLineEnd()
  {
    mLineEnd = (mDefaults.mLineEnd != null) ? mDefaults.mLineEnd : GOCALineEnd.ROUND;
  }

  private void applyDefaultLineJoin()
  {
    mLineJoin = (mDefaults.mLineJoin != null) ? mDefaults.mLineJoin : GOCALineJoin.ROUND;
  }

  private void applyDefaultCharacterSet()
  {
    mCharacterSetLocalID = (mDefaults.mCharacterSet != null) ? mDefaults.mCharacterSet : 0;
  }

  private void applyDefaultCharacterAngle()
      throws AFPDataException
  {
    // Null when the defaults give no angle or the vector (0,0); both fall back to 0 degrees.
    AFPRotation characterAngle = characterAngleFromPoint(mDefaults.mCharacterAngle);
    mCharacterAngle = (characterAngle != null) ? characterAngle : AFPRotation.ROTATION_0;
  }

  private void applyDefaultCharacterDirection()
  {
    mCharacterDirection = (mDefaults.mCharacterDirection != null) ? mDefaults.mCharacterDirection
        : GOCACharacterDirection.LEFT_TO_RIGHT;
  }

  private void applyDefaultPatternSymbol()
  {
    mPatternSymbol =
        (mDefaults.mPatternSymbol != null) ? mDefaults.mPatternSymbol : DEFAULT_PATTERN_SYMBOL;
  }

  private void applyDefaultMarkerSymbol()
  {
    mMarkerSymbol =
        (mDefaults.mMarkerSymbol != null) ? mDefaults.mMarkerSymbol : DEFAULT_MARKER_SYMBOL;
  }

  /**
   * The unchained state lasts until the next beginSegment recomputes it; endSegment leaves it as
   * it is.
   */
  @Override
  public void beginSegment(final byte[] name, final int flags)
      throws IOException
  {
    // check if the segment is chained
    isUnchained = (flags & 0x80) != 0;
  }

  @Override
  public void endSegment()
      throws IOException
  {
  }

  @Override
  public void noOperation()
      throws IOException
  {
  }

  @Override
  public void comment(byte[] data)
      throws IOException
  {
  }

  @Override
  public void segmentCharacteristics(byte[] params)
      throws IOException
  {
  }

  @Override
  public void setPatternSet(final int localID)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // The flush comes before the check, so pending lines are painted even when the pattern set is
    // then rejected.
    this.flushPathOrder();
    if (localID != 0) {
      // Only local pattern set 0 is accepted; any other value throws.
      throw new AFPDataException(String.format("Invalid pattern set: X'%02x'", localID));
    }
  }

  @Override
  public void setColor(final AFPColor color)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // A null colour restores the default colour instead of keeping the current one.
    if (color != null) {
      mColor = color.toAWTColor(mColorManager);
    }
    else {
      applyDefaultColor();
    }
  }

  @Override
  public void setMix(final GOCAMixMode mixMode)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // Only overpaint, or null, is accepted as foreground mix; every other mode throws.
    if (mixMode != null && mixMode != GOCAMixMode.OVERPAINT) {
      throw new AFPDataException(String.format("Invalid foreground mix mode: %s", mixMode));
    }
  }

  @Override
  public void setBackgroundMix(final GOCAMixMode mixMode)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // Only leave-alone, or null, is accepted as background mix.
    if (mixMode != null && mixMode != GOCAMixMode.LEAVE_ALONE) {
      throw new AFPDataException(String.format("Invalid background mix mode: %s", mixMode));
    }
  }

  @Override
  public void setFractionalLineWidth(final double multiplier)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // Zero means "use the default"; for example 0.5 halves the normal width and 2.5 gives two and
    // a half times it.
    if (multiplier != 0) {
      mLineWidthMultiplier = (float) multiplier;
    }
    else {
      applyDefaultLineWidth();
    }
    // The stroke is rebuilt so that geometry added after this order uses the new width.
    makeStroke();
  }

  @Override
  public void setLineType(final GOCALineType lineType)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    if (lineType != null) {
      mLineType = lineType;
    }
    else {
      applyDefaultLineType();
    }
    makeStroke();
  }

  @Override
  public void setLineWidth(final int multiplier)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // Same rule as the fractional form: 0 restores the default multiplier, and any other value
    // replaces it.
    if (multiplier != 0) {
      mLineWidthMultiplier = multiplier;
    }
    else {
      applyDefaultLineWidth();
    }
    makeStroke();
  }

  @Override
  public void setLineEnd(final GOCALineEnd lineEnd)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    if (lineEnd != null) {
      mLineEnd = lineEnd;
    }
    else {
      applyDefaultLineEnd();
    }
    makeStroke();
  }

  @Override
  public void setLineJoin(final GOCALineJoin lineJoin)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    if (lineJoin != null) {
      mLineJoin = lineJoin;
    }
    else {
      applyDefaultLineJoin();
    }
    makeStroke();
  }

  private void makeStroke()
      throws IOException
  {
    float scaleInchesToUserCoords = this.estimateScaleInchesToUserCoords();
    // Width = multiplier × normal width in inches × units per inch; for example 1 × 0.00833 × 1440
    // ≈ 12 user units.
    float lineWidth = mLineWidthMultiplier * mNormalLineWidthInches * scaleInchesToUserCoords;
    // The dash pattern is scaled by the line width, so dashes grow with thicker lines.
    final float[] awtDash = mLineType.toAWTDash(lineWidth);
    // Miter limit 10 and dash phase 0 are fixed; the cap and join come from the GOCA enums.
    mStroke = new BasicStroke(lineWidth, mLineEnd.mAWTEndCap, mLineJoin.mAWTLineJoin, 10.0f,
        awtDash, 0);
  }

  @Override
  public void setCurrentPosition(final Point position)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // Outside an area the flush strokes and clears the path, so a move ends the current polyline;
    // inside an area the path is kept and gets a new subpath instead.
    this.flushPathOrder();
    // Copied so that later in-place changes, such as translate in relative lines, do not alter the
    // caller's point.
    mPosition = new Point(position);
    // Only non-null inside an area at this point, because outside one the flush has just cleared
    // the path.
    if (mPath != null) {
      mPath.moveTo(position.x, position.y);
    }
  }

  @Override
  public void setArcParameters(final int majorX, final int minorY, final int minorX,
      final int majorY)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // No flush is needed, because arc parameters do not affect the stroke; they only shape later
    // arc orders.
    mArcMajorX = majorX;
    mArcMinorY = minorY;
    mArcMinorX = minorX;
    mArcMajorY = majorY;
  }

  @Override
  public void setExtendedColor(final AFPColor color)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    if (color != null) {
      mColor = color.toAWTColor(mColorManager);
    }
    else {
      applyDefaultColor();
    }
  }

  @Override
  public void setPatternSymbol(final int pattern)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // Pattern 0 restores the default pattern symbol.
    if (pattern != 0) {
      mPatternSymbol = pattern;
    }
    else {
      applyDefaultPatternSymbol();
    }
  }

  @Override
  public void setMarkerSymbol(final int symbol)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // Marker symbol 0 restores the default symbol.
    if (symbol != 0) {
      mMarkerSymbol = symbol;
    }
    else {
      applyDefaultMarkerSymbol();
    }
  }

  @Override
  public void setCharacterCell(final double width, final double height)
      throws IOException
  {
  }

  @Override
  public void setCharacterAngle(final int x, final int y)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // The angle is only changed when it is known to be valid; an off-axis vector throws before any
    // field changes.
    final AFPRotation characterAngleFromCoords = characterAngleFromCoords(x, y);
    if (characterAngleFromCoords != null) {
      mCharacterAngle = characterAngleFromCoords;
    }
    else {
      // The vector (0,0) yields null and restores the default angle.
      applyDefaultCharacterAngle();
    }
  }

  private AFPRotation characterAngleFromPoint(final Point coords)
      throws AFPDataException
  {
    return (coords != null) ? characterAngleFromCoords(coords.x, coords.y) : null;
  }

  private AFPRotation characterAngleFromCoords(final int x, final int y)
      throws AFPDataException
  {
    // Only axis-aligned vectors map to a rotation: (5,0) gives 0, (-5,0) gives 180, (0,3) gives 90
    // and (0,-3) gives 270; (0,0) gives null, and something like (3,4) throws.
    if (y == 0) {
      if (x > 0) {
        return AFPRotation.ROTATION_0;
      }
      if (x < 0) {
        return AFPRotation.ROTATION_180;
      }
      return null;
    }
    if (x == 0) {
      if (y > 0) {
        return AFPRotation.ROTATION_90;
      }
      else {
        return AFPRotation.ROTATION_270;
      }
    }
    throw new AFPDataException(String.format("Invalid character angle: [%s, %s]", x, y));
  }

  @Override
  public void setCharacterShear(final int hx, final int hy)
      throws IOException
  {
  }

  @Override
  public void setMarkerCell(final int width, final int height)
      throws IOException
  {
  }

  @Override
  public void setCharacterSet(final Integer localID)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // No flush, since the character set does not affect stroked geometry; a null ID restores the
    // default.
    if (localID != null) {
      mCharacterSetLocalID = localID;
    }
    else {
      applyDefaultCharacterSet();
    }
  }

  @Override
  public void setCharacterPrecision(final GOCAPrecision precision)
      throws IOException
  {
  }

  @Override
  public void setCharacterDirection(final GOCACharacterDirection direction)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    if (direction != null) {
      mCharacterDirection = direction;
    }
    else {
      applyDefaultCharacterDirection();
    }
  }

  @Override
  public void setMarkerPrecision(final GOCAPrecision precision)
      throws IOException
  {
  }

  @Override
  public void setMarkerSet(final int localID)
      throws IOException
  {
    // This check runs even in unchained segments; any marker set other than 0 throws.
    if (localID != 0) {
      throw new AFPDataException(String.format("Illegal marker set: X'%02x'", localID));
    }
  }

  @Override
  public void endProlog()
      throws IOException
  {
  }

  @Override
  public void endArea(final byte[] reservedData)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    if (mPath != null) {
      // Fills with a paint built from the current colour and pattern symbol; the even-odd rule of
      // the path decides what overlapping subpaths enclose.
      Paint paint = GOCAPatternPaint.newPaint(mColor, mPatternSymbol);
      mPainter.fill(mPath, paint);
      // if the boundary option bit is set draw the boundary
      if ((mAreaFlags & 0x40) != 0 && mLineType != GOCALineType.INVISIBLE) {
        mPainter.draw(mPath, mColor, mStroke);
      }
      mPath = null;
    }
    // Cleared even when no geometry was added, so a later flush works normally again.
    mIsArea = false;
  }

  @Override
  public void beginArea(final int areaFlags)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // Strokes earlier lines first so that they are not merged into the area fill.
    this.flushPathOrder();
    mIsArea = true;
    mAreaFlags = areaFlags;
  }

  @Override
  public void setProcessColor(final AFPProcessColor color)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.flushPathOrder();
    // There is no null fallback here, unlike setColor.
    mColor = color.toAWTColor(mColorManager);
  }

  @Override
  public void boxAtCurrentPosition(Point diagonal, final Integer roundX, final Integer roundY)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doBoxAtCurrentPosition(diagonal, roundX, roundY);
  }

  @Override
  public void boxAtGivenPosition(Point point0, Point point1, final Integer roundX,
      final Integer roundY)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // Goes through setCurrentPosition, so any pending path outside an area is stroked before the
    // box starts.
    setCurrentPosition(point0);
    doBoxAtCurrentPosition(point1, roundX, roundY);
  }

  private void doBoxAtCurrentPosition(Point diagonal, final Integer roundX, final Integer roundY)
      throws IOException
  {
    // A zero-size rectangle at the current position grown to the diagonal corner spans both points
    // in any order; (10,10) and (4,20) give x=4, y=10, width 6, height 10.
    final Rectangle rect = new Rectangle(mPosition);
    rect.add(diagonal);
    // a new path starts at the current position mPosition
    Path2D path = this.needPath();

    if (roundX == null) {
      // draw rectangle
      path.append(rect, false);
    }
    else {
      // draw a rounded rectangle with ellipse fractions rx, ry
      final int rx = roundX;
      // RoundRectangle2D takes the full width and height of the corner arcs; a missing roundY
      // reuses roundX, making the corners circular.
      final int ry = (roundY != null) ? roundY : roundX;
      final RoundRectangle2D.Double roundRect =
          new RoundRectangle2D.Double(rect.x, rect.y, rect.width, rect.height, rx, ry);
      path.append(roundRect, false);
    }
  }

  @Override
  public void lineAtCurrentPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doLineAtCurrentPosition(points);
  }

  @Override
  public void lineAtGivenPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // The first point only sets the start; the rest become line segments, so a one-point list just
    // moves.
    setCurrentPosition(points.get(0));
    doLineAtCurrentPosition(points.subList(1, points.size()));
  }

  private void doLineAtCurrentPosition(List<Point> points)
      throws IOException
  {
    if (points.isEmpty()) {
      return;
    }

    final Path2D path = this.needPath();
    for (Point point : points) {
      // Segments continue from the path's current point, which is the current position when
      // needPath creates the path.
      path.lineTo(point.x, point.y);
    }

    // Copied so that the stored position is not shared with the caller's list.
    mPosition = new Point(points.get(points.size() - 1));
  }

  @Override
  public void markerAtCurrentPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    final List<Point> allPoints = new ArrayList<>(points.size() + 1);
    // The current position is marked too, ahead of the given points.
    allPoints.add(mPosition);
    allPoints.addAll(points);
    doMarkerAtGivenPosition(allPoints);
  }

  @Override
  public void markerAtGivenPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doMarkerAtGivenPosition(points);
  }

  private void doMarkerAtGivenPosition(List<Point> points)
      throws IOException
  {
    // Markers are drawn straight away with their own path; they neither join nor flush mPath.
    final float scaleInchesToUserCoords = this.estimateScaleInchesToUserCoords();
    final double markerSize = MARKER_SIZE_INCHES * scaleInchesToUserCoords;
    final double markerRadius = 0.5 * markerSize;
    final float markerLineWidth = MARKER_LINE_WIDTH_INCHES * scaleInchesToUserCoords;

    final Path2D path = new Path2D.Double();

    for (final Point point : points) {
      // draw cross symbol
      if (mMarkerSymbol == 0 || mMarkerSymbol == 1 || mMarkerSymbol == 5 || mMarkerSymbol == 6) {
        path.moveTo(point.x - markerRadius, point.y - markerRadius);
        path.lineTo(point.x + markerRadius, point.y + markerRadius);
        path.moveTo(point.x + markerRadius, point.y - markerRadius);
        path.lineTo(point.x - markerRadius, point.y + markerRadius);
      }
      // Plus sign:
      if (mMarkerSymbol == 2) {
        path.moveTo(point.x, point.y - markerRadius);
        path.lineTo(point.x, point.y + markerRadius);
        path.moveTo(point.x - markerRadius, point.y);
        path.lineTo(point.x + markerRadius, point.y);
      }
      // Asterisk: the cross plus a longer vertical line
      if (mMarkerSymbol == 5 || mMarkerSymbol == 6) {
        // The vertical stroke is 1.33 times the radius, so it sticks out past the cross; radius 72
        // gives 95.76.
        final double markerRadius2 = markerRadius * 1.33;
        // vertical marker
        path.moveTo(point.x, point.y - markerRadius2);
        path.lineTo(point.x, point.y + markerRadius2);
      }
      if (mMarkerSymbol == 6) {
        // add horizontal marker
        final double markerRadius2 = markerRadius * 1.33;
        path.moveTo(point.x - markerRadius2, point.y);
        path.lineTo(point.x + markerRadius2, point.y);
      }

      // draw diamond symbol
      if (mMarkerSymbol == 3 || mMarkerSymbol == 7) {
        path.moveTo(point.x, point.y - markerRadius); // start top
        path.lineTo(point.x - markerRadius, point.y); // line to left
        path.lineTo(point.x, point.y + markerRadius); // line to bottom
        path.lineTo(point.x + markerRadius, point.y); // line to right
        path.closePath(); // close the path -> line to top.
      }

      // draw square symbol
      if (mMarkerSymbol == 4 || mMarkerSymbol == 8) {
        // The square's half side is three quarters of the radius; radius 72 gives a 108-unit
        // square.
        final double markerRadius2 = markerRadius * 0.75;
        path.moveTo(point.x - markerRadius2, point.y - markerRadius2); // start top left
        path.lineTo(point.x + markerRadius2, point.y - markerRadius2); // line to top right
        path.lineTo(point.x + markerRadius2, point.y + markerRadius2); // line to bottom right
        path.lineTo(point.x - markerRadius2, point.y + markerRadius2); // line to bottom left
        path.closePath(); // close the path -> line to top left.
      }

      // draw small circle symbol
      if (mMarkerSymbol == 9) {
        // The small circle has a quarter of the marker radius; radius 72 gives 18.
        final double markerRadius2 = markerRadius * 0.25;
        final Shape circle =
            new Ellipse2D.Double(point.x - markerRadius2, point.y - markerRadius2,
                2 * markerRadius2, 2 * markerRadius2);
        path.append(circle, false);
      }

      // draw big circle symbol
      if (mMarkerSymbol == 10) {
        final Shape circle =
            new Ellipse2D.Double(point.x - markerRadius, point.y - markerRadius,
                2 * markerRadius, 2 * markerRadius);
        path.append(circle, false);
      }

    }

    // Symbols 7, 8 and 9 are filled solid shapes; every other symbol is stroked with a thin
    // butt-capped line.
    if (mMarkerSymbol == 7 || mMarkerSymbol == 8 || mMarkerSymbol == 9) {
      mPainter.fill(path, mColor);
    }
    else {
      final BasicStroke stroke = new BasicStroke(markerLineWidth, BasicStroke.CAP_BUTT,
          BasicStroke.JOIN_MITER);
      mPainter.draw(path, mColor, stroke);
    }
    // The list must not be empty, because its last point becomes the new current position.
    mPosition = new Point(points.get(points.size() - 1));
  }

  @Override
  public void characterStringAtCurrentPosition(final byte[] string)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doCharacterStringAtCurrentPosition(string);
  }

  @Override
  public void characterStringAtGivenPosition(Point position, final byte[] string)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    setCurrentPosition(position);
    doCharacterStringAtCurrentPosition(string);
  }

  private void doCharacterStringAtCurrentPosition(final byte[] string)
      throws IOException
  {
    // Throws before any drawing if the current character set ID has no font.
    final AFPPaintFontMapValue fontMapValue = this.needFontMapValue();

    final AFPGlyphVectorBuilder glyphVectorBuilder =
        new AFPGlyphVectorBuilder(mUserUnitsPerInch);
    glyphVectorBuilder.setCodedFont(fontMapValue.mCodedFont);
    final AFPRotation directionRotation = MAP_DIRECTION_TO_ROTATION.get(mCharacterDirection);
    // The inline rotation is the direction's rotation minus the character angle, and the
    // characters are rotated by the inverse of the direction, as worked out by
    // AFPRotation.subtract.
    glyphVectorBuilder.setInlineRotation(AFPRotation.subtract(directionRotation, mCharacterAngle));
    glyphVectorBuilder.setCharacterRotation(AFPRotation.subtract(AFPRotation.ROTATION_0,
        directionRotation));

    glyphVectorBuilder.setCurrentPosition(mPosition.getX(), mPosition.getY());
    glyphVectorBuilder.append(string);
    // After appending the string, the builder's position is the escapement point; it is rounded to
    // whole user units to become the new current position.
    final Point2D escapementPosition = glyphVectorBuilder.getCurrentPosition();
    mPosition =
        new Point((int) Math.round(escapementPosition.getX()), (int) Math.round(escapementPosition
            .getY()));

    List<AFPPositionedGlyph> glyphVector = glyphVectorBuilder.toGlyphVector();
    // Space glyphs are removed, and the glyph vector is only drawn if anything remains.
    glyphVector = AFPGlyphVectorUtil.cloneWithoutSpaces(glyphVector);

    if (!glyphVector.isEmpty()) {
      mPainter.drawGlyphVector(glyphVector, mColor);
    }
  }

  private AFPPaintFontMapValue needFontMapValue()
      throws AFPException
  {
    // A lookup by the current local ID; the default ID 0 must be in the map unless a character set
    // order chooses another.
    final AFPPaintFontMapValue fontMapValue = mFontMap.get(mCharacterSetLocalID);
    if (fontMapValue != null) {
      return fontMapValue;
    }
    throw new AFPResourceNotMappedException(String.format("Font local ID %s is not mapped.",
        mCharacterSetLocalID));
  }

  @Override
  public void filletAtCurrentPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doFilletAtCurrentPosition(points);
  }

  @Override
  public void filletAtGivenPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // The first point becomes the start, and the remaining points are the fillet's control points.
    this.setCurrentPosition(points.get(0));
    doFilletAtCurrentPosition(points.subList(1, points.size()));
  }

  private void doFilletAtCurrentPosition(List<Point> points)
      throws IOException
  {
    // With one point this draws a straight line to it; with none it does nothing.
    if (points.size() < 2) {
      doLineAtCurrentPosition(points);
      return;
    }
    final Path2D path = this.needPath();
    Iterator<Point> it = points.iterator();
    // Each point except the last is a corner to be rounded. A curve ends at the midpoint between
    // this corner and the next one, and the last curve ends on the final point.
    Point controlPoint = it.next();
    while (it.hasNext()) {
      final Point nextControlPoint = it.next();
      Point segmentEndPoint = new Point(nextControlPoint);
      if (it.hasNext()) {
        // Integer division truncates the midpoint; (3,0) and (0,0) give (1,0).
        segmentEndPoint.x = (segmentEndPoint.x + controlPoint.x) / 2;
        segmentEndPoint.y = (segmentEndPoint.y + controlPoint.y) / 2;
      }
      // The handles lie RATIO_CIRCLE of the way from each end toward the corner. From (0,0) with
      // points (10,0) and (10,10), the handles are (5.52,0) and (10,4.48), close to a quarter
      // circle.
      path.curveTo(
          mPosition.x + RATIO_CIRCLE * (controlPoint.x - mPosition.x),
          mPosition.y + RATIO_CIRCLE * (controlPoint.y - mPosition.y),
          segmentEndPoint.x + RATIO_CIRCLE * (controlPoint.x - segmentEndPoint.x),
          segmentEndPoint.y + RATIO_CIRCLE * (controlPoint.y - segmentEndPoint.y),
          segmentEndPoint.x,
          segmentEndPoint.y);
      mPosition = segmentEndPoint;
      controlPoint = nextControlPoint;
    }

  }

  @Override
  public void fullArcAtCurrentPosition(final double multiplier)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doFullArcAtCurrentPosition(multiplier);
  }

  @Override
  public void fullArcAtGivenPosition(Point position, final double multiplier)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    setCurrentPosition(position);
    doFullArcAtCurrentPosition(multiplier);
  }

  private void doFullArcAtCurrentPosition(final double multiplier)
      throws IOException
  {

    // A circle of radius equal to the multiplier, centred on the origin, before the arc matrix is
    // applied.
    Shape arc =
        new Ellipse2D.Double(-multiplier, -multiplier, 2 * multiplier,
            2 * multiplier);
    // map the circle with the arc parameters and move it to the current position

    final AffineTransform transform =
        new AffineTransform(mArcMajorX, mArcMajorY, -mArcMinorX, -mArcMinorY,
            mPosition.x, mPosition.y);
    // With majorX 2, minorY 1 and the rest 0 this becomes an ellipse twice as wide as it is tall,
    // centred on the current position, which stays unchanged.
    arc = transform.createTransformedShape(arc);

    Path2D path = this.needPath();
    // Appended without a connecting line, so the circle is a separate closed subpath.
    path.append(arc, false);

  }

  @Override
  public void beginImageAtCurrentPosition(final GOCAImageFormat format, final int width,
      final int height)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doBeginImageAtCurrentPosition(format, width, height);
  }

  @Override
  public void beginImageAtGivenPosition(Point position, final GOCAImageFormat format,
      final int width, final int height)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    setCurrentPosition(position);
    doBeginImageAtCurrentPosition(format, width, height);
  }

  private void doBeginImageAtCurrentPosition(final GOCAImageFormat format, final int width,
      final int height)
  {
    // The colour is captured now, so colour orders sent between begin and end image do not change
    // this image.
    final byte r = (byte) mColor.getRed();
    final byte g = (byte) mColor.getGreen();
    final byte b = (byte) mColor.getBlue();
    // use a byte bit 1 pixel with a color model with 2 colors.
    // The values r g b <-> r g b are the drawing color (on)
    // and transparent (off).
    final ColorModel colorModel =
        new IndexColorModel(1, 2, new byte[] { r, g, b, r, g, b }, 0, false, 0);
    // Copied so that later moves do not shift the image.
    mImagePosition = new Point(mPosition);
    mImageColorModel = colorModel;
    mImageWidth = width;
    mImageHeight = height;
    // the raster is created once all scanlines have been read
    mImageRows = new ArrayList<>();
    mImage = null;
    mImageScanline = 0;
  }

  @Override
  public void imageData(final byte[] imageData)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    if (mImageRows == null) {
      throw new AFPDataException("Invalid Image Data in GOCA stream: Missing begin image.");
    }
    final int width = mImageWidth;
    final int height = mImageHeight;
    // Each row must hold exactly one bit per pixel, rounded up to whole bytes; width 10 needs 2
    // bytes and width 16 needs 2.
    final int expectedDataLength = (width + 7) / 8;
    if (imageData.length != expectedDataLength) {
      throw new AFPDataException("Invalid Image Data length in GOCA stream.");
    }
    if (mImageScanline >= height) {
      throw new AFPDataException("Invalid Image Data in GOCA stream: Too many scanlines.");
    }
    // Cloned so that the caller can reuse its buffer without changing rows already stored.
    mImageRows.add(imageData.clone());
    mImageScanline++;
  }

  @Override
  public void endImage(final byte[] reservedData)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    if (mImageRows == null) {
      throw new AFPDataException("Invalid End Image in GOCA stream: Missing begin image.");
    }
    final int width = mImageWidth;
    final int height = mImageHeight;
    // Exactly the declared number of rows must have arrived; fewer throws here, and more was
    // already rejected in imageData.
    if (mImageScanline != height) {
      throw new AFPDataException("Invalid End image in GOCA stream: Invalid image height.");
    }
    // The raster is packed one bit per pixel; setDataElements on it takes one array element per
    // pixel, which is why each row is unpacked first.
    final WritableRaster raster = mImageColorModel.createCompatibleWritableRaster(width, height);
    int scanline = 0;
    for (final byte[] row : mImageRows) {
      final byte[] dataElements = BitArrayUtil.unpack(row);
      raster.setDataElements(0, scanline, width, 1, dataElements);
      scanline++;
    }
    // Pixels with bit 0 use index 0, the transparent entry, and pixels with bit 1 use the captured
    // colour.
    mImage = new BufferedImage(mImageColorModel, raster, false, null);
    // Mirrors y around the image position, so row 0 lies at the position and each later row one
    // unit lower in y.
    final AffineTransform transform =
        new AffineTransform(1.0f, 0.0f, 0.0f, -1.0f, mImagePosition.x, mImagePosition.y);
    mPainter.drawImage(mImage, transform);
  }

  @Override
  public void relativeLineAtCurrentPosition(final List<Point> offsets)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doRelativeLineAtCurrentPosition(offsets);
  }

  @Override
  public void relativeLineAtGivenPosition(Point startPoint, final List<Point> offsets)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    this.setCurrentPosition(startPoint);
    doRelativeLineAtCurrentPosition(offsets);
  }

  private void doRelativeLineAtCurrentPosition(final List<Point> offsets)
      throws IOException
  {
    if (offsets.isEmpty()) {
      return;
    }
    final Path2D path = this.needPath();
    for (final Point offset : offsets) {
      // Each offset is relative to the previous point: from (10,10), offsets (5,0) and (0,-3)
      // reach (15,10) and then (15,7).
      mPosition.translate(offset.x, offset.y);
      path.lineTo(mPosition.x, mPosition.y);
    }
  }

  @Override
  public void partialArcAtCurrentPosition(Point center, final double multiplier,
      final double startAngle,
      final double sweepAngle)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doPartialArcAtCurrentPosition(center, multiplier, startAngle, sweepAngle);
  }

  @Override
  public void partialArcAtGivenPosition(Point startPoint, Point center, final double multiplier,
      final double startAngle,
      final double sweepAngle)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    setCurrentPosition(startPoint);
    doPartialArcAtCurrentPosition(center, multiplier, startAngle, sweepAngle);
  }

  private void doPartialArcAtCurrentPosition(Point center, final double multiplier,
      final double startAngle, final double sweepAngle)
      throws IOException
  {
    // Start and sweep angles are in degrees as Arc2D defines them; the arc is built around the
    // origin and only then mapped.
    Shape arc =
        new Arc2D.Double(-multiplier, -multiplier, 2 * multiplier,
            2 * multiplier, startAngle, sweepAngle, Arc2D.OPEN);
    // Unlike the full arc, the arc is centred on the given center, not on the current position.
    final AffineTransform transform =
        new AffineTransform(mArcMajorX, mArcMajorY, -mArcMinorX, -mArcMinorY,
            center.x, center.y);
    arc = transform.createTransformedShape(arc);
    final Path2D path = this.needPath();
    // Connecting adds a straight line from the current point to the start of the arc.
    path.append(arc, true);
    // The current position moves to the end point of the transformed arc.
    mPosition = ShapeUtil.getLastPointOf(arc);
  }

  @Override
  public void cubicBezierCurveAtCurrentPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    doCubicBezierCurveAtCurrentPosition(points);
  }

  @Override
  public void cubicBezierCurveAtGivenPosition(List<Point> points)
      throws IOException
  {
    if (isUnchained) {
      return;
    }
    // The first point becomes the start; the rest are read in groups of three.
    this.setCurrentPosition(points.get(0));
    doCubicBezierCurveAtCurrentPosition(points.subList(1, points.size()));
  }

  private void doCubicBezierCurveAtCurrentPosition(List<Point> points)
      throws IOException
  {
    if (points.isEmpty()) {
      return;
    }
    final Path2D path = this.needPath();
    Iterator<Point> it = points.iterator();
    // Each group is first control point, second control point and end point; a count that is not a
    // multiple of three makes next() throw NoSuchElementException.
    while (it.hasNext()) {
      final Point point1 = it.next();
      final Point point2 = it.next();
      final Point point3 = it.next();
      path.curveTo(point1.x, point1.y, point2.x, point2.y, point3.x, point3.y);
    }
    mPosition = new Point(points.get(points.size() - 1));
  }

  private void flushPathOrder()
      throws IOException
  {
    // if path exists out side of area -> Draw it.
    // Ares are controlled with begin area and end area
    if (!mIsArea && mPath != null) {
      // With the invisible line type the geometry is dropped without being drawn.
      if (mLineType != GOCALineType.INVISIBLE) {
        mPainter.draw(mPath, mColor, mStroke);
      }
      mPath = null;
    }
  }

  private Path2D needPath()
      throws IOException
  {
    if (mPath == null) {
      // Even-odd winding makes overlapping subpaths, such as nested boxes, leave holes when an
      // area is filled.
      mPath = new Path2D.Double(Path2D.WIND_EVEN_ODD);
      // The path starts at the current position, so the first line or curve order connects from
      // there.
      mPath.moveTo(mPosition.x, mPosition.y);
    }
    return mPath;
  }

  private float estimateScaleInchesToUserCoords()
      throws IOException
  {
    // Only the horizontal units per inch are used for both directions.
    return (float) mUserUnitsPerInch.getX();
  }

}
