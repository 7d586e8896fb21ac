package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

/**
 * A group of the input area that holds {@link Field}s and further {@link Group}s.
 */
public class Group extends InputAreaContribution {

   private final String mId;

   private final DefaultItemList<InputAreaContribution> mItems = new DefaultItemList<InputAreaContribution>();

   /**
    * Creates a group.
    *
    * @param id
    *           the unique ID of that group
    * @param title
    *           the title, <code>null</code> if omitted
    * @param hint
    *           the hint, <code>null</code> if omitted
    * @param visibleIfScript
    *           a boolean script that determines whether the group is visible
    * @param parentId
    *           the ID of the parent, or <code>null</code>
    * @param items
    *           the fields and groups of this group, copied into the group's own list;
    *           <code>null</code> gives an empty group
    */
   public Group(String id, Localizable title, Localizable hint, Script visibleIfScript, String parentId,
         List<InputAreaContribution> items) {
      super(title, hint, visibleIfScript, parentId);
      mId = id;
      if (items != null) {
         mItems.addAll(items);
      }
   }

   @Attribute
   public String getId() {
      return mId;
   }

   public ItemList<InputAreaContribution> getItems() {
      return mItems;
   }

   public void addItem(InputAreaContribution contribution) {
      mItems.add(contribution);
   }

   /**
    * Keeps id, title, hint, visibility script and parent ID, and swaps only the items.
    */
   @Override
   public InputAreaContribution create(List<InputAreaContribution> items) {
      return new Group(mId, getTitle(), getHint(), getVisibleIfScript(), getParentId(), items);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!super.equals(obj) || !(obj instanceof Group)) {
         return false;
      }
      Group other = (Group) obj;
      return mId == null ? other.mId == null : mId.equals(other.mId);
   }

   @Override
   public int hashCode() {
      return 31 * super.hashCode() + (mId == null ? 0 : mId.hashCode());
   }
}
