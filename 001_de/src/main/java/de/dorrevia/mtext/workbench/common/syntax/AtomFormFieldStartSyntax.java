/*
 * Models the opening command of a form field in an mtext syntax tree, with fifteen optional layout
 * and pagination properties, each stored as a nullable value. The constructor fills all of them at
 * once. Each setter stores a value only when it really differs, then marks the element modified,
 * refreshes its source snippet and fires a change event named after the property. generateLine
 * renders the current values as one ".FORMFIELD START" line. getPropertyValue and setPropertyValue
 * reach the same getters and setters by string name, and three parallel static arrays describe the
 * names, types and categories of those properties.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for the start of a FORMFIELD command, whose state is edited either through typed
 * setters or through the string-keyed property methods.
 */
public final class AtomFormFieldStartSyntax extends AtomMTextSyntax {
   
   /**
    * Every property field is nullable, and null means no value was given; for x and y,
    * generateLine leaves the key out entirely when the field is null.
    */
   private UnitValue mX;
   private UnitValue mY;
   private Anchor.Horizontal mAnchorX;
   private Anchor.Vertical mAnchorY;
   private ImageProperty.Wrap mWrap;
   private Boolean mInteractiveInOutputFormat;
   private UnitValue mBottom;
   private BreakType mBreakBefore;
   private BreakType mBreakAfter;
   private Boolean mKeepWithPrevious;
   private Boolean mKeepWithNext;
   private UnitValue mMinSpace;
   private Integer mPrevWidows;
   private SpaceResolution mSpaceAfterResolution;
   private SpaceResolution mSpaceBeforeResolution;
   
   public AtomFormFieldStartSyntax(
         ISyntaxElement parent, ISourceSnippet snippet,
         UnitValue x,
         UnitValue y,
         Anchor.Horizontal anchorX,
         Anchor.Vertical anchorY,
         ImageProperty.Wrap wrap,
         Boolean interactiveInOutputFormat,
         UnitValue bottom,
         BreakType breakBefore,
         BreakType breakAfter,
         Boolean keepWithPrevious,
         Boolean keepWithNext,
         UnitValue minSpace,
         Integer prevWidows,
         SpaceResolution spaceAfterResolution,
         SpaceResolution spaceBeforeResolution
      )
   {
      // Every instance is created with the FORMFIELD command and a tag made of the class name plus
      // whatever uniqueTagIdent() returns.
      super(parent, snippet, MTextCommand.FORMFIELD, ("AtomFormFieldStartSyntax" + uniqueTagIdent()));
      this.mX = x;
      this.mY = y;
      this.mAnchorX = anchorX;
      this.mAnchorY = anchorY;
      this.mWrap = wrap;
      this.mInteractiveInOutputFormat = interactiveInOutputFormat;
      this.mBottom = bottom;
      this.mBreakBefore = breakBefore;
      this.mBreakAfter = breakAfter;
      this.mKeepWithPrevious = keepWithPrevious;
      this.mKeepWithNext = keepWithNext;
      this.mMinSpace = minSpace;
      this.mPrevWidows = prevWidows;
      this.mSpaceAfterResolution = spaceAfterResolution;
      this.mSpaceBeforeResolution = spaceBeforeResolution;
      // Every instance gets the fixed sort order -2, and no setter in this class changes it later.
      setSortOrder(-2);
   }
   
