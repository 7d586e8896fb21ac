/*
 * Defines a closed set of image property keys. Each key pairs a numeric ident, a display name and
 * the Java class its value is expected to have. The private constructor means the public static
 * constants are the only instances, and ALL_PROPERTIES gathers them in ident order. Equality and
 * hashCode depend only on the ident, so keys with the same ident count as equal whatever their
 * name or class. The nested SizeUnit and Wrap enums serve as the value classes for some of these
 * keys.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Point;

public class ImageProperty
{
   protected final String mName;
   protected final int mIdent;
   /**
    * Raw Class of values stored under this key, for example Point for POSITION or Boolean for
    * HIDDEN.
    */
   protected final Class mClass;

   /**
    * Private, so the constants declared below are the only ImageProperty objects.
    */
   private ImageProperty(int ident, String name, Class clazz)
   {
      mName = name;
      mIdent = ident;
      mClass = clazz;
   }

   /**
    * Value class shared by SIZE_UNIT and POSITION_UNIT.
    */
   public enum SizeUnit
   {
      FIX, MGRAF, CL, INTERNAL
   }

   /**
    * Value class for the WRAP key.
    */
   public enum Wrap
   {
      BETWEEN, THROUGH;
      /**
       * Returns the constant names in declaration order, {"BETWEEN", "THROUGH"}. It builds a fresh
       * array on each call, so changing the result does not affect later calls.
       */
      public static String[] names()
      {
         Wrap values[] = values();
         String[] result = new String[values.length];
         for (int i = 0; i < values.length; i++)
         {
            result[i] = values[i].name();
         }
         return result;
      }
   }

   /**
    * Each key is declared as an ident, a name and the public constant. Idents run from 1 to 28
    * without gaps. Because equals compares only idents, a new key needs an ident not yet used, or
    * it would equal an existing key.
    */
   static final int POSITION_ID = 1;
   static final String POSITION_NAME = "Position";
   public static final ImageProperty POSITION = new ImageProperty(POSITION_ID, POSITION_NAME, Point.class);

   /**
    * The CL variants use the same Point value class as POSITION and SIZE and differ only in ident
    * and name.
    */
   static final int POSITION_CL_ID = 2;
   static final String POSITION_CL_NAME = "PositionCL";
   public static final ImageProperty POSITION_CL = new ImageProperty(POSITION_CL_ID, POSITION_CL_NAME, Point.class);

   static final int SIZE_ID = 3;
   static final String SIZE_NAME = "Size";
   public static final ImageProperty SIZE = new ImageProperty(SIZE_ID, SIZE_NAME, Point.class);

   static final int SIZE_CL_ID = 4;
   static final String SIZE_CL_NAME = "SizeCL";
   public static final ImageProperty SIZE_CL = new ImageProperty(SIZE_CL_ID, SIZE_CL_NAME, Point.class);

   static final int POSITION_RELATIVE_X_ID = 5;
   static final String POSITION_RELATIVE_X_NAME = "PositionRelativeX";
   public static final ImageProperty POSITION_RELATIVE_X = new ImageProperty(POSITION_RELATIVE_X_ID, POSITION_RELATIVE_X_NAME, Boolean.class);

   static final int VERTICAL_ANCHOR_ID = 6;
   static final String VERTICAL_ANCHOR_NAME = "VerticalAnchor";
   public static final ImageProperty VERTICAL_ANCHOR = new ImageProperty(VERTICAL_ANCHOR_ID, VERTICAL_ANCHOR_NAME, Anchor.Vertical.class);

   static final int SIZE_FIX_ID = 7;
   static final String SIZE_FIX_NAME = "SizeFix";
   public static final ImageProperty SIZE_FIX = new ImageProperty(SIZE_FIX_ID, SIZE_FIX_NAME, Boolean.class);

   static final int BORDERED_ID = 8;
   static final String BORDERED_NAME = "Bordered";
   public static final ImageProperty BORDERED = new ImageProperty(BORDERED_ID, BORDERED_NAME, Boolean.class);

   static final int ROTATION_ID = 9;
   static final String ROTATION_NAME = "Rotation";
   public static final ImageProperty ROTATION = new ImageProperty(ROTATION_ID, ROTATION_NAME, Integer.class);

   /**
    * POSITION_UNIT, ident 26, also takes SizeUnit values, so one unit type covers both size and
    * position.
    */
   static final int SIZE_UNIT_ID = 10;
   static final String SIZE_UNIT_NAME = "SizeUnit";
   public static final ImageProperty SIZE_UNIT = new ImageProperty(SIZE_UNIT_ID, SIZE_UNIT_NAME, SizeUnit.class);

   static final int HIDDEN_ID = 11;
   static final String HIDDEN_NAME = "Hidden";
   public static final ImageProperty HIDDEN = new ImageProperty(HIDDEN_ID, HIDDEN_NAME, Boolean.class);

   static final int WRAP_ID = 12;
   static final String WRAP_NAME = "Wrap";
   public static final ImageProperty WRAP = new ImageProperty(WRAP_ID, WRAP_NAME, Wrap.class);

   static final int BOTTOM_ID = 13;
   static final String BOTTOM_NAME = "Bottom";
   public static final ImageProperty BOTTOM = new ImageProperty(BOTTOM_ID, BOTTOM_NAME, Integer.class);

   static final int BREAK_BEFORE_ID = 14;
   static final String BREAK_BEFORE_NAME = "BreakBefore";
   public static final ImageProperty BREAK_BEFORE = new ImageProperty(BREAK_BEFORE_ID, BREAK_BEFORE_NAME, BreakType.class);

   static final int BREAK_AFTER_ID = 15;
   static final String BREAK_AFTER_NAME = "BreakAfter";
   public static final ImageProperty BREAK_AFTER = new ImageProperty(BREAK_AFTER_ID, BREAK_AFTER_NAME, BreakType.class);

   static final int BIND_NEXT_ID = 16;
   static final String BIND_NEXT_NAME = "BindWithNext";
   public static final ImageProperty BIND_NEXT = new ImageProperty(BIND_NEXT_ID, BIND_NEXT_NAME, Boolean.class);

   static final int BIND_PREVIOUS_ID = 17;
   static final String BIND_PREVIOUS_NAME = "BindWithPrevious";
   public static final ImageProperty BIND_PREVIOUS = new ImageProperty(BIND_PREVIOUS_ID, BIND_PREVIOUS_NAME, Boolean.class);

   static final int MINIMUM_SPACE_ID = 18;
   static final String MINIMUM_SPACE_NAME = "MinimumSpace";
   public static final ImageProperty MINIMUM_SPACE = new ImageProperty(MINIMUM_SPACE_ID, MINIMUM_SPACE_NAME, Integer.class);

   static final int PREV_WIDOWS_ID = 19;
   static final String PREV_WIDOWS_NAME = "PrevWidows";
   public static final ImageProperty PREV_WIDOWS = new ImageProperty(PREV_WIDOWS_ID, PREV_WIDOWS_NAME, Integer.class);

   static final int SPACE_BEFORE_RESOLUTION_ID = 20;
   static final String SPACE_BEFORE_RESOLUTION_NAME = "SpaceBeforeResolution";
   public static final ImageProperty SPACE_BEFORE_RESOLUTION = new ImageProperty(SPACE_BEFORE_RESOLUTION_ID, SPACE_BEFORE_RESOLUTION_NAME, SpaceResolution.class);

   static final int SPACE_AFTER_RESOLUTION_ID = 21;
   static final String SPACE_AFTER_RESOLUTION_NAME = "SpaceAfterResolution";
   public static final ImageProperty SPACE_AFTER_RESOLUTION = new ImageProperty(SPACE_AFTER_RESOLUTION_ID, SPACE_AFTER_RESOLUTION_NAME, SpaceResolution.class);

   static final int ATTACHMENT_IMAGE_PAGE_ID = 22;
   static final String ATTACHMENT_IMAGE_PAGE_NAME = "AttachmentImagePage";
   public static final ImageProperty ATTACHMENT_IMAGE_PAGE = new ImageProperty(ATTACHMENT_IMAGE_PAGE_ID, ATTACHMENT_IMAGE_PAGE_NAME, Integer.class);

   static final int ROLE_ID = 23;
   static final String ROLE_NAME = "Role";
   public static final ImageProperty ROLE = new ImageProperty(ROLE_ID, ROLE_NAME, ElementRoleType.class);

   static final int ID_ID = 24;
   static final String ID_NAME = "Id";
   public static final ImageProperty ID = new ImageProperty(ID_ID, ID_NAME, String.class);

   static final int DESCRIPTION_ID = 25;
   static final String DESCRIPTION_NAME = "Description";
   public static final ImageProperty DESCRIPTION = new ImageProperty(DESCRIPTION_ID, DESCRIPTION_NAME, String.class);

   static final int POSITION_UNIT_ID = 26;
   static final String POSITION_UNIT_NAME = "PositionUnit";
   public static final ImageProperty POSITION_UNIT = new ImageProperty(POSITION_UNIT_ID, POSITION_UNIT_NAME, SizeUnit.class);

   static final int LINK_ID = 27;
   static final String LINK_NAME = "Link";
   public static final ImageProperty LINK = new ImageProperty(LINK_ID, LINK_NAME, String.class);

   /**
    * Values are ImageLayer instances, which serialize through getAsString and fromString.
    */
   static final int LAYER_ID = 28;
   static final String LAYER_NAME = "Layer";
   public static final ImageProperty LAYER = new ImageProperty(LAYER_ID, LAYER_NAME, ImageLayer.class);

   /**
    * Holds each constant above exactly once, in ident order from 1 to 28. A new key must be
    * appended here too, or code that walks this array will not see it.
    */
   public static final ImageProperty ALL_PROPERTIES[] =
      { POSITION, POSITION_CL, SIZE, SIZE_CL, POSITION_RELATIVE_X,
      VERTICAL_ANCHOR, SIZE_FIX, BORDERED, ROTATION, SIZE_UNIT, HIDDEN,
      WRAP, BOTTOM, BREAK_BEFORE, BREAK_AFTER, BIND_NEXT, BIND_PREVIOUS,
      MINIMUM_SPACE, PREV_WIDOWS, SPACE_BEFORE_RESOLUTION,
      SPACE_AFTER_RESOLUTION, ATTACHMENT_IMAGE_PAGE, ROLE, ID, DESCRIPTION,
      POSITION_UNIT, LINK, LAYER };

   /**
    * Package-private access to the ident that equals and hashCode are based on.
    */
   int getIdent()
   {
      return mIdent;
   }

   /**
    * Returns the ident itself, for example 28 for LAYER, which keeps it consistent with equals.
    */
   @Override
   public int hashCode()
   {
      return mIdent;
   }

   /**
    * Compares idents only. POSITION, ident 1, equals any ImageProperty with ident 1, but not SIZE,
    * ident 3. Non-ImageProperty objects and null give false.
    */
   @Override
   public boolean equals(Object o)
   {
      if (o instanceof ImageProperty)
      {
         return ((ImageProperty)o).mIdent == mIdent;
      }
      return false;
   }

   public String getName()
   {
      return mName;
   }

   /**
    * The raw Class expected for values of this key, for example Integer.class for ROTATION or
    * ImageLayer.class for LAYER.
    */
   public Class getPropertyClass()
   {
      return mClass;
   }

   /**
    * Prefixes the name, giving "ImageProperty.Rotation" for ROTATION. getName returns only the
    * bare name.
    */
   public String toString()
   {
      return "ImageProperty." + mName;
   }
}
