/*
 * Arithmetic LOW command line with an extra name flag; when the flag is set, ",N" is appended to
 * the line built by the arithmetic base, so base text X becomes X,N.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class AtomLowSyntax extends AbstractArithmeticSyntax
{
    private boolean mName;

    public AtomLowSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            VariableName variableName, boolean nameFlag)
    {
        super(parent, snippet, MTextCommand.LOW, variableName);
        mName = nameFlag;
    }

    public boolean isName()
    {
        return mName;
    }

    public void setName(boolean name)
    {
        // Only a real change clears the cached text and rewrites the snippet; unlike the setter in
        // AtomLocSyntax, no property change event is fired.
        if (name != mName)
        {
            mName = name;
            modified();
            updateSnippet(true);
        }
    }

    String generateLine()
    {
        String result = super.generateLine();

        if (mName)
            result += ",N";

        return result;
    }
}
