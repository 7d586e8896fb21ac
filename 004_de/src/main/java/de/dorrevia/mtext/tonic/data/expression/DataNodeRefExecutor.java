package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Arrays;

public class DataNodeRefExecutor {

  /**
   * Holds the input and a cursor mPos that every read advances; tokens are produced lazily, one
   * per call.
   */
  protected static class Tokenizer {

    private final String mInput;
    private int mPos;

    public Tokenizer(String input) {
      this.mInput = input;
      this.mPos = 0;
    }

    /**
     * Loops because a comment yields no token: after skipping it, whitespace is skipped again
     * before the next character is read. Once the cursor passes the end, this returns the shared
     * END instance, and it does so on every later call.
     */
    public Token nextToken() throws IllegalCharacterException, UnclosedCommentException {
      while (this.mPos < this.mInput.length()) {
        skipWhiteSpace();

        if (this.mPos < this.mInput.length()) {
          switch (this.mInput.charAt(this.mPos)) {
          case '$':
            return incPos(Token.DOLLAR);
          case '.':
            return incPos(Token.DOT);
          case '/':
            skipComment();
            break;
          case '(':
            return incPos(Token.LPAREN);
          case ')':
            return incPos(Token.RPAREN);
          default:
            // A leading digit starts an INDEX token, so identifiers may contain digits but cannot
            // begin with one; any other character must start an identifier or is rejected in
            // readIdent.
            if (Character.isDigit(this.mInput.charAt(this.mPos))) {
              return readIndex();
            }
            return readIdent();
          }
        }
      }

      return Token.END;
    }

    /**
     * Consumes one character and returns the shared constant token, which lets the executor
     * compare END by identity.
     */
    private Token incPos(Token result) {
      this.mPos++;
      return result;
    }

    private Token readIndex() {
      char c = this.mInput.charAt(this.mPos);
      StringBuilder index = new StringBuilder();

      // At the input end c keeps the last character, and the mPos test stops the loop. Example: in
      // 'instance(12)', starting at '1', it reads '1' and '2', stops at ')' and returns INDEX '12'
      // with the cursor on ')'.
      while ((this.mPos < this.mInput.length()) && Character.isDigit(c)) {
        index.append(c);
        this.mPos++;
        if (this.mPos < this.mInput.length()) {
          c = this.mInput.charAt(this.mPos);
        }
      }

      return new Token(TokenType.INDEX, index.toString());
    }

    private Token readIdent() throws IllegalCharacterException {
      char c = this.mInput.charAt(this.mPos);
      // Only a letter or underscore may start an identifier; '#' at position 3 throws
      // IllegalCharacterException with char '#' and position 3.
      if (!Character.isLetter(c) && c != '_') {
        throw new IllegalCharacterException(c, this.mPos);
      }

      StringBuilder ident = new StringBuilder();

      // Letters, digits and underscores continue the identifier, so 'a_1b' is a single IDENT.
      while ((this.mPos < this.mInput.length()) && (Character.isLetterOrDigit(c) || c == '_')) {
        ident.append(c);
        this.mPos++;
        if (this.mPos < this.mInput.length()) {
          c = this.mInput.charAt(this.mPos);
        }
      }

      return new Token(TokenType.IDENT, ident.toString());
    }

    /**
     * Entered with the cursor on '/'. The next character picks the comment kind, and any other
     * character after '/' is illegal at its own position. A '/' as the final character is skipped
     * silently, and nextToken then returns END.
     */
    private void skipComment() throws IllegalCharacterException, UnclosedCommentException {
      this.mPos++;
      if (this.mPos < this.mInput.length()) {
        CommentState commentState;
        char c = this.mInput.charAt(this.mPos);

        if (c == '/') {
          commentState = CommentState.SINGLE_LINE;
        } else if (c == '*') {
          commentState = CommentState.MULTI_LINE_START;
        } else {
          throw new IllegalCharacterException(c, this.mPos);
        }
        this.mPos++;

        while (this.mPos < this.mInput.length()) {
          c = this.mInput.charAt(this.mPos);
          this.mPos++;
          if (commentState == CommentState.SINGLE_LINE) {
            if (c == '\n' || c == '\r') {
              break;
            }
          } else if (commentState == CommentState.MULTI_LINE_START) {
            if (c == '*') {
              commentState = CommentState.MULTILINE_END_STAR;
            }
          } else if (commentState == CommentState.MULTILINE_END_STAR) {
            if (c == '/') {
              commentState = CommentState.MULTILINE_END;
              break;
            }
            if (c != '*') {
              commentState = CommentState.MULTI_LINE_START;
            }
          }
        }

        if ((this.mPos >= this.mInput.length()) && (commentState != CommentState.SINGLE_LINE)
            && (commentState != CommentState.MULTILINE_END)) {
          throw new UnclosedCommentException(this.mPos);
        }
      }
    }

