/*
 * Parses simple markup text and reports its structure to a SimpleMarkupHandler as a flat sequence
 * of callbacks, without building a tree. A Lexer splits the string into text, '{' and '}' tokens,
 * resolves backslash escapes, and keeps a pushback stack so the parser can look ahead and then
 * back off. readRoot sends text and stray '}' tokens to onText. Each '{' starts an attempt to read
 * a bracketed descriptor, whose leading characters choose the data, ref, marker, part, field or
 * span callback. When no '}' follows before the next '{' or the end of input, the tokens are
 * pushed back and the '{' is reported as literal text. A second read reports nothing because the
 * lexer position is never reset.
 */
package de.dorrevia.mtext.tonic.multilingual;

import java.util.ArrayDeque;
import java.util.Deque;

class SimpleMarkupReader {
    private final String mText;
    private final Lexer mLexer;

    SimpleMarkupReader(String text) {
        mText = text;
        mLexer = new Lexer();
    }

    void read(SimpleMarkupHandler handler) {
        readRoot(handler);
    }

    private void readRoot(SimpleMarkupHandler handler) {
        Token next;
        // Each pass consumes at least one token, because readText(true) always takes the first
        // token, so the loop ends once the lexer is exhausted.
        while ((next = mLexer.peekToken()) != null) {
            switch (next.getType()) {
                case TEXT:
                case CLOSING_BRACKET:
                    handler.onText(readText(true));
                    break;

                case OPENING_BRACKET:
                    boolean blockRead = tryBlock(handler);
                    if (!blockRead) {
                        // For "{a {b}", the first '{' fails because another '{' comes before a
                        // '}'; readText then reports "{a " as text and stops at the second '{',
                        // which parses as span "b".
                        handler.onText(readText(true));
                    }
                    break;

                default:
                    throw new AssertionError("Unknown token type: " + next.getType());
            }
        }
    }

    private boolean tryBlock(SimpleMarkupHandler handler) {
        if (mLexer.peekToken() != null && mLexer.peekToken().getType() != TokenType.OPENING_BRACKET) {
            throw new IllegalStateException();
        }

        String descriptor = readBlockDescriptor();
        if (descriptor == null) return false;

        // The descriptor is already trimmed, so "{}" and "{ }" both report data with an empty
        // expression.
        if (descriptor.isEmpty() || descriptor.startsWith("$")) {
            handler.onData(descriptor);
            return true;
        }

        if (descriptor.startsWith("#")) {
            // Limit 2 keeps any later colons in the name: "{#note:n1}" gives type "note" and name
            // "n1", "{#a:b:c}" gives name "b:c", and "{#page}" gives the name "".
            String[] split = descriptor.substring(1).split(":", 2);
            String type;
            String name;
            if (split.length == 1) {
                type = split[0];
                name = "";
            } else {
                type = split[0];
                name = split[1];
            }
            handler.onRef(type, name);
            return true;
        } else if (descriptor.startsWith("&")) {
            handler.onMarkerStartEnd(descriptor.substring(1));
            return true;
        } else if (descriptor.startsWith("@@")) {
            handler.onPartEnd();
            return true;
        } if (descriptor.startsWith("@")) {
            handler.onPartStart(descriptor.substring(1));
            return true;
        } else if (descriptor.startsWith(":")) {
            String[] split = descriptor.substring(1).split(":", 2);
            // "{:button:ok}" gives style "button" and name "ok"; "{:image}" passes null as the
            // name, unlike a ref, which gets "".
            handler.onFieldStartEnd(split[0], split.length > 1 ? split[1] : null);
            return true;
        } else {
            // Any other descriptor is reported as a span start or end; the handler has to tell
            // which it is.
            handler.onSpanStartEnd(descriptor);
            return true;
        }
    }

    /**
     * Returns the trimmed text between a '{' and the next '}' and consumes those tokens; returns
     * null and restores the lexer if another '{' or the end of input comes first.
     */
    private String readBlockDescriptor() {
        if (mLexer.peekToken() == null) return null;

        if (mLexer.peekToken() != null && mLexer.peekToken().getType() != TokenType.OPENING_BRACKET) {
            throw new IllegalStateException();
        }

        // Every token taken, the opening bracket included, is kept in read order so the lot can be
        // pushed back on failure.
        Deque<Token> tokensRead = new ArrayDeque<>(4);

        tokensRead.add(mLexer.readToken());
        StringBuilder text = new StringBuilder();
        Token next;
        while ((next = mLexer.readToken()) != null) {
            tokensRead.add(next);
            switch (next.getType()) {
                case TEXT: {
                    text.append(next.getString());
                    break;
                }

                case OPENING_BRACKET: {
                    mLexer.unreadTokens(tokensRead);
                    return null;
                }

                case CLOSING_BRACKET: {
                    return text.toString().trim();
                }

                default:
                    throw new AssertionError("Unknown token type: " + next.getType());
            }
        }

        mLexer.unreadTokens(tokensRead);
        return null;
    }

