package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

/**
 * Content proposal provider factory for the document boundary path of the data splitting editor.
 */
public class DataSplittingDocumentBoundaryPathContentProposalProviderFactory implements IContentProposalProviderFactory
{
    private String[] mStaticKeywords;

    /**
     * Constructor.
     */
    public DataSplittingDocumentBoundaryPathContentProposalProviderFactory()
    {
        // Passing null means proposals contain only model paths, no keywords.
        this(null);
    }

    /**
     * Constructor.
     * 
     * @param staticKeywords static keywords for autocompletion
     */
    public DataSplittingDocumentBoundaryPathContentProposalProviderFactory(String[] staticKeywords)
    {
        mStaticKeywords = staticKeywords;
    }

    /**
     * @see de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory#createContentProposalProvider(boolean)
     */
    public AbstractContentProposalProvider createContentProposalProvider(boolean filterProposals)
    {
        // Each call returns a new provider sharing this factory's keyword array. It still needs
        // connect before use.
        return new DataSplittingDocumentBoundaryPathContentProposalProvider(filterProposals,
                        mStaticKeywords);
    }

    /**
     * @return characeters which activate auto completion
     */
    public char[] getAutoActivationCharacters()
    {
        // Typing any of these characters opens the proposal popup.
        return new char[] { '.', '/', '@' };
    }
}
