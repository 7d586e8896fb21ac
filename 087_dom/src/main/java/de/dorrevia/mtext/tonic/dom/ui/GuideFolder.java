package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;

import java.util.List;

/**
 * Represents a folder within the guide bar that can contain one or more
 * {@link GuideContribution}s.
 * 
 */
public class GuideFolder extends GuideContribution {

   /**
    * Creates a folder.
    * 
    * @param id
    *           the unique ID of that entry
    * @param title
    *           the title (localized), <code>null</code> if omitted
    * @param parentId
    *           the ID of the parent entry
    * @param items
    *           the list of the sub items
    * @param hint
    *           the hint, <code>null</code> if omitted
    * @param visibleIf
    *           a boolean script that depicts whether the entry should be
    *           visible (<code>null</code> is allowed to visualize the entry
    *           by default)
    */

   public GuideFolder(String id, Localizable title, String parentId, List<GuideContribution> items,
         Localizable hint, Script visibleIf) {

      // Every GuideContribution field is passed through unchanged; a folder adds no state of its
      // own.
      super(id, title, parentId, items, hint, visibleIf);
   }

   /**
    * Creates a folder.
    * 
    * @param id
    *           the unique ID of that entry
    * @param title
    *           the title (localized), <code>null</code> if omitted
    * @param parentId
    *           the ID of the parent entry
    * @param items
    *           the list of the sub items
    * @param hint
    *           the hint, <code>null</code> if omitted
    * @param visibleIf
    *           a boolean script that depicts whether the entry should be
    *           visible (<code>null</code> is allowed to visualize the entry
    *           by default)
    */

   public GuideFolder(String id, Localizable title, String parentId, List<GuideContribution> items,
         Localizable hint, String visibleIf) {

      // The script text is converted by Script.fromString before delegating to the Script
      // constructor.
      this(id, title, parentId, items, hint, Script.fromString(visibleIf));
   }

   @Override
   public boolean isSelectable() {
      // Folders only group other entries and can never be selected themselves.
      return false;
   }

   @Override
   public GuideContribution create(List<GuideContribution> items) {
      // Keeps id, title, parent ID, hint and visibility script, and swaps only the items.
      // UIContribution relies on this to rebuild trees without modifying the original nodes.
      return new GuideFolder(getId(), getTitle(), getParentId(), items, getHint(), getVisibleIfScript());
   }
}