   /**
    * Returns null when the base class reports the element as empty. Otherwise the parts are
    * appended in a fixed order: x, y, AnchorX, AnchorY, Wrap, then the remaining properties. For
    * example, with only x set, the line begins ".FORMFIELD START x=" followed by mX.toString(),
    * and the rest depends on what appendProperty writes for each null value.
    */
   String generateLine() {
      if (isEmpty()) return null;
      StringBuffer result = new StringBuffer();
      result.append(".FORMFIELD START");
      // x and y are tested with a plain null check, while the two anchors and wrap go through
      // isSet, whose rule lives in the base class. The anchor and wrap keys are written with
      // capitals ("AnchorX", "Wrap"), unlike the lowercase names used for events and properties.
      result.append(this.mX == null ? "" : " x=" + this.mX.toString());
      result.append(this.mY == null ? "" : " y=" + this.mY.toString());
      result.append(isSet(this.mAnchorX) ? " AnchorX=" + this.mAnchorX.toString() : "");
      result.append(isSet(this.mAnchorY) ? " AnchorY=" + this.mAnchorY.toString() : "");
      result.append(isSet(this.mWrap) ? " Wrap=" + this.mWrap.toString() : "");
      // interactiveInOutputFormat is the only property passed with true as the last argument.
      // keepWithNext is emitted before keepWithPrevious, which is the reverse of the field order,
      // so the output order must be kept if the generated text is compared.
      appendProperty(result, "interactiveInOutputFormat", this.mInteractiveInOutputFormat, true);
      appendProperty(result, "bottom", this.mBottom, false);
      appendProperty(result, "breakBefore", this.mBreakBefore, false);
      appendProperty(result, "breakAfter", this.mBreakAfter, false);
      appendProperty(result, "keepWithNext", this.mKeepWithNext, false);
      appendProperty(result, "keepWithPrevious", this.mKeepWithPrevious, false);
      appendProperty(result, "minSpace", this.mMinSpace, false);
      appendProperty(result, "prevWidows", this.mPrevWidows, false);
      appendProperty(result, "spaceAfterResolution", this.mSpaceAfterResolution, false);
      appendProperty(result, "spaceBeforeResolution", this.mSpaceBeforeResolution, false);
      return result.toString();
   }
   
public UnitValue getX() { return this.mX; }
/**
 * Trace of the cases: current null and new non-null gives true; current non-null and new null
 * gives true, because equals(null) is false; both null gives false; two values that are equal by
 * equals give false. The same rule is repeated for every property below.
 */
public boolean isXChanged(UnitValue x) {
    if (this.mX == null && x != null || this.mX != null && !this.mX.equals(x)) return true;
    return false;
}
/**
 * The order is store, modified(), updateSnippet(true), then the event, so listeners are notified
 * only after the snippet already reflects the new value. Setting an equal value does nothing at
 * all, so no modification mark and no event are produced.
 */
public void setX(UnitValue x) {
    if (isXChanged(x)) {
        this.mX = x;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "x");
    }
}

public UnitValue getY() { return this.mY; }
public boolean isYChanged(UnitValue y) {
    if (this.mY == null && y != null || this.mY != null && !this.mY.equals(y)) return true;
    return false;
}
public void setY(UnitValue y) {
    if (isYChanged(y)) {
        this.mY = y;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "y");
    }
}

/**
 * Anchors, wrap, break types and space resolutions are compared with equals, so setting the same
 * constant again counts as no change.
 */
public Anchor.Horizontal getAnchorX() { return this.mAnchorX; }
public boolean isAnchorXChanged(Anchor.Horizontal anchorX) {
    if (this.mAnchorX == null && anchorX != null || this.mAnchorX != null && !this.mAnchorX.equals(anchorX)) return true;
    return false;
}
public void setAnchorX(Anchor.Horizontal anchorX) {
    if (isAnchorXChanged(anchorX)) {
        this.mAnchorX = anchorX;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "anchorX");
    }
}

public Anchor.Vertical getAnchorY() { return this.mAnchorY; }
public boolean isAnchorYChanged(Anchor.Vertical anchorY) {
    if (this.mAnchorY == null && anchorY != null || this.mAnchorY != null && !this.mAnchorY.equals(anchorY)) return true;
    return false;
}
public void setAnchorY(Anchor.Vertical anchorY) {
    if (isAnchorYChanged(anchorY)) {
        this.mAnchorY = anchorY;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "anchorY");
    }
}

public ImageProperty.Wrap getWrap() { return this.mWrap; }
public boolean isWrapChanged(ImageProperty.Wrap wrap) {
    if (this.mWrap == null && wrap != null || this.mWrap != null && !this.mWrap.equals(wrap)) return true;
    return false;
}
public void setWrap(ImageProperty.Wrap wrap) {
    if (isWrapChanged(wrap)) {
        this.mWrap = wrap;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "wrap");
    }
}

