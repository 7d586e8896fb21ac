/*
 * Turns a PCL typeface number into readable text. The low 12 bits select names loaded from the
 * classpath resource typeface.list, and the bits from 12 up select a vendor from a fixed table.
 * Both tables are filled once in static initialisers, and toString joins the two lookups into one
 * label.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class PCLTypefaces
{
   private static final Map<Integer, String> VENDOR_NAMES;

   static
   {
      //@formatter:off
      var vendorNames = new LinkedHashMap<Integer,String>();
      vendorNames.put(0x1000, "AGFA");
      vendorNames.put(0x2000, "Bitstream Inc.");
      vendorNames.put(0x3000, "Linotype Company");
      vendorNames.put(0x4000, "Monotype Corporation");
      vendorNames.put(0x5000, "Adobe Systems");
      vendorNames.put(0x7000, "Bigelow & Holmes");
      VENDOR_NAMES = vendorNames;
      //@formatter:on
   }

   /**
    * Example for 0x4005: 0x4005 & MASK_VENDOR_ID = 0x4000 and 0x4005 & MASK_TYPEFACE_BASE = 5;
    * bits above 15 stay in the vendor part, so such numbers find no vendor.
    */
   public static final int MASK_VENDOR_ID = 0xFFFFF000;
   public static final int MASK_TYPEFACE_BASE = 0x0FFF;

   private static final String KEY_TYPEFACE_NUMBER = "typefaceNumber";
   /**
    * Possessive quantifiers take the digits, then at least one whitespace character, then the rest
    * of the line as the name, trailing spaces included; a line holding only a number and blanks
    * does not match.
    */
   private static final String GROUP_TYPEFACE_NUMBER = "(?<" + KEY_TYPEFACE_NUMBER + ">[0-9]++)\\s++";
   private static final String KEY_NAME = "name";
   private static final String GROUP_NAME = "(?<" + KEY_NAME + ">.++)";

   private static final Pattern PATTERN_LINE_RESOURCE_FILE = Pattern
         .compile(GROUP_TYPEFACE_NUMBER + GROUP_NAME);

   private static final Map<Integer, List<String>> TYPEFACE_NAMES;

   static
   {
      var typefaceNames = new LinkedHashMap<Integer, List<String>>();
      // A line that does not match, or an IOException, ends in IllegalStateException, which makes
      // class initialisation fail.
      try(InputStream in = PCLTypefaces.class.getResourceAsStream("typeface.list");
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader))
      {
         String line;
         while((line = bufferedReader.readLine()) != null)
         {
            if(line.isEmpty())
            {
               continue;
            }
            var matcher = PATTERN_LINE_RESOURCE_FILE.matcher(line);
            if(!matcher.matches())
            {
               throw new IllegalStateException(
                     "Error reading typeface list: invalid file format.");
            }
            int typefaceNumber = Integer.parseInt(matcher.group(KEY_TYPEFACE_NUMBER), 10);
            String typefaceName = matcher.group(KEY_NAME);
            // A number may appear on several lines, and its names collect in file order.
            typefaceNames.computeIfAbsent(typefaceNumber, (k -> new ArrayList<>())).add(typefaceName);
         }
      }
      catch(IOException e)
      {
         throw new IllegalStateException("Error reading typeface list.", e);
      }
      TYPEFACE_NAMES = typefaceNames;
   }

   private PCLTypefaces()
   {
      // Hilfsklasse ohne Konstruktion
   }

   /**
    * Example: if base 5 had exactly one name N, 0x4005 gives "16389 (N from Monotype
    * Corporation)". Several names print as a list, and with no names only the number is returned,
    * even when a vendor is known.
    */
   public static String toString(int typefaceNumber)
   {
      String vendorName = getVendorName(typefaceNumber);
      List<String> typefaceNames = getTypefaceNames(typefaceNumber);
      //@formatter:off
      return Integer.toString(typefaceNumber) + (typefaceNames.isEmpty() ? "" : " (" 
            + (typefaceNames.size() == 1 ? typefaceNames.get(0) : typefaceNames) 
            + (vendorName != null ? (" from " + vendorName) : "") + ")");
      //@formatter:on
   }

   public static List<String> getTypefaceNames(int typefaceNumber)
   {
      int typefaceBase = typefaceNumber & MASK_TYPEFACE_BASE;
      // Unknown bases yield an empty list, not null.
      return TYPEFACE_NAMES.getOrDefault(typefaceBase, Collections.emptyList());
   }

   public static String getVendorName(int typefaceNumber)
   {
      int vendorID = typefaceNumber & MASK_VENDOR_ID;
      // Returns null when the masked vendor part is not in the table.
      return VENDOR_NAMES.get(vendorID);
   }
}
