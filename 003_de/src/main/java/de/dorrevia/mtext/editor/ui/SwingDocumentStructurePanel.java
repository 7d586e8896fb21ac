/*
 * Shows a document as a Swing tree of element wrappers and keeps the tree selection and the
 * document position in step in both directions. Selections, clicks and double clicks in the tree
 * become notifications to registered DocumentStructureViewListener objects, each carrying a
 * document offset. setSelection maps a caret position or a multi-range selection back onto tree
 * paths. A nesting counter shared by these paths stops feedback loops and marks notifications
 * caused by the panel itself as internal rather than user input. The tree is also a drag source
 * and drop target: it serializes selected models or text ranges and maps a drop row to an
 * insertion offset.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.ClipboardObjectReader;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentChangeListener;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.JediXmlReader;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.ParentedElement;
import de.dorrevia.mtext.editor.ui.ClipboardContentChecker.ClipboardContentCheck;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.AttachmentElementWrapper;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.DocumentElementWrapper;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.ElementWrapper;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.InsertionPointElementWrapper;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.LeafElementWrapper;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.ModelElementWrapper;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.TextElement;
import de.dorrevia.mtext.editor.ui.SwingDocumentTreeModel.TextElementWrapper;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Structure panel of the editor.
 */
class SwingDocumentStructurePanel extends JPanel {

    private static final long serialVersionUID = -2568019153859496393L;

    /**
     * Tree shown in the scroll pane. dispose sets it to null, and the runnables posted through
     * SwingUIUpdate check for that before using it.
     */
    private DocumentTree mDocumentTree;

    /**
     * Document currently shown. It is null until setDocument is called and again after dispose,
     * and every notification passes it to the listeners.
     */
    private Document mDocument;

    /**
     * Created once by createHeader, which returns this cached panel on later calls.
     */
    private JPanel mHeader;

    /**
     * Toggle button in the header. Its current width sets the panel's minimum width in
     * getMinimumSize.
     */
    private AbstractButton mButtonToggleFull;

    /**
     * Raw list of DocumentStructureViewListener instances. Every fire method casts each entry and
     * calls it in registration order.
     */
    private final ArrayList mChangeListeners = new ArrayList();

    /**
     * Registered on the current document by setDocument and removed from it when the document is
     * replaced.
     */
    private final DocumentChangeListener mDocumentChangeListener;

    /**
     * Menu shown on a popup trigger or on the context menu key. Null disables popups.
     */
    private JPopupMenu mPopupMenu;

    private Localizator mLocalizator;

    /**
     * A nesting counter rather than a flag, so blocks taken by setSelection, update, the fire
     * methods and a running drag can overlap. Each increment is paired with a decrement, and any
     * value above zero counts as blocked.
     */
    private int mBlockLocationChangeEvent;

    /**
     * True only while DocumentTree.processKeyEvent dispatches a key event, which lets
     * fireLocationChanged tell keyboard input from mouse input.
     */
    private boolean mKeyboardProcessing;

    /**
     * Passed to the tree model whenever it is built or updated. Changing it rebuilds the model
     * through update.
     */
    private boolean mShowFullStructure = false;

    private boolean mShowHiddenModels = false;

    /**
     * Read by DocumentTree.getToolTipText; when false, no tooltips are shown.
     */
    private boolean mShowTooltip = true;

    /**
     * Collects the listeners that SwingUtil wires up for the toggle button, so dispose can release
     * them.
     */
    private SwingListenerCollector mListeners = new SwingListenerCollector();

    /**
     * Must be assigned before the DocumentTree is constructed, because the tree's constructor
     * hands it to the drop listener.
     */
    private SwingEditor mEditor;

    /**
     * Reports clicks using the tree's current selection path, not the row under the pointer.
     */
    private MouseListener mMouserListener = new MouseAdapter() {

        public void mouseClicked(MouseEvent e) {
            // A popup trigger shows the menu, and no click is reported for that event.
            if (!checkShowPopup(e)) {
                // Only a count of exactly two is a double click, so a third click in the same
                // series is reported as a single click again.
                boolean doubleClick = e.getClickCount() == 2;
                TreePath path = mDocumentTree.getSelectionPath();
                if (path != null) {
                    LeafElementWrapper node = (LeafElementWrapper) path.getLastPathComponent();
                    Element element = node.getElement();
                    // Only ParentedElement and TextElement nodes are reported; clicks on other
                    // elements produce no event.
                    if (element instanceof ParentedElement) {
                        if (doubleClick) {
                            fireDoubleClick(mDocument, element, ((ParentedElement) element)
                                    .getDocumentOffset());
                        } else {
                            fireClick(mDocument, element, ((ParentedElement) element)
                                    .getDocumentOffset());
                        }
                    } else if (element instanceof TextElement) {
                        if (doubleClick) {
                            fireDoubleClick(mDocument, element, ((TextElement) element)
                                    .getDocumentOffset());
                        } else {
                            fireClick(mDocument, element, ((TextElement) element)
                                    .getDocumentOffset());
                        }
                    }
                }
            }
        }

        // Swing reports the popup trigger on press on some platforms and on release on others, so
        // both are checked.
        public void mousePressed(MouseEvent e) {
            checkShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            checkShowPopup(e);
        }

        // Returns true when the menu was shown, which lets mouseClicked skip the click
        // notification.
        boolean checkShowPopup(MouseEvent e) {
            if (mPopupMenu != null && e.isPopupTrigger()) {
                mPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                return true;
            }

            return false;
        }
    };

    /**
     * Opens the popup at the tree's top left corner, since a key event gives no pointer location.
     */
    private KeyListener mKeyListener = new KeyAdapter() {

        public void keyReleased(KeyEvent e) {
            checkShowPopup(e);
        }

        private void checkShowPopup(KeyEvent e) {
            int keyCode = e.getKeyCode();
            // context menu key, or an undefined key without modifiers
            if (keyCode == KeyEvent.VK_CONTEXT_MENU
                    || (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyCode == KeyEvent.VK_UNDEFINED && e
                            .getModifiers() == 0)) {
                // The event is consumed whether or not a menu is set.
                e.consume();
                if (mPopupMenu != null) {
                    mPopupMenu.show(e.getComponent(), 0, 0);
                }
            }
        }
    };

