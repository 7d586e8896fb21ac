/*
 * Turns a DOM node into a string snapshot at construction and uses that string for hashCode,
 * equals and toString, so two keys are equal exactly when their nodes serialize to the same text,
 * and structurally equal XML fragments land on one map entry. Later changes to the node do not
 * affect an existing key. The nested serializer walks the tree recursively, writing elements as
 * tags with attributes and children, text as its raw content, and CDATA and comments inside their
 * XML delimiters.
 */
package de.dorrevia.mtext.tonic.docx.utils;

import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;

import java.io.IOException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class NodeSnapshotKey {

    private final String mSerialized;

    public NodeSnapshotKey(final Node node) {
        mSerialized = serializeNode(node);
    }

    @Override
    public int hashCode() {
        return mSerialized.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else if (hashCode() != obj.hashCode()) {
            return false;
        } else {
            final NodeSnapshotKey other = (NodeSnapshotKey) obj;
            return mSerialized.equals(other.mSerialized);
        }
    }

    @Override
    public String toString() {
        return mSerialized;
    }

    private static String serializeNode(final Node node) {
        try {
            final NodeSnapshotKeySerializer serializer = new NodeSnapshotKeySerializer();
            serializer.append(node);
            return serializer.toString();
        } catch (final IOException exc) {
            throw new IllegalStateException(exc);
        }
    }

    private static class NodeSnapshotKeySerializer {

        private final StringBuilder mStringBuilder;

        private NodeSnapshotKeySerializer() {
            mStringBuilder = new StringBuilder();
        }

        public String toString() {
            return mStringBuilder.toString();
        }

        public void append(final Node node) throws IOException {
            // A null node is written as the literal text null, so a key can also be made for an
            // absent node.
            if (node == null) {
                mStringBuilder.append("null");
            } else if (node instanceof Element) {
                doAppendElement((Element) node);
            } else if (node instanceof CDATASection) {
                doAppendCDATASection((CDATASection) node);
            } else if (node instanceof Text) {
                doAppendText((Text) node);
            } else if (node instanceof Comment) {
                doAppendComment((Comment) node);
            } else {
                doAppendChildren(node);
            }
        }

        private void doAppendElement(final Element element) throws IOException {
            mStringBuilder.append("<");
            mStringBuilder.append(element.getTagName());

            // Attributes are written in the order XMLUtils.getAttributeNodes returns them, so the
            // same attributes in a different order give a different key.
            for (final Node attributeNode : XMLUtils.getAttributeNodes(element)) {
                mStringBuilder.append(" ");
                mStringBuilder.append(attributeNode.getNodeName());
                mStringBuilder.append("=\"");
                mStringBuilder.append(attributeNode.getNodeValue());
                mStringBuilder.append("\"");
            }

            // An element without children is written in short form, so <a></a> and <a/> produce
            // the same key.
            if (!element.hasChildNodes()) {
                mStringBuilder.append("/>");
                return;
            }
            mStringBuilder.append(">");

            doAppendChildren(element);

            mStringBuilder.append("</");
            mStringBuilder.append(element.getTagName());
            mStringBuilder.append(">");
        }

        private void doAppendChildren(final Node node) throws IOException {
            for (final Node child : XMLUtils.getChildNodes(node)) {
                append(child);
            }
        }

        private void doAppendText(final Text text) throws IOException {
            // Text is appended as is, whitespace included, so whitespace-only differences make
            // keys unequal.
            mStringBuilder.append(text.getTextContent());
        }

        private void doAppendCDATASection(final CDATASection cdataSection) throws IOException {
            mStringBuilder.append("<![CDATA[");
            mStringBuilder.append(cdataSection.getTextContent());
            mStringBuilder.append("]]>");
        }

        private void doAppendComment(final Comment comment) throws IOException {
            mStringBuilder.append("<!--");
            mStringBuilder.append(comment.getTextContent());
            mStringBuilder.append("-->");
        }

    }

}