    private void skipWhiteSpace() {
      while ((this.mPos < this.mInput.length()) && Character.isWhitespace(this.mInput.charAt(this.mPos))) {
        this.mPos++;
      }
    }

    /**
     * The position is recorded before reading, so an error reports where the search began, before
     * any skipped whitespace or comments.
     */
    public Token expectToken(TokenType... expectedTypes)
        throws IllegalCharacterException, UnclosedCommentException, UnexpectedTokenException {
      int pos = this.mPos;
      Token result = nextToken();
      if (!Arrays.asList(expectedTypes).contains(result.getType())) {
        throw new UnexpectedTokenException(pos, result, expectedTypes);
      }
      return result;
    }

    private enum CommentState {
      SINGLE_LINE, MULTI_LINE_START, MULTILINE_END_STAR, MULTILINE_END;
    }

  }

  protected enum TokenType {
    /**
     * Each description is the text used in UnexpectedTokenException messages.
     */
    DOLLAR("$"), DOT("."), IDENT("identifier"), LPAREN("("), RPAREN(")"), INDEX("integer constant"), END(
        "end of expression");

    private final String mDesc;

    private TokenType(String desc) {
      this.mDesc = desc;
    }

    public String getDesc() {
      return this.mDesc;
    }
  }

  protected static class Token {

    /**
     * Shared instances for fixed tokens; the executor compares with != against Token.END, so
     * nextToken must return exactly this instance.
     */
    public static final Token DOLLAR = new Token(TokenType.DOLLAR, "$");
    public static final Token DOT = new Token(TokenType.DOT, ".");
    public static final Token LPAREN = new Token(TokenType.LPAREN, "(");
    public static final Token RPAREN = new Token(TokenType.RPAREN, ")");
    public static final Token END = new Token(TokenType.END, "");

    private final TokenType mType;
    private final String mValue;

    public Token(TokenType type, String value) {
      this.mType = type;
      this.mValue = value;
    }

    public TokenType getType() {
      return this.mType;
    }

