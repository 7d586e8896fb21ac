/*
 * Builds an editable tree of PDF form field names from a PDFBox field tree and an optional stored
 * field mapping, and turns the edited tree back into a mapping. The constructor calls
 * buildChildren once. Each fully qualified field name is split at its dots into nested
 * PdfFieldsTreeNode children, button and choice fields get a list of quoted selectable values, and
 * any value the mapping holds under the same name is attached to the node. When no PDF fields are
 * given, the tree is built from the mapping alone and isPdfLoaded reports false. getResult walks
 * the tree depth-first and joins names back with dots, keeping only nodes with a non-empty value.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.PDFFormField;
import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDFieldTree;

public class PdfFieldsTreeModel {

    /**
     * Put first in the option list of every button that has on-values; it is already wrapped in
     * single quotes, like the values that quote produces.
     */
    public static final String OFF_VALUE_STRING = "'Off'"; //$NON-NLS-1$

    private PdfFieldsTreeNode mRootNode;

    /**
     * True when the tree was built from PDF fields; false when fields is null, whether or not a
     * mapping was given.
     */
    private boolean mPdfLoaded;

    /**
     * Set only when PDF fields are given: true when the mapping names a field that the PDF does
     * not contain, because such entries never become nodes and getResult drops them.
     */
    private boolean mDirty = false;

    public PdfFieldsTreeModel(PDFieldTree fields, PDFFormFieldMapping model) {
        mRootNode = new PdfFieldsTreeNode(Messages.getString("PdfFieldsTreeModel.PdfFieldsMappingTreeRoot"), "", null); //$NON-NLS-1$ //$NON-NLS-2$

        this.buildChildren(mRootNode, fields, model);
    }

    private void buildChildren(PdfFieldsTreeNode treeParentNode, Iterable<PDField> fields, PDFFormFieldMapping model) {
        if (fields != null) {
            mPdfLoaded = true;
            // Starts as every mapping field name; each name that a PDF field matches is removed
            // below, so what is left are mapping entries with no PDF counterpart.
            List<String> memodelFields = new ArrayList<>();

            if (model != null) {
                for (PDFFormField pdfField : model.getFields()) {
                    memodelFields.add(pdfField.getName());
                }
            }

            for (PDField field : fields) {
                String name = field.getFullyQualifiedName();
                List<String> options = null;
                if (field instanceof PDButton) {
                    // Options become 'Off' followed by each on-value quoted; for example,
                    // on-values {Yes} give ['Off', 'Yes']. A null set leaves options null.
                    final Set<String> onValues = ((PDButton) field).getOnValues();
                    if (onValues != null) {
                        options = new ArrayList<>(onValues.size());
                        options.add(0, OFF_VALUE_STRING);
                        int idx = 1;
                        for (String onVal : onValues) {
                            options.add(idx++, quote(onVal));
                        }
                    }
                }
                else if (field instanceof PDChoice) {
                    // Each entry of the returned option list is replaced in place by its quoted
                    // form; for example, Red becomes 'Red'.
                    options = ((PDChoice) field).getOptions();
                    if (options != null) {
                        for (int i = 0; i < options.size(); ++i) {
                            options.set(i, quote(options.get(i)));
                        }
                    }
                }
                String value = null;
                if (model != null) {
                    value = this.getPDFFormFieldValue(name, model);

                    // List.remove drops only the first occurrence, so a name repeated in the
                    // mapping leaves one copy behind and marks the model dirty.
                    memodelFields.remove(name);
                }
                this.createTreeNode(treeParentNode, name, options, value);
            }

            mDirty = !memodelFields.isEmpty();
        } else {
            // Without PDF fields, only mapping entries become nodes, and none of them get options;
            // with neither fields nor a mapping the root has no children.
            if (model != null) {
                mPdfLoaded = false;
                for (PDFFormField field : model.getFields()) {
                    String name = field.getName();
                    this.createTreeNode(treeParentNode, name, null, field.getValue());
                }
            }
        }
    }

    public boolean isPdfLoaded() {
        return mPdfLoaded;
    }

    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Walks to, or creates, one child per dot-separated segment, so "person.address.city" yields
     * the nodes person, address and city, and only the last one receives the options and value.
     * Existing nodes are reused, so fields that share a prefix share parent nodes. A null value
     * leaves the node's current value as it is.
     */
    private void createTreeNode(PdfFieldsTreeNode parentNode, String name, List<String> options, String value) {
        String[] nameProperties = name.split("\\."); //$NON-NLS-1$

        PdfFieldsTreeNode parentTreeNode = parentNode;
        for (int i = 0; i < nameProperties.length; i++) {
            parentTreeNode = parentTreeNode.getChild(nameProperties[i]);
        }

        if (options != null) {
            parentTreeNode.setOptions(options);
        }

        if (value != null) {
            parentTreeNode.setValue(value);
        }

    }

    public PdfFieldsTreeNode getRoot() {
        return mRootNode;
    }

    /**
     * The root's own label is left out because the traversal starts at the root's children with an
     * empty prefix.
     */
    public PDFFormFieldMapping getResult() {
        final List<PDFFormField> list = new ArrayList<>();
        loadTreeList(mRootNode.getChildren(), list, ""); //$NON-NLS-1$
        return new PDFFormFieldMapping(list);
    }

    /**
     * Depth-first: a node's entry is added before its descendants' entries, and each name is the
     * prefix plus the node name; for example, city under address under person becomes
     * person.address.city. Nodes with a null or empty value are skipped, but their children are
     * still visited.
     */
    private void loadTreeList(List<PdfFieldsTreeNode> children, List<PDFFormField> list, String path) {
        for (PdfFieldsTreeNode child : children) {
            String mycName = path + child.getName();

            final String value = child.getValue();
            if (value != null && !value.isEmpty()) {
                list.add(new PDFFormField(mycName, Script.fromString(value)));
            }

            loadTreeList(child.getChildren(), list, mycName + "."); //$NON-NLS-1$
        }
    }

    private static String quote(String unquoted) {
        return '\'' + unquoted + '\'';
    }

    /**
     * Linear scan that returns the first field whose name matches exactly, or null when none does.
     */
    private PDFFormField getPDFFormFieldByName(String name, Iterable<PDFFormField> model) {
        for (PDFFormField field : model) {
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    private String getPDFFormFieldValue(String name, PDFFormFieldMapping model) {
        if (model == null) {
            return null;
        }
        PDFFormField field = getPDFFormFieldByName(name, model.getFields());

        if (field == null) {
            return null;
        }
        return field.getValue();
    }

    /**
     * A node keeps its children in mChildren and their names in mChildrenNames at matching
     * indexes; getChild, setName, addChild and removeChild change both lists together so that a
     * lookup by name finds the right child.
     */
    public static class PdfFieldsTreeNode {

        private String mName;
        private String mValue;
        private List<String> mOptions;

        private List<PdfFieldsTreeNode> mChildren = new ArrayList<>();
        private List<String> mChildrenNames = new ArrayList<>();

        private PdfFieldsTreeNode mParent;

        public PdfFieldsTreeNode(String name, String value, PdfFieldsTreeNode parent) {
            this.mName = name == null ? "" : name; //$NON-NLS-1$
            this.mValue = value;
            this.mParent = parent;
            this.mOptions = null;
        }

        /**
         * Get-or-create: returns the existing child with this name, or appends a new child with a
         * null value and this node as its parent.
         */
        public PdfFieldsTreeNode getChild(String name) {
            int i = mChildrenNames.indexOf(name);
            if (i >= 0) {
                return this.mChildren.get(i);
            } else {
                PdfFieldsTreeNode child = new PdfFieldsTreeNode(name, null, this);
                this.mChildren.add(child);
                this.mChildrenNames.add(name);
                return child;
            }
        }

        /**
         * Returns true only when the name actually changes; a null or identical name is ignored.
         * The parent's name list is updated at this node's index so that getChild finds the node
         * under its new name.
         */
        public boolean setName(String name) {
            if (name != null && !name.equals(this.mName)) {
                this.mName = name;
                if (mParent != null) {
                    int i = mParent.mChildren.indexOf(this);
                    if (i >= 0) {
                        mParent.mChildrenNames.set(i, name);
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Returns true only when the value changes; null is ignored, so this method can't clear a
         * value.
         */
        public boolean setValue(String value) {
            if (value != null && !value.equals(this.mValue)) {
                this.mValue = value;
                return true;
            }
            return false;
        }

        public List<PdfFieldsTreeNode> getChildren() {
            return mChildren;
        }

        public String getValue() {
            return mValue;
        }

        public String getName() {
            return mName;
        }

        public List<String> getOptions() {
            return mOptions;
        }

        public void setOptions(List<String> options) {
            this.mOptions = options;
        }

        public void addChild(PdfFieldsTreeNode newlyCreatedNode) {
            mChildren.add(newlyCreatedNode);
            mChildrenNames.add(newlyCreatedNode.getName());
        }

        public void removeChild(PdfFieldsTreeNode node) {
            mChildren.remove(node);
            mChildrenNames.remove(node.getName());
        }

        public PdfFieldsTreeNode getParent() {
            return mParent;
        }

    }

}
