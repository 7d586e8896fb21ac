/*
 * Turns a label expression such as "a${res:key}b" into a tree of text resolvers. An inner
 * tokenizer walks the string and emits each plain-text run as a StringTextResolver. It emits each
 * "${type:body}" block as a resolver from the factory registered for that type, after parsing the
 * body again recursively. Several tokens are combined in a ComplexTextResolver. Factories must be
 * registered before parsing, because an unknown type name throws.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelTextParser
{
   private static final String BEGIN_BLOCK = "${";

   /**
    * Consumes one token per nextElement call and moves mStartPos past it. For "a${res:key}b" it
    * yields plain "a", then the res block with body "key" (position 11), then plain "b", after
    * which the position lies past the end.
    */
   private class LabelTextTokenizer implements Enumeration<ITextResolver>
   {
      /**
       * Next unread index; it becomes length + 1 once no block marker follows, which ends the
       * iteration.
       */
      private int mStartPos;
      private int mLength;
      private String mLabelText;
      private Boolean mPlainTextState; // null while the status is unknown
      
      public LabelTextTokenizer(String aLabelExpression)
      {
         mLabelText = aLabelExpression;
         mLength = mLabelText.length();
         mStartPos = 0;
      }
      
      /**
       * A null state is recomputed from whether "${" starts at the current position.
       */
      private boolean getPlainTextState()
      {
         if (mPlainTextState == null)
         {
            setPlainTextState();
         }
         return mPlainTextState;
      }
      
      private boolean setPlainTextState()
      {
         boolean startsWith = mLabelText.startsWith(BEGIN_BLOCK, mStartPos);
         mPlainTextState = !startsWith; 
         return mPlainTextState;
      }
      
      @Override
      public boolean hasMoreElements()
      {
         if (mStartPos < mLength)
         {
            return true;
         }
         return false;
      }
      
      @Override
      public ITextResolver nextElement()
      {
         if (!hasMoreElements())
         {
            return null;
         }
         ITextResolver nextElement;
         if (getPlainTextState())
         {
            nextElement = nextElementPlainText();
         }
         else
         {
            nextElement = nextElementFunction();
         }
         return nextElement;
      }
      
      private ITextResolver nextElementPlainText()
      {
         // Plain text runs up to the next marker, or to the end when indexOf gives -1, which
         // getString and setStartPos both read as the end.
         int pos = mLabelText.indexOf(BEGIN_BLOCK, mStartPos);
         String tokenText = getString(mStartPos, pos);
         // Only a marker further on proves that the next token is a block; with -1 the state stays
         // plain and the jump past the end stops the loop.
         if (pos > mStartPos)
         {
            mPlainTextState = false;
         }
         setStartPos(pos, 0);
         if (tokenText.length() == 0)
         {
            return null;
         }
         return createPlainTextResolver(tokenText);
      }
      
      /**
       * Treats an invalid function block (including its begin marker) as plain text.
       */
      private ITextResolver nextElementPlainTextFromFunction()
      {
         int pos = mLabelText.indexOf(BEGIN_BLOCK, mStartPos);
         // mStartPos already lies after the marker, so stepping back BEGIN_BLOCK_L keeps "${" in
         // the text; for "${abc" the whole string becomes one plain token.
         String tokenText = getString(mStartPos - BEGIN_BLOCK_L, pos);
         if (pos > mStartPos)
         {
            mPlainTextState = false;
         }
         setStartPos(pos, 0);
         if (tokenText.length() == 0)
         {
            return null;
         }
         return createPlainTextResolver(tokenText);
      }
      
      private ITextResolver nextElementFunction()
      {
         // Skips "${" so that the end search and the type lookup start inside the block.
         setStartPos(mStartPos, BEGIN_BLOCK_L);
         int posEnd = findEndFunctionTextPosition(mStartPos);
         int posType = mLabelText.indexOf(":", mStartPos);
         // A block is valid only with a colon before its matching end; when no end was found
         // posEnd is -1 and the test fails, since a found colon index is never below 0.
         if (posType != -1 && posType <= posEnd)
         {
            String tokenTypeName = getString(mStartPos, posType);
            String tokenText = getString(posType + 1, posEnd);
            setStartPos(posEnd, END_BLOCK_L);
            // Null makes the next call re-test the position, since text after "}" may be plain or
            // another block.
            mPlainTextState = null;
            return createTextResolver(tokenTypeName, tokenText);
         }
         // Reset here as well because the fallback leaves the state untouched when the next marker
         // sits at the current position, as in "${${res:a}".
         mPlainTextState = null;
         return nextElementPlainTextFromFunction();
      }
      
      /**
       * Returns the position of the end marker matching the current function block, skipping
       * nested blocks; -1 if there is none.
       */
      private int findEndFunctionTextPosition(int startPos)
      {
         int length = mLabelText.length();
         int subLevel = 0;
         int i = startPos;
         while (i < length)
         {
            // The end marker is tested before the begin marker and lowers the nesting, so for the
            // body "iif:${res:a}}" the first "}" closes the inner block and the second is
            // returned.
            boolean startsWithEnd = mLabelText.startsWith(END_BLOCK, i);
            if (startsWithEnd)
            {
               if (subLevel == 0)
               {
                  return i;
               }
               subLevel--;
            }
            boolean startsWithBegin = mLabelText.startsWith(BEGIN_BLOCK, i);
            if (startsWithBegin)
            {
               subLevel++;
               i += BEGIN_BLOCK_L;
               continue;
            }
            i++;
         }
         // Reached when the nesting never returns to zero; the caller then falls back to plain
         // text.
         CommonPlugin.logWarning(getClass(), "Label \"" + mLabelText + "\" isn't valid (end of function not found)!");
         return -1;
      }
      
      private String getString(int aStartPos, int aEndPos)
      {
         String substring;
         if (aEndPos < 0)
         {
            substring = mLabelText.substring(aStartPos);
         }
         else
         {
            substring = mLabelText.substring(aStartPos, aEndPos);
         }
         return substring;
      }
      
      private void setStartPos(int aNewStartPos, int aAdd)
      {
         if (aNewStartPos == -1)
         {
            mStartPos = mLength + 1;
         }
         else
         {
            mStartPos = aNewStartPos + aAdd;
         }
      }
      
      @Override
      public String toString()
      {
         return "Label text tokenizer (\"" + mLabelText + "\",\"" + mLabelText.substring(mStartPos) + "\","
            + mPlainTextState + ")";
      }
   }
   
   private static final int BEGIN_BLOCK_L = BEGIN_BLOCK.length();
   private static final String END_BLOCK = "}";
   private static final int END_BLOCK_L = END_BLOCK.length();
   
   private TextResolverManager mTextResolverManager;
   /**
    * Maps a type name to its factory; registering a name again replaces the earlier factory.
    */
   private final Map<String, ITextResolverFactory> mRegisteredTextResolverFactoryMap = new HashMap<String, ITextResolverFactory>(31);
   
   public LabelTextParser(TextResolverManager aTextResolverManager)
   {
      mTextResolverManager = aTextResolverManager;
   }
   
   /**
    * The body is parsed first, so nested blocks resolve inside out before the outer factory wraps
    * them.
    */
   private ITextResolver createTextResolver(String aTokenTypeName, String aExpression)
   {
      ITextResolver subTextResolver = parseLabelExpression(aExpression);
      ITextResolver textResolver = createTextResolver(aTokenTypeName, subTextResolver);
      return textResolver;
   }
   
   /**
    * Null input gives null, and an empty string yields no tokens and so an empty plain-text
    * resolver. A single token is returned as it is, without a ComplexTextResolver wrapper.
    */
   public ITextResolver parseLabelExpression(String aLabelExpression)
   {
      if (aLabelExpression == null)
      {
         return null;
      }
      List<ITextResolver> retVal = new ArrayList<ITextResolver>(16);
      LabelTextTokenizer labelTextTokenizer = new LabelTextTokenizer(aLabelExpression);
      while (labelTextTokenizer.hasMoreElements())
      {
         ITextResolver nextElement = labelTextTokenizer.nextElement();
         retVal.add(nextElement);
      }
      int size = retVal.size();
      if (size == 0)
      {
         return createPlainTextResolver("");
      }
      if (size == 1)
      {
         ITextResolver textResolver = CollectionUtils.getFirst(retVal);
         return textResolver;
      }
      ITextResolver[] array = retVal.toArray(new ITextResolver[retVal.size()]);
      ComplexTextResolver complexTextResolver = new ComplexTextResolver(array);
      return complexTextResolver;
   }
   
   /**
    * ("res", "key") gives "${res:key}"; markers inside the value are later parsed as nested
    * blocks.
    */
   public static String createToken(String aTokenTypeName, String aTokenValue)
   {
      String format = BEGIN_BLOCK + aTokenTypeName + ":" + aTokenValue + END_BLOCK;
      return format;
   }
   
   public void registerTextResolverFactory(String tokenKey, ITextResolverFactory textResolverFactory)
   {
      mRegisteredTextResolverFactoryMap.put(tokenKey, textResolverFactory);
   }
   
   /**
    * Throws IllegalArgumentException for an unregistered key, which escapes parseLabelExpression.
    */
   protected ITextResolverFactory getTextResolverFactory(String aTokenKey)
   {
      ITextResolverFactory textResolverFactory = mRegisteredTextResolverFactoryMap.get(aTokenKey);
      if (textResolverFactory == null)
      {
         throw new IllegalArgumentException("Text Resolver key [" + aTokenKey + "] not supported!");
      }
      return textResolverFactory;
   }
   
   protected ITextResolver createTextResolver(String aTokenKey, ITextResolver aSubTextResolver)
   {
      ITextResolverFactory textResolverFactory = getTextResolverFactory(aTokenKey);
      ITextResolver textResolver = textResolverFactory.getTextResolver(mTextResolverManager, aSubTextResolver);
      return textResolver;
   }
   
   private ITextResolver createPlainTextResolver(String aText)
   {
      ITextResolver textResolver = new StringTextResolver(aText);
      return textResolver;
   }
   
   /**
    * Builds the block with createToken and parses it, so the value may itself contain nested
    * blocks.
    */
   public ITextResolver parseLabelExpression(String aTokenTypeName, String aTokenValue)
   {
      String token = createToken(aTokenTypeName, aTokenValue);
      ITextResolver result = parseLabelExpression(token);
      return result;
   }
}
