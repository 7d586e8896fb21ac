/*
 * Scans an expression string for "$"-prefixed dotted paths, creating one ExpressionInfo per path
 * through the given factory. Each info receives its path segments and a rebuilt "$a.b" text. A
 * segment that is a known function name directly followed by "(" is left out of both. Infos are
 * returned in the order their paths appear.
 */
package de.dorrevia.mtext.tonic.expression;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParser
{
    /**
     * Lowercase names; matching in isFunction lowercases the segment first, so "Count(" also
     * matches.
     */
    private static List<String> FUNCTIONS = new ArrayList<>();
    static
    {
        FUNCTIONS.add("name");
        FUNCTIONS.add("instancecount");
        FUNCTIONS.add("instance");
        FUNCTIONS.add("ismultiple");
        FUNCTIONS.add("count");
        FUNCTIONS.add("get");
        FUNCTIONS.add("parent");
        FUNCTIONS.add("occurencecount");
        FUNCTIONS.add("occurence");
        FUNCTIONS.add("createlist");
        FUNCTIONS.add("valueof");
        FUNCTIONS.add("tostring");
    }

    /**
     * Works one character at a time as a small state machine. Outside a path, only "$" matters.
     * Inside a path, letters, digits and "_" build the current segment, "." closes a segment, and
     * any other character closes the whole path. Example "$a.b + 1": "a" is added at the dot, "b"
     * at the space, and the expression becomes "$a.b". A path cut off by the end of the string
     * right after "$" or a "." is never added to the result.
     */
    public List<ExpressionInfo> parse(String expression,
        ExpressionInfoFactories.AbstractExpressionInfoFactory factory)
    {
        List<ExpressionInfo> expressionInfoList = new ArrayList<>();
        ExpressionInfo expressionInfo = null;
        boolean partInfoParsingInProgress = false;
        String pathPart = "";
        String expressionResult = "";
        int len = expression.length();
        for (int i = 0; i < len; i++)
        {
            char character = expression.charAt(i);
            if (partInfoParsingInProgress)
            {
                // If the factory returned null, the flag stays set and every remaining character
                // is skipped.
                if (expressionInfo != null)
                {
                    if (character == '.')
                    {
                        expressionInfo.getPathList().add(pathPart);
                        // A dot is placed between segments only after the first one, so the result
                        // never starts with a dot.
                        expressionResult += expressionResult.isEmpty() ? "" : character;
                        expressionResult += pathPart;
                        pathPart = "";
                    }
                    else
                    {
                        // The last character of the string is excluded here so that the else
                        // branch can still close the path.
                        if ((Character.isLetterOrDigit(character) || character == '_')
                            && i + 1 != len)
                        {
                            pathPart += character;
                        }
                        else
                        {
                            // At the end of the string, a final letter, digit or underscore still
                            // belongs to the segment before the path is closed.
                            if (i + 1 == len
                                && (Character.isLetterOrDigit(character) || character == '_'))
                            {
                                pathPart += character;
                            }
                            // Example "$x.count(": at "(" the segment "count" is a function, so
                            // only "x" is kept and the expression is "$x".
                            if (!isFunction(pathPart, character))
                            {
                                expressionInfo.getPathList().add(pathPart);
                                expressionResult += expressionResult.isEmpty() ? ""
                                    : String.valueOf('.');
                                expressionResult += pathPart;
                            }
                            // The "$" is prepended only once the path is complete, which is why
                            // the segment joins above work without it.
                            expressionResult = '$' + expressionResult;
                            expressionInfo.setExpression(expressionResult);
                            expressionInfoList.add(expressionInfo);
                            pathPart = "";
                            // The closing character is consumed, so a "$" that directly ends a
                            // path does not start a new one.
                            partInfoParsingInProgress = false;
                        }
                    }
                }
            }
            else
            {
                if (character == '$')
                {
                    expressionInfo = factory.createExpressionInfo();
                    partInfoParsingInProgress = true;
                    expressionResult = "";
                }
            }
        }
        return expressionInfoList;
    }

    /**
     * True only when the lowercased segment is in FUNCTIONS and the character that ended it is
     * "(".
     */
    private boolean isFunction(String pathPart, char actualCharacter)
    {
        boolean result = false;
        if (FUNCTIONS.contains(pathPart.toLowerCase()) && actualCharacter == '(')
        {
            result = true;
        }
        return result;
    }

}
