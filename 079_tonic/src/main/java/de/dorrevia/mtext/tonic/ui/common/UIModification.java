/*
 * Holds a set of UI customizations: lists of action, property group and dialog modifications plus
 * a few colors. The lists are copied in the constructor and read back through Iterable getters,
 * which UIModificationBinding uses to attach each modification to the live UI.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * UI modifications
 */
public class UIModification
{
  /**
   * Kept in the order of the source iterable.
   */
  private final List<ActionModification> mActionModifications = new ArrayList<>();
  private final List<PropertyGroupModification> mGroupModifications = new ArrayList<>();
  private final List<DialogModification> mDialogModifications = new ArrayList<>();

  private final Color mBrandingColor;
  /**
   * Kept as a String, unlike the other colors, which are Color values.
   */
  private final String mBrandingForegroundColor;
  private final Color mInplaceFieldBackgroundColor;
  private final Color mInplaceFieldTextColor;

  /**
   * Any of the three iterables may be null, which leaves that list empty. Only the element
   * references are copied, and the colors are stored as given, null included.
   */
  public UIModification(final Iterable<ActionModification> actionModifications,
                        final Iterable<PropertyGroupModification> groupModifications,
                        final Iterable<DialogModification> dialogModifications,
                        final Color brandingColor,
                        final String brandingForegroundColor,
                        final Color inplaceFieldBackgroundColor,
                        final Color inplaceFieldTextColor)
  {
    if (actionModifications != null)
    {
      for (ActionModification actionModification : actionModifications)
      {
        mActionModifications.add(actionModification);
      }
    }

    if (groupModifications != null)
    {
      for (PropertyGroupModification groupModification : groupModifications)
      {
        mGroupModifications.add(groupModification);
      }
    }

    if (dialogModifications != null)
    {
      for (DialogModification dialogModification : dialogModifications)
      {
        mDialogModifications.add(dialogModification);
      }
    }

    mBrandingColor = brandingColor;
    mBrandingForegroundColor = brandingForegroundColor;
    mInplaceFieldBackgroundColor = inplaceFieldBackgroundColor;
    mInplaceFieldTextColor = inplaceFieldTextColor;
  }

  /**
   * Exposes the internal list only as an Iterable, so callers can read it without a cast.
   */
  public Iterable<ActionModification> getActionModifications()
  {
    return mActionModifications;
  }

  public Iterable<PropertyGroupModification> getGroupModifications()
  {
    return mGroupModifications;
  }

  public Iterable<DialogModification> getDialogModifications()
  {
    return mDialogModifications;
  }

  @Attribute(name = "branding-color")
  public Color getBrandingColor()
  {
    return mBrandingColor;
  }

  @Attribute(name = "branding-foreground-color")
  public String getBrandingForegroundColor()
  {
    return mBrandingForegroundColor;
  }

  public Color getInplaceFieldBackgroundColor()
  {
    return mInplaceFieldBackgroundColor;
  }

  public Color getInplaceFieldTextColor()
  {
    return mInplaceFieldTextColor;
  }
}