/**
 * This Boolean has three states: null means unset, which differs from FALSE. Because the
 * comparison uses equals, passing another Boolean holding the same value is treated as unchanged.
 */
public Boolean getInteractiveInOutputFormat() { return this.mInteractiveInOutputFormat; }
public boolean isInteractiveInOutputFormatChanged(Boolean interactiveInOutputFormat) {
    if (this.mInteractiveInOutputFormat == null && interactiveInOutputFormat != null || this.mInteractiveInOutputFormat != null && !this.mInteractiveInOutputFormat.equals(interactiveInOutputFormat)) return true;
    return false;
}
public void setInteractiveInOutputFormat(Boolean interactiveInOutputFormat) {
    if (isInteractiveInOutputFormatChanged(interactiveInOutputFormat)) {
        this.mInteractiveInOutputFormat = interactiveInOutputFormat;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "interactiveInOutputFormat");
    }
}

/**
 * bottom and the other UnitValue properties count as unchanged whenever UnitValue.equals says the
 * old and new values match, even if they are different objects.
 */
public UnitValue getBottom() { return this.mBottom; }
public boolean isBottomChanged(UnitValue bottom) {
    if (this.mBottom == null && bottom != null || this.mBottom != null && !this.mBottom.equals(bottom)) return true;
    return false;
}
public void setBottom(UnitValue bottom) {
    if (isBottomChanged(bottom)) {
        this.mBottom = bottom;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "bottom");
    }
}

public BreakType getBreakBefore() { return this.mBreakBefore; }
public boolean isBreakBeforeChanged(BreakType breakBefore) {
    if (this.mBreakBefore == null && breakBefore != null || this.mBreakBefore != null && !this.mBreakBefore.equals(breakBefore)) return true;
    return false;
}
public void setBreakBefore(BreakType breakBefore) {
    if (isBreakBeforeChanged(breakBefore)) {
        this.mBreakBefore = breakBefore;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "breakBefore");
    }
}

public BreakType getBreakAfter() { return this.mBreakAfter; }
public boolean isBreakAfterChanged(BreakType breakAfter) {
    if (this.mBreakAfter == null && breakAfter != null || this.mBreakAfter != null && !this.mBreakAfter.equals(breakAfter)) return true;
    return false;
}
public void setBreakAfter(BreakType breakAfter) {
    if (isBreakAfterChanged(breakAfter)) {
        this.mBreakAfter = breakAfter;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "breakAfter");
    }
}

/**
 * keepWithPrevious and keepWithNext are independent Booleans, and nothing here prevents both from
 * being TRUE at the same time.
 */
public Boolean getKeepWithPrevious() { return this.mKeepWithPrevious; }
public boolean isKeepWithPreviousChanged(Boolean keepWithPrevious) {
    if (this.mKeepWithPrevious == null && keepWithPrevious != null || this.mKeepWithPrevious != null && !this.mKeepWithPrevious.equals(keepWithPrevious)) return true;
    return false;
}
public void setKeepWithPrevious(Boolean keepWithPrevious) {
    if (isKeepWithPreviousChanged(keepWithPrevious)) {
        this.mKeepWithPrevious = keepWithPrevious;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "keepWithPrevious");
    }
}

public Boolean getKeepWithNext() { return this.mKeepWithNext; }
public boolean isKeepWithNextChanged(Boolean keepWithNext) {
    if (this.mKeepWithNext == null && keepWithNext != null || this.mKeepWithNext != null && !this.mKeepWithNext.equals(keepWithNext)) return true;
    return false;
}
public void setKeepWithNext(Boolean keepWithNext) {
    if (isKeepWithNextChanged(keepWithNext)) {
        this.mKeepWithNext = keepWithNext;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "keepWithNext");
    }
}

