package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLGlyphVectorBuilder;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HPGLTextManager controls the state of the HP-GL/2 text engine.
 * <p>
 * It is responsible for interfacing with the PCL scalable font engine, especially when
 * it concerns updating the font parameters. Note, that the selection of the font,
 * is handled by {@link PCLFontSelectionManager}. This class derives the absolute
 * coordinates and transformations needed by the font engine from the HP-GL/2 label settings.
 */
public final class HPGLTextManager implements PCLPartialStateManager
{
   // Internal state management
   //==========================
   
   public static final String KEY_FONT_SET_KEY = "fontSetKey";
   public static final String KEY_IS_FONT_SIZE_RELATIVE = "isFontSizeRelative";
   public static final String KEY_FONT_WIDTH = "fontWidth";
   public static final String KEY_FONT_HEIGHT = "fontHeight";
   public static final String KEY_LABEL_DIRECTION = "labelDirection";
   public static final String KEY_IS_LABEL_DIRECTION_RELATIVE = "isLabelDirectionRelative";
   public static final String KEY_FILL_MODE = "fillMode";
   public static final String KEY_EDGING_PEN = "edgingPen";
   
   
   @Override
   public Map<String, Object> getState(final PCLStateful.PCLStateType stateType)
   {
      if (stateType ==  PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT || stateType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)
      {
         final Map<String, Object> state = new LinkedHashMap<>();
         state.put(KEY_FONT_SET_KEY, mFontSetKey);
         state.put(KEY_IS_FONT_SIZE_RELATIVE, mIsFontSizeRelative);
         state.put(KEY_FONT_WIDTH, mFontWidth);
         state.put(KEY_FONT_HEIGHT, mFontHeight);
         // A copy is stored so that later direction changes do not alter a captured state.
         state.put(KEY_LABEL_DIRECTION, (Point2D)mLabelDirection.clone());
         state.put(KEY_IS_LABEL_DIRECTION_RELATIVE, mIsLabelDirectionRelative);
         state.put(KEY_FILL_MODE, mFillMode);
         state.put(KEY_EDGING_PEN, mEdgingPen);
         return state;
      }
      else
      {
         // Only the modified print and debug environments are captured.
         throw new IllegalArgumentException("Not implemented yet.");
      }
   }

   @Override
   public void setState(final Map<String, Object> state) throws IOException
   {
      // Only keys present in the map are applied; missing keys keep the current value. A value of
      // the wrong type throws ClassCastException, and a null for a Boolean or Double key fails on
      // unboxing.
      if (state.containsKey(KEY_FONT_SET_KEY))
         mFontSetKey = (PCLFontSelectionManager.PCLFontSetKey) state.get(KEY_FONT_SET_KEY);
      if (state.containsKey(KEY_IS_FONT_SIZE_RELATIVE))
         mIsFontSizeRelative = (Boolean) state.get(KEY_IS_FONT_SIZE_RELATIVE);
      if (state.containsKey(KEY_FONT_WIDTH))
         mFontWidth = (Double) state.get(KEY_FONT_WIDTH);
      if (state.containsKey(KEY_FONT_HEIGHT))
         mFontHeight = (Double) state.get(KEY_FONT_HEIGHT);
      if (state.containsKey(KEY_LABEL_DIRECTION))
         mLabelDirection.setLocation((Point2D) state.get(KEY_LABEL_DIRECTION));
      if (state.containsKey(KEY_IS_LABEL_DIRECTION_RELATIVE))
         mIsLabelDirectionRelative = (Boolean) state.get(KEY_IS_LABEL_DIRECTION_RELATIVE);
      if (state.containsKey(KEY_FILL_MODE))
         mFillMode = (Integer) state.get(KEY_FILL_MODE);
      if (state.containsKey(KEY_EDGING_PEN))
         mEdgingPen = (Integer) state.get(KEY_EDGING_PEN);
   }
   
   
   // Internal variables
   //===================

   private HPGLParentLink mParentLink;
   private PCLFontSelectionManager mFontSelectionManager;
   private HPGLPenManager mPenManager;
   private HPGLScaleManager mScaleManager;
   private HPGLFillTypeManager mFillTypeManager;
   
   private PCLBoxPainter mPainter;

   
   /**
    * A key, selecting which of the font set to use for displaying.
    */
   private PCLFontSelectionManager.PCLFontSetKey mFontSetKey;
   
  
   /**
    * Flags whether mFontWidth and mFontHeight are relative or absolute values.
    */
   private boolean mIsFontSizeRelative;
   