    /**
     * Wrap an action to be connected to the panel.
     */
    private class EditorActionInvocation extends AbstractAction {

        private final EditorAction mAction;

        private final Object mParameter;

        /**
         * Takes its Swing name from the editor action. Invoking it does not run the action; it
         * forwards the action and the stored parameter to every listener through
         * firePerformAction.
         */
        public EditorActionInvocation(EditorAction action, Object parameter) {
            super(action.getName());
            mAction = action;
            mParameter = parameter;
        }

        public void actionPerformed(ActionEvent e) {
            firePerformAction(mAction, mParameter);
        }
    }

    /**
     * Builds the header and the scroll pane, then wires up selection handling and drag
     * recognition. The tree has no model, mouse listener or key listener until setDocument
     * supplies a document.
     */
    SwingDocumentStructurePanel(SwingEditor editor, SwingLocalizator localizator,
            Action actionToggleFull) {
        setLayout(new BorderLayout());
        // Set before the tree is built, because the DocumentTree constructor passes mEditor to its
        // drop listener.
        mEditor = editor;

        mLocalizator = localizator;
        mDocumentTree = new DocumentTree();
        mDocumentTree.setCellRenderer(new DocumentTreeRenderer(localizator));
        // Registration makes the tooltip manager consult the tree's getToolTipText override.
        ToolTipManager.sharedInstance().registerComponent(mDocumentTree);

        JScrollPane scrollPane = new JScrollPane(mDocumentTree);

        add(createHeader(localizator, actionToggleFull), BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        mDocumentTree.setModel(null);
        mDocumentChangeListener = new DocumentChangeListenerImplementation();

        // Turns each change of the lead selection into a location notification. A cleared
        // selection gives a null lead path and no notification.
        mDocumentTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                if (path != null) {
                    LeafElementWrapper wrapper = (LeafElementWrapper) path.getLastPathComponent();
                    Element element = wrapper.getElement();
                    if (element instanceof InsertionPointStart) {
                        // For an insertion point start, the reported offset is one past the mark's
                        // own offset: a start mark at offset 10 reports 11.
                        fireLocationChanged(mDocument, element,
                                ((ParentedElement) element).getDocumentOffset() + 1);
                    } else if (element instanceof ParentedElement) {
                        fireLocationChanged(mDocument, element, ((ParentedElement) element)
                                .getDocumentOffset());
                    } else if (element instanceof TextElement) {
                        // check for image markings
                        int currentPosition = mEditor.getEditorInput().getCaret()
                                .getActivePosition();
                        // If the element at the caret is an inline image, the image and its offset
                        // are reported instead of the selected text node.
                        Element el = mDocument.getElementAt(currentPosition);
                        if (el instanceof InlineImage) {
                            fireLocationChanged(mDocument, el, ((InlineImage) el)
                                    .getDocumentOffset());
                        } else {
                            fireLocationChanged(mDocument, element, ((TextElement) element)
                                    .getDocumentOffset());
                        }
                    } else {
                        // Any other element reports null with offset -1, which fireLocationChanged
                        // turns into an empty element selection.
                        fireLocationChanged(mDocument, null, -1);
                    }
                }
            }
        });

        // activate D&D
        DragSource dragSource = DragSource.getDefaultDragSource();
        // The tree itself is the DragGestureListener, and it raises the location block once a drag
        // gesture is recognized.
        dragSource.createDefaultDragGestureRecognizer(mDocumentTree, DnDConstants.ACTION_COPY_OR_MOVE,
                mDocumentTree);
    }

    public AccessibleContext getAccessibleContext() {
        return null;
    }

    /**
     * Install an additional shortcut to an action.
     * 
     * @param action
     *            action
     * @param keyStroke
     *            key stroke to listen to
     */
    void installShortcut(EditorAction action, KeyStroke keyStroke) {
        // Both maps are keyed by the action name. Installing another keystroke for the same action
        // replaces the stored invocation and leaves both keystrokes pointing to it.
        ActionMap actionMap = mDocumentTree.getActionMap();
        actionMap.put(action.getName(), new EditorActionInvocation(action, null));
        // WHEN_IN_FOCUSED_WINDOW makes the keystroke work anywhere in the focused window, not only
        // while the tree has focus.
        InputMap inputMap = mDocumentTree.getInputMap(WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(keyStroke, action.getName());
    }

    private JPanel createHeader(SwingLocalizator localizator, Action actionToggleFull) {
        // Creates the header only once; a later call returns the existing panel and ignores its
        // arguments.
        if (mHeader == null) {
            mHeader = new JPanel();
            mHeader.setBorder(new EmptyBorder(3, 3, 2, 2));
            mHeader.setLayout(new BorderLayout());
            JLabel label = new JLabel();
            label.setText(localizator.getString("DOC_STRUCTURE_LABEL")); //$NON-NLS-1$
            mHeader.add(label, BorderLayout.CENTER);
            mButtonToggleFull = SwingUtil.setupToolTogglebutton(mListeners, actionToggleFull);
            // Clearing the size hints lets the button fall back to its computed sizes.
            mButtonToggleFull.setMaximumSize(null);
            mButtonToggleFull.setMinimumSize(null);
            mButtonToggleFull.setPreferredSize(null);
            mButtonToggleFull.setBorder(new EmptyBorder(1, 1, 1, 1));
            mHeader.add(mButtonToggleFull, BorderLayout.EAST);
        }
        return mHeader;
    }

    /**
     * Calls nest; see mBlockLocationChangeEvent. Every caller pairs this with
     * unblockLocationChangeEvent, most of them in a finally block.
     */
    private void blockLocationChangeEvent() {
        mBlockLocationChangeEvent++;
    }

    private void unblockLocationChangeEvent() {
        mBlockLocationChangeEvent--;
    }

    private boolean isLocationChangeEventBlocked() {
        if (mBlockLocationChangeEvent > 0) {
            return true;
        }

        return false;
    }

    /**
     * Detaches the change listener from the old document at once, builds the new model on the
     * calling thread, and leaves installing the model to a runnable run through SwingUIUpdate.
     */
    void setDocument(Document document) {
        if (mDocument != null) {
            mDocument.removeDocumentChangeListener(mDocumentChangeListener);
        }
        mDocument = document;
        // Built even for a null document, and the two flags are read now rather than when the
        // runnable runs.
        final SwingDocumentTreeModel model = new SwingDocumentTreeModel(document,
                isShowFullStructure(), isShowHiddenModels());
        final Runnable runnable = new Runnable() {

            public void run() {
                if (mDocumentTree != null) {
                    mDocumentTree.setModel(model);
                    // The listeners are removed before they may be added again, so repeated calls
                    // never register them twice and a null document leaves them detached.
                    mDocumentTree.removeMouseListener(mMouserListener);
                    mDocumentTree.removeKeyListener(mKeyListener);
                    if (mDocument != null) {
                        expandTree(model);
                        // The document change listener is attached only after the new model is
                        // installed and expanded.
                        mDocument.addDocumentChangeListener(mDocumentChangeListener);
                        mDocumentTree.addMouseListener(mMouserListener);
                        mDocumentTree.addKeyListener(mKeyListener);
                    }
                }
            }
        };
        SwingUIUpdate.modifyUI(runnable, false);
    }

    /**
     * Set a new selection in the tree view.
     * 
     * @param documentPosition
     *            location in the document
     * @param selection
     *            selected elements (optional)
     */
    void setSelection(int documentPosition, MultiSelection selection) {
        // Returns at once while blocked. This drops calls made from a listener during a fire
        // method, during update, or during a drag.
        if (isLocationChangeEventBlocked()) {
            return;
        }
        // Held while the tree selection changes, so the resulting selection notification is
        // reported as internal.
        blockLocationChangeEvent();
        try {
            TreePath[] sel = mDocumentTree.getSelectionPaths();

            // replace selected attachments by their child nodes
            if (sel != null) {
                for (int i = 0; i < sel.length; i++) {
                    // Replaces an attachment path in place by the paths of its children. For
                    // example, [A, Att, B], where Att has children C1 and C2, becomes [A, Att/C1,
                    // Att/C2, B]. The loop then continues over the child paths.
                    if (sel[i].getLastPathComponent() instanceof AttachmentElementWrapper) {

                        ArrayList add = new ArrayList();

                        AttachmentElementWrapper att = (AttachmentElementWrapper) sel[i]
                                .getLastPathComponent();
                        for (int j = 0; j < att.getChildCount(); j++) {
                            add.add(sel[i].pathByAddingChild(att.getChild(j)));
                        }
                        // One slot is dropped for the attachment itself, so an attachment without
                        // children shrinks the array by one.
                        TreePath[] upd = new TreePath[sel.length + add.size() - 1];

                        if (i > 0) {
                            System.arraycopy(sel, 0, upd, 0, i);
                        }
                        for (int j = 0; j < add.size(); j++) {
                            upd[i + j] = (TreePath) add.get(j);
                        }
                        if ((i + 1) < sel.length) {
                            System.arraycopy(sel, i + 1, upd, i + add.size(), sel.length - i - 1);
                        }
                        sel = upd;
                    }
                }
            }

            // Relies on the tree holding the SwingDocumentTreeModel installed by setDocument.
            SwingDocumentTreeModel model = (SwingDocumentTreeModel) mDocumentTree.getModel();
            if (selection == null || selection.getSelectionCount() == 0) {
                // If the single selected node resolves the position to itself, the selection stays
                // as it is and the method returns; the finally block still releases the block.
                if (sel != null && sel.length == 1) {
                    for (int i = 0; i < sel.length; i++) {
                        TreePath path = sel[i];
                        LeafElementWrapper node = (LeafElementWrapper) path.getLastPathComponent();
                        LeafElementWrapper select = node.findElement(documentPosition);
                        if (node == select) {
                            return;
                        }
                    }
                }
                // Otherwise the node for the position is searched from the root and selected only
                // when its path differs from the current one, which avoids a redundant selection
                // event.
                LeafElementWrapper node = model.findElement(documentPosition);
                if (node != null) {
                    TreePath current = node.getTreePath();
                    TreePath previous = mDocumentTree.getSelectionPath();
                    if (!current.equals(previous)) {
                        mDocumentTree.setSelectionPath(current);
                    }
                }
            } else {
                int count = selection.getSelectionCount();
                ArrayList nodes = new ArrayList();
                for (int i = 0; i < count; i++) {
                    Selection s = selection.getSelection(i);
                    // Every range adds its matching nodes to the same list, in range order.
                    model.findElements(s.getStart(), s.getEnd(), nodes);
                }
                TreePath[] toselect = new TreePath[nodes.size()];
                for (int i = 0; i < toselect.length; i++) {
                    LeafElementWrapper node = (LeafElementWrapper) nodes.get(i);
                    toselect[i] = node.getTreePath();
                }

                // Compares against the attachment-expanded paths, so a selection that already
                // covers the same nodes causes no change.
                if (!Arrays.equals(sel, toselect)) {
                    mDocumentTree.setSelectionPaths(toselect);
                }
            }
        } finally {
            unblockLocationChangeEvent();
        }
    }

    /**
     * Returns the document offsets of all selected models.
     * 
     * @return array of model start offsets, empty if none
     */
    int[] getSelectedModels() {
        // Only nodes whose element is a ModelStartMark count, and their offsets are returned in
        // the tree's selection order.
        TreePath[] sel = mDocumentTree.getSelectionPaths();
        if (sel == null) {
            return new int[0];
        }

        ArrayList result = new ArrayList();
        for (int i = 0; i < sel.length; i++) {
            TreePath path = sel[i];
            LeafElementWrapper node = (LeafElementWrapper) path.getLastPathComponent();
            if (node.mElement instanceof ModelStartMark) {
                result.add(node.mElement);
            }
        }
        int[] res = new int[result.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = ((ParentedElement) result.get(i)).getDocumentOffset();
        }
        return res;
    }

    /**
     * @return number of selected models
     */
    int getSelectedModelCount() {
        // Counts the same nodes that getSelectedModels reports, without building the array.
        TreePath[] sel = mDocumentTree.getSelectionPaths();
        if (sel == null) {
            return 0;
        }

        int result = 0;
        for (int i = 0; i < sel.length; i++) {
            TreePath path = sel[i];
            LeafElementWrapper node = (LeafElementWrapper) path.getLastPathComponent();
            if (node.mElement instanceof ModelStartMark) {
                result++;
            }
        }

        return result;
    }

    /**
     * @return number of currently selected nodes; zero if none
     */
    int getSelectionCount() {
        TreePath[] sel = mDocumentTree.getSelectionPaths();
        return sel == null ? 0 : sel.length;
    }

    /**
     * Set a popup menu that will be shown on the popup trigger.
     * 
     * @param popupMenu
     *            menu or <code>null</code> to disable popups
     */
    void setPopupMenu(JPopupMenu popupMenu) {
        mPopupMenu = popupMenu;
    }

    /**
     * Show the popup menu
     */
    public void showPopupMenu() {
        if (mPopupMenu != null) {
            // Shown at the tree's top left corner, as on the keyboard path.
            mPopupMenu.show(mDocumentTree, 0, 0);
        }
    }

    /**
     * Acts only on part changes, finished updates and name changes. Insertions, removals and spell
     * check changes leave the tree alone until the update finishes and the tree is rebuilt.
     */
    private class DocumentChangeListenerImplementation implements DocumentChangeListener {

        public void elementsInserted(Document document, boolean updatePending,
                AbstractDocumentPart part, int offset, int length) {
            // nothing todo here
        }

        public void elementsRemoved(Document document, boolean updatePending,
                AbstractDocumentPart part, int offset, int length) {
            // nothing todo here
        }

        public void spellCheckStateChanged(Document document, int offset, int length) {
            // nothing todo here
        }

        public void documentPartChanged(Document document, AbstractDocumentPart part) {
            // Rebuilds the tree directly on the calling thread, unlike updateFinished, which goes
            // through SwingUIUpdate.
            update();
        }

        public void updateFinished(Document document) {
            SwingUIUpdate.modifyUI(new Runnable() {

                public void run() {
                    // dispose() may have cleared the tree before this runnable runs.
                    if (mDocumentTree == null) {
                        return;
                    }
                    update();
                    TreeModel model = mDocumentTree.getModel();
                    // Makes sure the root is open after the rebuild, in addition to the paths that
                    // expandTree opened.
                    mDocumentTree.expandPath(new TreePath(model.getRoot()));
                }
            }, false);
        }

        public void documentNameChanged(Document document, DocumentName oldName,
                DocumentName newName) {
            // Only a repaint is needed, because node labels are produced at render time through
            // convertValueToText.
            mDocumentTree.repaint();
        }
    }

    /**
     * Accepts only drags that offer the JEDI XML flavor and maps the row under the pointer to a
     * document offset. The insertion itself is left to the editor's own drop target listener.
     */
    private static class DocumentTreeDropTargetListener extends DropTargetAdapter implements
            DropTargetListener {

        private final DocumentTree mTree;

        private final SwingEditor mEditor;

        DocumentTreeDropTargetListener(SwingEditor editor, DocumentTree tree) {
            mEditor = editor;
            mTree = tree;
        }

        public void dragEnter(DropTargetDragEvent dtde) {
            if (!dtde.isDataFlavorSupported(SwingClipboardData.JEDI_XML_FLAVOR)) {
                dtde.rejectDrag();
            } else {
                Transferable trans = dtde.getTransferable();
                try {
                    // Reads the dragged content once on entry, checks it against the editor's
                    // document, and stores the result in the editor, where dragOver reads it to
                    // choose the operation.
                    Object in = trans.getTransferData(SwingClipboardData.JEDI_XML_FLAVOR);
                    String charset = SwingClipboardData.JEDI_XML_FLAVOR.getParameter("charset");
                    if (charset == null) {
                        charset = "UTF-8";
                    }
                    ClipboardObjectReader rdr = new JediXmlReader();
                    ClipboardObject clipboardObject = rdr.readObjectFromStream((InputStream) in);
                    ClipboardContentChecker handler = new ClipboardContentChecker(mEditor
                            .getDocument(), mEditor.getResourceProvider());
                    handler.handleObjectTree(clipboardObject);
                    mEditor.setDraggedContent(handler.getResult());
                    dtde.acceptDrag(dtde.getDropAction());
                    // The drop flag makes the renderer draw its drop line under the lead row.
                    mTree.setDropInProgress(true);
                } catch (UnsupportedFlavorException e) {
                    // A drag is rejected if its transferable cannot deliver the flavor or fails
                    // while being read.
                    dtde.rejectDrag();
                } catch (IOException e) {
                    dtde.rejectDrag();
                }
            }
        }

        public void dragOver(DropTargetDragEvent dtde) {
            Point loc = dtde.getLocation();
            // The nearest row, not only a row directly under the pointer, becomes the target. It
            // is stored as the lead selection so that drop and the renderer can see it.
            TreePath dropTarget = mTree.getClosestPathForLocation(loc.x, loc.y);
            mTree.setLeadSelectionPath(dropTarget);
            boolean accept = true;
            if (dropTarget == null) {
                accept = false;
            } else {
                int offset = getOffset(dropTarget);
                ClipboardContentCheck draggedContent = mEditor.getDraggedContent();
                DocumentOperation op = DocumentOperation.INSERT_ELEMENT;
                // Content with models but no text is checked as a model insertion. Anything else,
                // including no stored content, is checked as an element insertion.
                if (draggedContent != null && !draggedContent.isContainsText()
                        && draggedContent.isContainsModels()) {
                    op = DocumentOperation.INSERT_MODEL;
                }
                accept = mEditor.getDocument().isOperationAllowed(offset, op, null);
                // Insertion point rights are checked with a flag that tells whether the drop
                // action includes copy.
                accept &= mEditor.checkInsertionPointRights(offset,
                        (dtde.getDropAction() & DnDConstants.ACTION_COPY) != 0);
            }
            if (accept) {
                dtde.acceptDrag(dtde.getDropAction());
            } else {
                // Accepting with ACTION_NONE signals refusal without ending the drag.
                dtde.acceptDrag(DnDConstants.ACTION_NONE);
            }
        }

        public void drop(DropTargetDropEvent dtde) {
            // Uses the lead path that the last dragOver left behind.
            TreePath dropPath = mTree.getLeadSelectionPath();
            if (dropPath != null) {
                int offset = getOffset(dropPath);
                // The caret is moved to the computed offset first, so the editor's drop listener
                // inserts at that position.
                mEditor.getCaret().setDocumentPosition(offset, Drift.BOTTOM);
                mEditor.getDropTargetListener().drop(dtde);
            }
            // Cleared in every case, even when there is no path.
            mTree.setDropInProgress(false);
        }

        public void dragExit(DropTargetEvent dte) {
            super.dragExit(dte);
            mTree.setDropInProgress(false);
        }

        /**
         * Maps a node to an insertion offset. A model ending at 40 gives 41, and an insertion
         * point starting at 10 gives 11. The document node gives 0. A text node walks back from
         * its end offset while the paragraph there has an X of -1, and it can stop at -1. Any
         * other wrapper uses its end offset.
         */
        private int getOffset(TreePath dropPath) {
            ElementWrapper e = (ElementWrapper) dropPath.getLastPathComponent();
            int offset = e.getEndOffset();
            if (e instanceof ModelElementWrapper) {
                offset++;
            } else if (e instanceof InsertionPointElementWrapper) {
                offset = e.getStartOffset() + 1;
            } else if (e instanceof TextElementWrapper) {
                Document d = mEditor.getDocument();
                while (offset > -1 && (d.getParagraphAt(offset).getX() == -1)) {
                    offset--;
                }
            } else if (e instanceof DocumentElementWrapper) {
                offset = 0;
            }
            return offset;
        }

    }

    /**
     * Tree that is both drag source and drop target; it shares the panel's block counter and
     * keyboard flag.
     */
    class DocumentTree extends SwingUITree implements DragGestureListener {

        private static final long serialVersionUID = -47744095440026750L;

        /**
         * Set from dragEnter until drop or dragExit. It controls the renderer's drop line.
         */
        private boolean mDropInProgress;

        /**
         * True from a recognized drag gesture until exportDone, so the block is taken at most once
         * per drag.
         */
        private boolean mDragBlocked;

        public DocumentTree() {
            setDragEnabled(true);
            setTransferHandler(new DocumentTreeTransferHandler());
            // Set after the transfer handler, so this DropTarget with the panel's listener is the
            // one bound to the tree.
            setDropTarget(new DropTarget(this, new DocumentTreeDropTargetListener(mEditor, this)));
        }

        protected void processKeyEvent(KeyEvent e) {
            // Reset in finally, so an exception in key handling never leaves later mouse events
            // reported as keyboard input.
            mKeyboardProcessing = true;
            try {
                super.processKeyEvent(e);
            } finally {
                mKeyboardProcessing = false;
            }
        }

        /**
         * Returns the localized text of tree nodes; an empty string for any other value.
         * 
         * @see javax.swing.JTree#convertValueToText(java.lang.Object, boolean, boolean, boolean, int, boolean)
         */
        public String convertValueToText(Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            if (!(value instanceof LeafElementWrapper)) {
                return ""; //$NON-NLS-1$
            }
            return ((LeafElementWrapper) value).getText(mLocalizator);
        }

        boolean isDropInProgress() {
            return mDropInProgress;
        }

        void setDropInProgress(boolean dropInProgress) {
            mDropInProgress = dropInProgress;
            // Repaints at once so the drop line appears or disappears without waiting for another
            // change.
            repaint();
        }

        public String getToolTipText(MouseEvent event) {
            if (!mShowTooltip || event == null) {
                return null;
            }
            Point p = event.getPoint();
            // Uses the node under the pointer, not the selection. A point outside every row gives
            // no tooltip.
            int selRow = getRowForLocation(p.x, p.y);
            if (selRow != -1) {
                TreePath path = getPathForRow(selRow);
                LeafElementWrapper node = (LeafElementWrapper) path.getLastPathComponent();
                return node.getTooltipText(mLocalizator);
            }
            return null;
        }

        /**
         * Serializes the selected models and text nodes for both drag and copy. Returns null when
         * nothing is selected, when no model or text node is selected, or when serialization
         * fails.
         */
        private SwingClipboardData createClipboardData() {
            TreePath[] selectedPaths = getSelectionPaths();
            if (selectedPaths == null || selectedPaths.length <= 0) {
                return null;
            }

            StringBuffer text = new StringBuffer();
            ArrayList selection = new ArrayList();
            boolean found = false;
            for (int i = 0; i < selectedPaths.length; i++) {
                Object selNode = selectedPaths[i] == null ? null : selectedPaths[i]
                        .getLastPathComponent();
                if (selNode instanceof ModelElementWrapper) {
                    found = true;
                    ParentedElement e = (ParentedElement) ((ModelElementWrapper) selNode)
                            .getElement();
                    int pos = e.getDocumentOffset();
                    // A model range runs from its element's offset to one past its end offset.
                    // Only models contribute plain text, appended in selection order.
                    int end = ((ModelElementWrapper) selNode).getEndOffset() + 1;
                    text.append(mDocument.getAsText(pos, end));
                    selection.add(new de.dorrevia.mtext.editor.device.Point(pos, end));
                } else if (selNode instanceof TextElementWrapper) {
                    found = true;
                    TextElementWrapper te = (TextElementWrapper) selNode;
                    // Text nodes contribute a start-to-end range but no plain text.
                    int start = te.getStartOffset();
                    int end = te.getEndOffset();
                    de.dorrevia.mtext.editor.device.Point pos = new de.dorrevia.mtext.editor.device.Point(
                            start, end);
                    selection.add(pos);
                }
            }
            if (found) {
                // The ranges are sorted before being split into the from and to arrays for
                // getAsFormat, so the serialized form follows the sorted order while the plain
                // text keeps selection order.
                Collections.sort(selection);
                int[] from = new int[selection.size()];
                int[] to = new int[selection.size()];
                for (int n = 0; n < from.length; n++) {
                    de.dorrevia.mtext.editor.device.Point pos = (de.dorrevia.mtext.editor.device.Point) selection
                            .get(n);
                    from[n] = pos.getX();
                    to[n] = pos.getY();
                }
                ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                try {
                    mDocument.getAsFormat(from, to, Editor.CLIPBOARD_FORMAT, serialized, null);
                } catch (IOException e) {
                    // An IOException while writing the clipboard format returns null, so neither
                    // the drag nor the copy goes ahead.
                    return null;
                }
                de.dorrevia.mtext.editor.device.Point[] sel = (de.dorrevia.mtext.editor.device.Point[]) selection
                        .toArray(new de.dorrevia.mtext.editor.device.Point[selection.size()]);
                // Carries the plain text, the serialized bytes and the sorted ranges.
                SwingClipboardData data = new SwingClipboardData(text.toString(), serialized
                        .toByteArray(), sel);
                return data;
            }
            return null;

        }

        public void dragGestureRecognized(DragGestureEvent dge) {
            SwingClipboardData data = createClipboardData();
            // Blocks location changes only when there is something to drag and no drag block is
            // already held.
            if (data != null && !mDragBlocked) {
                // Paired with the unblock in exportDone, which only acts when the gesture raised
                // the block, so the counter stays balanced for the duration of the drag.
                mDragBlocked = true;
                SwingDocumentStructurePanel.this.blockLocationChangeEvent();
            }
        }

        class DocumentTreeTransferHandler extends TransferHandler {

            /**
             * Hands Swing the same data that performCopy uses, and allows both copy and move.
             */
            protected Transferable createTransferable(JComponent c) {
                return createClipboardData();
            }

            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }

            protected void exportDone(JComponent source, Transferable data, int action) {
                // Only lifts the block when the drag gesture raised it; clipboard exports never do.
                if (mDragBlocked) {
                    mDragBlocked = false;
                    SwingDocumentStructurePanel.this.unblockLocationChangeEvent();
                }
                super.exportDone(source, data, action);
            }
        }
    }

    /**
     * Chooses icons by node type from localizator resources and draws a line under the row that is
     * the current drop target.
     */
    static class DocumentTreeRenderer extends DefaultTreeCellRenderer {

        private static final long serialVersionUID = -591949460785949705L;

        /**
         * Maps each resource id to the icon the localizator returned. An id whose stored icon is
         * null falls back to a default when read.
         */
        private final HashMap mIcons = new HashMap();

        /**
         * Set for each rendered row in getTreeCellRendererComponent and read by paint, since one
         * renderer instance paints every row.
         */
        private boolean mDropTarget;

        DocumentTreeRenderer(SwingLocalizator localizator) {
            addIcon(localizator, "DOC_STRUCTURE_ROOT_ICON");
            addIcon(localizator, "DOC_STRUCTURE_MODEL_ICON");
            addIcon(localizator, "DOC_STRUCTURE_ERROR_MODEL_ICON");
            addIcon(localizator, "DOC_STRUCTURE_PARAGRAPH_ICON");
            addIcon(localizator, "DOC_STRUCTURE_OPEN_FOLDER_ICON");
            addIcon(localizator, "DOC_STRUCTURE_CLOSED_FOLDER_ICON");
            addIcon(localizator, "DOC_STRUCTURE_IMAGE_ICON");
            addIcon(localizator, "DOC_STRUCTURE_IP_START_ICON");
            addIcon(localizator, "DOC_STRUCTURE_IP_END_ICON");
            addIcon(localizator, "DOC_STRUCTURE_PLAIN_TEXT_INFO_ICON");
            addIcon(localizator, "DOC_STRUCTURE_ATTACHMENT_ICON");
            addIcon(localizator, "DOC_STRUCTURE_ATTACHMENT_PAGE_ICON");
        }

        private void addIcon(SwingLocalizator localizator, String id) {
            mIcons.put(id, localizator.getIcon(id));
        }

        Icon getRootIcon() {
            Icon result = (Icon) mIcons.get("DOC_STRUCTURE_ROOT_ICON");
            return result == null ? getDefaultOpenIcon() : result;
        }

        /**
         * Fallbacks here use the default open folder icon, not the closed or leaf icon.
         */
        Icon getIcon(String resourceName) {
            Icon result = (Icon) mIcons.get(resourceName);
            return result == null ? getDefaultOpenIcon() : result;
        }

        /**
         * These overrides let the default branch of the node type switch use the localized folder
         * icons when they are present.
         */
        public Icon getOpenIcon() {
            Icon result = (Icon) mIcons.get("DOC_STRUCTURE_OPEN_FOLDER_ICON");
            return result == null ? super.getOpenIcon() : result;
        }

        public Icon getClosedIcon() {
            Icon result = (Icon) mIcons.get("DOC_STRUCTURE_CLOSED_FOLDER_ICON");
            return result == null ? super.getClosedIcon() : result;
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean focused) {
            Icon icon;
            // The superclass method is not called, so this override sets the label state that
            // DefaultTreeCellRenderer would otherwise set itself.
            String stringValue = tree.convertValueToText(value, sel, expanded, leaf, row, focused);

            // hasFocus and selected are protected fields that DefaultTreeCellRenderer.paint reads
            // to draw focus and selection.
            this.hasFocus = focused;
            // Clearing the preferred size makes each row's size come from its current text and
            // icon.
            setPreferredSize(null);
            setFont(tree.getFont());
            setText(stringValue);
            // The row is marked only when it is the lead row and a drop is in progress. dragOver
            // moves the lead to the drop target row.
            mDropTarget = row == tree.getLeadSelectionRow()
                    && ((DocumentTree) tree).isDropInProgress();

            if (sel) {
                setForeground(getTextSelectionColor());
            } else {
                setForeground(getTextNonSelectionColor());
            }

            // Values that are not element wrappers keep the default colour and the previous icon.
            if (!(value instanceof LeafElementWrapper)) {
                return this;
            }
            LeafElementWrapper node = (LeafElementWrapper) value;
            Color color = node.getLabelColor();
            if (color != null) {
                if (sel) {
                    // Selected rows show a brighter variant of the node's own label colour.
                    setForeground(color.brighter());
                } else {
                    setForeground(color);
                }
            }
            switch (node.getNodeType()) {
            case ROOT:
                icon = getRootIcon();
                break;
            case MODEL:
                // Models use a cached icon found by the node's default icon name, with the generic
                // model icon as fallback.
                icon = IconCache.getIcon(node.getDefaultIconName(),
                        getIcon("DOC_STRUCTURE_MODEL_ICON"));
                break;
            case ERROR_MODEL:
                icon = getIcon("DOC_STRUCTURE_ERROR_MODEL_ICON");
                break;
            case PARAGRAPH:
                icon = getIcon("DOC_STRUCTURE_PARAGRAPH_ICON");
                break;
            case INSERTION_POINT:
                // determine type (start/end)
                String resourceName = node.getElement() instanceof InsertionPointStart ? "DOC_STRUCTURE_IP_START_ICON"
                        : "DOC_STRUCTURE_IP_END_ICON";
                icon = getIcon(resourceName);
                break;
            case PLAIN_TEXT_INFO:
                icon = getIcon("DOC_STRUCTURE_PLAIN_TEXT_INFO_ICON");
                break;
            case IMAGE:
                icon = getIcon("DOC_STRUCTURE_IMAGE_ICON");
                break;
            case ATTACHMENT:
                icon = getIcon("DOC_STRUCTURE_ATTACHMENT_ICON");
                break;
            case ATTACHMENT_PAGE:
                icon = getIcon("DOC_STRUCTURE_ATTACHMENT_PAGE_ICON");
                break;
            default:
                // Node types without their own icon fall back to the leaf or folder icons, chosen
                // by tree state.
                if (leaf) {
                    icon = getLeafIcon();
                } else if (expanded) {
                    icon = getOpenIcon();
                } else {
                    icon = getClosedIcon();
                }
            }
            // A disabled tree gets the icon as its disabled icon, so the renderer follows
            // setEnabled on the panel.
            if (tree.isEnabled()) {
                setEnabled(true);
                setIcon(icon);
            } else {
                setEnabled(false);
                setDisabledIcon(icon);
            }

            setComponentOrientation(tree.getComponentOrientation());

            selected = sel;

            return this;
        }

        public void paint(Graphics g) {
            super.paint(g);
            if (mDropTarget) {
                // The drop line is drawn in the border selection colour along the bottom pixel row
                // of the cell.
                g.setColor(getBorderSelectionColor());
                g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            }
        }

    }

    /**
     * Register a listener that will be notified when location changes.
     * 
     * @param listener
     *            listener
     */
    void addDocumentStructureViewListener(DocumentStructureViewListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        mChangeListeners.add(listener);
    }

    /**
     * Remove the listener for location changes.
     * 
     * @param listener
     *            listener
     */
    void removeDocumentStructureViewListener(DocumentStructureViewListener listener) {
        mChangeListeners.remove(listener);
    }

    /**
     * Notifiy all listeners about the completely updated tree because of document update situation.
     */
    private void fireTreeModelUpdated(Document document) {
        // The size is read before the loop, so listeners added during the round are not called in
        // it.
        int cnt = mChangeListeners.size();
        for (int i = 0; i < cnt; i++) {
            DocumentStructureViewListener listener = (DocumentStructureViewListener) mChangeListeners
                    .get(i);
            listener.treeModelUpdated(this, document);
        }
    }

    /**
     * Reached through EditorActionInvocation, that is, through shortcuts installed with
     * installShortcut.
     */
    private void firePerformAction(EditorAction action, Object parameter) {
        int cnt = mChangeListeners.size();
        for (int i = 0; i < cnt; i++) {
            DocumentStructureViewListener listener = (DocumentStructureViewListener) mChangeListeners
                    .get(i);
            listener.performAction(this, action, parameter);
        }
    }

    /**
     * Shared empty array passed when no element is reported.
     */
    private final Element[] EMPTY_SELECTION = new Element[0];

    /**
     * One array reused for every single-element notification. Its slot is overwritten on each such
     * call and cleared by dispose, so a listener sees its content change with the next
     * notification.
     */
    private final Element[] SINGLE_SELECTION = new Element[1];

    /**
     * Notify all listeners about the new selection
     * 
     * @param document
     *            document affected
     * @param element
     *            currently selected element
     * @param offset
     *            location in the document
     */
    private void fireLocationChanged(Document document, Element element, int offset) {
        // The source is internal whenever the counter is already raised, for example during
        // setSelection or update. Otherwise the keyboard flag set in processKeyEvent decides
        // between keyboard and mouse.
        DocumentStructureViewListener.LocationChangeSource byUser = DocumentStructureViewListener.LocationChangeSource.internal;

        if (!isLocationChangeEventBlocked()) {
            byUser = mKeyboardProcessing ? DocumentStructureViewListener.LocationChangeSource.userKeyboard
                    : DocumentStructureViewListener.LocationChangeSource.userMouse;
        }

        // Held during the notification, so a listener calling setSelection is ignored and any
        // selection change it causes is reported as internal.
        blockLocationChangeEvent();
        try {
            Element[] selection = EMPTY_SELECTION;
            if (element != null) {
                int selectedCount = mDocumentTree.getSelectionCount();
                // With several selected nodes, each selected element is passed in selection path
                // order. With exactly one, only the reported element is passed, which may be an
                // inline image rather than the selected node.
                if (selectedCount != 1) {
                    selection = new Element[selectedCount];
                    TreePath[] sel = mDocumentTree.getSelectionPaths();
                    for (int i = 0; i < sel.length; i++) {
                        TreePath path = sel[i];
                        LeafElementWrapper node = (LeafElementWrapper) path.getLastPathComponent();
                        selection[i] = node.mElement;
                    }
                } else {
                    selection = SINGLE_SELECTION;
                    selection[0] = element;
                }
            }
            int cnt = mChangeListeners.size();
            for (int i = 0; i < cnt; i++) {
                DocumentStructureViewListener listener = (DocumentStructureViewListener) mChangeListeners
                        .get(i);
                listener.locationChanged(this, document, element, offset, selection, byUser);
            }
        } finally {
            unblockLocationChangeEvent();
        }
    }

    /**
     * Notify all listeners about a double click
     * 
     * @param document
     *            document affected
     * @param element
     *            currently selected element
     * @param offset
     *            location in the document
     */
    private void fireDoubleClick(Document document, Element element, int offset) {
        // Ignored while blocked. The block is taken for each listener in turn, and after each
        // listener's doubleclick, even if it throws, that same listener also gets
        // treeModelUpdated.
        if (!isLocationChangeEventBlocked()) {
            int cnt = mChangeListeners.size();
            for (int i = 0; i < cnt; i++) {
                blockLocationChangeEvent();
                DocumentStructureViewListener listener = (DocumentStructureViewListener) mChangeListeners
                        .get(i);
                try {
                    listener.doubleclick(this, document, element, offset);
                } finally {
                    unblockLocationChangeEvent();
                    listener.treeModelUpdated(this, document);
                }
            }
        }
    }

    /**
     * Notify all listeners about click event
     * 
     * @param document
     *            document affected
     * @param element
     *            currently selected element
     * @param offset
     *            location in the document
     */
    private void fireClick(Document document, Element element, int offset) {
        // Ignored while blocked; otherwise one block covers the whole notification round.
        if (!isLocationChangeEventBlocked()) {
            blockLocationChangeEvent();
            try {
                int cnt = mChangeListeners.size();
                for (int i = 0; i < cnt; i++) {
                    DocumentStructureViewListener listener = (DocumentStructureViewListener) mChangeListeners
                            .get(i);
                    listener.click(this, document, element, offset);
                }
            } finally {
                unblockLocationChangeEvent();
            }
        }
    }

    boolean isShowFullStructure() {
        return mShowFullStructure;
    }

    void setShowFullStructure(boolean showFullStructure) {
        // The model is rebuilt only when the value actually changes.
        if (showFullStructure != mShowFullStructure) {
            mShowFullStructure = showFullStructure;
            update();
        }
    }

    boolean isShowHiddenModels() {
        return mShowHiddenModels;
    }

    void setShowHiddenModels(boolean showHiddenModels) {
        if (showHiddenModels != mShowHiddenModels) {
            this.mShowHiddenModels = showHiddenModels;
            update();
        }
    }

    /**
     * Updates the existing model in place and expands it again, so selection changes from the
     * rebuild are reported as internal. Listeners hear of the rebuild only after the block is
     * released. Does nothing without a document.
     */
    private void update() {
        if (mDocument != null) {
            blockLocationChangeEvent();
            try {
                SwingDocumentTreeModel model = (SwingDocumentTreeModel) mDocumentTree.getModel();
                model.updateModel(mDocument, isShowFullStructure(), isShowHiddenModels());
                expandTree(model);
            } finally {
                unblockLocationChangeEvent();
            }
            fireTreeModelUpdated(mDocument);
        }
    }

    /**
     * Opens every insertion point that contains models. If there is none, only row 0 is expanded.
     */
    private void expandTree(SwingDocumentTreeModel model) {
        TreePath[] expand = model.findInsertionPointsContainingModels();
        if (expand.length > 0) {
            for (TreePath treePath : expand) {
                mDocumentTree.expandPath(treePath);
            }
        } else {
            mDocumentTree.expandRow(0);
        }
    }

    /**
     * Detaches from the document and drops references. Methods that use the tree must not be
     * called afterwards, because mDocumentTree is null.
     */
    public void dispose() {
        // Removes the change listener from the document at once. The UI part runs through
        // SwingUIUpdate and skips its work if the tree is already cleared.
        setDocument(null);
        setDropTarget(null);
        mDocumentTree = null;
        mHeader = null;
        mChangeListeners.clear();
        mPopupMenu = null;
        mLocalizator = null;
        mListeners.dispose();
        mListeners = null;
        mEditor = null;
        // Releases the element last reported through the shared single-selection array.
        SINGLE_SELECTION[0] = null;
    }

    boolean isShowTooltip() {
        return mShowTooltip;
    }

    void setShowTooltip(boolean showTooltip) {
        // Takes effect on the next tooltip request; nothing is repainted.
        this.mShowTooltip = showTooltip;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
        Dimension result = super.getMinimumSize();
        // Only the width changes: it becomes the header button's width plus 3 pixels, while the
        // height comes from the superclass.
        result.width = mButtonToggleFull.getWidth() + 3;
        return result;
    }

    /**
     * Copy the selection to the clipboard.
     * 
     * @return boolean
     */
    public boolean performCopy() {
        // Uses the same serialization as a drag. Returns false when there is nothing to copy or no
        // clipboard is available.
        SwingClipboardData data = mDocumentTree.createClipboardData();
        if (data != null) {
            Clipboard clipboard = SwingClipboard.getClipboard(this);
            if (clipboard != null) {
                clipboard.setContents(data, null);
                return true;
            }
        }
        return false;
    }

    /**
     * @return the document tree
     */
    DocumentTree getDocumentTree() {
        return mDocumentTree;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The tree is enabled together with the panel, so the renderer switches between normal and
        // disabled icons.
        mDocumentTree.setEnabled(enabled);
    }
}
