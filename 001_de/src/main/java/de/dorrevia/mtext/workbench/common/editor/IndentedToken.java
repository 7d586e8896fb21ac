/*
 * Wraps a JFace Token and adds an indent. Every IToken method delegates to the wrapped token,
 * including setData, which changes the wrapped token itself.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class IndentedToken implements IToken
{
    private final Token mToken;
    private final int mIndent;

    public IndentedToken(Token token, int indent)
    {
        this.mToken = token;
        this.mIndent = indent;
    }

    public Object getData()
    {
        return mToken.getData();
    }

    public boolean isEOF()
    {
        return mToken.isEOF();
    }

    public boolean isOther()
    {
        return mToken.isOther();
    }

    public boolean isUndefined()
    {
        return mToken.isUndefined();
    }

    public boolean isWhitespace()
    {
        return mToken.isWhitespace();
    }

    public void setData(Object data)
    {
        mToken.setData(data);
    }

    public int getIndent()
    {
        return mIndent;
    }

    /**
     * Equal when both objects wrap equal tokens and carry the same indent.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof IndentedToken && mToken.equals(((IndentedToken)obj).mToken))
        {
            if (this.mIndent == ((IndentedToken)obj).getIndent())
                return true;
            else                
                return false;
        }
        else
            return false;
    }

    /**
     * Hashes only the indent: indent 2 gives 31 + 2 = 33. Tokens with equal indents share a hash,
     * which stays consistent with equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + mIndent;
        return result;
    }
}
