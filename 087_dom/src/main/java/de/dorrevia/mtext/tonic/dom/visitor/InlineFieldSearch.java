/*
 * Given a data node, walks the Root that owns it and looks at the items of every span. An inline
 * field or radio button whose data expression resolves to the node, in the current part instance's
 * data container, becomes the result. An editable Data item that resolves to it instead fills the
 * data, a TreePosition and the instance that was current at the hit. The owning Root is found by
 * climbing to the topmost data node and asking its DataContainer's host, which must be a part
 * instance.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.Map;

/**
 * Searches for the inline field or editable data item bound to a given data node and stops at the
 * first hit. Result fields are cleared at the start of each search.
 */
public class InlineFieldSearch extends DOMVisitorAdapter {

    /**
     * The node being searched for. Each candidate is compared with equals against what its
     * expression resolves to.
     */
    private DataNode mDataNode;

    private AbstractInlineField mResult;

    private Data mData;

    /**
     * The position of a matching editable data item: its span, the item's text start offset, and a
     * flag that is true when the item's text length is zero.
     */
    private TreePosition mDataPosition;

    private AbstractPartInstance mCurrentInstanceForDataPosition;

    public AbstractInlineField getResult() {
        return mResult;
    }

    public Data getData() {
        return mData;
    }

    public TreePosition getEditableDataPosition() {
        return mDataPosition;
    }

    public AbstractPartInstance getCurrentInstanceForDataPosition() {
        return mCurrentInstanceForDataPosition;
    }

    /**
     * True only when this search found a field or an editable data item.
     */
    public boolean hasField(DataNode node) {
        // This runs a complete new search and overwrites all earlier results, so the getters
        // afterwards describe this node only.
        findField(node);
        return (mResult != null || mDataPosition != null);
    }

    public void findField(DataNode node) {
        // If no owning root is found, the results are still cleared and no walk takes place.
        findField(node, getRoot(node));
    }

    public void findField(DataNode node, Root root) {
        mResult = null;
        mData = null;
        mDataPosition = null;
        mCurrentInstanceForDataPosition = null;
        if (root != null) {
            mDataNode = node;
            try {
                root.accept(this, null);
            } catch (DOMVisitorException ex) {
                // A visitor exception is logged and swallowed. A result set before it remains
                // readable.
                StaticLoggerFactory.getLogger(getClass()).warn(ex.getMessage(), ex);
            }
        }
    }

    /**
     * The node must not be null, because its parent is read at once. The loop climbs getParentNode
     * to the topmost node, then returns that instance's root only when the node's parent is a
     * DataContainer hosted by an AbstractPartInstance, and null otherwise.
     */
    private Root getRoot(DataNode node) {
        DataNodeParent container = null;
        while (true) {
            if (node.getParentNode() == null) {
                container = node.getParent();
                if (container instanceof DataContainer) {
                    DataContainer.Host host = ((DataContainer) container).getHost();
                    if (host instanceof AbstractPartInstance) {
                        return ((AbstractPartInstance) host).getRoot();
                    }
                }
                return null;
            } else {
                node = node.getParentNode();
            }
        }
    }

    @Override
    public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
        // Items are checked in span order, and the first item of either kind that resolves to the
        // node ends the whole walk.
        for (SpanItem i : element.getItems()) {
            if (i instanceof AbstractInlineField) {
                String dataExpression = null;
                // Only InlineField and InlineRadioButton supply a data expression. Any other
                // AbstractInlineField keeps null here and is passed over.
                if (i instanceof InlineField) {
                    dataExpression = ((InlineField) i).getDataNode();
                }
                if (i instanceof InlineRadioButton) {
                    dataExpression = ((InlineRadioButton) i).getDataNode();
                }
                if (dataExpression != null) {
                    AbstractInlineField field = (AbstractInlineField) i;
                    String scriptID = AbstractElement.generateScriptID(field);
                    // Resolution goes through the current part instance's data container, so this
                    // needs a current instance whenever a span holds such an item.
                    DataNode dataNode = getCurrentInstance().getDataContainer().resolveDataNodeReference(dataExpression, field, scriptID);
                    if (mDataNode.equals(dataNode)) {
                        mResult = (AbstractInlineField) i;
                        return DOMVisitorResult.ABORT;
                    }
                }
            }
            if (i instanceof Data && ((Data) i).isEditable()) {
                Data d = (Data) i;
                String expression = d.getExpression();
                // An editable data item is resolved against its enclosing span and that span's
                // script id, not against the item itself.
                Span span = ((Data) i).getSpanItemParent().getSpan();
                String scriptID = AbstractElement.generateScriptID(span);
                DataNode dataNode = getCurrentInstance().getDataContainer().resolveDataNodeReference(expression, span, scriptID);
                if (mDataNode.equals(dataNode)) {
                    // The offset is where the item's text starts within the span, computed for the
                    // current instance.
                    int offset = element.getItemTextStartPosition((Data) i, getCurrentInstance());
                    mData = (Data) i;
                    // Length is measured in the span style's language. A value rendering to
                    // nothing gives length 0, which sets the TreePosition flag to true.
                    int length = d.length(getCurrentInstance(), element.getStyle().getLanguage());
                    mDataPosition = new TreePosition(element, offset, length == 0 ? true : false);
                    mCurrentInstanceForDataPosition = getCurrentInstance();
                    return DOMVisitorResult.ABORT;
                }
            }
        }
        return DOMVisitorResult.CONTINUE;
    }
}
