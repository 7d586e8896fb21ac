package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;

/**
 * Class used to execute expressions referencing data nodes.
 */
public class DataNodeRefExecutor
{
   public abstract static class DataNodeRefExecutorException extends Exception
   {
      public DataNodeRefExecutorException()
      {
         // Message and cause stay null and no stack trace is filled in, since each subclass
         // computes getMessage from its own fields; this makes creating these exceptions cheap.
         super(/* message = */null, /* cause = */null, /* enableSuppression = */false, /* writableStackTrace = */false);
      }
   }

   public abstract static class TokenizerException extends DataNodeRefExecutorException
   {
      private final int mPos;

      /**
       * The character offset in the input at which the problem was detected.
       */
      public TokenizerException(int pos)
      {
         mPos = pos;
      }

      public int getPos()
      {
         return mPos;
      }
   }

   public static class IllegalCharacterException extends TokenizerException
   {
      private final char mChar;

      public IllegalCharacterException(char c, int pos)
      {
         super(pos);

         mChar = c;
      }

      public char getChar()
      {
         return mChar;
      }

      @Override
      public String getMessage()
      {
         return "Illegal character '" + mChar + "' at position " + getPos() + ".";
      }
   }

   public static class UnclosedCommentException extends TokenizerException
   {
      public UnclosedCommentException(int pos)
      {
         super(pos);
      }

      @Override
      public String getMessage()
      {
         return "Unclosed comment at position " + getPos() + ".";
      }
   }

   public static class UnexpectedTokenException extends TokenizerException
   {
      private final Token mToken;

      private final TokenType[] mExpectedTokens;

      public UnexpectedTokenException(int pos, Token token, TokenType[] expectedTokens)
      {
         super(pos);

         mToken = token;
         mExpectedTokens = expectedTokens;
      }

      public Token getToken()
      {
         return mToken;
      }

      public TokenType[] getExpectedTokens()
      {
         return mExpectedTokens;
      }

      @Override
      public String getMessage()
      {
         // For "$a x" the tokenizer is asked for DOT or END and finds an identifier, giving "Found
         // token 'identifier:x' but expected one of [.end of expression] at position 2."; the
         // expected descriptions are joined with no separator.
         return "Found token '" + formatToken() + "' but expected one of [" + formatExpectedTokens() + "] at position "
               + getPos() + ".";
      }

      private String formatToken()
      {
         StringBuilder result = new StringBuilder();
         // The value is appended only when non-empty, so END shows as "end of expression" while
         // DOLLAR shows as "$:$".
         result.append(mToken.getType().getDesc());
         if (!Utils.isEmpty(mToken.getValue()))
         {
            result.append(":").append(mToken.getValue());
         }

         return result.toString();
      }

      private String formatExpectedTokens()
      {
         StringBuilder result = new StringBuilder();
         for (TokenType tokenType : mExpectedTokens)
         {
            result.append(tokenType.getDesc());
         }

         return result.toString();
      }
   }

   protected static enum TokenType
   {
      /**
       * The descriptions are used only to build error messages.
       */
      DOLLAR("$"), DOT("."), IDENT("identifier"), LPAREN("("), RPAREN(")"), INDEX("integer constant"), END("end of expression");

      private final String mDesc;

      private TokenType(String desc)
      {
         mDesc = desc;
      }

      public String getDesc()
      {
         return mDesc;
      }
   }

   protected static class Token
   {
      /**
       * Shared instances: nextToken returns exactly these objects, and executeDataNodeExpression
       * compares against END by reference, so END must never be recreated.
       */
      public static final Token DOLLAR = new Token(TokenType.DOLLAR, "$");

      public static final Token DOT = new Token(TokenType.DOT, ".");

      public static final Token LPAREN = new Token(TokenType.LPAREN, "(");

      public static final Token RPAREN = new Token(TokenType.RPAREN, ")");

      public static final Token END = new Token(TokenType.END, "");

