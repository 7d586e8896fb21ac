/*
 * Describes one layout inside a named document: the name is read from the wrapped layout atom, and
 * match accepts an element only if it is a layout atom with that name whose root is a document
 * with the same document name.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.IPropertyChangingListener;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Desc for a layout within a document
 */
public class LayoutDesc extends SyntaxElementDesc implements IAdaptable, IPropertyChangingListener
{
    public LayoutDesc(DocumentName docName, LayoutDesc parentDesc, AtomLayoutSyntax atomLayoutSyntax)
    {
        super(docName,parentDesc,atomLayoutSyntax);
    }
    
    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc#getName()
     */
    @Override
    public String getName()
    {
        // Without a wrapped atom the name is empty instead of null, so match can call equals on it
        // without a null check.
        return mAtomMTextSyntax == null ? "" : ((AtomLayoutSyntax)mAtomMTextSyntax).getName();
    }
    
    /*
     * (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc#match(de.dorrevia.mtext.util.source.ISyntaxElement)
     */
    @Override
    public boolean match(ISyntaxElement elem)
    {
        // The root type is tested before it is cast, so an element outside a document fails the
        // match instead of throwing, even when its layout name matches.
        if (elem instanceof AtomLayoutSyntax
            && getName().equals(((AtomLayoutSyntax)elem).getName())
            && elem.getRoot() instanceof MTextDocumentSyntax
            && mDocName.equals(((MTextDocumentSyntax)elem.getRoot()).getDocumentName()))
        {
            return true;
        }
        return false;
    }
}
