package de.dorrevia.mtext.util.dom;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * A special XPath evaluator with additional XPAth capabilities.
 * <p>
 * Current support the function current(). The function and the path
 * following it are replaced by the quoted string value of that path,
 * evaluated relative to the base node. Example:
 * //group[@name=current()/@name] selects the groups whose name equals
 * the name of the base node.
 * </p>
 */
public class UniversalXPathEvaluator extends DefaultXPathEvaluator
    {
    private static final String CURRENT_FUNCTION = "current()";
    private static final String OPEN_BRACKET = "(";
    private static final String OPEN_SQUARE_BRACKET = "[";
    private static final String CLOSE_BRACKET = ")";
    private static final String CLOSE_SQUARE_BRACKET = "]";

    /**
     * Maps each closing bracket to its opening bracket. Only round and square brackets are
     * tracked.
     */
    private static final Map<String, String> closeOpenElementMap = new HashMap<String, String>();
    private static final Set<String> monitoredElements = new HashSet<String>();
    static
        {
        monitoredElements.add(OPEN_BRACKET);
        closeOpenElementMap.put(CLOSE_BRACKET, OPEN_BRACKET);
        monitoredElements.add(OPEN_SQUARE_BRACKET);
        closeOpenElementMap.put(CLOSE_SQUARE_BRACKET, OPEN_SQUARE_BRACKET);
        }

    /**
     * @param xpathExpression
     *            String
     * @param startIndex
     *            int the first index which will parse
     * @return the index of the end of the current function;
     *         -1 if no end was found
     */
    protected int indexOfCurrentEnd(String xpathExpression, int startIndex)
        {
        // At nesting level zero, the path ends at the first closing bracket, space, "!=", "==",
        // "<" or ">". A single "=" does not end it. Brackets opened inside the path must close
        // first. Example: in "//g[@n=current()/@n]", scanning after current() stops at the final
        // "]". Returns -1 when the path runs to the end.
        Stack<String> elementStack = new Stack<String>();
        int sizei = xpathExpression.length();
        for(int i = startIndex; i < sizei; i++)
            {
            char c = xpathExpression.charAt(i);
            String s = String.valueOf(c);
            if(monitoredElements.contains(s))
                {
                elementStack.push(s);
                }
            else
                {
                if(elementStack.isEmpty())
                    {
                    if(closeOpenElementMap.containsKey(s)
                            || " ".equals(s)
                            || xpathExpression.startsWith("!=", i)
                            || xpathExpression.startsWith("==", i)
                            || s.equals("<")
                            || s.equals(">"))
                        {
                        return i;
                        }
                    }
                else
                    {
                    // A closing bracket that does not match the innermost open one is ignored.
                    if(closeOpenElementMap.containsKey(s))
                        {
                        String peek = elementStack.peek();
                        if(peek.equals(closeOpenElementMap.get(s)))
                            {
                            elementStack.pop();
                            }
                        }
                    }
                }
            }
        return -1;
        }

    /**
     * Evaluates an XPath expression and returns a result.
     *
     * @param expression
     *            an XPath expression.
     * @param baseNode
     *            specifies where the XPath processor should begin
     *            to evaluate the expression.
     * @param returnType -
     *            The desired return type for the result of XPath evaluation.
     * @return The result of evaluating an XPath expression as an Object of type returnType.
     */
    @Override
    public Object evaluateXPath(String expression, Node baseNode, QName returnType)
        {
        int startOfCurrent = expression.indexOf(CURRENT_FUNCTION);
        // Expressions without current() go straight to the standard evaluator.
        if(startOfCurrent == -1)
            return super.evaluateXPath(expression, baseNode, returnType);

        String newExpression = expression;

        while(startOfCurrent >= 0)
            {
            int startOfCurrentBody = startOfCurrent + CURRENT_FUNCTION.length();
            int endOfCurrent = indexOfCurrentEnd(newExpression, startOfCurrentBody);
            String currentBodyExpression;
            if(endOfCurrent == -1)
                currentBodyExpression = newExpression.substring(startOfCurrentBody);
            else
                currentBodyExpression = newExpression.substring(startOfCurrentBody, endOfCurrent);

            // A leading slash gets a dot, so the path is evaluated relative to the base node
            // instead of the document root. Example: "/@name" becomes "./@name".
            String currentExpression = (currentBodyExpression.startsWith("/") ? "." : "")
                    + currentBodyExpression;
            String currentValue = evaluateXPathAsString(currentExpression, baseNode);
            // The evaluated value replaces current() and its path as an XPath string
            // literal.
            newExpression = StringUtilities
                .replaceSubstring(newExpression, toXPathLiteral(currentValue), startOfCurrent,
                    endOfCurrent);

            // The search resumes just after the start of the replaced text, so occurrences are
            // handled left to right.
            startOfCurrent = newExpression.indexOf(CURRENT_FUNCTION, startOfCurrent + 1);
            }

        // The rewritten expression goes through this method again. With no current() left, it
        // reaches the standard evaluator.
        return evaluateXPath(newExpression, baseNode, returnType);
        }

    private static String toXPathLiteral(String value)
        {
        if(value.indexOf('\'') == -1)
            return "'" + value + "'";
        if(value.indexOf('"') == -1)
            return "\"" + value + "\"";
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
        }
    }
