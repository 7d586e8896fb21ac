/*
 * Rewrites escape characters in a string according to a bit set of escape options: bit 0x1 turns
 * '^' into a non-breaking space, 0x2 turns '_' into a soft hyphen, 0x4 turns ';' into a tab, and
 * 0x40 turns codes like <a41> or <a0041> into the character with that hex value. replace walks the
 * input through a State one character at a time, and getReplacer picks a Replacer for each
 * character. The output buffer is created only on the first replacement, so input without
 * replacements comes back as the same String.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.EscapeOptions;

public class ControlCharactersReplacer
{
   /**
    * Returns true only when it has written output into the state; false tells State to keep the
    * original character.
    */
   private static interface Replacer
   {
      boolean replace(int options, char classicChar, State state);
   }

   private static class NoopReplacer implements Replacer
   {

      @Override
      public boolean replace(int options, char classicChar, State state)
      {
         return false;
      }
   }

   private static class ControlCharacter implements Replacer
   {
      private int mEscapeOption;
      private char mTonicReplacement;

      ControlCharacter(int escapeOption, char tonicReplacement)
      {
         mEscapeOption = escapeOption;
         mTonicReplacement = tonicReplacement;
      }

      @Override
      public boolean replace(int options, char classicChar, State state)
      {
         // Each instance is tied to one option bit; with that bit off, the character stays as is.
         if ((options & mEscapeOption) != 0)
         {
            state.append(mTonicReplacement);
            return true;
         }
         return false;
      }
   }

   /**
    * Support for character codes like &lt;a00&gt;, enabled by the escape option 0x40.
    */
   private static class CharacterCode implements Replacer
   {
      static boolean isHexChar(char c)
      {
         return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
      }

      static int hexValue(char c)
      {
         if (c >= '0' && c <= '9')
         {
            return c - '0';
         }
         else if (c >= 'A' && c <= 'F')
         {
            return c - 'A' + 10;
         }
         else if (c >= 'a' && c <= 'f')
         {
            return c - 'a' + 10;
         }
         else
         {
            return -1;
         }
      }

      @Override
      public boolean replace(int options, char classicChar, State state)
      {
         // Without bit 0x40 the '<' is kept as an ordinary character.
         if ((options & 0x40) == 0)
            return false;

         String value = state.getValue();
         int pos = state.getPosition() + 1;
         int len = value.length();

         if (!isCharacterCode(value, pos, len))
         {
            return false;
         }

         // The four-digit form is tried before the two-digit one, so "<a0041>" is read as one
         // code; pos + 1 is the first hex digit after the 'a'.
         boolean result = tryCodeLength(5, pos + 1, len, state);
         if (!result)
         {
            result = tryCodeLength(3, pos + 1, len, state);
         }
         return result;
      }

      /**
       * Requires at least one character after the 'a' and checks only that letter; the digits and
       * the '>' are checked by tryCodeLength.
       */
      private boolean isCharacterCode(String value, int pos, int len)
      {
         // Number of characters inside <>
         if (pos + 1 >= len)
            return false;

         // a code starts with 'a' or 'A'
         char ch = value.charAt(pos);
         if (ch != 'a' && ch != 'A')
            return false;
         return true;
      }

      /**
       * Try to parse and replace a tonic character code <a00>.
       * 
       * @param length number of hex digits plus the closing '>': 3 -> 00..ff; 5 -> 0000..ffff
       * @param pos the position of the first character of the code.
       * @param valueLen the length of the given value.
       * @param state the state of the replacer.
       * 
       * @return true, if a tonic code was replaced in the given value.
       */
      public boolean tryCodeLength(int length, int pos, int valueLen, State state)
      {
         if (pos + length > valueLen)
         {
            return false;
         }

         String value = state.getValue();

         int result = 0;

         for (int i = 0; i < length - 1; i++)
         {
            char ch = value.charAt(pos + i);
            if (!isHexChar(ch))
            {
               return false;
            }
            // Digits are read most significant first; for "<a41>" with length 3, '4' is shifted by
            // 4 and '1' by 0, giving 0x41 (65). Four digits at most keeps the value within a char.
            result += hexValue(ch) << (4 * (length - 2 - i));
         }

         char ch = value.charAt(pos + length - 1);
         if (ch != '>')
         {
            return false;
         }

         state.append((char)result);
         // The position is still on '<', so skipping length + 1 lands on the closing '>', and the
         // caller's next() steps past it; for "<a41>" at 0 the position goes to 4, then 5.
         state.skip(length + 1);
         return true;
      }

   }

   private static final NoopReplacer NOOP = new NoopReplacer();
   // option 0x1: ^ becomes a non breaking space
   private static final ControlCharacter CARET_REPLACER =
         new ControlCharacter(1, (char)160);
   // option 0x2: _ becomes a soft hyphen
   private static final ControlCharacter UNDERSCORE_REPLACER = new ControlCharacter(
         2, '\u00AD'
   );
   // option 0x4: ; becomes a tab
   private static final ControlCharacter SEMICOLON_REPLACER =
         new ControlCharacter(4, (char)0x9);
   private static final CharacterCode CHARACTER_CODE_REPLACER = new CharacterCode();

   /**
    * Only these four characters can be replaced; every other character gets the no-op replacer and
    * is copied unchanged.
    */
   private static Replacer getReplacer(char ch)
   {
      switch (ch)
      {
         case '^':
            return CARET_REPLACER;
         case ';':
            return SEMICOLON_REPLACER;
         case '_':
            return UNDERSCORE_REPLACER;
         case '<':
            return CHARACTER_CODE_REPLACER;
         default:
            return NOOP;
      }
   }

   private static class State
   {
      private final String mValue;
      private int mPosition;
      /**
       * Stays null until the first replacement; until then the output equals the input up to the
       * current position.
       */
      private StringBuilder mResult;

      State(String value)
      {
         mValue = value;
      }

      public void skip(int len)
      {
         mPosition += len;
      }

      int getPosition()
      {
         return mPosition;
      }

      String getValue()
      {
         return mValue;
      }

      boolean hasNext()
      {
         return mPosition < mValue.length();
      }

      void next()
      {
         mPosition++;
      }

      void replace(int options)
      {
         char ch = mValue.charAt(mPosition);
         // On false the original character is appended only if the buffer exists, because before
         // that it still belongs to the prefix that append copies later.
         if (!getReplacer(ch).replace(options, ch, this))
         {
            if (mResult != null)
            {
               mResult.append(ch);
            }
         }
      }

      void append(char replaceChar)
      {
         if (mResult == null)
         {
            mResult = new StringBuilder();
            // Copies everything before the current position once, which at the first replacement
            // is the untouched prefix.
            mResult.append(mValue.substring(0, mPosition));
         }
         mResult.append(replaceChar);
      }

      String getResult()
      {
         return mResult == null ? mValue : mResult.toString();
      }

   }

   public static String replace(EscapeOptions options, String value)
   {
      return replace(options.getValue(), value);
   }

   public static String replace(int options, String value)
   {
      // With no option bits set nothing can be replaced, so the input is returned without walking
      // it.
      if (options == 0)
      {
         return value;
      }

      State state = new State(value);
      while (state.hasNext())
      {
         state.replace(options);
         // next() always moves one step; replacers that consume more characters have already
         // advanced the position with skip.
         state.next();
      }
      return state.getResult();
   }
}
