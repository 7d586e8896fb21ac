/*
 * A tree dialog for picking a variable name for a dialog item. The top level offers one candidate
 * global variable, a folder of data provider fields grouped by their dot-separated name segments,
 * and a folder of global variables. FieldTargetContentProvider builds every level on demand from
 * the AutoCompleteTextPropertyValue set as tree input, using a
 * SyntaxElementContentProposalProvider. FieldTargetLabelProvider shares that provider instance to
 * pick folder or leaf icons. setValue installs the input, keeps a clone and preselects the entry
 * matching the current text; getResult writes the chosen name into that clone and returns it.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension.Proposal;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * Selection dialog to select data provider fields, global variables and input fields.
 */
public class DialogItemVariableSelectionDialog extends ElementTreeSelectionDialog {
    /**
     * Clone of the value passed to setValue; getResult overwrites its text with the chosen name,
     * so the caller's own value stays untouched until it takes the result.
     */
    private AutoCompleteTextPropertyValue mValue;

    /**
     * Tags a folder or field as global-variable or data-provider content; it picks the icon and
     * decides whether a folder's children are listed flat (globals) or grouped by name segment
     * (data providers).
     */
    private enum CollectionType {
        globalVariables, dataProviders
    }

    /**
     * Creates a selection dialog to select data provider fields, global variables....
     *
     * @param parentShell the parent shell Window to be used as the parent.
     */
    protected DialogItemVariableSelectionDialog(final Shell parentShell) {
        // One content provider is created and handed to the label provider, so that label provider
        // and dialog are built around the same instance.
        this(parentShell, new FieldTargetLabelProvider(new FieldTargetContentProvider()));
    }

