/*
 * Packs a PCL font style into one int and unpacks it again, with posture in bits 0–1, appearance
 * width in bits 2–4 and structure in bits 5–9. Each nested enum registers its constants' codes
 * with EnumCodes, and its fromCode asks EnumCodes for the constant of that enum class. The getters
 * mask the stored code and go through fromCode, and toString catches their PCLEnumException so
 * that it still prints the code.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLEnumException;
import de.dorrevia.mtext.pclbox.internal.common.EnumCodes;

/**
  * Stil der Schriftart gemäß PCL, zusammengesetzt aus Haltung, Breite und Struktur.
  *
  */
public final class PCLFontStyle
{
   /**
    * Five-bit structure codes; the values 18 to 30 have no constant.
    */
   public enum PCLFontStructure
   {
      //@formatter:off
      SOLID(0b00000),
      OUTLINE(0b00001),
      INLINE(0b00010),
      CONTOUR(0b00011),
      /**
       * Codes 4 to 7 repeat the first four structures with bit 2 set for the shadow.
       */
      SOLID_WITH_SHADOW(0b00100),
      OUTLINE_WITH_SHADOW(0b00101),
      INLINE_WITH_SHADOW(0b00110),
      CONTOUR_WITH_SHADOW(0b00111),
      PATTERNED_8(0b01000),
      PATTERNED_9(0b01001),
      PATTERNED_10(0b01010),
      PATTERNED_11(0b01011),
      PATTERNED_WITH_SHADOW_12(0b01100),
      PATTERNED_WITH_SHADOW_13(0b01101),
      PATTERNED_WITH_SHADOW_14(0b01110),
      PATTERNED_WITH_SHADOW_15(0b01111),
      INVERSE(0b10000),
      INVERSE_IN_OPEN_BORDER(0b10001),
      UNKNOWN(0b11111);
      //@formatter:on

      public final int mCode;

      PCLFontStructure(int code)
      {
         mCode = code;
         // Runs for every constant when the enum class initialises, so all codes are registered
         // before any static fromCode call can run.
         EnumCodes.register(mCode, this);
      }

      public static PCLFontStructure fromCode(int code) throws PCLEnumException
      {
         return EnumCodes.getEnumInstance(code, PCLFontStructure.class);
      }
   }

   public enum PCLFontPosture
   {
      UPRIGHT(0b00),
      ITALIC(0b01),
      ALTERNATE_ITALIC(0b10);

      public final int mCode;

      PCLFontPosture(int code)
      {
         mCode = code;
         EnumCodes.register(mCode, this);
      }

      public static PCLFontPosture fromCode(int code) throws PCLEnumException
      {
         return EnumCodes.getEnumInstance(code, PCLFontPosture.class);
      }
   }

   /**
    * Three-bit width codes; 0b101 has no constant.
    */
   public enum PCLFontAppearanceWidth
   {
      //@formatter:off
      NORMAL(0b000),
      CONDENSED(0b001),
      COMPRESSED(0b010),
      EXTRA_COMPRESSED(0b011),
      ULTRA_COMPRESSED(0b100),
      EXTENDED(0b110),
      EXTRA_EXTENDED(0b111);
      //@formatter:on

      public final int mCode;

      PCLFontAppearanceWidth(int code)
      {
         mCode = code;
         EnumCodes.register(mCode, this);
      }

      public static PCLFontAppearanceWidth fromCode(int code) throws PCLEnumException
      {
         return EnumCodes.getEnumInstance(code, PCLFontAppearanceWidth.class);
      }
   }

   public final int mCode;

   /**
    * Stores the packed code without checking it, so undefined bit patterns only surface when a
    * getter decodes them.
    */
   public PCLFontStyle(int code)
   {
      mCode = code;
   }

   public PCLFontStyle(PCLFontPosture posture, PCLFontAppearanceWidth appearanceWidth,
         PCLFontStructure structure)
   {
      // Example: ITALIC (1), CONDENSED (1) and OUTLINE (1) give (1 << 5) | (1 << 2) | 1 = 37, that
      // is 0x25.
      mCode = (structure.mCode << 5) | (appearanceWidth.mCode << 2) | posture.mCode;
   }

   public PCLFontPosture getPosture() throws PCLEnumException
   {
      return PCLFontPosture.fromCode(mCode & 0x03);
   }

   public PCLFontAppearanceWidth getAppearanceWidth() throws PCLEnumException
   {
      // For 37, 37 >>> 2 = 9 and 9 & 7 = 1, which is CONDENSED.
      return PCLFontAppearanceWidth.fromCode((mCode >>> 2) & 0x07);
   }

   public PCLFontStructure getStructure() throws PCLEnumException
   {
      return PCLFontStructure.fromCode((mCode >>> 5) & 0x1F);
   }

   @Override
   public int hashCode()
   {
      // Equality and hash both rest on mCode alone.
      return mCode;
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;
      if(obj == null || getClass() != obj.getClass())
         return false;
      PCLFontStyle other = (PCLFontStyle) obj;
      if(mCode != other.mCode)
         return false;
      return true;
   }

   @Override
   public String toString()
   {
      try
      {
         // %04x pads to four hex digits, enough for the ten packed bits.
         return String.format("0x%04x (%s, %s, %s)", mCode, getPosture(), getAppearanceWidth(),
               getStructure());
      }
      catch(PCLEnumException e)
      {
         return String.format("0x%04x (invalid)", mCode);
      }
   }
}