   /**
    * Contains the Font's drawing width, either absolute or as a fraction of the P1-P2 x distance.
    */
   private double mFontWidth;
   
   /**
    * Contains the Font's drawing height, either absolute or as a fraction of the P1-P2 y distance.
    * A height of 0 means that the font is drawn without additional scaling.
    */
   private double mFontHeight;
   
   
   /**
    * Label direction is the direction vector of progression of the characters.
    * Defaults to <1,0> for horizontal characters from left to right.
    */
   private Point2D mLabelDirection = new Point2D.Double();
   
   /**
    * Flags whether mLabelDirection is relative to the P1, P2 scaling .
    */
   private boolean mIsLabelDirectionRelative;
   
   private Integer mFillMode;
   
   private Integer mEdgingPen;
   
   
   // Setup
   //======
   
   /**
    * Initialize the HPGLTextManager with references to the managers it depends on.
    */
   public void init(
         final HPGLParentLink parentLink,
         final PCLFontSelectionManager fontSelectionManager,
         final HPGLPenManager penManager,
         final HPGLScaleManager scaleManager,
         final HPGLFillTypeManager fillTypeManager)
   {
      mParentLink = parentLink;
      mFontSelectionManager = fontSelectionManager;
      mPenManager = penManager;
      mScaleManager = scaleManager;
      mFillTypeManager = fillTypeManager;
      
      // reset gives the text state its defaults, including the <1,0> label direction that
      // makeLabelTransform relies on.
      reset();
   }
   
   
   /**
    * Sets the painter used to draw the labels.
    */
   public void setPainter(final PCLBoxPainter painter)
   {
      // A painter must be set before the first drawLabel.
      mPainter = painter;
   }

   
   /**
    * Resets the text state to its defaults.
    */
   public void reset()
   {
      mFontSetKey = PCLFontSelectionManager.PCLFontSetKey.PRIMARY;
      mIsFontSizeRelative = false;
      mFontWidth = 0.0;
      mFontHeight = 0.0;
      mLabelDirection.setLocation(1.0, 0.0);
      mIsLabelDirectionRelative = false;
      mFillMode = null;
      mEdgingPen = null;
   }

   /**
    * @return the current font set key which decides about the active font style to draw with.
    */
   public PCLFontSelectionManager.PCLFontSetKey getFontSetKey()
   {
      return mFontSetKey;
   }
   
   /**
    * Set the font set key.
    */
   public void setFontSetKey(final PCLFontSelectionManager.PCLFontSetKey fontSetKey) 
   {
      mFontSetKey = fontSetKey;
   }

   
   /**
    * Use height and width as the glyph's absolute drawing size in points.
    */
   public void setFontSizeAbsolute(final double width, final double height)
   {
      mIsFontSizeRelative = false;
      mFontWidth  = width;
      mFontHeight = height;
   }
   
