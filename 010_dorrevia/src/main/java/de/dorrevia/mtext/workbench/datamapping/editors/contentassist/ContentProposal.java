package de.dorrevia.mtext.workbench.datamapping.editors.contentassist;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Content completion proposal
 */
public class ContentProposal implements IContentProposal {

    /**
     * The content
     */
    private String mContent;

    /**
     * The label
     */
    private String mLabel;

    /**
     * The description
     */
    private String mDescription;

    /** The proposal type */
    private ContentProposalType mType;

    /**
     * Values for content proposal type
     */
    public enum ContentProposalType {
        /**
         * Selects the icon that ContentProposalLabelProvider shows for a proposal.
         */
        PARAMETER, SOURCE_ELEMENT, SOURCE_ATTRIBUTE
    }

    /**
     * Constructor
     * @param content The content of the proposal
     * @param description Not used, the description is always null
     * @param type The type of the proposal
     */
    public ContentProposal(String content, String description, ContentProposalType type) {

        mContent = content;
        // The label always equals the content.
        mLabel = mContent;
        // The description argument is discarded, so getDescription() always returns null.
        mDescription = null;
        mType = type;
    }

    /**
     * Get the proposal content
     * @return The content
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Get the label
     * @return The proposal label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Get the description
     * @return The description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get initial cursor position
     * @return The initial cursor position
     */
    public int getCursorPosition() {
        String content = getContent();
        // Puts the cursor after the inserted text, e.g. "$name" gives 5. Null content gives 0.
        return content == null ? 0 : content.length();
    }

    /**
     * Get the type object
     * @return The type object
     */
    public ContentProposalType getType() {
        return mType;
    }

}
