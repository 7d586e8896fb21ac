package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/** Class represents the <code>.DSC VARDSC variable,description</code> command.
  */
public class AtomFieldDescriptionSyntax extends AbstractSetSyntax {

    // /////////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////////

    /** Constructor.
      * @param parent The parent.
      * @param snippet The snippet.
      *      This parameter can be <code>null</code>
     * @param variableName The variable name.
     *     This parameter can be <code>null</code>
     * @param description The description.
     *      This parameter can be <code>null</code>
      */
    public AtomFieldDescriptionSyntax(
            final ISyntaxElement parent,
            final ISourceSnippet snippet,
            final VariableName variableName,
            final String description)
    {
        // The description is stored as the expression of AbstractSetSyntax, so the description
        // accessors and the expression accessors share one value.
        super(parent, snippet, MTextCommand.DSC, variableName, description);
        // Lines for this element are inserted at the snippet top.
        setInsertAt(InsertionPoint.SNIPPET_TOP);
    }


    // /////////////////////////////////////////////////////////////////////////////
    // ISyntaxElement implementation
    // /////////////////////////////////////////////////////////////////////////////

    @Override
    String generateLine() {
        // The variable's MText string is followed by a comma and the raw description. For example,
        // a variable rendering as V with description text gives .DSC VARDSC V,text.
        final StringBuffer line = new StringBuffer(".DSC VARDSC ");
        line.append(getVariableName().toMTextString());
        line.append(",");
        line.append(getExpression());

        return line.toString();
    }



    // /////////////////////////////////////////////////////////////////////////////
    // Query methods
    // /////////////////////////////////////////////////////////////////////////////

    /** Fetch the variable description <code>description</code>.
     * @return The variable description.
     *      This parameter can be <code>null</code>
     */
    public String getDescription() {
        // This is an alias for the inherited expression. setDescription writes the same value.
        return getExpression();
    }

    /** Set a new value for the variable description <code>description</code>.
        * @param value New property value.
        *     This parameter can be <code>null</code>
     */
    public void setDescription(
            final String value)
    {
        setExpression(value);
    }
}
