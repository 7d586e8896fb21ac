/*
 * Models a positioned text frame whose opening atom is either a MOV atom or a text frame atom,
 * plus one end atom, and exposes position, anchors, borders, size and id over whichever start is
 * present. childAdded removes the previous start or end as a new one arrives. While AUTOCONVERT is
 * set, the position and anchor setters first convert a MOV start into frame atoms. Frame-only
 * properties read as null and are ignored when there is no frame atom. Separately, the class
 * stores layout state from the view: content view, view and parent positions, size, and the
 * first-line baseline shift that links view coordinates and designer coordinates.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.editor.view.GenericViewVisitor;
import de.dorrevia.mtext.editor.view.LineView;
import de.dorrevia.mtext.editor.view.ViewVisitor;
import de.dorrevia.mtext.editor.view.ViewVisitorException;
import de.dorrevia.mtext.editor.view.ViewVisitorResult;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class TextFrameSyntax extends GrfObjectSyntax implements IIdentifiableSyntax
{
   private static final Point ZERO_POSITION = new Point(0, 0);
   /**
    * Fallback size for getBounds, three inches wide by fourteen points high, in twips.
    */
   private static final Point DEFAULT_SIZE = new Point(
      Constants.inchToTwips(3.0), Constants.pointToTwips(14.0));
   /**
    * Global switch read by switchToFrameSyntax; when it is false, the position and anchor setters
    * keep editing a MOV start in place.
    */
   public static boolean AUTOCONVERT = true;

   /**
    * When set, firePropertyChangeEvent drops events instead of passing them to the superclass.
    */
   private boolean mBlockPropertyChangeListeners;

   private AtomMovSyntax mMovStart;
   private AtomTextFrameSyntax mFrameStart;
   private AtomMTextSyntax mFrameEnd;

   private FormattedView mContentView;
   /**
    * Distance from the frame top to the first line's baseline. It is recomputed only by
    * updateBaselineShift when the content view is set, copied by mergeChanges, and 0 when no shift
    * applies.
    */
   private int mBaselineShift;

   private Point mViewPosition = ZERO_POSITION;
   private Point mParentViewPosition = ZERO_POSITION;
   /**
    * Null until set; getBounds then falls back to DEFAULT_SIZE.
    */
   private Point mViewSize;

   public TextFrameSyntax(ISyntaxElement parent, ISourceCode sourceCode)
   {
      super(parent, sourceCode);
   }

   public TextFrameSyntax()
   {
      this(null, null);

      // Builds a text frame start at 0,0 with width -1 and absolute anchors, followed by an end
      // atom, both on this element's snippet. They get this as parent and are not stored here, so
      // the fields are filled only through childAdded.
      new AtomTextFrameSyntax(this, getSnippet(),
         new UnitValue(0.0, UnitValue.INTERNAL), new UnitValue(0.0, UnitValue.INTERNAL),
         new UnitValue(-1.0, UnitValue.INTERNAL), null,
         Anchor.Horizontal.ABSOLUTE, Anchor.Vertical.ABSOLUTE,
         null, null, null, null, null, null, null, null, null, null, null);

      new AtomTextFrameEndSyntax(this, getSnippet());
   }

   @Override
   protected void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);

      if (command instanceof AtomMovSyntax)
      {
         // Any existing start of either kind is removed first, so the newly added atom becomes the
         // only start recorded.
         removeStart();
         mMovStart = (AtomMovSyntax) command;
      }
      else if (command instanceof AtomTextFrameSyntax)
      {
         removeStart();
         mFrameStart = (AtomTextFrameSyntax) command;
      }
      else if (command instanceof AtomMovEndSyntax
         || command instanceof AtomTextFrameEndSyntax)
      {
         // A second end atom removes the first one, so only one end is kept.
         if (mFrameEnd != null)
            remove(mFrameEnd, true);
         mFrameEnd = (AtomMTextSyntax) command;
      }
   }

   private void removeStart()
   {
      if (mMovStart != null)
         remove(mMovStart, true);
      if (mFrameStart != null)
         remove(mFrameStart, true);
   }

   @Override
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);

      // Each removed child clears only the field that refers to it; other children leave the
      // fields untouched.
      if (command == mMovStart)
      {
         mMovStart = null;
      }
      else if (command == mFrameEnd)
      {
         mFrameEnd = null;
      }
      else if (command == mFrameStart)
      {
         mFrameStart = null;
      }
   }

   /**
    * A missing value counts as 0.
    */
   private double getInternalUnitValue(UnitValue value)
   {
      return value == null ? 0.0 : value.getValue(UnitValue.INTERNAL);
   }

   /**
    * Returns the syntax start position in the parent view coordinate system.
    */
   public Point getPosition()
   {
      // A frame start takes precedence over a MOV start; with neither, the origin is returned.
      // Each call builds a new Point.
      if (mFrameStart != null)
      {
         return new Point(getInternalUnitValue(
               mFrameStart.getLeft()), getInternalUnitValue(mFrameStart.getTop()));
      }
      else
         return mMovStart == null ? new Point(0, 0) : new Point(mMovStart.getPositionX(),
            mMovStart.getPositionY());
   }

   /**
    * Replaces a MOV start with an equivalent frame. MOV x and y become left and top, absolute X
    * maps to ABSOLUTE and absolute Y to ABSOLUTE_BASELINE, otherwise RELATIVE. The MOV id is
    * carried over and the width is 0. Adding the frame atom makes childAdded remove the MOV start,
    * and adding the end atom replaces the old end; fullUpdate runs once both are in place.
    */
   private void switchToFrameSyntax()
   {
      if (AUTOCONVERT && mMovStart != null)
      {
         new AtomTextFrameSyntax(this, getSnippet(), new UnitValue(
               mMovStart.getPositionX(), UnitValue.INTERNAL), new UnitValue(
               mMovStart.getPositionY(), UnitValue.INTERNAL), new UnitValue(0.0,
               UnitValue.INTERNAL), null, mMovStart.isAbsoluteX()
            ? Anchor.Horizontal.ABSOLUTE
            : Anchor.Horizontal.RELATIVE, mMovStart.isAbsoluteY()
            ? Anchor.Vertical.ABSOLUTE_BASELINE
            : Anchor.Vertical.RELATIVE, null, null, null, mMovStart.getId(), null, null,
            null, null, null, null, null);

         new AtomTextFrameEndSyntax(this, getSnippet());
         fullUpdate();
      }
   }

   public void setPosition(int x, int y)
   {
      switchToFrameSyntax();
      // This MOV branch covers the case where switchToFrameSyntax made no conversion, as when
      // AUTOCONVERT is false.
      if (mMovStart != null)
      {
         mMovStart.setPositionX(x);
         mMovStart.setPositionY(y);
      }
      else if (mFrameStart == null)
      {
         // With no start at all, a frame start is created at x,y with the same defaults as the
         // no-argument constructor, but no end atom is added here.
         new AtomTextFrameSyntax(this, getSnippet(), new UnitValue(x, UnitValue.INTERNAL),
            new UnitValue(y, UnitValue.INTERNAL), new UnitValue(-1.0, UnitValue.INTERNAL),
            null, Anchor.Horizontal.ABSOLUTE, Anchor.Vertical.ABSOLUTE, null, null, null,
            null, null, null, null, null, null, null, null);
      }
      else
      {
         mFrameStart.setLeft(new UnitValue(x, UnitValue.INTERNAL));
         mFrameStart.setTop(new UnitValue(y, UnitValue.INTERNAL));
      }
   }

   /**
    * A MOV start only knows absolute or relative; with no start at all, the frame is treated as
    * absolute.
    */
   public Anchor.Horizontal getAnchorX()
   {
      if (mFrameStart != null)
      {
         return mFrameStart.getAnchorX();
      }
      else
         return mMovStart == null ? Anchor.Horizontal.ABSOLUTE
            : (mMovStart.isAbsoluteX() ? Anchor.Horizontal.ABSOLUTE
               : Anchor.Horizontal.RELATIVE);
   }

   /**
    * An absolute MOV Y is reported as ABSOLUTE_BASELINE, matching the conversion in
    * switchToFrameSyntax and the rule in updateBaselineShift.
    */
   public Anchor.Vertical getAnchorY()
   {
      if (mFrameStart != null)
      {
         return mFrameStart.getAnchorY();
      }
      else
         return mMovStart == null ? Anchor.Vertical.ABSOLUTE
            : (mMovStart.isAbsoluteY() ? Anchor.Vertical.ABSOLUTE_BASELINE
               : Anchor.Vertical.RELATIVE);
   }

   /**
    * Same three-way choice as setPosition. A MOV start keeps only whether the anchor is absolute.
    * With no start, a frame start is created at 0,0 with this anchor and an absolute vertical
    * anchor. Otherwise the frame start is updated.
    */
   public void setAnchorX(Anchor.Horizontal value)
   {
      switchToFrameSyntax();
      if (mMovStart != null)
         mMovStart.setAbsoluteX(value.isAbsolute());
      else if (mFrameStart == null)
      {
         new AtomTextFrameSyntax(this, getSnippet(), new UnitValue(0.0,
            UnitValue.INTERNAL), new UnitValue(0.0, UnitValue.INTERNAL), new UnitValue(
            -1.0, UnitValue.INTERNAL), null, value, Anchor.Vertical.ABSOLUTE, null, null,
            null, null, null, null, null, null, null, null, null);
      }
      else
         mFrameStart.setAnchorX(value);
   }

   /**
    * Mirror of setAnchorX for the vertical anchor; on a MOV start only value.isAbsolute() is
    * stored, so the finer anchor kind is not kept.
    */
   public void setAnchorY(Anchor.Vertical value)
   {
      switchToFrameSyntax();
      if (mMovStart != null)
         mMovStart.setAbsoluteY(value.isAbsolute());
      else if (mFrameStart == null)
      {
         new AtomTextFrameSyntax(this, getSnippet(), new UnitValue(0.0,
            UnitValue.INTERNAL), new UnitValue(0.0, UnitValue.INTERNAL), new UnitValue(
            -1.0, UnitValue.INTERNAL), null, Anchor.Horizontal.ABSOLUTE, value, null,
            null, null, null, null, null, null, null, null, null, null);
      }
      else
         mFrameStart.setAnchorY(value);
   }

   public Point getViewPosition()
   {
      return mViewPosition;
   }

   /**
    * Sets the location of the <b>baseline</b> of the first line.
    */
   public void setViewPosition(Point viewPosition)
   {
      mViewPosition = viewPosition;
   }

   /**
    * Returns the syntax element position based on the {@link #getViewPosition()}
    * position, adjusted to match the designer path needs ("top" based instead of
    * "baseline" based).
    */
   public Point getDesignerPosition()
   {
      return new Point(mViewPosition.getX(), mViewPosition.getY() - mBaselineShift);
   }

   /**
    * Sets the location of the <b>top</b> of the frame; the view position is shifted down
    * to the baseline of the first line.
    */
   public void setDesignerPosition(Point viewPosition)
   {
      // Inverse of getDesignerPosition: a designer y of 780 with a shift of 220 becomes a view y
      // of 1000. The shift must already be current, so setContentView has to come first.
      mViewPosition = new Point(viewPosition.getX(), viewPosition.getY()
         + mBaselineShift);
   }

   @Override
   public Rectangle getBounds()
   {
      Point position = getPosition();
      Point size = getViewSize();
      // A missing size, or one under 100 high, is replaced as a whole by DEFAULT_SIZE; for
      // example, 5000 by 80 also loses its width of 5000.
      if (size == null || size.getY() < 100)
         size = DEFAULT_SIZE;
      return new Rectangle(position.getX(), position.getY(), size.getX(), size.getY());
   }

   public Integer getStartLineNumber()
   {
      // Prefers the MOV start; without one, the frame start is passed on, even when it is null.
      return mMovStart != null ? getAtomLineNumber(mMovStart) : getAtomLineNumber(mFrameStart);
   }

   public Point getViewSize()
   {
      return mViewSize;
   }

   public void setViewSize(Point viewSize)
   {
      mViewSize = viewSize;
   }

   public FormattedView getContentView()
   {
      return mContentView;
   }

   public void setContentView(FormattedView contentView)
   {
      mContentView = contentView;
      // The baseline shift depends on the view, so it is recomputed every time the view is
      // replaced.
      updateBaselineShift();
   }

   public Point getParentViewPosition()
   {
      return mParentViewPosition;
   }

   public void setParentViewPosition(Point parentViewPosition)
   {
      mParentViewPosition = parentViewPosition;
   }

   private void updateBaselineShift()
   {
      // Reset first, so a frame with no view, or without a baseline anchor, reports 0.
      mBaselineShift = 0;
      if (mContentView != null)
      {
         boolean baselineShift = false;
         // we have to set the content view y baseline position only if we have an
         // absolute <MOV> or a frame with absolute baseline y anchor
         if (mMovStart != null && mMovStart.isAbsoluteY())
         {
            baselineShift = true;
         }
         if (mFrameStart != null
            && Anchor.Vertical.ABSOLUTE_BASELINE.equals(mFrameStart.getAnchorY()))
         {
            baselineShift = true;
         }
         if (baselineShift)
         {
            // get the first line ascent
            ViewVisitor v = new GenericViewVisitor()
            {
               public ViewVisitorResult handleLineStart(LineView element)
                     throws ViewVisitorException
               {
                  // Example: height 280 minus descent 60 gives 220. ABORT ends the visit after
                  // this first line.
                  mBaselineShift = element.getHeight() - element.getDescent();
                  return ViewVisitorResult.ABORT;
               }
            };
            try
            {
               mContentView.visit(v);
            }
            catch (ViewVisitorException e)
            {
               // ignored, the baseline shift stays as far as determined
            }
         }
      }
   }

   /**
    * Takes over the view state (content view, baseline shift, positions and size) of the
    * given source frame.
    */
   @Override
   public void mergeChanges(ISyntaxElement source)
   {
      super.mergeChanges(source);
      if (source instanceof TextFrameSyntax)
      {
         TextFrameSyntax other = (TextFrameSyntax) source;
         // Fields are assigned by reference, so afterwards both frames share the same view and
         // Point objects.
         mContentView = other.mContentView;
         mBaselineShift = other.mBaselineShift;
         mViewPosition = other.mViewPosition;
         mViewSize = other.mViewSize;
         mParentViewPosition = other.mParentViewPosition;
      }
   }

   /**
    * Frame-only property: without a frame start, the getter returns null and the setter drops the
    * value silently. The border, alignment, overflow, style and role accessors below follow the
    * same rule.
    */
   public UnitValue getFrameWidth()
   {
      return mFrameStart != null ? mFrameStart.getWidth() : null;
   }

   public void setFrameWidth(UnitValue value)
   {
      if (mFrameStart != null)
         mFrameStart.setWidth(value);
   }

   public UnitValue getFrameHeight()
   {
      return mFrameStart != null ? mFrameStart.getHeight() : null;
   }

   public void setFrameHeight(UnitValue value)
   {
      if (mFrameStart != null)
         mFrameStart.setHeight(value);
   }

   public Border getFrameBottom()
   {
      return mFrameStart != null ? mFrameStart.getFrameBottom() : null;
   }

   public void setFrameBottom(Border value)
   {
      if (mFrameStart != null)
         mFrameStart.setFrameBottom(value);
   }

   public Border getFrameLeft()
   {
      return mFrameStart != null ? mFrameStart.getFrameLeft() : null;
   }

   public void setFrameLeft(Border value)
   {
      if (mFrameStart != null)
         mFrameStart.setFrameLeft(value);
   }

   public Border getFrameRight()
   {
      return mFrameStart != null ? mFrameStart.getFrameRight() : null;
   }

   public void setFrameRight(Border value)
   {
      if (mFrameStart != null)
         mFrameStart.setFrameRight(value);
   }

   public Border getFrameTop()
   {
      return mFrameStart != null ? mFrameStart.getFrameTop() : null;
   }

   public void setFrameTop(Border value)
   {
      if (mFrameStart != null)
         mFrameStart.setFrameTop(value);
   }

   public VerticalAlignment getVerticalAlignment()
   {
      return mFrameStart == null ? null : mFrameStart.getVAlign();
   }

   public void setVerticalAlignment(VerticalAlignment value)
   {
      if (mFrameStart != null)
         mFrameStart.setVAlign(value);
   }

   public OverflowType getVerticalOverflow()
   {
      return mFrameStart == null ? null : mFrameStart.getVerticalOverflow();
   }

   public void setVerticalOverflow(OverflowType value)
   {
      if (mFrameStart != null)
         mFrameStart.setVerticalOverflow(value);
   }

   public OverflowType getHorizontalOverflow()
   {
      return mFrameStart == null ? null : mFrameStart.getHorizontalOverflow();
   }

   public void setHorizontalOverflow(OverflowType value)
   {
      if (mFrameStart != null)
         mFrameStart.setHorizontalOverflow(value);
   }

   /**
    * A frame start takes precedence over a MOV start, matching getPosition and getId.
    */
   public AtomMTextSyntax getStartSyntax()
   {
      if (mFrameStart != null)
      {
         return mFrameStart;
      }
      else if (mMovStart != null)
      {
         return mMovStart;
      }
      else
      {
         return null;
      }
   }

   public void setBlockPropertyChangeListeners(boolean blockPropertyChangeListeners)
   {
      mBlockPropertyChangeListeners = blockPropertyChangeListeners;
   }

   public boolean isBlockPropertyChangeListeners()
   {
      return mBlockPropertyChangeListeners;
   }

   @Override
   public void firePropertyChangeEvent(Object source, ISyntaxElement propertySource,
         String propertyName)
   {
      if (!mBlockPropertyChangeListeners)
         super.firePropertyChangeEvent(source, propertySource, propertyName);
   }

   @Override
   public String getId(boolean forceGenerate)
   {
      String id = null;
      // With no start, null is returned even when forceGenerate is set, because there is no atom
      // to store the id in.
      if (getStartSyntax() != null)
      {
         if (mFrameStart != null)
         {
            id = mFrameStart.getId();
            // An empty id is replaced by a generated one and written back to the start atom, so
            // later calls return the same id.
            if (StringUtilities.isEmpty(id) && forceGenerate)
            {
               id = SyntaxElementIdGenerator.generateId(this);
               mFrameStart.setId(id);
            }
         }
         else
         {
            id = mMovStart.getId();
            if (StringUtilities.isEmpty(id) && forceGenerate)
            {
               id = SyntaxElementIdGenerator.generateId(this);
               mMovStart.setId(id);
            }
         }
      }
      return id;
   }

   @Override
   public void setId(String id)
   {
      // Ignored when there is no start atom.
      if (getStartSyntax() != null)
      {
         if (mFrameStart != null)
         {
            mFrameStart.setId(id);
         }
         else
         {
            mMovStart.setId(id);
         }
      }
   }

   @Override
   public String getGeneratedIdBase()
   {
      return "textframe";
   }

   public String getParStyle()
   {
      return mFrameStart == null ? null : mFrameStart.getParStyle();
   }

   public void setParStyle(String value)
   {
      if (mFrameStart != null)
         mFrameStart.setParStyle(value);
   }

   @Override
   public String toString()
   {
      // Each child's text is followed by CRLF, in child order; a frame with no children gives an
      // empty string.
      StringBuffer result = new StringBuffer();
      int cnt = getChildCount();
      for (int i = 0; i < cnt; i++)
      {
         ISyntaxElement e = getChild(i);
         result.append(e.toString());
         result.append("\r\n");
      }
      return result.toString();
   }

   public ElementRoleType getRole()
   {
      return mFrameStart == null ? null : mFrameStart.getRole();
   }

   public void setRole(ElementRoleType role)
   {
      if (mFrameStart != null)
         mFrameStart.setRole(role);
   }
}