   /**
    * Use height and width as the glyph's drawing size relative to the P1, P2 distances.
    */
   public void setFontSizeRelative(final double widthRatio, final double heightRatio)
   {
      mIsFontSizeRelative = true;
      mFontWidth  = widthRatio;
      mFontHeight = heightRatio;
   }
   
   
   /**
    * Sets the absolute direction of the character progression vector.
    * The setting applies to subsequently drawn labels.
    */
   public void setLabelDirectionAbsolute(final double run, final double rise)
   {
      mIsLabelDirectionRelative = false;
      mLabelDirection.setLocation(run, rise);
   }

   
   /**
    * Sets the direction of the character progression vector relative to the P1, P2 distances.
    * <1,0> means the same direction like the P1, P2 vector.
    */
   public void setLabelDirectionRelative(final double run, final double rise)
   {
      mIsLabelDirectionRelative = true;
      mLabelDirection.setLocation(run, rise);
   }

   
   /**
    * Draws a label at the current pen position and moves the pen behind it.
    * 
    * @param data the label's character data in the currently active font
    */
   public void drawLabel(final byte[] data)
         throws IOException
   {
      // Create the GlyphVector builder
      final PCLGlyphVectorBuilder glyphVectorBuilder = new PCLGlyphVectorBuilder();

      
      // Wire up the font shift callback to the font set key
      glyphVectorBuilder.mFontShiftListener = fontSetKey -> {
         // A font shift inside the label changes the manager's font set key, so it stays in effect
         // for later labels. The transform is rebuilt at the builder's current position so that
         // following glyphs continue where the shift happened.
         setFontSetKey(fontSetKey);
         // The listener is installed before append so that shifts inside the data are seen.
         updateGlyphVectorBuilderFont(glyphVectorBuilder, glyphVectorBuilder.getCurrentPosition());
      };
      
      
      // Configure the Font
      // ==================
      
      // initialize the font
      updateGlyphVectorBuilderFont(glyphVectorBuilder, mPenManager.getPenPosition());
      
      
      // Configure the horizontal and vertical escapements
      // =================================================
      
      glyphVectorBuilder.setColumnWidth(mParentLink.getPositionManager().getColumnWidth());
      glyphVectorBuilder.setRowHeight(mParentLink.getPositionManager().getRowHeight());

      
      // Configure the characters new line and new paragraph position
      // ============================================================
      
      // For HP-GL/2 the carriage return point is the pen position when the label had been started.
      glyphVectorBuilder.setCarriageReturnPoint(mPenManager.getPenPosition());
      
      
      // perform the glyph image creation
      // ================================

      glyphVectorBuilder.append(data, 0, data.length);
      // The builder's current position now lies behind the last character and is used below for
      // the pen move.
      final List<PCLPositionedCharacter> glyphVector = glyphVectorBuilder.toGlyphVector();
      
      
      PCLBoxPainter.PCLBoxPaint texturePaint;
      Color strokeColor;
      
      // select character filling and edging modes
      switch (mFillMode != null ? mFillMode : 0)
      {
         case 0:
            // fillMode 0 fills the solid character with the current pen color
            texturePaint = new PCLColorPaint(mPenManager.getCurrentPenColor());
            strokeColor = null;
            break;
         case 1:
            // fillMode 1 draws only the edges with the current color or the edging pen color
            texturePaint = null;
            // The edging pen is looked up in the active palette at draw time, so palette changes
            // after CF still apply.
            strokeColor = mEdgingPen != null
                  ? mParentLink.getPaletteManager().getActivePalette().getColor(mEdgingPen)
                  : mPenManager.getCurrentPenColor();
            break;
         case 2:
            // fillMode 2 fills the characters with the current fill type
            texturePaint = mFillTypeManager.getPaint();
            strokeColor = null;
            break;
         case 3:
            // fillMode 3 fills the characters with the current fill type,
            // but edges get drawn with the current color or the edging pen color
            texturePaint = mFillTypeManager.getPaint();
            strokeColor = mEdgingPen != null
                  ? mParentLink.getPaletteManager().getActivePalette().getColor(mEdgingPen)
                  : mPenManager.getCurrentPenColor();
            break;
         // The CF handler only stores modes 0 to 3, so other values can only arrive through
         // setState.
         default:
            throw new IllegalStateException("Corrupted code: Unknown Character fill mode parameter");
      }
      
      // draw the glyphs
      mPainter.drawGlyphVector(glyphVector, texturePaint, strokeColor);
      

      // move the pen to the emitted character position for following moves
      final Point2D escapementPoint = glyphVectorBuilder.getCurrentPosition();
      // The pen ends at the builder's position after the last character, not at the start point,
      // so consecutive labels continue on.
      mPenManager.setPenPosition(escapementPoint.getX(), escapementPoint.getY());
   }
   
   
   /**
    * Prepares an {@link PCLGlyphVectorBuilder} with the correct font and performs
    * its transformation according to what the HP-GL/2 font scaling attributes look like.
    */
   private void updateGlyphVectorBuilderFont(
         final PCLGlyphVectorBuilder glyphVectorBuilder,
         final Point2D currentPenPosition)
         throws IOException
   {
      final PCLFontSelectionManager.PCLFontSelection fontSelection = mFontSelectionManager.getSelection(mFontSetKey);
      // The builder always uses the selected font's point size. HP-GL/2 sizing is applied on top
      // of it by makeLabelTransform.
      final float fontPointSize = fontSelection.getFontSelectTableHeight();
      
      // select closest font match
      glyphVectorBuilder.setPointSize(fontPointSize);
      
      final PCLFont currentFont = fontSelection.getCurrentFont();
      glyphVectorBuilder.setFont(currentFont);
      
      // select the character label transformation matrix
      final AffineTransform labelTransform = makeLabelTransform(currentFont, fontPointSize, currentPenPosition);
      
      glyphVectorBuilder.setTransform(labelTransform);
   }


