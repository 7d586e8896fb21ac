/*
 * Builds auto-completion proposals for the document boundary path of the splitting editor. The
 * static keywords come first. Then a depth-first walk of the adapter's source model adds the path
 * of each node below the node whose path equals the splitting model's document boundary rule,
 * relative to that node. connect must be called before createProposalList, because the list is
 * built from the connected adapter's splitting model and source model.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.mtext.workbench.common.util.tree.IVisitor;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Content proposal provider for the document boundary path of the data splitting editor.
 */
public class DataSplittingDocumentBoundaryPathContentProposalProvider extends AbstractContentProposalProvider
{
    /**
     * Offered unchanged ahead of any tree paths; null means no keywords at all.
     */
    private String[] mStaticKeywords;

    // adapter to the splitting editor
    private ISplittingEditorDataAdapter mSplittingEditorDataAdapter;

    /**
     * Constructor.
     * 
     * @param filterProposals true if proposals should be filtered
     * @param staticKeywords static keywords for autocompletion
     */
    public DataSplittingDocumentBoundaryPathContentProposalProvider(boolean filterProposals, String[] staticKeywords)
    {
        super(filterProposals);

        this.mStaticKeywords = staticKeywords;
    }

    protected List<IContentProposal> createProposalList()
    {
        List<IContentProposal> result = new ArrayList<IContentProposal>();
        if (mStaticKeywords != null)
        {
            int sizei = mStaticKeywords.length;
            for (int i = 0; i < sizei; i++)
            {
                IContentProposal contentProposal = createContentProposal((String)mStaticKeywords[i]);
                result.add(contentProposal);
            }
        }
        
        // Compared with each node's absolute path to find the boundary node; if it matches no
        // path, no tree proposals are added.
        String documentBoundaryRule = mSplittingEditorDataAdapter.getSplittingModel().getDocumentBoundaryRule();

        SourceModelNode sourceModel = mSplittingEditorDataAdapter.getSourceModel();
        IVisitor<SourceModelNode> visitor = new IVisitor<SourceModelNode>()
        {
            private SourceModelNode mDocumentBoundaryNode;

            // The field keeps the last node that matched, so it stays set for all nodes visited
            // after it. If several nodes match, each later match replaces the earlier one.
            public void visit(SourceModelNode sourceNode)
            {
                String sourceNodePath = sourceNode.getPath();
                if (sourceNodePath.equals(documentBoundaryRule))
                    mDocumentBoundaryNode = sourceNode;

                // Depth-first order visits a node before its descendants, so nodes reached before
                // the match add nothing. The boundary's children come after it and get paths
                // relative to it.
                if (mDocumentBoundaryNode != null)
                {
                    boolean isChildOf = sourceNode.isChildOf(mDocumentBoundaryNode);
                    if (isChildOf)
                    {
                        String path = sourceNode.getPath(mDocumentBoundaryNode);
                        IContentProposal contentProposal = createContentProposal(path);
                        result.add(contentProposal);
                    }
                }
            }
        };
        // Descends through each node's own children list, so the whole source model is walked from
        // its root.
        ITreeContentWalkStrategy<SourceModelNode, SourceModelNode> treeContentWalkStrategy =
            new ITreeContentWalkStrategy<SourceModelNode, SourceModelNode>()
            {
                public List<SourceModelNode> getChildren(SourceModelNode node)
                {
                    return node.getChildren();
                }
            };
        TreeTraversal.depthFirst(sourceModel, visitor, treeContentWalkStrategy);

        return result;
    }

    public void connect(ISplittingEditorDataAdapter splittingEditorDataAdapter)
    {
        this.mSplittingEditorDataAdapter = splittingEditorDataAdapter;
    }

    /**
     * The cursor goes to the end of the inserted path, the label shows the path itself, and no
     * description is shown.
     */
    private IContentProposal createContentProposal(final String path)
    {
        IContentProposal result = new IContentProposal()
        {
            public String getContent()
            {
                return path;
            }

            public int getCursorPosition()
            {
                return getContent().length();
            }

            public String getLabel()
            {
                return getContent();
            }

            public String getDescription()
            {
                return null;
            }
        };
        return result;
    }
}
