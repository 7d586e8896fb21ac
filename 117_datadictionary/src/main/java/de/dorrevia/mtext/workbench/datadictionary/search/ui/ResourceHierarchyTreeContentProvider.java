/*
 * Supplies a lazy JFace TreeViewer with a hierarchy of workbench files linked by model references,
 * taken from the data dictionary's indexer, and exports the same hierarchy as XML. The viewer
 * input is an IFile array. updateChildCount and updateElement call computeChildren, which asks
 * getNodeChildren for a file's references, or for its dependents when inverted, and caches them in
 * the base class's children sets, sorted as createChildrenSet defines. In flattened mode a
 * top-level file instead gets every file reachable from it, collected by FlatChildrenComputer.
 * Changing the input or either option resets the tree through rebuild, and exportXml walks the
 * cached tree recursively with writeNode, using Level to spread progress.
 */
package de.dorrevia.mtext.workbench.datadictionary.search.ui;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.views.AbstractTreeContentProvider;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.internal.resources.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Content provider for resource hierarchies based on references.
 */
public class ResourceHierarchyTreeContentProvider extends AbstractTreeContentProvider implements ILazyTreeContentProvider {

    /**
     * The viewer goes to the base class; the other methods get it back through getTreeViewer and
     * cast it to TreeViewer.
     */
    public ResourceHierarchyTreeContentProvider(AbstractTreeViewer treeViewer) {
        super(treeViewer);
    }

    /**
     * Only an IFile array is accepted as input; anything else, including null, leaves no root, and
     * the tree is reset either way.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if (newInput instanceof IFile[]) {
            mRoot = (IFile[]) newInput;
        } else {
            mRoot = null;
        }

        rebuild();
    }

    /**
     * Sets the root's child count to zero so the viewer drops its items, then calls the base
     * class's clear(), all between beginUpdate and endUpdate; with a null root setChildCount does
     * nothing.
     */
    private void rebuild() {
        beginUpdate();
        try {
            setChildCount((TreeViewer) getTreeViewer(), mRoot, 0, true);
            clear();
        } finally {
            endUpdate();
        }
    }

    /**
     * With set true the viewer gets the exact count; otherwise it only learns whether an expand
     * marker is needed. A null viewer, as passed during export, or a null parent makes this a
     * no-op.
     */
    private void setChildCount(TreeViewer viewer, Object parent, int count, boolean set) {
        if (viewer != null && parent != null) {
            if (set) {
                viewer.setChildCount(parent, count);
            } else {
                viewer.setHasChildren(parent, count > 0);
            }
        }
    }

    /**
     * Collects, depth first, every file reachable from the given file through getNodeChildren,
     * each file at most once.
     */
    private class FlatChildrenComputer implements IRunnableWithProgress {

        private final IFile mRoot;

        private final Set<IFile> mResult = new HashSet<IFile>();

        public FlatChildrenComputer(final IFile root) {
            mRoot = root;
        }

        public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            computeFlattenedChildren(mRoot, mResult, monitor, true);
        }

