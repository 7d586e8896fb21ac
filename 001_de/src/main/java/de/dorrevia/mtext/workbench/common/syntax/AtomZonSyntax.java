/*
 * Models a .ZON command. It takes the variable and expression from AbstractSetSyntax and adds a
 * length that is kept as raw text. The line is built as the operation code, a space, then
 * variable, expression and length separated by commas. getLengthValue parses the length on demand,
 * and the int overload of setLength converts to text first.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Diese Klasse hantiert mit dem <i>.ZON</i> Befehl.
 */
public class AtomZonSyntax
    extends AbstractSetSyntax
{
    private String mLength;

    public AtomZonSyntax(ISyntaxElement parent, ISourceSnippet snippet, VariableName variableName, String expression, String length)
    {
        super(parent, snippet, MTextCommand.ZON, variableName, expression);

        mLength = length;
    }

    /** @see de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax#generateLine() */
    String generateLine()
    {
        // Unlike the other atoms here, there is no isEmpty() check. With variable V, expression A
        // and length 10, the result is the opcode text followed by " V,A,10".
        StringBuffer line = new StringBuffer(getOperationCode().toString());
        line.append(" ");
        line.append(getVariableName().toMTextString());
        line.append(",");
        line.append(getExpression());
        line.append(",");
        line.append(mLength);

        return line.toString();
    }

    /**
     * Versucht, den Eintrag in einen ganzzahligen Wert umzuwandeln. Falls das Scheitert, wird null
     * zurueck gegeben.
     */
    public Integer getLengthValue()
    {
        Integer result;
        try
        {
            // Integer.decode also accepts "0x" or "#" hex and leading-zero octal, so "0x10" gives
            // 16 and "010" gives 8. Non-numeric text such as "abc" ends in the catch and yields
            // null.
            result = Integer.decode(mLength);
        }
        catch (NumberFormatException e)
        {
            result = null;
        }
        return result;
    }

    public void setLength(String value)
    {
        // Only a differing value is stored, and a change triggers just updateSnippet(true). A null
        // argument replaces a non-null length, because equals(null) is false.
        if (mLength == null || !mLength.equals(value))
        {
            mLength = value;
            updateSnippet(true);
        }
    }

    public void setLength(int value)
    {
        // Integer.toString writes decimal, so setLength(16) stores "16".
        setLength(Integer.toString(value));
    }

    public String getLength()
    {
        return mLength;
    }
}