    private DialogItemVariableSelectionDialog(final Shell parentShell, final FieldTargetLabelProvider labelProvider) {
        // The content provider is taken from the label provider, so the tree and getImage share
        // one instance; getImage calls hasChildren, which only works once inputChanged has filled
        // this instance's state.
        super(parentShell, labelProvider, labelProvider.mContentProvider);
        setTitle(Messages.getString("DialogItemVariableSelectionDialog_Title"));
        setMessage(Messages.getString("DialogItemVariableSelectionDialog_InfoCaption"));
        setValidator(new ISelectionStatusValidator() {

            @Override
            public IStatus validate(final Object[] selection) {
                // Only a null array gives an error status; any array, even an empty one, gives OK
                // with an empty message.
                if (selection == null) {
                    return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.modeldesigner",
                            Messages.getString("DialogItemVariableSelectionDialog_MissingSelectionWarning"));
                } else {
                    return new Status(IStatus.OK, "de.dorrevia.mtext.workbench.modeldesigner", "");
                }
            }
        });
    }

    @Override
    protected TreeViewer doCreateTreeViewer(final Composite parent, final int style) {
        final TreeViewer result = super.doCreateTreeViewer(parent, style);
        // Hides the connecting lines between tree nodes; everything else comes from the default
        // tree viewer.
        result.getTree().setLinesVisible(false);
        return result;
    }

    private static class FieldTargetLabelProvider extends LabelProvider implements ILabelProvider {
        /**
         * The same content provider the tree uses; getImage asks it whether a data provider subset
         * has children, to tell folders from leaf fields.
         */
        private final ITreeContentProvider mContentProvider;

        public FieldTargetLabelProvider(final ITreeContentProvider contentProvider) {
            mContentProvider = contentProvider;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
         */
        @Override
        public String getText(final Object element) {
            // A proposal shows its value, followed by " - " and its hint when the hint is
            // non-empty, e.g. value "*3" and hint "Counter" gives "*3 - Counter".
            if(element instanceof Proposal) {
                Proposal p = (Proposal)element;
                StringBuilder res = new StringBuilder(p.getValue());
                String hint = p.getHint();
                if (hint != null && hint.length() > 0) {
                    res.append(" - ");
                    res.append(hint);
                }
                return res.toString();
            } else if (element instanceof SubSet) {
                // A subset's toString is its full dotted name; for names starting with "$" only
                // the last segment is shown, e.g. "$order.customer.name" is shown as "name", while
                // a name without a dot is shown whole.
                String name = element.toString();
                if (name.startsWith("$")) {
                    int idx = name.lastIndexOf('.');
                    if (idx > -1) {
                        name = name.substring(idx + 1);
                    }
                }
                return name;
            } else {
                return super.getText(element);
            }
        }

        @Override
        public Image getImage(final Object element) {
            // Stays null for elements that get no special icon, so they fall through to the
            // default image.
            CollectionType type = null;
            if (element instanceof SubSet) {
                SubSet sub = (SubSet)element;
                // Special case ... since there is no named collection but a subselection of
                // dataprovider fields
                if (mContentProvider.hasChildren(element)) {
                    return CommonPlugin.getImage("icons/folder_open.gif");
                }
                // A subset without children is a leaf field and gets the icon of its collection
                // type.
                type = sub.getType();
            } else if(element instanceof NamedCollection) {
                return CommonPlugin.getImage("icons/folder_open.gif");
            } else if(element instanceof Proposal) {
                String name = ((Proposal) element).getValue();
                // Proposals are classified by their first character: "*" marks a global variable
                // and "$" a data provider field; any other value gets the default image.
                if (name.startsWith("*")) {
                    type = CollectionType.globalVariables;
                } else if (name.startsWith("$")) {
                    type = CollectionType.dataProviders;
                }
            } else if (element instanceof VariableName) {
                type = CollectionType.globalVariables;
            }
            if (type != null) {
                switch (type) {
                    case globalVariables:
                        return CommonPlugin.getImage("icons/variable.gif");
                    case dataProviders:
                        return CommonPlugin.getImage("icons/datamodelnode.gif");
                }
            }
            // LabelProvider's default image, reached for elements that match no case above.
            return super.getImage(element);
        }

    }

    /**
     * Builds the tree lazily from the input value. Roots are rebuilt on every getChildren call for
     * the input, so tree nodes are matched by equals rather than identity.
     */
    private static class FieldTargetContentProvider implements ITreeContentProvider {
        /**
         * Created in inputChanged for each new input; getChildren assumes it is set whenever
         * mValue is.
         */
        private SyntaxElementContentProposalProvider mProposalProvider;
        /**
         * The current input, which is also the root marker: getChildren treats it (or null) as the
         * request for the top-level nodes.
         */
        private AutoCompleteTextPropertyValue mValue;

        public FieldTargetContentProvider() {
        }

        @Override
        public void dispose() {
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
         *      java.lang.Object, java.lang.Object)
         */
        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            // Inputs of any other type, null included, leave the previous value and proposal
            // provider in place.
            if (newInput instanceof AutoCompleteTextPropertyValue) {
                mValue = (AutoCompleteTextPropertyValue) newInput;
                // A fresh proposal provider is connected to the edited element and file, asking
                // for variables and data providers together.
                mProposalProvider = new SyntaxElementContentProposalProvider(false);
                mProposalProvider.connect(mValue.getElement(), mValue.getEditedFile(),
                        SyntaxElementContentProposalProvider.VARIABLES
                                | SyntaxElementContentProposalProvider.DATA_PROVIDERS, true);
                // Rebuilds the tree so it shows content for the new input.
                viewer.refresh();
            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        @Override
        public Object[] getElements(final Object inputElement) {
            // The input is its own root, so the top-level elements are simply the children of the
            // input.
            return getChildren(inputElement);
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
         */
        @Override
        public Object[] getChildren(final Object parentElement) {
            // A null parent is treated like the input, so either gives the top-level list; with no
            // input yet the tree is empty.
            if (parentElement == null || parentElement == mValue) {
                if (mValue == null) {
                    return new Object[0];
                }
                final ArrayList<Object> result = new ArrayList<>();

                // If the current text is a numeric variable name beginning with "*", that variable
                // is offered as the first entry.
                String current = mValue.getText();
                if (current.startsWith("*")) {
                    VariableName v = VariableName.newVariableName(current, "");
                    if (v.isNumericName()) {
                        result.add(v);
                    }
                }

                // Otherwise the nearest enclosing ModelDialogSyntax, found by walking up the
                // syntax parents, supplies a variable not yet used; with no such ancestor no
                // candidate is added.
                if (result.isEmpty()) {
                    // add a default variable that is not yet specified.
                    ModelDialogSyntax model = null;

                    for (ISyntaxElement e = mValue.getElement(); e != null; e = e.getParent()) {
                        if (e instanceof ModelDialogSyntax) {
                            model = (ModelDialogSyntax) e;
                            break;
                        }
                    }
                    if (model != null) {
                        result.add(model.getUnusedVariable());
                    }
                }

                // Data provider fields are fetched for the position of the edited element, as
                // given by its first line number.
                result.add(new NamedCollection(Messages.getString("DialogItemVariableSelectionDialog_DataProvidersNode"),
                        mProposalProvider.getDataProviders(mProposalProvider.getFirstLineNumber(mValue.getElement())),
                        CollectionType.dataProviders));
                final NamedCollection globals = new NamedCollection(
                        Messages.getString("DialogItemVariableSelectionDialog_GlobalVariableNode"),
                        new ArrayList<Proposal>(), CollectionType.globalVariables);

                // The globals folder wraps a fresh list, so the additions below only change this
                // folder's content.
                globals.addAll(mProposalProvider.getGlobalVariables(false));

                // Extension proposals with the "*" prefix replace equal proposals already present:
                // one matching entry is removed, then all extension proposals are appended at the
                // end.
                List<Proposal> extensionProposals = mProposalProvider.getExtensionProposals(
                        mValue.getEditedFile().getProject(), "*");
                for (Proposal p : extensionProposals) {
                    if(globals.contains(p)) {
                        globals.remove(p);
                    }
                }
                globals.addAll(extensionProposals);

                result.add(globals);
                return result.toArray();

            } else if (parentElement instanceof NamedCollection) {
                // A named collection exposes the list it wraps; for data providers that is the
                // list returned by the proposal provider.
                Collection<Proposal> set = ((NamedCollection) parentElement).getContent();
                if (set.isEmpty()) {
                    return new Object[0];
                } else {
                    CollectionType type = ((NamedCollection) parentElement).getType();
                    // Global variables are listed flat under their folder.
                    if (CollectionType.globalVariables.equals(type)) {
                        // only one collection of all global variables
                        return set.toArray();
                    } else {
                        // The data provider fields
                        final ArrayList<SubSet> result = new ArrayList<>();
                        String currentPrefix = "";
                        SubSet current = null;

                        // Consecutive proposals sharing the segment before the first dot form one
                        // subset, e.g. "$a.x", "$a.y", "$b" give subsets "$a" (two fields) and
                        // "$b" (one). Only adjacent runs merge, so the grouping depends on the
                        // order the proposal provider returns.
                        for (final Proposal object : set) {
                            String name = object.getValue();

                            int idx = name.indexOf('.');
                            String start;
                            if (idx > -1) {
                                start = name.substring(0, idx);
                            } else {
                                start = name;
                            }

                            if (!start.equals(currentPrefix)) {
                                current = new SubSet(start, null, type);
                                currentPrefix = start;
                                result.add(current);
                            }
                            // Guards against a leading segment equal to the initial empty prefix
                            // before any subset exists; such a proposal is not added to any group.
                            if (current != null) {
                                current.add(object);
                            }
                        }
                        return result.toArray();
                    }
                }
            } else if (parentElement instanceof SubSet) {

                SubSet set = (SubSet) parentElement;

                // Children are formed from the part after this subset's name plus a dot. E.g.
                // subset "$a" holding "$a", "$a.x", "$a.x.y", "$a.z" gives children "$a.x" (two
                // fields) and "$a.z".
                String prefix = set.getName() + ".";
                String currentPrefix = "";
                SubSet current = null;
                final ArrayList<SubSet> result = new ArrayList<>();

                for (final Proposal object : set) {
                    String name = object.getValue();

                    // Skips proposals with nothing after the prefix, such as the subset's own
                    // field ("$a" inside "$a"); a subset left with only such entries has no
                    // children and acts as a leaf field.
                    if (name.length() <= prefix.length()) {
                        continue;

                    }

                    name = name.substring(prefix.length());
                    int idx = name.indexOf('.');
                    String start;
                    if (idx > -1) {
                        start = name.substring(0, idx);
                    } else {
                        start = name;
                    }

                    if (!start.equals(currentPrefix)) {
                        // Child subsets carry the full dotted name and a link to this subset,
                        // which getParent follows and findPath and getResult use as the field
                        // name.
                        current = new SubSet(prefix + start, set, set.getType());
                        currentPrefix = start;
                        result.add(current);
                    }
                    if (current != null) {
                        current.add(object);
                    }
                }

                return result.toArray();
            }
            // Proposals, variable names and unknown elements are leaves.
            return new Object[0];
        }

        /**
         * Rebuilds the top-level list and returns the folder of the given type. This finds the
         * folder the tree shows because NamedCollection equality compares only name and type.
         */
        private Object getRoot(CollectionType type) {
            Object[] roots = getChildren(mValue);
            for (Object o : roots) {
                if (o instanceof NamedCollection && type.equals(((NamedCollection) o).getType())) {
                    return o;
                }
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
         */
        @Override
        public Object getParent(final Object element) {
            // Nested subsets return their parent subset; top-level data provider subsets have none
            // and belong to the data provider folder.
            if (element instanceof SubSet) {
                SubSet parent = ((SubSet) element).getParent();
                if (parent != null) {
                    return parent;
                } else {
                    return getRoot(((SubSet) element).getType());
                }
            } 
            // Proposals starting with "*" belong to the global variable folder.
            if(element instanceof Proposal) {
                String name = ((Proposal)element).getValue();
                if (name.startsWith("*")) {
                    return getRoot(CollectionType.globalVariables);
                }
            }
            if (element instanceof VariableName) {
                // global variable that is not yet defined
                return mValue;
            } else if(element instanceof NamedCollection) {
                return mValue;
            }
            // No parent is reported for other proposals or unknown elements.
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
         */
        @Override
        public boolean hasChildren(final Object element) {
            // Subsets and folders have children only if getChildren yields any, so a data provider
            // subset holding only its own field counts as a leaf even though its list is not
            // empty.
            if (element instanceof SubSet || element instanceof NamedCollection) {
                if (getChildren(element).length > 0) {
                    return true;
                }
                return false;
            }
            // Any other collection counts by its size.
            if (element instanceof Collection) {
                if (((Collection<?>) element).size() > 0) {
                    return true;
                }
                return false;
            }
            return false;
        }

    }

    /**
     * A folder node with a display name and type; the collection methods all delegate to the
     * wrapped content, so changes through them change that content.
     */
    private static class NamedCollection implements Collection {
        private final String mName;
        private final Collection mContent;
        private final CollectionType mType;

        public NamedCollection(final String name, final Collection content, final CollectionType type) {
            mName = name;
            mContent = content;
            mType = type;
        }

        /**
         * @return the type
         */
        public CollectionType getType() {
            return mType;
        }

        @Override
        public int size() {
            return mContent.size();
        }

        String getName() {
            return mName;
        }

        Collection getContent() {
            return mContent;
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public boolean isEmpty() {
            return mContent.isEmpty();
        }

        @Override
        public boolean contains(final Object o) {
            return mContent.contains(o);
        }

        @Override
        public Iterator iterator() {
            return mContent.iterator();
        }

        @Override
        public Object[] toArray() {
            return mContent.toArray();
        }

        @Override
        public Object[] toArray(final Object[] a) {
            return mContent.toArray(a);
        }

        @Override
        public boolean add(final Object e) {
            return mContent.add(e);
        }

        @Override
        public boolean remove(final Object o) {
            return mContent.remove(o);
        }

        @Override
        public boolean containsAll(final Collection c) {
            return mContent.containsAll(c);
        }

        @Override
        public boolean addAll(final Collection c) {
            return mContent.addAll(c);
        }

        @Override
        public boolean removeAll(final Collection c) {
            return mContent.removeAll(c);
        }

        @Override
        public boolean retainAll(final Collection c) {
            return mContent.retainAll(c);
        }

        @Override
        public void clear() {
            mContent.clear();
        }

        /**
         * Hash and equality use only name and type, not content, so folders rebuilt by getRoot or
         * a later getChildren call match the ones already in the tree.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            result = prime * result + ((mType == null) ? 0 : mType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NamedCollection other = (NamedCollection) obj;
            if (mName == null) {
                if (other.mName != null)
                    return false;
            } else if (!mName.equals(other.mName))
                return false;
            if (mType != other.mType)
                return false;
            return true;
        }
    }

    /**
     * Subset of the available data provider fields, grouped by the segments of their names
     * (split at the dots), see {@link FieldTargetContentProvider#getChildren(Object)}.
     * This type distinguishes these tree nodes from the plain collection of global variables.
     */
    private static class SubSet extends ArrayList<Proposal> {
        /**
         * Full dotted name of the group, e.g. "$order.customer"; the label shows only its last
         * segment.
         */
        private final String mName;
        /**
         * Enclosing subset, or null for a group directly below the data provider folder.
         */
        private final SubSet mParent;
        /**
         * Copied from the folder; getResult only accepts subsets of the data provider type.
         */
        private final CollectionType mType;

        public SubSet(final String name, final SubSet parent, final CollectionType type) {
            mName = name;
            mParent = parent;
            mType = type;
        }

        public String getName() {
            return mName;
        }

        public SubSet getParent() {
            return mParent;
        }

        @Override
        public String toString() {
            return mName;
        }

        public CollectionType getType() {
            return mType;
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#hashCode()
         */
        @Override
        public int hashCode() {
            // Mixes the list's element hash with name, parent and type; the parent's hash recurses
            // up the chain, so equal subsets need equal contents along their whole ancestry.
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            result = prime * result + ((mParent == null) ? 0 : mParent.hashCode());
            result = prime * result + ((mType == null) ? 0 : mType.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.util.ArrayList#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // The list comparison comes first: the other object must be a list with the same
            // proposals in the same order; name, parent chain and type must also match.
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            SubSet other = (SubSet) obj;
            if (mName == null) {
                if (other.mName != null)
                    return false;
            } else if (!mName.equals(other.mName))
                return false;
            if (mParent == null) {
                if (other.mParent != null)
                    return false;
            } else if (!mParent.equals(other.mParent))
                return false;
            if (mType != other.mType)
                return false;
            return true;
        }

    }

    /**
     * Sets the value shown by the tree and preselects the entry matching its text.
     * 
     * @param value the value to be selected per default
     */
    public void setValue(final AutoCompleteTextPropertyValue value) {

        // Setting the input calls inputChanged on the content provider, which connects the
        // proposal provider and refreshes the tree before the lookup below. This relies on
        // getTreeViewer returning the created viewer.
        getTreeViewer().setInput(value);
        try {
            mValue = (AutoCompleteTextPropertyValue) value.clone();
        } catch (CloneNotSupportedException e) {
        }
        String text = value.getText();
        // With empty text nothing is preselected.
        if (text.length() > 0) {
            ITreeContentProvider content = (ITreeContentProvider) getTreeViewer().getContentProvider();
            final List path = new ArrayList();
            // On a match the path runs from a top-level node down to the matching entry, and the
            // selection is revealed in the tree.
            if (findPath(content, value, text, path)) {
                TreeSelection sel = new TreeSelection(new TreePath(path.toArray()));
                getTreeViewer().setSelection(sel, true);
            }
        }

    }

    /**
     * Depth-first search for an entry whose name equals the given text, ignoring case. The result
     * list works as a stack: a folder or subset is pushed before descending and popped if nothing
     * below matches. Variable names compare by toString, proposals by value and subsets by full
     * dotted name; folders are only descended. E.g. "$a.x" yields [data provider folder, subset
     * "$a", subset "$a.x"].
     */
    private boolean findPath(ITreeContentProvider content, Object root, String name, List result) {
        Object[] children = content.getChildren(root);
        for (Object next : children) {
            // The candidate variable comes first among the roots, so a matching numeric variable
            // wins over an equal global variable in the folder.
            if (next instanceof VariableName) {
                if (name.equalsIgnoreCase(next.toString())) {
                    result.add(next);
                    return true;
                }
            }
            if (next instanceof Proposal) {
                if (name.equalsIgnoreCase(((Proposal) next).getValue())) {
                    result.add(next);
                    return true;
                }
            }
            if (next instanceof NamedCollection) {
                result.add(next);
                boolean found = findPath(content, next, name, result);
                if (found) {
                    return true;
                } else {
                    // Removes the folder pushed above, since nothing below it matched.
                    result.remove(result.size() - 1);
                }
            }
            if (next instanceof SubSet) {
                result.add(next);
                String fullName = ((SubSet) next).getName();
                // A subset is checked against the text before descending, so a field that is
                // itself a group is selected at the group node.
                if (name.equalsIgnoreCase(fullName)) {
                    return true;
                }
                boolean found = findPath(content, next, name, result);
                if (found) {
                    return true;
                } else {
                    result.remove(result.size() - 1);
                }
            }
        }

        // No match leaves the result list as it was passed in.
        return false;
    }

    /**
     * @return the value used internally within this selection dialog
     */
    public AutoCompleteTextPropertyValue getValue() {
        // Null until setValue succeeded in cloning a value.
        return mValue;
    }

    /**
     * @return the selected values
     */
    public Object[] getResult() {
        // Only the first selected path counts, and only its last segment is used.
        ITreeSelection s = (ITreeSelection) getTreeViewer().getSelection();
        if (s != null && !s.isEmpty()) {
            TreePath[] p = s.getPaths();
            if (p.length > 0) {
                TreePath path = p[0];
                Object sel = path.getLastSegment();
                if (sel instanceof Proposal) {
                    // just use the name of the selected field as value
                    mValue.setText(((Proposal) sel).getValue());
                    return new Object[] { mValue };
                } else if (sel instanceof VariableName) {
                    // just use the name of the selected field as value
                    mValue.setText(sel.toString());
                    return new Object[] { mValue };
                } else if (sel instanceof SubSet) {
                    // A data provider subset gives its full dotted name (toString), not the
                    // shortened label, e.g. "$order.customer.name".
                    if (CollectionType.dataProviders.equals(((SubSet) sel).getType())) {
                        // just use the name of the selected field as value
                        mValue.setText(sel.toString());
                        return new Object[] { mValue };
                    }
                }
            }
        }
        // Null for an empty selection, a folder, or a selected subset of another type.
        return null;
    }

}