      private final TokenType mType;

      private final String mValue;

      public Token(TokenType type, String value)
      {
         mType = type;
         mValue = value;
      }

      public TokenType getType()
      {
         return mType;
      }

      public String getValue()
      {
         return mValue;
      }

      /**
       * Hashing and equality both use type and value, and both tolerate null in either field.
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + (mType == null ? 0 : mType.hashCode());
         result = prime * result + (mValue == null ? 0 : mValue.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }

         if (!(obj instanceof Token))
         {
            return false;
         }

         Token other = (Token) obj;
         if (mType != other.mType)
         {
            return false;
         }

         if (mValue == null)
         {
            if (other.mValue != null)
            {
               return false;
            }
         }
         else if (!mValue.equals(other.mValue))
         {
            return false;
         }

         return true;
      }

      @Override
      public String toString()
      {
         StringBuilder builder = new StringBuilder();
         builder.append(mType);
         if (!Utils.isEmpty(mValue))
         {
            builder.append(",").append(mValue);
         }

         return builder.toString();
      }
   }

   protected static class Tokenizer
   {
      private final String mInput;

      private int mPos;

      public Tokenizer(String input)
      {
         mInput = input;
         mPos = 0;
      }

      public Token nextToken() throws IllegalCharacterException, UnclosedCommentException
      {
         while (mPos < mInput.length())
         {
            skipWhiteSpace();

            if (mPos < mInput.length())
            {
               switch (mInput.charAt(mPos))
               {
                  case '/':
                     skipComment();
                     break;

                  case '$':
                     return incPos(Token.DOLLAR);

                  case '.':
                     return incPos(Token.DOT);

                  case '(':
                     return incPos(Token.LPAREN);

                  case ')':
                     return incPos(Token.RPAREN);

                  default:
                     // A digit starts an index; anything else must start an identifier, or
                     // readIdent throws IllegalCharacterException, as for "#".
                     if (Character.isDigit(mInput.charAt(mPos)))
                     {
                        return readIndex();
                     }
                     else
                     {
                        return readIdent();
                     }
               }
            }
         }

         return Token.END;
      }

      private Token incPos(Token result)
      {
         mPos++;
         return result;
      }

      /**
       * Called only on a digit; reads the longest run of digits, so "12)" gives INDEX "12" and
       * leaves the position on ")".
       */
      private Token readIndex()
      {
         char c = mInput.charAt(mPos);

         StringBuilder index = new StringBuilder();
         // The length test comes first because c is not refreshed after the last character and
         // would otherwise stay a digit.
         while (mPos < mInput.length() && Character.isDigit(c))
         {
            index.append(c);

            mPos++;
            if (mPos < mInput.length())
            {
               c = mInput.charAt(mPos);
            }
         }

         return new Token(TokenType.INDEX, index.toString());
      }

      /**
       * An identifier starts with a letter or underscore and continues with letters, digits or
       * underscores. Character.isLetter also accepts non-ASCII letters, so "_a1" and "é" are both
       * identifiers.
       */
      private Token readIdent() throws IllegalCharacterException
      {
         char c = mInput.charAt(mPos);

         // Reached for every character the switch does not handle, so this is where stray symbols
         // are rejected.
         if (!Character.isLetter(c) && c != '_')
         {
            throw new IllegalCharacterException(c, mPos);
         }

         StringBuilder ident = new StringBuilder();
         while (mPos < mInput.length() && (Character.isLetterOrDigit(c) || c == '_'))
         {
            ident.append(c);

            mPos++;
            if (mPos < mInput.length())
            {
               c = mInput.charAt(mPos);
            }
         }

         return new Token(TokenType.IDENT, ident.toString());
      }

      private enum CommentState
      {
         SINGLE_LINE, MULTI_LINE_START, MULTILINE_END_STAR, MULTILINE_END
      }

