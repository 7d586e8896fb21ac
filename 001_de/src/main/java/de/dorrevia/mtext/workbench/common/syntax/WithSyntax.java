package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Repräsentiert ein WITH-Kommando inklusive des ENDWITH-Kommandos.
 */
public class WithSyntax extends AbstractLoopSyntax {

    private AtomWithSyntax mWithSyntax;

    /**
     * Erzeugt das WithSyntax-Objekt.
     *
     * @param parent Parent des WithSyntax-Objekts
     * @param snippet Ursprungs-Snippet, das die WITH-Instruktion enhtielt
     * @param loopSyntax Syntaxelement fuer die WITH-Instruktion
     */
    public WithSyntax(ISyntaxElement parent, ISourceSnippet snippet, AtomWithSyntax loopSyntax) {
        super(parent, snippet);
        // After the base setup, the snippet of the WITH instruction is taken over by this element.
        transferSnippet(loopSyntax);
    }

    /**
     * Erzeugt das WithSyntax-Objekt.
     *
     * @param parent Parent des WithSyntax-Objekts
     * @param sourceCode Ursprungs-Snippet, das die WITH-Instruktion enhtielt
     * @param loopSyntax Syntaxelement fuer die WITH-Instruktion
     */
    public WithSyntax(ISyntaxElement parent, ISourceCode sourceCode, AtomWithSyntax loopSyntax) {
        super(parent, sourceCode);
        transferSnippet(loopSyntax);
    }

    /**
     * Setzt alle Linienobjekte auf dieses Syntaxelement, die vorher zum neu hinzugefuegten
     * Element gehoert haben.
     *
     * @param command neu hinzugefuegtes Childelement
     */
    @Override
    public void childAdded(ISyntaxElement command) {
        super.childAdded(command);

        // Only one AtomWithSyntax is kept. A newly added one replaces the previous one, which is
        // removed with destroy set to true.
        if (command instanceof AtomWithSyntax) {

            if (mWithSyntax != null) {
                remove(mWithSyntax, true);
            }

            // The field is assigned after the removal, so it ends up on the new element even if
            // the removal runs childRemoved and clears it.
            mWithSyntax = (AtomWithSyntax)command;

            // Every added WITH instruction hands its snippet over to this element, not only the
            // one passed to the constructor.
            transferSnippet(mWithSyntax);
        }
    }

    /**
     * Trennt die WithInstruktion von diesem Syntaxelement.
     *
     * @param command aus diesem Objekt entfernte Instruktion
     */
    @Override
    protected void childRemoved(ISyntaxElement command) {
        super.childRemoved(command);

        if (command instanceof AtomWithSyntax) {
            // Removing any AtomWithSyntax clears the field, so getWithSyntax then returns null
            // until a new one is added.
            mWithSyntax = null;
        }
    }

    /**
     * Liefert das {@link AtomWithSyntax}-Objekt, dass die eigentliche Datenzuordnung der WITH-Instruktion enthält.
     *
     * @return AtomWithSyntax-Objekt, das die WITH-Instruktion enthält
     */
    public AtomWithSyntax getWithSyntax() {
        return mWithSyntax;
    }
}