    /**
     * With force set, the first token is taken as text whatever its type, which is how an
     * unmatched '{' becomes literal. After that, text and '}' tokens are joined until a '{'
     * (pushed back) or the end of input.
     */
    private String readText(boolean force) {
        StringBuilder text = new StringBuilder();
        Token next;

        while ((next = mLexer.readToken()) != null) {
            if (force) {
                force = false;
                text.append(next.getString());
                continue;
            }

            switch (next.getType()) {
                case TEXT:
                case CLOSING_BRACKET: {
                    text.append(next.getString());
                    break;
                }

                case OPENING_BRACKET: {
                    mLexer.unreadToken(next);
                    return text.toString();
                }

                default:
                    throw new AssertionError("Unknown token type: " + next.getType());
            }
        }

        return text.toString();
    }

    private enum TokenType {
        TEXT,
        OPENING_BRACKET,
        CLOSING_BRACKET
    }

    private static class Token {
        private final TokenType mTokenType;
        private final String mString;

        public Token(TokenType tokenType, String string) {
            mTokenType = tokenType;
            mString = string;
        }

        public TokenType getType() {
            return mTokenType;
        }

        public String getString() {
            return mString;
        }

        @Override
        public String toString() {
            return String.format("Token{mTokenType=%s, mString='%s'}", mTokenType, mString);
        }
    }

    private class Lexer {
        // position of the next character to be read from mText
        private int mIndex = 0;
        /**
         * Scratch buffer for the token being built, cleared at the start of each nextToken.
         */
        private final StringBuilder mStringBuffer = new StringBuilder(16);

        // buffer for tokens, which were get, but unread
        private final Deque<Token> mTokenBuffer = new ArrayDeque<>(1);

        /**
         * Reads a token and pushes it back, so the next readToken returns the same token.
         */
        Token peekToken() {
            if (!mTokenBuffer.isEmpty()) {
                return mTokenBuffer.peek();
            }
            Token token = nextToken();
            if (token != null) {
                unreadToken(token);
            }
            return token;
        }

        Token readToken() {
            if (mTokenBuffer.isEmpty())
                return nextToken();
            return mTokenBuffer.pop();
        }

        void unreadToken(Token token) {
            mTokenBuffer.push(token);
        }

        void unreadTokens(Deque<Token> tokenStack) {
            while (!tokenStack.isEmpty()) {
                // Taking from the end and pushing leaves the first element on top: for [a, b, c]
                // it pushes c, b, a, so a is read first again.
                mTokenBuffer.push(tokenStack.pollLast());
            }
        }

        /**
         * Collects text until an unescaped bracket, which ends the text token without being
         * consumed; the bracket then comes back as its own one-character token on the next call.
         */
        private Token nextToken() {
            mStringBuffer.setLength(0);
            if (mIndex >= mText.length()) return null;

            boolean escape = false;
            while (true) {
                if (mIndex >= mText.length()) {
                    if (mStringBuffer.length() > 0) {
                        // A pending backslash after other text is kept, so "ab\" yields TEXT
                        // "ab\".
                        if (escape) mStringBuffer.append('\\');
                        return new Token(TokenType.TEXT, mStringBuffer.toString());
                    }
                    return null;
                }

                char c = mText.charAt(mIndex);

                switch (c) {
                    case '\\': {
                        // An escaped escape-character appends the escape character and
                        // handles the next one as escaped ordinary character.
                        if (escape)
                            mStringBuffer.append(c);
                        // Two backslashes give one literal backslash and clear the escape, so in
                        // "\\{" the '{' stays a real bracket: TEXT "\" comes first, then
                        // OPENING_BRACKET.
                        escape = !escape;
                        ++mIndex;
                        continue;
                    }

                    case '{':
                    case '}': {
                        if (escape) {
                            // escape and append any brackets,
                            // which is all one can escape
                            escape = false;
                            ++mIndex;
                            mStringBuffer.append(c);
                            continue;
                        }

                        if (mStringBuffer.length() > 0) {
                            return new Token(TokenType.TEXT, mStringBuffer.toString());
                        }
                        ++mIndex;
                        TokenType tokenType = (c == '{') ? TokenType.OPENING_BRACKET : TokenType.CLOSING_BRACKET;
                        return new Token(tokenType, "" + c);
                    }

                    default: {
                        if (escape) {
                            // The escape applies only to brackets, so "\n" stays as the two
                            // characters backslash and n.
                            escape = false;
                            // disarm escape character if no bracket was escaped
                            mStringBuffer.append('\\');
                        }
                        ++mIndex;
                        mStringBuffer.append(c);
                    }
                }
            }
        }
    }
}
