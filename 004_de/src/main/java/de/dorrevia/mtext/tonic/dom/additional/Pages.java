/*
 * Wraps a list of page image details in an item list and answers whether a first page exists and
 * whether there is more than one page; a null list becomes the shared empty item list.
 */
package de.dorrevia.mtext.tonic.dom.additional;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;

import java.util.List;

public class Pages
{
   private final ItemList<ImageDetails> mImages;

   public Pages(List<ImageDetails> images)
   {
      if (images == null)
         mImages = EmptyItemList.getInstance();
      else
         mImages = new DefaultItemList<>(images);
   }

   public ItemList<ImageDetails> getImages()
   {
      return mImages;
   }

   public ImageDetails getFirstPageDetails()
   {
      return isNotEmpty(1) ? mImages.get(0) : null;
   }

   public boolean hasMorePages()
   {
      return isNotEmpty(2);
   }

   /**
    * True when the list holds at least lengthThreshold entries, so 1 asks for any page and 2 asks
    * whether a second page exists.
    */
   private boolean isNotEmpty(int lengthThreshold)
   {
      return mImages != null && mImages.size() >= lengthThreshold;
   }
}