public UnitValue getMinSpace() { return this.mMinSpace; }
public boolean isMinSpaceChanged(UnitValue minSpace) {
    if (this.mMinSpace == null && minSpace != null || this.mMinSpace != null && !this.mMinSpace.equals(minSpace)) return true;
    return false;
}
public void setMinSpace(UnitValue minSpace) {
    if (isMinSpaceChanged(minSpace)) {
        this.mMinSpace = minSpace;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "minSpace");
    }
}

/**
 * prevWidows is compared with Integer.equals, so a new Integer holding the same number is no
 * change. No range check is made here, which means negative numbers and zero are stored as given.
 */
public Integer getPrevWidows() { return this.mPrevWidows; }
public boolean isPrevWidowsChanged(Integer prevWidows) {
    if (this.mPrevWidows == null && prevWidows != null || this.mPrevWidows != null && !this.mPrevWidows.equals(prevWidows)) return true;
    return false;
}
/**
 * Like every other setter, this goes through the same change check, so calling it twice with 2
 * fires only one "prevWidows" event.
 */
public void setPrevWidows(Integer prevWidows) {
    if (isPrevWidowsChanged(prevWidows)) {
        this.mPrevWidows = prevWidows;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "prevWidows");
    }
}

public SpaceResolution getSpaceAfterResolution() { return this.mSpaceAfterResolution; }
public boolean isSpaceAfterResolutionChanged(SpaceResolution spaceAfterResolution) {
    if (this.mSpaceAfterResolution == null && spaceAfterResolution != null || this.mSpaceAfterResolution != null && !this.mSpaceAfterResolution.equals(spaceAfterResolution)) return true;
    return false;
}
public void setSpaceAfterResolution(SpaceResolution spaceAfterResolution) {
    if (isSpaceAfterResolutionChanged(spaceAfterResolution)) {
        this.mSpaceAfterResolution = spaceAfterResolution;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "spaceAfterResolution");
    }
}

public SpaceResolution getSpaceBeforeResolution() { return this.mSpaceBeforeResolution; }
public boolean isSpaceBeforeResolutionChanged(SpaceResolution spaceBeforeResolution) {
    if (this.mSpaceBeforeResolution == null && spaceBeforeResolution != null || this.mSpaceBeforeResolution != null && !this.mSpaceBeforeResolution.equals(spaceBeforeResolution)) return true;
    return false;
}
/**
 * The last setter in the group; the event name "spaceBeforeResolution" matches the key used in
 * PROPERTY_NAMES and in getPropertyValue.
 */
