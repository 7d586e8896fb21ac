package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Repräsentiert ein WHILE-Kommando inklusive des ENDWHILE-Kommandos.
 */
public class WhileSyntax extends AbstractLoopSyntax {

    private AtomWhileSyntax mLoopSyntax;

    /**
     * Erzeugt das WhileSyntax-Objekt.
     *
     * @param parent Parent des WhileSyntax-Objekts
     * @param snippet Ursprungs-Snippet, das die WHILE-Instruktion enhtielt
     * @param loopSyntax Syntaxelement fuer die WHILE-Instruktion
     */
    public WhileSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomWhileSyntax loopSyntax) {
        super(parent, snippet);
        // After the base setup, the snippet of the WHILE instruction is taken over by this
        // element.
        transferSnippet(loopSyntax);
    }

    /**
     * Erzeugt das WhileSyntax-Objekt.
     *
     * @param parent Parent des WhileSyntax-Objekts
     * @param sourceCode Ursprungs-Snippet, das die WHILE-Instruktion enhtielt
     * @param loopSyntax Syntaxelement fuer die WHILE-Instruktion
     */
    public WhileSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomWhileSyntax loopSyntax) {
        super(parent, sourceCode);
        transferSnippet(loopSyntax);
    }

    /**
     * Uebernimmt die WHILE-Instruktion als Syntaxelement von diesem Loop-Syntaxelement.
     *
     * @param command neu hinzugefuegtes Childelement
     */
    @Override
    public void childAdded(ISyntaxElement command) {
        super.childAdded(command);

        // Only one AtomWhileSyntax is kept. A newly added one replaces the previous one, which is
        // removed with destroy set to true.
        if (command instanceof AtomWhileSyntax) {

            if (mLoopSyntax != null) {
                remove(mLoopSyntax, true);
            }

            // The field is assigned after the removal, so it ends up on the new element even if
            // the removal runs childRemoved and clears it.
            mLoopSyntax = (AtomWhileSyntax) command;
        }
    }

    /**
     * Trennt die WHILE-Instruktion von diesem Syntaxelement.
     *
     * @param command aus diesem Objekt entfernte Instruktion
     */
    @Override
    protected void childRemoved(ISyntaxElement command) {
        super.childRemoved(command);

        if (command instanceof AtomWhileSyntax) {
            // Removing any AtomWhileSyntax clears the field, even one that is not the current
            // element.
            mLoopSyntax = null;
        }
    }
}