    public String getValue() {
      return this.mValue;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((this.mType == null) ? 0 : this.mType.hashCode());
      result = prime * result + ((this.mValue == null) ? 0 : this.mValue.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof Token)) {
        return false;
      }
      Token other = (Token) obj;
      if (this.mType != other.mType) {
        return false;
      }
      if (this.mValue == null) {
        if (other.mValue != null) {
          return false;
        }
      } else if (!this.mValue.equals(other.mValue)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.mType);
      // Prints only the type for an empty value, e.g. 'END'; otherwise e.g. 'IDENT,abc'.
      if (!Utils.isEmpty(this.mValue)) {
        builder.append(",").append(this.mValue);
      }
      return builder.toString();
    }

  }

  public static abstract class DataNodeRefExecutorException extends Exception {
    public DataNodeRefExecutorException() {
      // Passes no message or cause and turns off suppression and stack traces; the text comes from
      // each subclass's getMessage.
      super(null, null, false, false);
    }
  }

  public static abstract class TokenizerException extends DataNodeRefExecutorException {

    private final int mPos;

    public TokenizerException(int pos) {
      this.mPos = pos;
    }

    public int getPos() {
      return this.mPos;
    }
  }

  public static class IllegalCharacterException extends TokenizerException {

    private final char mChar;

    public IllegalCharacterException(char c, int pos) {
      super(pos);
      this.mChar = c;
    }

    public char getChar() {
      return this.mChar;
    }

    @Override
    public String getMessage() {
      return "Illegal character '" + this.mChar + "' at position " + getPos() + ".";
    }

  }

  public static class UnclosedCommentException extends TokenizerException {

    public UnclosedCommentException(int pos) {
      super(pos);
    }

    @Override
    public String getMessage() {
      return "Unclosed comment at position " + getPos() + ".";
    }

  }

  public static class UnexpectedTokenException extends TokenizerException {

    private final Token mToken;
    private final TokenType[] mExpectedTokens;

    public UnexpectedTokenException(int pos, Token token, TokenType[] expectedTokens) {
      super(pos);
      this.mToken = token;
      this.mExpectedTokens = expectedTokens;
    }

    public Token getToken() {
      return this.mToken;
    }

    public TokenType[] getExpectedTokens() {
      return this.mExpectedTokens;
    }

    @Override
    public String getMessage() {
      return "Found token '" + formatToken() + "' but expected one of [" + formatExpectedTokens() + "] at position "
          + getPos() + ".";
    }

    private String formatToken() {
      StringBuilder result = new StringBuilder();
      // Example: an IDENT with value 'abc' formats as 'identifier:abc'; END has an empty value and
      // formats as 'end of expression'.
      result.append(this.mToken.getType().getDesc());
      if (!Utils.isEmpty(this.mToken.getValue())) {
        result.append(":").append(this.mToken.getValue());
      }
      return result.toString();
    }

    private String formatExpectedTokens() {
      StringBuilder result = new StringBuilder();
      // Appended with no separator, so DOT and END give '.end of expression'.
      for (TokenType tokenType : this.mExpectedTokens) {
        result.append(tokenType.getDesc());
      }
      return result.toString();
    }

  }

  public static class UndefinedPropertyException extends DataNodeRefExecutorException {

    private final String mName;

    public UndefinedPropertyException(String name) {
      this.mName = name;
    }

    public String getName() {
      return this.mName;
    }

    @Override
    public String getMessage() {
      return "Unexpected property '" + this.mName + "'.";
    }

  }

  public static class UnexpectedPropertyTypeException extends DataNodeRefExecutorException {

    private final String mName;
    private final Class<? extends Object> mPropClass;

    public UnexpectedPropertyTypeException(String name, Class<? extends Object> propClass) {
      this.mName = name;
      this.mPropClass = propClass;
    }

    public String getName() {
      return this.mName;
    }

    public Class<? extends Object> getPropClass() {
      return this.mPropClass;
    }

    @Override
    public String getMessage() {
      return "Unexpected type of property '" + this.mName + "': '" + this.mPropClass + "'.";
    }

  }

  /**
   * An empty or comment-only expression gives END at once and returns null. Otherwise each round
   * reads an identifier, then a dot or the end. The first identifier is prefixed with '$' and
   * looked up in the context; later ones are the instance function or a dynamic property of the
   * current Scriptable. currentName holds the last step's name for error messages.
   */
  public DataNode executeDataNodeExpression(ExpressionContext context, String expression)
      throws DataNodeRefExecutorException {
    Tokenizer tokenizer = new Tokenizer(expression);
    Token token = tokenizer.expectToken(TokenType.DOLLAR, TokenType.END);
    Scriptable current = null;
    String currentName = "";

    while (token != Token.END) {
      token = tokenizer.expectToken(TokenType.IDENT);

      if (current == null) {
        // $xyz
        currentName = "$" + token.getValue();
        // Example: '$order.items' looks up '$order' here, then reads property 'items' from it in
        // the else branch.
        current = context.get(currentName);
        if (current == null) {
          throw new UndefinedPropertyException(currentName);
        }
      } else {
        // current.xyz
        String name = token.getValue();

        // instance(n) replaces current with the selected instance; the parentheses are required
        // and checked around the call.
        if (isFunction(name)) {
          tokenizer.expectToken(TokenType.LPAREN);
          current = execFunc(current, currentName, name, tokenizer);
          tokenizer.expectToken(TokenType.RPAREN);
        } else {
          // A property must exist and be Scriptable for the walk to go on; a plain value throws
          // UnexpectedPropertyTypeException even as the last step.
          Object prop = current.getDynamicProperties().get(current, name);

          if (prop == null) {
            throw new UndefinedPropertyException(name);
          }
          if (!(prop instanceof Scriptable)) {
            throw new UnexpectedPropertyTypeException(name, prop.getClass());
          }

          current = (Scriptable) prop;
        }

        currentName = name;
      }

      // After each step only a dot or the end may follow: '$a b' fails with position 2, where the
      // cursor stood after 'a'.
      token = tokenizer.expectToken(TokenType.DOT, TokenType.END);
    }

    // convert Scriptable to DataNode
    return current == null ? null : needDataNode(current, currentName);
  }

  /**
   * Only 'instance' is handled. It reads an integer argument, requires the current Scriptable to
   * wrap a script DataNode, and continues with the Scriptable from that node's getInstanceOrEmpty.
   * Other names give null, though isFunction admits only 'instance'.
   */
  private Scriptable execFunc(Scriptable current, String currentName, String name, Tokenizer tokenizer)
      throws UnexpectedPropertyTypeException, TokenizerException {
    Scriptable result = null;

    switch (name) {

    case "instance":
      int index = parseIndex(tokenizer);

      result = needDataNode(current, currentName).getInstanceOrEmpty(index).getScriptable();
      break;

    default:
      // unknown function: null result
    }

    return result;
  }

  private int parseIndex(Tokenizer tokenizer) throws TokenizerException {
    Token index = tokenizer.expectToken(TokenType.INDEX);
    // A digit string too large for an int makes parseInt throw NumberFormatException, which is not
    // among the declared exceptions.
    return Integer.parseInt(index.getValue());
  }

  private DataNode needDataNode(Scriptable current, String currentName) throws UnexpectedPropertyTypeException {
    // Fully qualified because the script-layer DataNode wrapper shares its simple name with the
    // imported DataNode; getNode unwraps it.
    if (current instanceof de.dorrevia.mtext.tonic.data.script.DataNode) {
      return ((de.dorrevia.mtext.tonic.data.script.DataNode) current).getNode();
    } else {
      throw new UnexpectedPropertyTypeException(currentName, current.getClass());
    }
  }

  /**
   * Names listed here are parsed as calls, so a property named 'instance' cannot be reached by
   * plain dot access.
   */
  private boolean isFunction(String name) {
    switch (name) {
    case "instance":
      return true;
    default:
      return false;
    }
  }

}