        /**
         * The result set doubles as the visited set: a file already in it is neither added nor
         * descended into, so reference cycles end. Only the first level reports progress, one unit
         * per new direct child. Example: A references B and C, and B references C; the task has 2
         * units, C is added while descending into B, so the direct child C is already present and
         * only 1 unit is reported before done().
         */
        private void computeFlattenedChildren(IFile parent, Set<IFile> result, IProgressMonitor monitor, boolean firstLevel) {
            List<IFile> children = getNodeChildren(parent);

            if (firstLevel) {
                monitor.beginTask(Messages.getString("ResourceHierarchyTreeContentProvider.PROGRESS_TITLE"), children.size()); //$NON-NLS-1$
            }

            for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                IFile file = (IFile) iterator.next();

                if (result.add(file)) {
                    computeFlattenedChildren(file, result, monitor, false);
                    if (firstLevel) {
                        monitor.worked(1);
                    }
                }
            }
            if (firstLevel) {
                monitor.done();
            }
        }

        public Set<IFile> getResult() {
            return mResult;
        }
    }

    /**
     * Returns the number of children of parent and passes it to the viewer, if any; the first call
     * fills the children cache, later calls just read the cached set's size.
     */
    private int computeChildren(TreeViewer viewer, Object parent, boolean setCount) {

        int result;
        Set<IFile> loaded = getChildrenSet(parent);
        if (loaded != null) {
            setChildCount(viewer, parent, loaded.size(), setCount);
            result = loaded.size();
        } else if (parent instanceof IFile[]) {
            IFile[] children = (IFile[]) parent;

            setChildCount(viewer, parent, children.length, setCount);
            for (int i = 0; i < children.length; i++) {
                insertChild(parent, children[i]);
            }
            result = children.length;

        } else {
            IFile file = (IFile) parent;

            // In flattened mode only a direct child of the input array gets children, namely all
            // files reachable from it; deeper nodes report none, so the flat list does not expand
            // further.
            if (mFlattened) {
                if (!(getParent(parent) instanceof IFile[])) {
                    // flattening makes sense on the top level only
                    setChildCount(viewer, parent, 0, setCount);
                    return 0;
                }

                FlatChildrenComputer r = new FlatChildrenComputer(file);
                // On the UI thread the computation runs under a busy cursor with a progress title;
                // on any other thread Display.getCurrent() is null, so it runs directly with a
                // null monitor, logging and showing failures and treating interruption as
                // cancellation. r.getResult() is used afterwards in both cases, so an interrupted
                // direct run still yields what it had gathered.
                if (Display.getCurrent() == Display.getDefault()) {
                    CommonPlugin.busyCursorWhile(null, Messages.getString("ResourceHierarchyTreeContentProvider.PROGRESS_TITLE"), r); //$NON-NLS-1$
                } else {
                    try {
                        r.run(new NullProgressMonitor());
                    } catch (InvocationTargetException e) {
                        Throwable reason = e.getTargetException();
                        CommonPlugin.logError(getClass(), "Error computing reference hierarchy", reason); //$NON-NLS-1$
                        CommonPlugin.errorMessage(getClass(), Messages.getString("ResourceHierarchyTreeContentProvider.ERROR_TITLE"), reason.getLocalizedMessage()); //$NON-NLS-1$
                    } catch (InterruptedException e) {
                        // operation was cancelled
                    }
                }

                result = setNodeChildren(viewer, parent, setCount, r.getResult());

            } else {
                List<IFile> children = getNodeChildren(file);

                result = setNodeChildren(viewer, parent, setCount, children);
            }
        }
        return result;
    }

    protected Set createChildrenSet() {
        // sorted set ordered by lexical comparison of the file names, ties ordered by full path
        Comparator lexicalComparator = new Comparator() {

            private final Comparator mLexicalComparator = UI.getInstance().getLexicalComparator();

            public int compare(Object o1, Object o2) {
                String s1 = ((IFile) o1).getName();
                String s2 = ((IFile) o2).getName();
                int result = mLexicalComparator.compare(s1, s2);
                // Example: a.xml in /p1 and in /p2 compare equal by name, so the full paths decide
                // and /p1/a.xml comes first; only files with the same full path count as
                // duplicates for the set.
                if (result == 0) {
                    result = ((IFile) o1).getFullPath().toString().compareTo(((IFile) o2).getFullPath().toString());
                }
                return result;
            }
        };
        return new TreeSet(lexicalComparator);
    }

    /**
     * The count given to the viewer and the returned value are both found's size, taken before
     * inserting each file under parent.
     */
    int setNodeChildren(TreeViewer viewer, Object parent, boolean setCount, Collection<IFile> found) {
        setChildCount(viewer, parent, found.size(), setCount);

        for (Iterator it = found.iterator(); it.hasNext();) {
            insertChild(parent, (IFile) it.next());
        }
        return found.size();
    }

    /**
     * Return the children of the given node, retrieved from the indexer. If inverted is true
     * the dependents of the file are returned, else the files it references.
     */
    List<IFile> getNodeChildren(IFile file) {
        // Both indexer calls get null as first argument; references are resolved against the
        // folder derived by getBase from the branch's top-level file, while dependents need no
        // base.
        List<IFile> result;
        if (mInverted) {
            result = DataDictionary.getDefault().getIndexer().getModelDependents(null, file);
        } else {
            result = DataDictionary.getDefault().getIndexer().getModelReferences(null, getBase(file), file);
        }
        return result;
    }

    /**
     * Climbs through resolveParent while the parent is still an IFile, reaching the topmost file
     * of the branch, and turns its project name into a FolderName; a null file or project gives
     * null. Example: for C reached as A, B, C, the base comes from A's project.
     */
    private FolderName getBase(IFile file) {
        IFile root = file;
        while (root != null) {
            Object parent = resolveParent(root);
            if (!(parent instanceof IFile)) {
                break;
            }
            root = (IFile) parent;
        }
        IProject project = null;
        if (root != null) {
            project = root.getProject();
        }
        return project == null ? null : FolderName.fromProjectName(project.getName());
    }

    /**
     * Overridable parent lookup used by getBase; by default the base class's getParent.
     */
    protected Object resolveParent(Object child) {
        return getParent(child);
    }

    public boolean isInverted() {
        return mInverted;
    }

    /**
     * Rebuilds only on an actual change, so repeated calls with the same value keep the cached
     * tree.
     */
    public void setInverted(boolean inverted) {
        if (inverted != mInverted) {
            mInverted = inverted;
            rebuild();
        }
    }

    public boolean isFlattened() {
        return mFlattened;
    }

    /**
     * As with setInverted, the tree is reset only when the value changes, since cached children
     * depend on it.
     */
    public void setFlattened(boolean value) {
        if (value != mFlattened) {
            mFlattened = value;
            rebuild();
        }
    }

    /**
     * Sets both options without comparing them to the current ones, so a caller can change both
     * and rebuild once, or skip the rebuild by passing false.
     */
    public void setOptions(boolean inverted, boolean flattened, boolean rebuildImmediately) {
        mInverted = inverted;
        mFlattened = flattened;

        if (rebuildImmediately) {
            rebuild();
        }
    }

    /**
     * The element is looked up in the input array or in the parent's cached children and placed at
     * index; computeChildren with setCount false then only decides whether it shows an expand
     * marker. The parent's children must already be cached, which updateChildCount on the parent
     * does.
     */
    public void updateElement(Object parent, int index) {
        TreeViewer viewer = (TreeViewer) getTreeViewer();

        if (parent instanceof IFile[]) {
            viewer.replace(parent, index, ((IFile[]) parent)[index]);
            computeChildren(viewer, ((IFile[]) parent)[index], false);

        } else {
            Object[] children = getChildren(parent);
            viewer.replace(parent, index, children[index]);
            computeChildren(viewer, children[index], false);
        }
    }

    /**
     * Ignores the viewer's current count and sets the exact one, computing and caching the
     * children on the first call.
     */
    public void updateChildCount(Object element, int currentChildCount) {
        computeChildren((TreeViewer) getTreeViewer(), element, true);
    }

    /**
     * Sums the child counts of all input files without touching the viewer; exportXml sizes its
     * progress task with the sum.
     */
    private int countTopLevelChildren() {
        int result = 0;
        if (mRoot != null) {
            // ensure the children have been computed
            for (int i = 0; i < mRoot.length; i++) {
                result += computeChildren(null, mRoot[i], false);
            }
        }
        return result;
    }

    /**
     * Progress is budgeted at 1000 units per child of an input file; e.g. two input files with 3
     * and 2 children give 5000 units. With no input no content element is written before the
     * flush.
     */
    public void exportXml(IProgressMonitor progress, OutputStream output) throws IOException {
        progress.beginTask(Messages.getString("ResourceHierarchyTreeContentProvider.EXPORT_PROGRESS"), 1000 * countTopLevelChildren()); //$NON-NLS-1$

        XMLWriterEx writer = new XMLWriterEx(output);
        if (mRoot != null) {

            // make sure the children have been computed
            computeChildren(null, mRoot, false);

            HashMap attrs = new HashMap();
            attrs.put(ATTR_INVERTED, isInverted());
            writer.startTag(TAG_CONTENT, attrs);

            // Holds the files on the path being written, not all files written so far, so a file
            // may appear in several branches but never inside itself.
            Set<IFile> written = new HashSet<IFile>();
            for (int i = 0; i < mRoot.length; i++) {
                writeNode(new Level(progress), writer, mRoot[i], written);
            }

            writer.endTag(TAG_CONTENT);
        }
        writer.flush();
    }

    /**
     * XMLWriter with "\n" as line separator, extended with a writer for empty elements.
     */
    private static class XMLWriterEx extends XMLWriter {

        public XMLWriterEx(OutputStream output) throws UnsupportedEncodingException {
            super(output, "\n"); //$NON-NLS-1$
        }

        /**
         * Builds an empty element with each value passed through String.valueOf and getEscaped;
         * attribute order follows the HashMap's iteration and is not fixed. shouldTab indents
         * first and newLine ends the line.
         */
        public void printSimpleTag(String elementName, HashMap parameters, boolean shouldTab, boolean newLine) {
            StringBuffer sb = new StringBuffer();
            sb.append("<"); //$NON-NLS-1$
            sb.append(elementName);
            if (parameters != null) {
                Iterator it = parameters.keySet().iterator();
                while (it.hasNext()) {
                    sb.append(" "); //$NON-NLS-1$
                    String key = (String) it.next();
                    sb.append(key);
                    sb.append("=\""); //$NON-NLS-1$
                    sb.append(getEscaped(String.valueOf(parameters.get(key))));
                    sb.append("\""); //$NON-NLS-1$
                }
            }
            sb.append("/>"); //$NON-NLS-1$
            if (shouldTab) {
                printTabulation();
            }
            if (newLine) {
                println(sb.toString());
            } else {
                print(sb.toString());
            }
        }
    }

    /**
     * Tracks nesting depth during export and caps the progress reported per top-level child at
     * 1000 units.
     */
    private static class Level {

        private final IProgressMonitor mProgress;

        /**
         * Nesting depth: 1 inside an input file, 2 inside one of its children, and so on.
         */
        private int mLevel;

        /**
         * Units counted for the current top-level child's subtree.
         */
        private int mWorked;

        public Level(IProgressMonitor progress) {
            mProgress = progress;
        }

        /**
         * Counts one finished child at any depth but reports it only while fewer than 1000 were
         * counted, so a large subtree cannot overrun its share.
         */
        public void worked() {
            mWorked++;

            if (mWorked < 1000 && mProgress != null) {
                mProgress.worked(1);
            }
        }

        public void downLevel() {
            mLevel++;
        }

        /**
         * Leaving a top-level child, back to depth 1, tops its share up to 1000 units and restarts
         * the count. Example: a subtree with 40 children reports 40 units as they finish and 960
         * here; one with 1500 reports 999 and nothing here.
         */
        public void upLevel() {
            mLevel--;

            if (mLevel == 1) {
                if (mWorked < 1000 && mProgress != null) {
                    mProgress.worked(1000 - mWorked);
                }
                mWorked = 0;
            }
        }

        public boolean isCanceled() {
            return mProgress == null ? false : mProgress.isCanceled();
        }
    }

    /**
     * Writes file as a resource element with type, project, path and name attributes, recursing
     * into its cached children; when no children set was recorded it becomes a single empty
     * element.
     */
    private void writeNode(Level level, XMLWriterEx writer, IFile file, Set<IFile> written) {
        // ensure children are there
        computeChildren(null, file, false);

        HashMap attrs = new HashMap();
        WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
        attrs.put(ATTR_TYPE, type.toString());
        attrs.put(ATTR_PROJECT, file.getProject().getName());
        attrs.put(ATTR_PATH, file.getFullPath().toString());
        attrs.put(ATTR_NAME, file.getName().toString());

        Set<IFile> children = getChildrenSet(file);

        level.downLevel();

        if (children != null) {
            writer.startTag(TAG_RESOURCE, attrs);

            // The file stays on the path only while its own children are written; the finally
            // removes it even when cancellation returns early.
            written.add(file);
            try {
                for (Iterator it = children.iterator(); it.hasNext();) {
                    if (level.isCanceled()) {
                        return;
                    }

                    IFile child = (IFile) it.next();
                    // A child already on the path would recurse forever through a reference cycle,
                    // so it is skipped; e.g. for A, B, A the element for B does not contain A
                    // again.
                    if (!written.contains(child)) {
                        writeNode(level, writer, child, written);
                    }
                    level.worked();
                }
            } finally {
                written.remove(file);
            }
            writer.endTag(TAG_RESOURCE);

        } else {
            writer.printSimpleTag(TAG_RESOURCE, attrs, true, true);
        }

        level.upLevel();
    }

    /**
     * Input array from inputChanged, null when the input is not an IFile array.
     */
    private IFile[] mRoot;

    /**
     * When true, children are a file's dependents rather than the files it references.
     */
    private boolean mInverted;

    /**
     * When true, each top-level file lists all files reachable from it instead of a nested tree.
     */
    private boolean mFlattened;

    /**
     * Element and attribute names of the exported XML; changing them changes the export format.
     */
    private static final String TAG_RESOURCE = "resource"; //$NON-NLS-1$

    private static final String ATTR_NAME = "name"; //$NON-NLS-1$

    private static final String ATTR_PATH = "path"; //$NON-NLS-1$

    private static final String ATTR_PROJECT = "project"; //$NON-NLS-1$

    private static final String ATTR_TYPE = "type"; //$NON-NLS-1$

    private static final String ATTR_INVERTED = "inverted"; //$NON-NLS-1$

    private static final String TAG_CONTENT = "content"; //$NON-NLS-1$
}
