/*
 * Property value that selects an image layer from two shared constants, IMAGE and BARCODE.
 * Equality and hashCode use only the ident. getAsString writes the ident; fromString reads it
 * back, also accepts display names, and maps anything else to IMAGE.
 */
package de.dorrevia.mtext.editor.model;

public class ImageLayer implements IPropertyValue
{
   public static final int ID_IMAGE = 0;
   public static final int ID_BARCODE = 1;

   public static final ImageLayer IMAGE = new ImageLayer(ID_IMAGE, "Image");
   public static final ImageLayer BARCODE = new ImageLayer(ID_BARCODE, "Barcode");

   private final int mIdent;
   private final String mName;

   private ImageLayer(int ident, String name)
   {
      mIdent = ident;
      mName = name;
   }

   String getName()
   {
      return mName;
   }

   public boolean equals(Object o)
   {
      if (o instanceof ImageLayer other)
      {
         return other.mIdent == mIdent;
      }
      return false;
   }

   public int hashCode()
   {
      return mIdent;
   }

   public int getIdent()
   {
      return mIdent;
   }

   public String toString()
   {
      return mName;
   }

   @Override
   public String getAsString()
   {
      return String.valueOf(mIdent);
   }

   /**
    * Unknown idents, such as 7 or -1, fall back to IMAGE instead of failing.
    */
   public static ImageLayer fromIdent(int value)
   {
      switch (value)
      {
         case ID_IMAGE:
            return IMAGE;

         case ID_BARCODE:
            return BARCODE;

         default:
            return IMAGE;
      }
   }

   /**
    * Tries a number first, so "1" gives BARCODE through fromIdent. "Barcode" fails parsing and
    * matches by name. Null or any other text ends as IMAGE.
    */
   public static ImageLayer fromString(String value)
   {
      try
      {
         return fromIdent(Integer.parseInt(value));
      }
      catch (NumberFormatException ex)
      {
         if (IMAGE.getName().equals(value))
            return IMAGE;
         else if (BARCODE.getName().equals(value))
            return BARCODE;

         return IMAGE;
      }
   }

   /**
    * Emits the display name, not the ident that getAsString writes.
    */
   @Override
   public String toMTextString()
   {
      return mName;
   }
}