public void setSpaceBeforeResolution(SpaceResolution spaceBeforeResolution) {
    if (isSpaceBeforeResolutionChanged(spaceBeforeResolution)) {
        this.mSpaceBeforeResolution = spaceBeforeResolution;
        modified(); updateSnippet(true);
        firePropertyChangeEvent(this, this, "spaceBeforeResolution");
    }
}

   /**
    * This element always reports itself as not a global value.
    */
   boolean isGlobalValue() { return false; }

   /**
    * Matches the name against the same keys the setters use in their events, and passes the
    * getter's result through toObject. An unknown name returns null, which a caller cannot tell
    * apart from a known property that is unset.
    */
   public Object getPropertyValue(String propertyName) {
      if ("x".equals(propertyName)) return toObject(getX());
      if ("y".equals(propertyName)) return toObject(getY());
      if ("anchorX".equals(propertyName)) return toObject(getAnchorX());
      if ("anchorY".equals(propertyName)) return toObject(getAnchorY());
      if ("wrap".equals(propertyName)) return toObject(getWrap());
      if ("interactiveInOutputFormat".equals(propertyName)) return toObject(getInteractiveInOutputFormat());
      if ("bottom".equals(propertyName)) return toObject(getBottom());
      if ("breakBefore".equals(propertyName)) return toObject(getBreakBefore());
      if ("breakAfter".equals(propertyName)) return toObject(getBreakAfter());
      if ("keepWithPrevious".equals(propertyName)) return toObject(getKeepWithPrevious());
      if ("keepWithNext".equals(propertyName)) return toObject(getKeepWithNext());
      if ("minSpace".equals(propertyName)) return toObject(getMinSpace());
      if ("prevWidows".equals(propertyName)) return toObject(getPrevWidows());
      if ("spaceAfterResolution".equals(propertyName)) return toObject(getSpaceAfterResolution());
      if ("spaceBeforeResolution".equals(propertyName)) return toObject(getSpaceBeforeResolution());
      return null;
   }
   
   /**
    * The if statements are not chained with else, but the names are distinct, so at most one
    * setter runs. An unknown name is silently ignored, and a value of the wrong type throws
    * ClassCastException from the cast. A null value passes the cast and clears the property
    * through the normal setter, with its change check and event.
    */
   public void setPropertyValue(String propertyName, Object value) {
      if ("x".equals(propertyName)) setX((UnitValue) value);
      if ("y".equals(propertyName)) setY((UnitValue) value);
      if ("anchorX".equals(propertyName)) setAnchorX((Anchor.Horizontal) value);
      if ("anchorY".equals(propertyName)) setAnchorY((Anchor.Vertical) value);
      if ("wrap".equals(propertyName)) setWrap((ImageProperty.Wrap) value);
      if ("interactiveInOutputFormat".equals(propertyName)) setInteractiveInOutputFormat((Boolean) value);
      if ("bottom".equals(propertyName)) setBottom((UnitValue) value);
      if ("breakBefore".equals(propertyName)) setBreakBefore((BreakType) value);
      if ("breakAfter".equals(propertyName)) setBreakAfter((BreakType) value);
      if ("keepWithPrevious".equals(propertyName)) setKeepWithPrevious((Boolean) value);
      if ("keepWithNext".equals(propertyName)) setKeepWithNext((Boolean) value);
      if ("minSpace".equals(propertyName)) setMinSpace((UnitValue) value);
      if ("prevWidows".equals(propertyName)) setPrevWidows((Integer) value);
      if ("spaceAfterResolution".equals(propertyName)) setSpaceAfterResolution((SpaceResolution) value);
      if ("spaceBeforeResolution".equals(propertyName)) setSpaceBeforeResolution((SpaceResolution) value);
   }
   
   /**
    * Index i names the property whose type is PROPERTY_CLASSES[i], so the two arrays must be
    * edited together and kept at fifteen entries each.
    */
   private static final String[] PROPERTY_NAMES = {
      "x",
      "y",
      "anchorX",
      "anchorY",
      "wrap",
      "interactiveInOutputFormat",
      "bottom",
      "breakBefore",
      "breakAfter",
      "keepWithPrevious",
      "keepWithNext",
      "minSpace",
      "prevWidows",
      "spaceAfterResolution",
      "spaceBeforeResolution",
   };
   
   /**
    * Fifteen slots to match PROPERTY_NAMES. Every slot stays null, so no property is given a
    * category.
    */
   private static final String[] PROPERTY_CATEGORIES = new String[15];

   /**
    * Parallel to PROPERTY_NAMES. For example, index 12 is "prevWidows" here and Integer.class
    * there, which is the type setPropertyValue casts to.
    */
   private static final Class[] PROPERTY_CLASSES = {
      UnitValue.class,
      UnitValue.class,
      Anchor.Horizontal.class,
      Anchor.Vertical.class,
      ImageProperty.Wrap.class,
      Boolean.class,
      UnitValue.class,
      BreakType.class,
      BreakType.class,
      Boolean.class,
      Boolean.class,
      UnitValue.class,
      Integer.class,
      SpaceResolution.class,
      SpaceResolution.class,
   };

   /**
    * Returns the shared static array itself rather than a copy. Any caller that writes into it
    * changes the names seen by every instance of this class.
    */
   public String[] getPropertyNames() {
      return PROPERTY_NAMES;
   }
   
   /**
    * Also returns the shared static array, so its entries must stay in step with
    * getPropertyNames().
    */
   public Class[] getPropertyClasses() {
      return PROPERTY_CLASSES;
   }
   
   /**
    * Returns the shared array of fifteen null categories.
    */
   public String[] getPropertyCategories() {
      return PROPERTY_CATEGORIES;
   }
   
}
