package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.IPropertyChangingListener;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Desc for a paragraph style within a document. The built-in roots "DEFAULT" and "NONE" have no
 * syntax element of their own and are described by their name alone.
 */
public class StyleDesc extends SyntaxElementDesc implements IAdaptable, IPropertyChangingListener
{
    /** Name of a root style without syntax element, otherwise null. */
    private final String mRootName;

    public StyleDesc(DocumentName docName, StyleDesc parentDesc, AtomStyleSyntax atomStyleSyntax)
    {
        super(docName, parentDesc, atomStyleSyntax);
        mRootName = null;
    }

    /**
     * Creates the desc of a root style that is defined by no document, e.g. "DEFAULT".
     */
    public StyleDesc(String rootName)
    {
        super(null, null, null);
        mRootName = rootName;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.syntax.SyntaxElementDesc#getName()
     */
    @Override
    public String getName()
    {
        if (mAtomMTextSyntax != null)
            return ((AtomStyleSyntax)mAtomMTextSyntax).getName();
        return mRootName == null ? "" : mRootName;
    }

    /**
     * Matches a style with the same name in the same document.
     */
    @Override
    public boolean match(ISyntaxElement elem)
    {
        if (elem instanceof AtomStyleSyntax
            && getName().equals(((AtomStyleSyntax)elem).getName())
            && elem.getRoot() instanceof MTextDocumentSyntax
            && mDocName != null
            && mDocName.equals(((MTextDocumentSyntax)elem.getRoot()).getDocumentName()))
        {
            return true;
        }
        return false;
    }

    /**
     * Root styles differ by their names.
     */
    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + getName().hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj) && getName().equals(((StyleDesc)obj).getName());
    }
}