      /**
       * Called with the position on a "/", which must be followed by "/" or "*"; afterwards the
       * position is just past the comment.
       */
      private void skipComment() throws IllegalCharacterException, UnclosedCommentException
      {
         char c;
         CommentState commentState;

         // Skip the leading '/'
         mPos++;
         if (mPos < mInput.length())
         {
            c = mInput.charAt(mPos);
            if (c == '/')
            {
               commentState = CommentState.SINGLE_LINE;
            }
            else if (c == '*')
            {
               commentState = CommentState.MULTI_LINE_START;
            }
            else
            {
               // A slash followed by anything else, as in "/x", reports the character after the
               // slash.
               throw new IllegalCharacterException(c, mPos);
            }

            mPos++;

            while (mPos < mInput.length())
            {
               c = mInput.charAt(mPos);
               mPos++;

               if (commentState == CommentState.SINGLE_LINE)
               {
                  // A line comment ends once its line break has been consumed; reaching the end of
                  // input also ends it.
                  if (c == '\n' || c == '\r')
                  {
                     break;
                  }
               }
               else if (commentState == CommentState.MULTI_LINE_START)
               {
                  if (c == '*')
                  {
                     commentState = CommentState.MULTILINE_END_STAR;
                  }
               }
               else if (commentState == CommentState.MULTILINE_END_STAR)
               {
                  if (c == '/')
                  {
                     commentState = CommentState.MULTILINE_END;
                     break;
                  }

                  if (c != '*')
                  {
                     commentState = CommentState.MULTI_LINE_START;
                  }
               }
            }

            if (mPos >= mInput.length() && commentState != CommentState.SINGLE_LINE
                  && commentState != CommentState.MULTILINE_END)
            {
               throw new UnclosedCommentException(mPos);
            }
         }
         else
         {
            // A lone "/" at the very end reports the slash's own position.
            throw new IllegalCharacterException('/', mPos - 1);
         }
      }

      private void skipWhiteSpace()
      {
         while (mPos < mInput.length() && Character.isWhitespace(mInput.charAt(mPos)))
         {
            mPos++;
         }
      }

      /**
       * Reads one token and fails unless its type is among the expected ones.
       */
      public Token expectToken(TokenType... expectedTypes)
            throws IllegalCharacterException, UnclosedCommentException, UnexpectedTokenException
      {
         // The position is taken before whitespace and comments are skipped, so for " x" the error
         // reports 0, not 1.
         int pos = mPos;

         Token result = nextToken();
         if (!Arrays.asList(expectedTypes).contains(result.getType()))
         {
            throw new UnexpectedTokenException(pos, result, expectedTypes);
         }

         return result;
      }
   }

   public static class UndefinedPropertyException extends DataNodeRefExecutorException
   {
      private final String mName;

      public UndefinedPropertyException(String name)
      {
         mName = name;
      }

      public String getName()
      {
         return mName;
      }

      @Override
      public String getMessage()
      {
         return "Unexpected property '" + mName + "'.";
      }
   }

   public static class UnexpectedPropertyTypeException extends DataNodeRefExecutorException
   {
      private final String mName;

      private final Class<? extends Object> mPropClass;

      public UnexpectedPropertyTypeException(String name, Class<? extends Object> propClass)
      {
         mName = name;
         mPropClass = propClass;
      }

      public String getName()
      {
         return mName;
      }

      public Class<? extends Object> getPropClass()
      {
         return mPropClass;
      }

      @Override
      public String getMessage()
      {
         return "Unexpected type of property '" + mName + "': '" + mPropClass + "'.";
      }
   }