   /**
    * Compute the Font transformation that maps the current font's size and orientation to the requested HPGL label direction, font size and position.
    * 
    * The labeling direction is scaled to a fixed length; the axis perpendicular to it gives the line progression direction.
    * If a font height is set, the font is additionally scaled so that its text width and cap height match the requested font size.
    */
   private AffineTransform makeLabelTransform(final PCLFont currentFont, final float fontPointSize, final Point2D currentPenPosition)
         throws IOException
   {
      final Point2D labelDirection = getAbsoluteLabelDirection();
      // fixed length of the label direction vector (plotter units per point)
      setLength(labelDirection, 14.11111111111111);
      
      // Font space maps onto the label direction (dx, dy) for x and onto the perpendicular (dy,
      // -dx) for y, with the pen position as origin. With direction <1,0> scaled to length 14.11,
      // font x becomes (14.11, 0) and font y becomes (0, -14.11) plotter units per point.
      final AffineTransform labelTransform = new AffineTransform(
            labelDirection.getX(), labelDirection.getY(),
            labelDirection.getY(), -labelDirection.getX(),
            currentPenPosition.getX(), currentPenPosition.getY());
      
      // next scale it to the desired width and height
      final Point2D absoluteFontSize = getAbsoluteFontSize();
      // A height of 0 leaves the glyphs at their point size. Only the height is tested, so the
      // width is divided as given whenever a height is set.
      if (absoluteFontSize.getY() != 0.0)
      {
         // Take current font's element size as the current defined Character draw width and height
         final PCLFontDescriptor fontDescriptor = currentFont.getFontDescriptor();
         final AffineTransform fontTransform = fontDescriptor.getFontTransform(fontPointSize); // select only with specified point size
         // Math.abs keeps both factors positive even when the font transform flips an axis, so
         // orientation comes only from the label direction matrix. For a requested 12 pt cap
         // height against a font cap height of 6 pt after point scaling, y is scaled by 2.
         labelTransform.scale(
               absoluteFontSize.getX() / Math.abs(fontDescriptor.mTextWidth * fontTransform.getScaleX()),
               absoluteFontSize.getY() / Math.abs(fontDescriptor.mCapHeight * fontTransform.getScaleY()));
      }

      return labelTransform;
   }

   
   /**
    * @return the font size in points, regardless if these width and height are relative or absolute
    */
   private Point2D getAbsoluteFontSize()
         throws IOException
   {
      if (mIsFontSizeRelative)
      {
         final Point2D p1p2 = mScaleManager.getP1P2Vector();
         // convert plotter units to points
         final double width = mFontWidth * Math.abs(p1p2.getX()) * 0.07086614173228346;
         final double height = mFontHeight * Math.abs(p1p2.getY()) * 0.07086614173228346;
         return new Point2D.Double(width, height);
      }
      else
      {
         final double height = mFontHeight;
         final double width = mFontWidth;
         return new Point2D.Double(width, height);
      }
   }
   
   
   /**
    * @return the label direction in x/y user space coordinates
    */
   private Point2D getAbsoluteLabelDirection()
   {
      if (mIsLabelDirectionRelative)
      {
         final Point2D p1p2 = mScaleManager.getP1P2Vector();
         // Run and rise are scaled separately by the P1-P2 x and y distances. With P1-P2 = (10000,
         // 5000), DR 1,1 gives the direction (10000, 5000).
         return new Point2D.Double(p1p2.getX() * mLabelDirection.getX(), p1p2.getY() * mLabelDirection.getY());
      }
      else
      {
         // Return a copy because makeLabelTransform rescales the returned point in place through
         // setLength, which would otherwise overwrite the stored direction.
         return (Point2D)mLabelDirection.clone();
      }
   }
   

   private static void setLength(final Point2D vector, final double desiredLength)
   {
      // deriving the distance to (0|0) is easier than to the current point (x|y)
      final double scale = desiredLength / vector.distance(0.0, 0.0);
      vector.setLocation(scale * vector.getX(), scale * vector.getY());
   }

   
   public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();
   
   
   public final class PartialRawHandler
   {
      private PartialRawHandler()
      {
         
      }
      
