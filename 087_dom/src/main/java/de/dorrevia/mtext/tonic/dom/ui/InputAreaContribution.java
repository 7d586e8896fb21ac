package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.List;

/**
 * Represents the common part of {@link Field}s and {@link Group}s.
 * 
 */

public abstract class InputAreaContribution {

   /** Separator used in script IDs and in field IDs */
   protected static final String SEPARATOR = "@";

   /** Start of field IDs */
   public static final String FIELD = "Field" + SEPARATOR;

   /** Start of group IDs */
   public static final String GROUP = "Group" + SEPARATOR;

   /**
    * Title and hint are fixed at construction; only mVisibleIf and mParentId can change.
    */
   private final Localizable mTitle;
   private final Localizable mHint;
   /**
    * Part of equals and hashCode, so changing it through VISIBLE_IF_SETTER changes both.
    */
   private Script mVisibleIf;
   private String mParentId;

   /**
    * Initializes the {@link InputAreaContribution}.
    * 
    * @param title
    *           the title as {@link Localizable}, <code>null</code>
    *           if no title should be set
    * @param hint
    *           the hint as {@link Localizable}, <code>null</code>
    *           if no hint should be set
    * @param visibleIfScript
    *           a {@link Script} that determines whether the field is
    *           visible or not
    * @param parentId
    *           the ID of the parent ({@link InputAreaContribution}), or
    *           <code>null</code>
    */

   public InputAreaContribution(Localizable title, Localizable hint, Script visibleIfScript,
         String parentId) {

      mTitle = title;
      mHint = hint;
      mVisibleIf = visibleIfScript;
      mParentId = parentId;
   }

   /**
    * Returns the title of that {@link InputAreaContribution}.
    * 
    * @return the title of that {@link InputAreaContribution}, or
    *         <code>null</code> if no title was set
    */

   @Attribute
   @MultiConverter(LocalizableConverter.class)
   public Localizable getTitle() {
      return mTitle;
   }

   /**
    * Returns the title of that {@link InputAreaContribution} for the
    * specified language.
    * 
    * @param language
    *           the {@link Language}
    * @return the title, as a {@link String}
    */

   public String getTitle(Language language) {
      // Null when no title is set. getHint(Language) returns "" in the same case, so the two
      // differ on absence.
      return mTitle == null ? null : mTitle.getValue(language);
   }

   /**
    * Returns the hint.
    * 
    * @return the hint, <code>null</code> if no hint was set
    */

   @Attribute
   @MultiConverter(LocalizableConverter.class)
   public Localizable getHint() {
      return mHint;
   }

   /**
    * Returns the hint for the specified language.
    * 
    * @param language
    *           the {@link Language}
    * @return the hint ("" if there is none)
    */

   public String getHint(Language language) {
      // Never null when no hint is set, unlike getTitle(Language).
      return mHint == null ? "" : mHint.getValue(language);
   }

   /**
    * Returns the ID of the parent contribution.
    * 
    * @return the parent ID
    */

   public String getParentId() {
      return mParentId;
   }

   /**
    * Returns the text of the boolean {@link Script} determining whether this
    * {@link InputAreaContribution} should be part of the input area. See
    * {@link #setVisibleIf(Part, String)}.
    * 
    * @return script text determining the visibility of this
    *         {@link InputAreaContribution}, <code>null</code> if no script
    *
    */

   public String getVisibleIf() {
      // Null both when no script is set and when the script itself returns null text.
      return mVisibleIf == null ? null : mVisibleIf.getScript();
   }

   /**
    * Returns the boolean {@link Script} determining whether this
    * {@link InputAreaContribution} is visible. See
    * {@link #setVisibleIf(Part, String)}.
    *
    * @return {@link Script} determining the visibility of this
    *         {@link InputAreaContribution}
    */

   @Attribute(name = "visibleIf")
   public Script getVisibleIfScript() {
      return mVisibleIf;
   }

   /**
    * Returns an operation to set an new value for the visibleIf
    * property.
    *
    * @param part
    *           {@link Part} on that the operation should be executed
    * @param visibleIf
    *           visibleIf, <code>null</code> to reset to its default value
    * @return set operation ({@link InputAreaContribution})
    */

   public Operation setVisibleIf(Part part, String visibleIf) {
      // Does not change this object. It returns an operation that locates the item by its current
      // index in the part's UI contribution.
      return setInputAreaContributionProperty(part, getVisibleIf(), visibleIf, VISIBLE_IF_SETTER);
   }

   /**
    * Property name for {@link #setVisibleIf(Part, String)}.
    */

   public static final String VISIBLE_IF_PROPERTY = "InputAreaContribution.VisibleIf"; //$NON-NLS-1$
   /**
    * Writes the private field directly, which is allowed because the anonymous class is nested in
    * this class.
    */
   private static final AbstractElement.PropertySetter VISIBLE_IF_SETTER = new AbstractElement.PropertySetter<InputAreaContribution, String>() {

      @Override
      public void setProperty(InputAreaContribution element, String value) {
         element.mVisibleIf = Script.fromString(value);
      }

      @Override
      public String getPropertyName() {
         return VISIBLE_IF_PROPERTY;
      }
   };

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      // Uses instanceof rather than a class comparison, so instances of different subclasses with
      // equal fields are equal.
      if (!(obj instanceof InputAreaContribution))
         return false;

      InputAreaContribution other = (InputAreaContribution)obj;

      if (mHint == null) {
         if (other.mHint != null)
            return false;
      }
      else if (!mHint.equals(other.mHint))
         return false;

      if (mParentId == null) {
         if (other.mParentId != null)
            return false;
      }
      else if (!mParentId.equals(other.mParentId))
         return false;

      if (mTitle == null) {
         if (other.mTitle != null)
            return false;
      }
      else if (!mTitle.equals(other.mTitle))
         return false;

      if (mVisibleIf == null) {
         if (other.mVisibleIf != null)
            return false;
      }
      else if (!mVisibleIf.equals(other.mVisibleIf))
         return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Combines the same four fields as equals with the usual 31 multiplier, which keeps equal
      // objects at equal hash codes.
      int prime = 31;
      int result = 1;
      result = prime * result + ((mHint == null) ? 0 : mHint.hashCode());
      result = prime * result + ((mParentId == null) ? 0 : mParentId.hashCode());
      result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
      result = prime * result + ((mVisibleIf == null) ? 0 : mVisibleIf.hashCode());
      return result;
   }

   /**
    * Creates an {@link InputAreaContribution} with the new children.
    * 
    * @param items
    *           the new items
    * @return new {@link InputAreaContribution}
    */

   public abstract InputAreaContribution create(List<InputAreaContribution> items);

   protected <T extends InputAreaContribution, V> Operation setInputAreaContributionProperty(Part part
         , V originalValue, V value, AbstractElement.PropertySetter<T, V> setter) {

      // The index is computed when the operation is created, using equals. If this contribution is
      // not found, or part is null, the index is -1 and the operation later resolves to null.
      return new UIContribution.SetUIContributionPropertyOperation<T, V>(
            new TreePosition(part),
            UIContribution.SetUIContributionPropertyOperation.findUIContributionItemIndex(part, this),
            originalValue,
            value,
            setter);
   }

}