   /**
    * Grammar: "$" and an identifier, then any number of "." followed by an identifier or by
    * "instance(" integer ")", then end of input. Input that is empty or holds only whitespace and
    * comments returns null; otherwise the last value must be a data node. For "$a.b", "$a" is read
    * from the context, "b" from its dynamic properties, and b's node is returned.
    */
   public DataNode executeDataNodeExpression(ExpressionContext context, String expression)
         throws DataNodeRefExecutorException
   {
      Tokenizer tokenizer = new Tokenizer(expression);

      Token token = tokenizer.expectToken(TokenType.DOLLAR, TokenType.END);

      Scriptable current = null;
      String currentName = "";
      // Each round reads an identifier, and the update step then accepts only "." or the end, so
      // input such as "$a$b" is rejected after the first segment.
      for (; token != Token.END; token = tokenizer.expectToken(TokenType.DOT, TokenType.END))
      {
         // Whitespace and comments may sit between tokens, so "$ a . b" resolves like "$a.b".
         token = tokenizer.expectToken(TokenType.IDENT);

         if (current == null)
         {
            // The context key keeps the "$", so the expression "$a" looks up "$a".
            currentName = "$" + token.getValue();
            current = context.get(currentName);
            if (current == null)
            {
               throw new UndefinedPropertyException(currentName);
            }
         }
         else
         {
            String name = token.getValue();

            // Only segments after the first are checked for functions. "$instance" is therefore an
            // ordinary variable, while ".instance" always means the call and never reaches a
            // property of that name.
            if (isFunction(name))
            {
               tokenizer.expectToken(TokenType.LPAREN);

               // execFunc consumes the index itself, between the "(" read above and the ")" read
               // below.
               current = execFunc(current, currentName, name, tokenizer);

               tokenizer.expectToken(TokenType.RPAREN);
            }
            else
            {
               // Each property must exist and be Scriptable, because the next segment and
               // needDataNode both work on Scriptable values.
               Object prop = current.getDynamicProperties().get(current, name);
               if (prop == null)
               {
                  throw new UndefinedPropertyException(name);
               }

               if (!(prop instanceof Scriptable))
               {
                  throw new UnexpectedPropertyTypeException(name, prop.getClass());
               }

               current = (Scriptable) prop;
            }

            // Remembers the segment name, or "instance" after a call, for the type error
            // needDataNode may raise.
            currentName = name;
         }
      }

      return current == null ? null : needDataNode(current, currentName);
   }

   private Scriptable execFunc(Scriptable current, String currentName, String name, Tokenizer tokenizer)
         throws UnexpectedPropertyTypeException, TokenizerException
   {
      switch (name)
      {
         case "instance":
            // The tokenizer produces only digit runs, so the index is never negative.
            int index = parseIndex(tokenizer);

            // The current value must wrap a data node; the selected instance's scriptable becomes
            // the new current value.
            return needDataNode(current, currentName).getInstanceOrEmpty(index).getScriptable();

         default:
            return null;
      }
   }

   private int parseIndex(Tokenizer tokenizer) throws TokenizerException
   {
      // Read directly from the tokenizer so an overflow error points at the same place expectToken
      // would report.
      int pos = tokenizer.mPos;
      Token index = tokenizer.expectToken(TokenType.INDEX);
      // Digits beyond int range are reported as an unexpected token.
      try
      {
         return Integer.parseInt(index.getValue());
      }
      catch (NumberFormatException e)
      {
         throw new UnexpectedTokenException(pos, index, new TokenType[] { TokenType.INDEX });
      }
   }

   private DataNode needDataNode(Scriptable current, String currentName) throws UnexpectedPropertyTypeException
   {
      // This is the script-side data node type, whose getNode unwraps the data node returned to
      // callers.
      if (current instanceof de.dorrevia.mtext.tonic.data.script.DataNode)
      {
         return ((de.dorrevia.mtext.tonic.data.script.DataNode) current).getNode();
      }

      throw new UnexpectedPropertyTypeException(currentName, current.getClass());
   }

   /**
    * Names accepted here are parsed as calls and must also be handled in execFunc.
    */
   private boolean isFunction(String name)
   {
      switch (name)
      {
         case "instance":
            return true;

         default:
            return false;
      }
   }
}