      public void hpglCommand(final String mnemonic, final List<byte[]> parameters) throws IOException
      {
         // Unknown mnemonics are ignored without error, and SA and SS ignore their parameters.
         switch (mnemonic)
         {
            case "CF":
               handleCharacterFillMode(parameters);
               break;
            case "CP":
               // character plot, not supported
               break;
            case "DI":
               handleAbsoluteLabelDirection(parameters);
               break;
            case "DR":
               handleRelativeLabelDirection(parameters);
               break;
            case "DV":
               // direction vertical, not supported
               break;
            case "ES":
               // extra space, not supported
               break;
            case "SA":
               setFontSetKey(PCLFontSelectionManager.PCLFontSetKey.SECONDARY);
               break;
            case "SB":
               // scalable or bitmap fonts, not supported
               break;
            case "SI":
               handleAbsoluteCharacterSize(parameters);
               break;
            case "SR":
               handleRelativeCharacterSize(parameters);
               break;
            case "SS":
               setFontSetKey(PCLFontSelectionManager.PCLFontSetKey.PRIMARY);
               break;
            case "LB":
               handleLabel(parameters);
               break;
         }
      }
      
      private void handleAbsoluteCharacterSize(final List<byte[]> parameters) throws IOException
      {
         // Fewer than two parameters, including a single one, reset the size to 0, which draws at
         // the font's own size. Otherwise centimeters become points at 72/2.54, so SI 1,1 gives
         // 28.35 pt.
         if (parameters.size() < 2)
            setFontSizeAbsolute(0.0, 0.0);
         else
         {
            // convert centimeters to points
            setFontSizeAbsolute(
                  HPGLParameters.parseDouble(parameters.get(0)) * 28.34645669291339,
                  HPGLParameters.parseDouble(parameters.get(1)) * 28.34645669291339);
         }
      }

      private void handleRelativeCharacterSize(final List<byte[]> parameters) throws IOException
      {
         // Parameters are percentages of the P1-P2 distances. Without both, the defaults 0.75 and
         // 1.5 percent give ratios of 0.0075 and 0.015.
         if (parameters.size() < 2)
            setFontSizeRelative(0.0075, 0.0150);
         else
         {
            setFontSizeRelative(
                  HPGLParameters.parseDouble(parameters.get(0)) / 100.0,
                  HPGLParameters.parseDouble(parameters.get(1)) / 100.0);
         }
      }

      private void handleAbsoluteLabelDirection(final List<byte[]> parameters) throws IOException
      {
         // With fewer than two parameters the direction goes back to horizontal, left to right.
         if (parameters.size() < 2)
            setLabelDirectionAbsolute(1.0, 0.0);
         else
         {
            final double run = HPGLParameters.parseDouble(parameters.get(0));
            final double rise = HPGLParameters.parseDouble(parameters.get(1));
            setLabelDirectionAbsolute(run, rise);
         }
      }

      private void handleRelativeLabelDirection(final List<byte[]> parameters) throws IOException
      {
         if (parameters.size() < 2)
            setLabelDirectionRelative(1.0, 0.0);
         else
         {
            final double run = HPGLParameters.parseDouble(parameters.get(0));
            final double rise = HPGLParameters.parseDouble(parameters.get(1));
            setLabelDirectionRelative(run, rise);
         }
      }

      private void handleLabel(final List<byte[]> parameters) throws IOException
      {
         // The label data must come as exactly one parameter holding the raw bytes.
         if (parameters.size() != 1)
            throw new IllegalStateException("Corrupted code: Incorrectly parsed Label.");
         
         final byte[] data = parameters.get(0);
         drawLabel(data);
      }

      /**
       * Handles the Character Fill Mode command: the fill mode and an optional edging pen.
       * Without parameters both are reset to their defaults.
       */
      private void handleCharacterFillMode(final List<byte[]> parameters) throws IOException
      {
         if (parameters.size() == 0)
         {
            mFillMode = null;
            mEdgingPen = null;
         }
         else
         {
            final int fillMode = HPGLParameters.parseInt(parameters.get(0));
            if (fillMode < 0 || fillMode > 3)
               throw new IllegalStateException("Corrupted code: Unknown Character Fill Mode parameter");
            mFillMode = fillMode;
         }
         
         // When only the fill mode is given, the edging pen keeps its previous value. The pen
         // number only needs to be non-negative here.
         if (parameters.size() > 1)
         {
            final int edgingPen = HPGLParameters.parseInt(parameters.get(1));
            if (edgingPen < 0)
               throw new IllegalStateException("Corrupted code: Wrong Character Fill Mode edging parameter");
            mEdgingPen = edgingPen;
         }
      }
   }

}
