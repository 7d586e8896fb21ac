/*
 * Builds script identifiers from a resource path, rewriting every slash and backslash as a dot and
 * optionally prefixing a parameter name with index, a user name and an owner URI, all joined by
 * "@". Implementations produce identifiers for a document name and country. The static helpers all
 * end in genScriptId, which applies the prefixes in a fixed order: owner URI outermost, then user,
 * then parameter.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public interface ScriptIdGenerator
{
   static final String ELEMENT_SEPARATOR = "@";
   static final String PARAM_NAME_SEPARATOR = "@";
   static final String PARAM_NAME_PREFIX = "param" + PARAM_NAME_SEPARATOR;
   static final String USER_NAME_PREFIX = "user" + PARAM_NAME_SEPARATOR;
   static final String OWNER_URI_SEPARATOR = ELEMENT_SEPARATOR + ELEMENT_SEPARATOR;

   String generateScriptId(DocumentName contentName, String countryId);

   public static String genScriptIdWithParam(String path, String paramName)
   {
      return genScriptIdWithParam(path, paramName, 0);
   }

   public static String genScriptIdWithParam(String path, String paramName, Integer paramMultipleIndex)
   {
      return genScriptId(path, paramName, paramMultipleIndex, null, null);
   }

   public static String genScriptIdUserName(String path, String userName)
   {
      return genScriptId(path, null, null, userName, null);
   }

   public static String genScriptId(String path, String paramName, Integer paramMultipleIndex, String userName,
         String ownerUri)
   {
      // The path must not be null, and both separator kinds become dots, so "a\b/c" turns into
      // "a.b.c".
      String result = path.replaceAll("[/\\\\]", ".");
      if (!Utils.isEmpty(paramName))
      {
         String indexStr = paramMultipleIndex != null ? (PARAM_NAME_SEPARATOR + paramMultipleIndex) : "";
         result = paramName + indexStr + PARAM_NAME_SEPARATOR + result;
      }
      if (!Utils.isEmpty(userName))
      {
         // Prefixed like the param part: user "u" turns "a.b" into "user@u@a.b".
         result = USER_NAME_PREFIX + userName + PARAM_NAME_SEPARATOR + result;
      }
      if (!Utils.isEmpty(ownerUri))
      {
         // Owner separators become "@" and the doubled "@@" marks where the owner ends: owner
         // "x/y" on "a.b" gives "x@y@@a.b".
         ownerUri = ownerUri.replaceAll("[/\\\\]", ELEMENT_SEPARATOR);
         result = ownerUri + OWNER_URI_SEPARATOR + result;
      }
      return result;
   }

   public static String normalizeName(String name)
   {
      // Every character outside ASCII letters, digits and underscore becomes one underscore, e.g.
      // "a-b c" gives "a_b_c".
      return name.replaceAll("[^\\w]", "_");
   }
}
