package de.dorrevia.mtext.workbench.datamapping.editors.contentassist;

import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.workbench.datamapping.editors.contentassist.ContentProposal.ContentProposalType;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Content proposal provider of data mapping plugin
 */
public class ContentProposalProvider implements IContentProposalProvider {

    /**
     * Use parameter completion
     */
    public static int PARAMTERS = 1;

    /**
     * Use source attribute completion
     */
    public static int SOURCE_ATTRIBUTES = 2;

    /**
     * Use source element completion
     */
    public static int SOURCE_ELEMENTS = 4;

    /**
     * Create completion proposal only for source elements and attributes that does not have children
     */
    public static int ONLY_NODES_WITH_VALUE = 8;

    /**
     * If this flag is used the self node of the underlying model will be used too.
     */
    public static int SELF_NODE = 16;

    /**
     * The source model
     */
    private SourceModelNode mSourceModelNode;

    /**
     * The data mapping model (if available)
     */
    private DataMappingModel mDataMappingModel;

    /**
     * Flag that specifies wether the content proposals will be filtered (based on the current text) or not
     */
    private boolean mFilterProposals = true;

    /**
     * Input object flags
     * @see #PARAMTERS
     * @see #SOURCE_ATTRIBUTES
     * @see #SOURCE_ELEMENTS
     */
    private int mContentProposalTypes;

    /**
     * Constructor
     * @param filterProposals Flag that specifies wether the content proposals will be filtered (based on the current text) or not
     * @param contentProposalTypes Combination of the proposal type flags of this class
     */
    public ContentProposalProvider(boolean filterProposals, int contentProposalTypes) {
        // contentProposalTypes is a bitwise OR of the flag constants, e.g. PARAMTERS |
        // SOURCE_ELEMENTS = 5.
        mFilterProposals = filterProposals;
        mContentProposalTypes = contentProposalTypes;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.fieldassist.IContentProposalProvider#getProposals(java.lang.String, int)
     */
    public IContentProposal[] getProposals(String contents, int position) {
        //get all proposals
        List<IContentProposal> proposalList = getProposals();

        //filter all matching elements if filter == true
        List<IContentProposal> result;
        // Keeps proposals whose content starts with the whole field text (case sensitive), e.g.
        // "$cu" keeps "$customer". An empty field matches everything, and text ending in a space
        // keeps every proposal.
        if (mFilterProposals) {
            result = new ArrayList<IContentProposal>(proposalList.size());
            for (Iterator<IContentProposal> iterator = proposalList.iterator(); iterator.hasNext();) {
                // The cast holds because every entry is created by createContentProposal.
                ContentProposal contentProposal = (ContentProposal) iterator.next();
                String content = contentProposal.getContent();
                if (content.startsWith(contents) || contents.endsWith(" ")) {
                    result.add(contentProposal);
                }
            }
        } else {
            result = proposalList;
        }
        return result.toArray(new IContentProposal[result.size()]);
    }

    /**
     * Get the proposals for the model specified within the constructor
     * @return The list of all proposals (as IContentProposal interface)
     */
    private List<IContentProposal> getProposals() {
        // Rebuilt on every request, so a new connect() shows up next time. Order: parameters, then
        // the root if SELF_NODE is set, then the model nodes.
        List<IContentProposal> proposalList = new ArrayList<IContentProposal>();
        addParameters(proposalList);
        addModelObjects(proposalList);
        return proposalList;
    }

    /**
     * Connect content assist to new source model and message format model (when query or parameter node is being selected)
     * @param sourceModelNode The root source model node of the mtext message format
     * @param dataMappingModel The data mapping model or null if none
     */
    public void connect(SourceModelNode sourceModelNode, DataMappingModel dataMappingModel) {
        // Must be called before proposals are requested, since mSourceModelNode is read without a
        // null check. A null dataMappingModel only drops the parameter proposals.
        mSourceModelNode = sourceModelNode;
        mDataMappingModel = dataMappingModel;
    }

    /**
     * Add parameters to proposal list
     * @param output The output proposal list
     */
    private void addParameters(List<IContentProposal> output) {
        // Parameters need both a data mapping model and the PARAMTERS flag.
        if (mDataMappingModel == null || (mContentProposalTypes & PARAMTERS) == 0) {
            return;
        }
        List<String> paramNames = mDataMappingModel.getParamNames();
        for (String paramName : paramNames) {
            // The "$" prefix marks a parameter, e.g. param "id" becomes "$id".
            String parameterContent = "$" + paramName;
            IContentProposal contentProposal = createContentProposal(parameterContent, ContentProposalType.PARAMETER);
            output.add(contentProposal);
        }
    }

    /**
     * Add all source model element child nodes and their attributes to proposal list
     * @param output The output proposal list
     */
    private void addModelObjects(List<IContentProposal> output) {
        // With SELF_NODE the root is proposed too, with its path taken relative to itself.
        if ((mContentProposalTypes & SELF_NODE) != 0) {
            //add node self
            addModelObject(output, mSourceModelNode);
        }

        //handle node's child elements and attributes
        addModelChildren(output, mSourceModelNode);
    }

    /**
     * Recursively add all model children to output (model) elements: first the children of the node, then their descendants.
     * @param output The output proposal list
     * @param node The node to be appended
     */
    private void addModelChildren(List<IContentProposal> output, SourceModelNode node) {
        List<SourceModelNode> children = node.getChildren();

        //add all children
        for (SourceModelNode child : children) {
            addModelObject(output, child);
        }

        //go to next level
        for (SourceModelNode child : children) {
            // Each level's nodes come before their descendants, subtree by subtree. For root
            // children A, B, where A has A1 and A1 has A1a, and B has B1, the order is A, B, A1,
            // A1a, B1.
            addModelChildren(output, child);
        }
    }

    /**
     * Add single model object to the output model
     * @param output The output model
     * @param child The child object
     */
    private void addModelObject(List<IContentProposal> output, SourceModelNode child) {
        //proposals for attributes and elements that have text only
        if ((mContentProposalTypes & ONLY_NODES_WITH_VALUE) != 0 && child.getChildLength() > 0) {
            // Nodes with children are skipped here, but addModelChildren still visits their
            // descendants.
            return;
        }

        //get relative path from child to root
        String path = child.getPath(mSourceModelNode);

        //add element
        ContentProposalType type;
        // Every node that is not an ATTRIBUTE is proposed as an element.
        if (child.getType() == SourceModelNodeType.ATTRIBUTE) {
            type = ContentProposalType.SOURCE_ATTRIBUTE;
        } else {
            type = ContentProposalType.SOURCE_ELEMENT;
        }

        //create proposal object
        IContentProposal contentProposal = createContentProposal(path, type);
        output.add(contentProposal);
    }

    /**
     * Create content proposal instance
     * @param content The content to be inserted
     * @param type The type (see ContentProposal class)
     * @return The created instance
     */
    private ContentProposal createContentProposal(String content, ContentProposalType type) {
        // The empty description is discarded by ContentProposal.
        return new ContentProposal(content, "", type);
    }

}
