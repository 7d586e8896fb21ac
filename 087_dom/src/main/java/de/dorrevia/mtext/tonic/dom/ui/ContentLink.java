/*
 * Guide link pointing at a target ID, optionally bound to a data node script, with a
 * showReferencedOnly flag and an input-area group ID. Its title falls back to a node title, set
 * after construction, when the localized title gives no text. Only the data node can be changed
 * after creation. That change goes through an Operation from setDataNode, whose DATA_NODE_SETTER
 * reparses the text with Script.fromString.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;

public class ContentLink extends AbstractLink {

    public static final String DATA_NODE_PROPERTY = "ContentLink.DataNode";

    public ContentLink(String id, String targetId, String inputAreaGroupID,
                       Script dataNodeScript, Localizable title, String parentId,
                       List<GuideContribution> items, Localizable hint, Script visibleIfScript,
                       ExecutionStrategy runOnOpen, Boolean mandatory, Boolean showReferencedOnly) {
        super(id, title, parentId, items, hint, visibleIfScript, runOnOpen, mandatory);
        mTargetId = targetId;
        mDataNode = dataNodeScript;
        // Only Boolean.TRUE gives true; null and FALSE both give false.
        mShowReferencedOnly = Boolean.TRUE.equals(showReferencedOnly);
        mInputAreaGroupID = inputAreaGroupID;
    }

    public ContentLink(String id, String targetId, String inputAreaGroupID,
                       String dataNode, Localizable title, String parentId,
                       List<GuideContribution> items, Localizable hint, String visibleIf,
                       ExecutionStrategy runOnOpen, Boolean mandatory, Boolean showReferencedOnly) {
        this(id, targetId, inputAreaGroupID, Script.fromString(dataNode), title,
                parentId, items, hint, Script.fromString(visibleIf), runOnOpen,
                mandatory, showReferencedOnly);
    }

    private final String mTargetId;
    private final boolean mShowReferencedOnly;
    private final String mInputAreaGroupID;
    private Script mDataNode;
    /**
     * Mutable fallback title, not a constructor argument.
     */
    private String mNodeTitle;

    @Attribute
    public String getTargetId() {
        return mTargetId;
    }

    public String getDataNode() {
        return (mDataNode == null) ? null : mDataNode.getScript();
    }

    /**
     * Parsed Script object, used by create so the script is not reparsed.
     */
    public Script getDataNodeScript() {
        return mDataNode;
    }

    /**
     * The old value is passed as script text from getDataNode, matching the text form the setter
     * parses.
     */
    public Operation setDataNode(Part part, String dataNode) {
        return setGuideContributionProperty(part, getDataNode(), dataNode,
                DATA_NODE_SETTER);
    }

    /**
     * The inherited title is "" when no Localizable is set. If Utils.isEmpty reports it empty, the
     * node title is used, or "" when that is null too. For example, no title and a node title of
     * "Customer" give "Customer".
     */
    @Override
    public String getTitle(Language language) {
        final String title = super.getTitle(language);
        if (Utils.isEmpty(title)) {
            return (mNodeTitle == null) ? "" : mNodeTitle;
        }
        return title;
    }

    /** Title used when no localized title is set for this link */
    public void setNodeTitle(String title) {
        mNodeTitle = title;
    }

    @Attribute
    public boolean isShowReferencedOnly() {
        return mShowReferencedOnly;
    }

    public String getInputAreaGroupID() {
        return mInputAreaGroupID;
    }

    private static final AbstractElement.PropertySetter<ContentLink, String> DATA_NODE_SETTER = new AbstractElement.PropertySetter<ContentLink, String>() {
        @Override
        public void setProperty(ContentLink element, String dataNode) {
            element.mDataNode = Script.fromString(dataNode);
        }

        @Override
        public String getPropertyName() {
            return DATA_NODE_PROPERTY;
        }
    };

    /**
     * Rebuilds the link from constructor state with the new items. mNodeTitle is not a constructor
     * argument, so the copy starts without one until setNodeTitle is called on it.
     */
    @Override
    public GuideContribution create(List<GuideContribution> items) {
        return new ContentLink(getId(), getTargetId(), getInputAreaGroupID(),
                getDataNodeScript(), getTitle(), getParentId(), items, getHint(),
                getVisibleIfScript(), getRunOnOpen(), isMandatory(), isShowReferencedOnly());
    }
}
