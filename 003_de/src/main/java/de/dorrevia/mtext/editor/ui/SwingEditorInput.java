/*
 * Translates Swing keyboard, mouse and wheel events into the caret, selection and scrolling
 * operations inherited from RecordingEditorInput, and moves content between the document and the
 * system clipboard. The constructor registers this object as a listener on the screen component,
 * and dispose unregisters it. Copying first widens each selected range so that it covers whole
 * models, then serializes it in Editor.CLIPBOARD_FORMAT next to plain text. Pasting picks the best
 * clipboard flavor and sends it to pasteJediStream (Jedi XML, serialized or HTML), pasteImage
 * (re-encoded as PNG) or pastePlainText. Each paste path checks checkUpdating first and wraps its
 * changes in undo-manager and document update calls that are closed in finally blocks.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.ClipboardObjectReader;
import de.dorrevia.mtext.editor.model.CommandUses;
import de.dorrevia.mtext.editor.model.CommandWith;
import de.dorrevia.mtext.editor.model.ConverterReaderCallbackAdapter;
import de.dorrevia.mtext.editor.model.ConverterReaderConfiguration;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.DocumentTreeWalker;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.HtmlReader;
import de.dorrevia.mtext.editor.model.HtmlReaderConfiguration;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.JediXmlReader;
import de.dorrevia.mtext.editor.model.JediXmlWriter;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.SerializationClipboardObjectReader;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.UsesDef;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.XmlWriter;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.editor.view.ImageView;
import de.dorrevia.mtext.editor.view.InlineImageView;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * SwingEditorInput maps awt keyboard and mouse events to editor input actions.
 */
public class SwingEditorInput extends RecordingEditorInput implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
    // vertical offset applied to mouse event positions
    private static final int HOTSPOT_OFFSET = 0;
    /**
     * The same format name selects the ImageIO writer in saveImage and forms the resource name
     * "Clipboard.png" given to pasted images.
     */
    private static final String CLIPBOARD_IMAGE_TYPE = "png";
    private static final String CLIPBOARD_IMAGE_NAME = "Clipboard." + CLIPBOARD_IMAGE_TYPE;
    private static final int DEFAULT_DPI = 96;
    /**
     * Uses the real screen resolution when a display exists; in a headless environment there is no
     * screen to ask, so 96 is used instead.
     */
    private static final int DPI = (GraphicsEnvironment.isHeadless() ? DEFAULT_DPI :
            Toolkit.getDefaultToolkit().getScreenResolution());
    /**
     * Centimetres per inch, used by setDPI to turn the DPI value into the number written into the
     * PNG metadata.
     */
    private static final double INCH_2_CM = 2.54;

    /**
     * Kept so that copy and paste can look up the clipboard for this component and dispose can
     * remove the listeners; it is null after dispose.
     */
    private JComponent mComponent;

    /**
     * Construct SwingEditorInput.
     * @param editor The editor.
     * @param caret The caret.
     * @param component The screen component.
     */
    public SwingEditorInput(Editor editor, Caret caret, SwingScreenDevice component)
    {
        super(editor, caret);
        component.addKeyListener(this);
        // Input methods are enabled so that composed characters reach keyTyped as ordinary typed
        // characters.
        component.enableInputMethods(true);
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
        component.enableSimpleFocusTraversal(false);
        mComponent = component;
    }

    /**
     * Key pressed event.
     * @param e KeyEvent.
     */
    public void keyPressed(KeyEvent e)
    {
        // Every key handler starts with this guard: while an editor operation is running, the
        // event is dropped and a beep is the only feedback.
        if(mEditor.isOperationInProgress())
        {
            beep();
            return;
        }

        boolean shift = e.isShiftDown();
        boolean ctrl = e.isControlDown();
        // Only navigation and word-deletion keys are handled here. Printable characters, and plain
        // Backspace and Delete, arrive through keyTyped and go to input. Shift in any case below
        // extends the selection instead of only moving the caret.
        switch(e.getKeyCode())
        {
            case KeyEvent.VK_TAB:
                // make sure moving focus does not simply delete a 
                // selection...
                if(ctrl && !e.isAltDown() && !e.isShiftDown())
                {
                    // input tab with control modifier bits
                    input('\t', 2);
                    e.consume();
                }
                break;

            case KeyEvent.VK_PAGE_UP:
                // Control+PageUp is left untouched here, so it moves neither the page nor the
                // caret.
                if (!ctrl)
                {
                    pageUp(1, shift);
                }
                break;

            case KeyEvent.VK_PAGE_DOWN:
                if (!ctrl)
                {
                    pageDown(1, shift);
                }
                break;

            case KeyEvent.VK_HOME:
                // Control+Home goes to the document start and plain Home to the line start.
                if(ctrl)
                {
                    moveDocumentStart(shift);
                }
                else
                {
                    moveLineStart(shift);
                }
                break;

            case KeyEvent.VK_END:
                if(ctrl)
                {
                    moveDocumentEnd(shift);
                }
                else
                {
                    moveLineEnd(shift);
                }
                break;

            case KeyEvent.VK_UP:
                // Control wins over the table case for Up and Down. Shift+Up in a table with a
                // fixed cell extends the cell selection, and everything else moves one line.
                if(ctrl)
                {
                    moveParagraphStart(shift);
                }
                else if(
                    mDocument.isPositionInTable(mCaret.getDocumentPosition()) &&
                    mCaret.isFixedCellSet() &&
                    shift)
                {
                    // selecting several cells...
                    jumpToTableCellUp(true);
                }
                else
                {
                    moveUp(1, shift);
                }
                break;

            case KeyEvent.VK_DOWN:
                if(ctrl)
                {
                    moveParagraphEnd(shift);
                }
                else if(
                    mDocument.isPositionInTable(mCaret.getDocumentPosition()) &&
                    mCaret.isFixedCellSet() &&
                    shift)
                {
                    // selecting several cells...
                    jumpToTableCellDown(true);
                }
                else
                {
                    moveDown(1, shift);
                }
                break;

            case KeyEvent.VK_LEFT:
                // Unlike Up and Down, the table check comes before Control here. Ctrl+Shift+Left
                // in a table with a fixed cell therefore extends the cell selection, while
                // Ctrl+Shift+Up moves to the paragraph start.
                if(
                    mDocument.isPositionInTable(mCaret.getDocumentPosition()) &&
                    mCaret.isFixedCellSet() &&
                    shift)
                {
                    // selecting several cells...
                    jumpToTableCellLeft(true);
                }
                else if(ctrl)
                {
                    wordLeft(1, shift);
                }
                else
                {
                    moveLeft(1, shift);
                }
                break;

            case KeyEvent.VK_RIGHT:
                if(
                    mDocument.isPositionInTable(mCaret.getDocumentPosition()) &&
                    mCaret.isFixedCellSet() &&
                    shift)
                {
                    // selecting several cells...
                    jumpToTableCellRight(true);
                }
                else if(ctrl)
                {
                    wordRight(1, shift);
                }
                else
                {
                    moveRight(1, shift);
                }
                break;

            case KeyEvent.VK_BACK_SPACE:
                if(ctrl)
                {
                    // Control+Backspace deletes the word to the left; a cancel from the user
                    // surfaces as OperationAbortedException and is swallowed, so key handling just
                    // ends.
                    try
                    {
                        deleteWordLeft();
                    }
                    catch(OperationAbortedException ex)
                    {
                        // ignore
                    }
                }
                break;

            case KeyEvent.VK_DELETE:
                if(ctrl)
                {
                    try
                    {
                        deleteWordRight();
                    }
                    catch(OperationAbortedException ex)
                    {
                        // ignore
                    }
                }
                break;
        }
    }

    public void keyReleased(KeyEvent e)
    {
        // Releases are blocked during a running operation as well, so the context menu cannot open
        // then.
        if(mEditor.isOperationInProgress())
        {
            beep();
            return;
        }

        int keyCode = e.getKeyCode();

        // TODO: e.getKeyChar() == `KeyEvent.CHAR_UNDEFINED´ (65535)
        // and keycode = 0 might be used by losing the focus also.
        // Jedi will show wrong PopupMenu in such cases.
        // A good solution will be a flag to test if Popup-Menu is open.
        if(keyCode == KeyEvent.VK_CONTEXT_MENU || (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED
            && keyCode == 0 && e.getModifiers() == 0))
        {
            // The caret position is in twips; the view converts it to device pixels, the
            // coordinate space the popup menu is given.
            int x = getCaret().getCaretPositionX();
            int y = getCaret().getCaretPositionY();
            EditorView view = mEditor.getEditorView();
            mEditor.showPopupMenu(
                view.twipsToDeviceX(x), view.twipsToDeviceY(y));
        }
    }

    public void keyTyped(KeyEvent e)
    {
        if(mEditor.isOperationInProgress())
        {
            beep();
            return;
        }

        char c = e.getKeyChar();

        // modifier bits: 1 = shift, 2 = control, 4 = alt
        int bits = 0;
        // Example: Ctrl+Shift+A gives bits 1 | 2 = 3 and is passed on to input with that mask.
        if(e.isShiftDown())
        {
            bits |= 1;
        }
        if(e.isControlDown())
        {
            bits |= 2;
        }
        if(e.isAltDown())
        {
            bits |= 4;
        }

        // Only a mask of exactly 2 (Control alone) filters characters. Ctrl+Tab is already input
        // in keyPressed, Ctrl+Enter is dropped, and Ctrl+Backspace and Ctrl+Delete are handled as
        // word deletions in keyPressed, so none of them is input again.
        if(bits == 2)
        {
            if(c == '\t' || c == '\n')
            {
                return;
            }
            else if(c == 127 || c=='\b')
            {
                // ignore delete
                return;
            }
        }

        input(c, bits);
    }

    boolean checkIsPopupTrigger(MouseEvent e)
    {
        // Whether an event is the popup trigger depends on the platform. Only mouseReleased asks,
        // and the menu is shown at the event's component coordinates.
        if(e.isPopupTrigger())
        {
            mEditor.showPopupMenu(e.getX(), e.getY());
            return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------
    // implementation of MouseListener
    // ----------------------------------------------------------------------
    
    public void mouseClicked(MouseEvent event)
    {
        // While the editor is in explain mode, click-count handling is skipped completely.
        if (mEditor.isExplaining())
        {
            return;
        }
        // Three or more clicks select the paragraph. A double click is tested in a fixed order:
        // block image dialog, then explain when the active range holds models, then inline image
        // dialog, then word selection. So an inline image inside a model range opens explain, not
        // its dialog.
        if (event.getClickCount() > 2)
        {
            selectParagraph();
        }
        else if (event.getClickCount() > 1)
        {
            // double click: select word or invoke explain
            // function

            Selection sel = mCaret.getSelection();
            Selectable view = null;
            if (sel != null)
               view = sel.getSelectedObject();
           
            if (view != null && view instanceof ImageView)
            {
                mEditor.safePerformAction(EditorAction.SETUP_IMAGE_DIALOG, ((ImageView) view).getElement());
            }
            else if (mDocument.containsModels(
                mCaret.getActivePosition(), 
                mCaret.getActivePositionEnd()))
            {
                mEditor.safePerformAction(EditorAction.EXPLAIN_CURRENT, null);
            }
            else if (view != null && view instanceof InlineImageView)
            {
                mEditor.safePerformAction(EditorAction.SETUP_INLINE_IMAGE_DIALOG, ((InlineImageView) view).getElement());
            }
            else
            {
                selectWord();
            }
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
        // Focus is requested before mouseDown so that following keystrokes reach this listener.
        // The y value is shifted by HOTSPOT_OFFSET, which is currently zero.
        if(!mEditor.isOperationInProgress())
        {
            e.getComponent().requestFocus();
            super.mouseDown(
                e.getX(),
                e.getY() - HOTSPOT_OFFSET,
                MouseEventModifiers.getMouseEventModifiers(e));
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if(!mEditor.isOperationInProgress())
        {
            // A release that is the popup trigger only opens the menu; mouseUp is not forwarded
            // for it.
            if(!checkIsPopupTrigger(e))
            {
                super.mouseUp(
                    e.getX(),
                    e.getY() - HOTSPOT_OFFSET,
                    MouseEventModifiers.getMouseEventModifiers(e));
            }
        }
    }

    // ----------------------------------------------------------------------
    // implementation of MouseMotionListener
    // ----------------------------------------------------------------------
        
    public void mouseDragged(MouseEvent e)
    {
        // Drag and hover are forwarded even while an operation is running; only press and release
        // are blocked.
        super.mouseMove(
            e.getX(),
            e.getY() - HOTSPOT_OFFSET,
            MouseEventModifiers.getMouseEventModifiers(e));
    }
    
    public void mouseMoved(MouseEvent e)
    {
        super.mouseOver(
            e.getX(),
            e.getY() - HOTSPOT_OFFSET,
            MouseEventModifiers.getMouseEventModifiers(e));
    }

    // ----------------------------------------------------------------------
    // cut and copy
    // ----------------------------------------------------------------------
    
    public boolean cutSelection()
    {
        // The content is put on the clipboard before anything is deleted, and deletion happens
        // only if copying succeeded. If the user cancels the deletion, false is returned although
        // the clipboard already holds the copy. The new undo level separates the cut from later
        // edits.
        if(copySelection())
        {
            try
            {
                checkDeleteSelection(false, false, true);
            }
            catch(OperationAbortedException e)
            {
                return false;
            }
            newUndoLevel();
            return true;
        }
        return false;
    }
    
    public boolean copySelection()
    {
        // check whether selection contains models, if so the
        // range must be adjusted so that models won't get cut
        // in between.
        if (mCaret.isSomethingSelected())
        {
            // Each range of a multi-selection is widened so that models lie completely inside it,
            // and it is written back only when start or end changed.
            MultiSelection multiSelect = mCaret.getSelection();
            int count = multiSelect.getSelectionCount();
            for (int i = 0; i < count; i++)
            {
                Selection tmpSelection = multiSelect.getSelection(i);
                Selection expandedSelection =
                    expandSelectionToModels(tmpSelection, false)
                        .getSelection();
				
                if (tmpSelection.getStart() != expandedSelection.getStart() ||
                    tmpSelection.getEnd() != expandedSelection.getEnd())
                {
                    multiSelect.setSelection(i, expandedSelection);
                }
            }
        }
        else
        {
            // With nothing selected, an empty range at the caret is widened. If the caret sits
            // inside a model, the whole model becomes the selection and is copied.
            Selection sel =
                new SimpleSelection(mCaret.getActivePosition(), mCaret.getActivePosition());
            sel = expandSelectionToModels(sel, false).getSelection();
            if (!sel.isEmpty())
            {
                mCaret.setSelection(sel.getStart(), sel.getEnd(),true );
            }
        }

        // use jedi content type into stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The selection is serialized in the editor's clipboard format into memory first. An
        // IOException leaves copied false, and then the clipboard is not touched.
        boolean copied = false;
        try
        {
            copied = mCaret.getSelectionAsFormat(
                Editor.CLIPBOARD_FORMAT, out);
        }
        catch(IOException e)
        {
        }
        if(copied)
        {
            // copy to clipboard
            String text = mCaret.getSelectionText();
            // The Point carries the active range as a pair, start in x and end in y, and is stored
            // with the data.
            Point selection = new Point(
                mCaret.getActivePosition(), mCaret.getActivePositionEnd());
            Clipboard clipboard = SwingClipboard.getClipboard(mComponent);
            // With no clipboard available the data is built but not placed, and the serialization
            // result is still returned.
            if(clipboard != null)
            {
	            Transferable contents = new SwingClipboardData(text, out.toByteArray(),
	                new Point[] { selection });
                clipboard.setContents(contents, null);
	        }
        }
        return copied;
    }

    // ----------------------------------------------------------------------
    // paste
    // ----------------------------------------------------------------------
    
    /**
     * Paste content.
     * @param option Paste option
     * @param allowImages true if image pasting is allowed.
     * @return boolean true if models still need to be refreshed, false otherwise.
     */
    public boolean paste(PasteOption option, boolean allowImages)
        throws OperationFailedException
    {
        Clipboard clipboard = SwingClipboard.getClipboard(mComponent);
        if(clipboard != null)
        {
            Transferable trans;
            try
            {
                // A locked clipboard throws IllegalStateException. The read is retried once after
                // 500 ms, and a second failure becomes an OperationFailedException with the
                // localized ERROR_OPENING_CLIPBOARD message. An interrupt during the wait is
                // ignored.
                trans = clipboard.getContents(null);
            }
            catch (IllegalStateException e)
            {
                // the clipboard may be locked by another user; just retry...

                try
                {
                    Thread.sleep(500);
                }
                catch(InterruptedException ex)
                {
                    /* ignore */
                }

                try
                {
                    trans = clipboard.getContents(null);
                }
                catch(IllegalStateException e2)
                {
                    throw new OperationFailedException(
                        "An attempt to read clipboard content failed.",
                        mEditor.formatMessage("ERROR_OPENING_CLIPBOARD"),
                        e2);
                }
            }
            // The option and allowImages steer which flavor is chosen; when none fits, nothing is
            // pasted and false is returned.
            DataFlavor flavor = SwingClipboard.findBestFlavor(trans, option, allowImages);
            if(flavor != null)
            {
                try
                {
                    // Jedi XML and Jedi HTML are both sent to pasteJediStream with refreshModels
                    // and checkSingletons true and explain false; its result, whether models still
                    // need a refresh, is returned.
                    if(SwingClipboardData.JEDI_XML_FLAVOR.match(flavor) ||
                        SwingClipboardData.JEDI_PASTE_HTML_FLAVOR.match(flavor))
                    {
                        Object data = trans.getTransferData(flavor);
                        return pasteJediStream(data, true, false, true, flavor);
                    }
                    else if(SwingClipboardData.IMAGE.match(flavor))
                    {
                        Object data = trans.getTransferData(flavor);
                        // Image data that is not a BufferedImage is dropped silently.
                        if(!(data instanceof BufferedImage))
                        {
                            return false;
                        }
                        return pasteImage((BufferedImage) data);
                    }
                    else
                    {
                        // Any other flavor is read as text through the flavor's reader. The paste
                        // result is discarded and false is returned, as no model refresh is
                        // needed.
                        pastePlainText(flavor.getReaderForText(trans));
                        return false;
                    }
                }
                catch(IOException e)
                {
                    // Read failures are only logged, and the method falls through to false.
                    Debug.reportException("Paste error", e);
                }
                catch(UnsupportedFlavorException e)
                {
                    Debug.reportException("Paste error", e);
                }
            }
        }
        return false;
    }
    
    /**
     * Paste content of the given format from the stream.
     */
    public boolean paste(InputStream data, ClipboardFormat fmt, boolean explainModels)
    {
        // Both Jedi formats pass explainModels on. For plain text, the true returned means the
        // text was pasted, not that models need a refresh.
        if(ClipboardFormat.JEDI_SERIALIZED.equals(fmt))
        {
            return pasteJediStream(
                data, true, explainModels, true, SwingClipboardData.JEDI_SERIALIZED_FLAVOR);
        }
        else if(ClipboardFormat.JEDI_XML.equals(fmt))
        {
            return pasteJediStream(data, true, explainModels, true, SwingClipboardData.JEDI_XML_FLAVOR);
        }
        else if(ClipboardFormat.PLAIN_TEXT.equals(fmt))
        {
            return pastePlainText(data);
        }
        return false;
    }

    /**
     * Paste plain text from input stream, text interpretation is in
     * utf-8 encoding.
     * 
     * @param in The input stream.
     * @return true if the text got pasted, false otherwise.
     */
    boolean pastePlainText(InputStream in)
    {
        try
        {
            // The whole stream is decoded as UTF-8 in 1024-character chunks before anything is
            // inserted. The reader is closed in finally, and any read error makes the method
            // return false without changing the document.
            BufferedReader rdr = new BufferedReader(CharsetHelper.newInputStreamReader(in, "UTF-8"));
            try
            {
                StringBuffer text = new StringBuffer();
                char[] buf = new char[1024];
                int len;
                while((len = rdr.read(buf)) > -1)
                {
                    text.append(buf, 0, len);
                }

                return pastePlainText(text.toString(), false);
            }
            finally
            {
                rdr.close();
            }
        }
        catch(UnsupportedEncodingException e)
        {
            return false;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Helper class to identify the best uses match.
     */
    private static class BestUsesMatch
    {
        /** Maximum length of found uses. */
        private int mResultLen;

        /** Best match alias name. */
        private String mAlias;

        /** Root (datanode) of best match. */
        private String mRootNode;

        /**
         * Match rootnode with dataNode and store its weight and alias if
         * rootnode is valid uses for dataNode to internal field.
         * @param dataNode Datanode to match.
         * @param uses The uses.
         */
        void match(String dataNode, UsesDef uses)
        {
            // Reads the root and alias from the uses definition and checks them like the explicit
            // candidates.
            String rootNode = uses.getRootNode();
            VariableName alias = uses.getAlias();

            match(dataNode, rootNode, alias);
        }

        /**
         * Match rootnode with dataNode and store its weight and alias if
         * rootnode is valid uses for dataNode to internal field.
         * @param dataNode Datanode to match.
         * @param rootNode Root to match.
         * @param alias The alias.
         */
        void match(String dataNode, String rootNode, VariableName alias)
        {
            // dataNode arrives already upper-cased, and only here is the root upper-cased for the
            // prefix test. The prefix must end at the end of dataNode or at a '.'. Example: root
            // "Order" matches "ORDER.ID" but not "ORDERS.ID".
            int length = rootNode.length();
            if (dataNode.startsWith(rootNode.toUpperCase()) && (
                dataNode.length() == length || dataNode.charAt(length) == '.'))
            {
                int usesLen = length;
                // Only a strictly longer root replaces the stored one, so among equal lengths the
                // first candidate wins. An empty root has length 0 and never beats the initial 0.
                // The root is stored in its original case, and a null alias is stored as
                // "$Current".
                if (usesLen > mResultLen)
                {
                    mAlias = (alias == null) ? "$Current" : alias.toMTextString();
                    mResultLen = usesLen;
                    mRootNode = rootNode;
                }
            }
        }

        /**
         * Get the best match alias name.
         * @return  Alias.
         */
        public String getAlias()
        {
            return mAlias;
        }

        /**
         * Get the best match root datanode.
         * @return  RootNode.
         */
        public String getRootNode()
        {
            return mRootNode;
        }
    }

    /**
     * Paste plain text from reader.
     * 
     * @param text The reader.
     * @return true if the text got pasted, false otherwise.
     * @throws IOException Failed to read from input reader.
     */
    boolean pastePlainText(Reader text) throws IOException
    {
        // Delegates with dnd false, so a value that cannot be resolved produces no warning dialog.
        return pastePlainText(text, false);
    }

    /**
     * Paste plain text from reader.
     * 
     * @param text The reader.
     * @param dnd Drag and drop
     * @return true if the text got pasted, false otherwise.
     * @throws IOException Failed to read from input reader.
     */
    boolean pastePlainText(Reader text, boolean dnd) throws IOException
    {
        CharArrayReaderWriter rw = new CharArrayReaderWriter();
        // The reader is loaded completely into memory first, so the text is inserted in one call.
        rw.loadFrom(text);

        return pastePlainText(rw.toString(), dnd);
    }

    /**
     * Paste plain text from string.
     * 
     * @param value The string.
     * @param dnd Drag and drop
     * @return true if the text got pasted, false otherwise.
     */
    boolean pastePlainText(String value, boolean dnd)
    {
        // A refused update check aborts before any update group is opened. Clearing the flag keeps
        // the nested insert calls from checking again, and the outer finally sets it back.
        if(!checkUpdating())
        {
            return false;
        }
        setCheckedUpdating(false);

        // Text longer than 255 characters is inserted inside a document update with scroll-to-view
        // suppressed, and the caret is then placed explicitly in the inner finally.
        boolean longText = value.length() > 255;

        UndoManager um = mDocument.getUndoManager();
        um.beginUpdate();
        if(longText)
        {
            mDocument.beginUpdate();
            mEditor.getEditorView().setIgnoreScrollToView(true);
        }

        try
        {
            int currentPosition = getCaret().getActivePosition();
            boolean dataModel = false;
            // Text starting with "$" is taken as a data node reference and inserted as a variable.
            // Its path is shortened to the best alias in scope.
            if(value.startsWith("$"))
            {
                dataModel = true;

                String dataNode = value.substring(1).toUpperCase();
                DocumentTreeWalker walker = new DocumentTreeWalker(mDocument);

                // find the longest matching root
                BestUsesMatch result = new BestUsesMatch();

                // First collect all matching uses...
                for (UsesDef uses : mDocument.getUsesDefs())
                {
                    // Candidates are checked in a fixed order: document uses, four built-in data
                    // providers, uses met before the caret, then open with blocks from the
                    // innermost outward. Because ties keep the first match, this order decides
                    // between roots of equal length.
                    result.match(dataNode, uses);
                }
                // There are some virtual standard uses targets we need to check too:
                result.match(dataNode, "CurrentUser", 
                    VariableName.newDataProviderName("CurrentUser"));
                result.match(dataNode, "Users", 
                    VariableName.newDataProviderName("Users"));
                result.match(dataNode, "Roles", 
                    VariableName.newDataProviderName("Roles"));
                result.match(dataNode, "Metadata", 
                    VariableName.newDataProviderName("Metadata"));
                
                // track open with..endwith blocks before the current position
                Stack<CommandWith> withCommands = new Stack<CommandWith>();                     
                // track uses defined before each modeldef
                List<UsesDef> usesList = new ArrayList<UsesDef>();
                boolean inlineModel = false;
                // Walk from document start to current position. For
                // each model def we found we can reset usesList, at
                // current position usesList has all collected uses
                while (walker.next() && walker.getDocumentPosition() <= currentPosition)
                {
                    Element e = walker.getCurrentChild();
                    if (e instanceof CommandUses)
                    {
                        usesList.add(((CommandUses)e).getDef());
                    }
                    else if (e instanceof CommandWith)
                    {
                        CommandWith with = (CommandWith)e;
                        // An end-with pops the innermost open with. An end-with with nothing open
                        // is ignored, so the stack never underflows.
                        if (with.isEnd())
                        {
                            if (!withCommands.isEmpty())
                            {
                                withCommands.pop();
                            }
                        }
                        else
                        {
                            withCommands.push(with);
                        }
                    }
                    else if (e instanceof ModelStartMark)
                    {
                        String modelName = ((ModelStartMark)e).getModelName();
                        
                        // A start mark with a null or empty model name opens an inline model. Its
                        // end mark keeps the collected uses, while the end of a named model clears
                        // them. Only uses after the last named model before the caret remain.
                        if ((modelName == null) ||
                            (modelName.length() == 0))
                        {
                            inlineModel = true;
                        }
                    }
                    else if (e instanceof ModelEndMark)
                    {
                        if (!inlineModel)
                        {
                            usesList.clear();
                        }
                        
                        inlineModel = false;
                    }
                }
                
                for (UsesDef uses : usesList)
                {
                    result.match(dataNode, uses);
                }
                
                // Open with blocks are tried innermost first, each using its root path and its
                // as-variable as alias.
                while (!withCommands.isEmpty())
                {
                    CommandWith with = withCommands.pop();
                    result.match(dataNode, with.getRootPath(), with.getAsVariable());
                }

                // No candidate matched. This return happens before the inner try, so the update
                // groups opened above are closed explicitly here, mirroring the inner finally. The
                // outer finally still restores the update-check flag.
                if(result.getRootNode() == null)
                {
                    // fallthrough: no valid uses
                    if(dnd)
                    {
                        Localizator loc = mEditor.getLocalizator();
                        JOptionPane.showMessageDialog(mComponent,
                            loc.getString("WARNING_MISSING_USES"),
                            "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                    if(longText)
                    {
                        mEditor.getEditorView().setIgnoreScrollToView(false);
                        mDocument.endUpdate();
                    }
                    um.endUpdate();
                    // document did not change
                    return false;
                }
                else
                {
                    // now take the best value we found and minimize the
                    // pathname using the alias we found.
                    StringBuilder text = new StringBuilder(result.getAlias());
                    // The suffix is cut from the original value, not the upper-cased copy, so the
                    // user's casing is kept. Example: "$Order.Customer.Name" with root "Order" and
                    // alias A gives A + ".Customer.Name" + "..".
                    String root = result.getRootNode();
                    dataNode = value.substring(1);
                    if (root.length() < dataNode.length())
                    {
                        text.append(dataNode.substring(root.length()));
                    }
                    value = text.toString();
                    // Append .. to indicate the final path entry that
                    // represents the value
                    value += "..";
                }
            }

            int added = 0;
            try
            {
                if (dataModel)
                {
                    // A data reference becomes a variable with a data-provider name, and other
                    // text is typed in. added is the inserted length used to place the caret for
                    // long text.
                    added = insertVariable(VariableName.newDataProviderName(value));
                }
                else
                {
                    added = input(value);
                    if(mEditor.getGlobalSettings().isDataNodeReferenceStrictMode())
                    {
                        // In strict mode, a '$' after the first character of typed text triggers a
                        // refresh. Values starting with '$' never reach this branch.
                        int strict = value.indexOf('$');
                        if(strict > 0)
                        {
                            mEditor.performAction(EditorAction.REFRESH, null, false);
                        }
                    }
                }
                // Closes the paste as its own undo level, inside the undo group that is still
                // open.
                newUndoLevel();
            }
            catch (OperationFailedException e)
            {
                // Should normally never happen
                Debug.reportException("Paste error", e);
                return false;
            }
            finally
            {
                // The groups are closed in reverse order of opening. For long text the caret is
                // moved to the start position plus the inserted length, because scrolling was
                // suppressed while inserting.
                if(longText)
                {
                    mEditor.getEditorView().setIgnoreScrollToView(false);
                    mCaret.setDocumentPosition(
                        currentPosition + added, Drift.BOTTOM);
                    mDocument.endUpdate();
                }
                um.endUpdate();
            }
        }
        finally
        {
            setCheckedUpdating(true);
        }

        return true;
    }

    /**
     * Paste image.
     * @param image The image.
     * @return always false, no model update is needed.
     * @throws IOException Failed to write the image.
     */
    boolean pasteImage(BufferedImage image) throws IOException
    {
        // The same update guard as for text: refused updates return before anything is encoded.
        if(!checkUpdating())
        {
            return false;
        }
        setCheckedUpdating(false);

        try
        {
            // The image is written as PNG into memory by saveImage and then read back as a stream
            // for the document insert.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(os);
            saveImage(ios, image);
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            try
            {
                // The bitmap resolver's cache of embedded images is cleared before a new one is
                // added; with no editor, the resolver is asked with a null client.
                UI.getInstance().getBitmapResolver(
                    mEditor == null ? null : mEditor.getMTextClient()).clearEmbededImages();
                // The image is inserted at the active position under the fixed name with the
                // default image properties. A failure propagates as IOException after the streams
                // are closed.
                mDocument.insertEmbeddedImage(
                    mCaret.getActivePosition(), CLIPBOARD_IMAGE_NAME, is,
                    getDefaultImageProperties(), true);
            }
            finally
            {
                os.close();
                is.close();
            }
        }
        finally
        {
            setCheckedUpdating(true);
        }

        // returning false means updating is not needed
        return false;
    }

    private void saveImage(ImageOutputStream stream, BufferedImage image) throws IOException
    {
        // Writers whose metadata is read-only or lacks the standard format are skipped, because
        // setDPI changes metadata through the standard tree. The first usable writer writes the
        // image, closes the stream and ends the loop.
        Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName(CLIPBOARD_IMAGE_TYPE);
        while(iw.hasNext())
        {
            ImageWriter writer = iw.next();
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            // The metadata is built for an RGB type, whatever type the pasted image has.
            ImageTypeSpecifier typeSpecifier =
                ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
            IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
            if(metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported())
            {
                continue;
            }

            setDPI(metadata);

            try
            {
                writer.setOutput(stream);
                writer.write(metadata, new IIOImage(image, null, metadata), writeParam);
            }
            finally
            {
                // The stream is closed even when writing fails, and the exception then propagates
                // to pasteImage.
                stream.close();
            }
            break;
        }
    }

    private void setDPI(IIOMetadata metadata) throws IIOInvalidTreeException
    {
        // for PNG, it's dots per millimeter
        double dotsPerMilli = 1.0 * DPI / 10 / INCH_2_CM;

        // The same value goes into both the horizontal and the vertical attribute; at 96 DPI it is
        // 96 / 10 / 2.54, about 3.78.
        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(dotsPerMilli));

        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(dotsPerMilli));

        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);

        IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
        root.appendChild(dim);

        // Merging into the standard tree can throw IIOInvalidTreeException, which is an
        // IOException and passes through saveImage to the caller.
        metadata.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
    }
    
    /**
     * Paste jedi xml from input stream.
     * @param in The input stream or reader.
     * @param refreshModels true means models should be refreshed.
     * @param explain true means models should be explained.
     * @param checkSingletons passed on to the clipboard reader.
     * @param flavor Data flavor.
     * @return true if models still need to be refreshed, false otherwise.
     */
    boolean pasteJediStream(Object in, boolean refreshModels, boolean explain, boolean checkSingletons, DataFlavor flavor)
    {
        // base text may be updated, so check if allowed...
        if(!checkUpdating())
        {
            // Returns before any update group is opened, so nothing needs closing on this path.
            return false;
        }
        
        // create a undo group enclosing even the observer operations.
        UndoManager um = mDocument.getUndoManager();
        // The document update opens before the undo update, and the outer finally closes them in
        // reverse order. Every return below runs that finally.
        mDocument.beginUpdate();
        um.beginUpdate();

        setCheckedUpdating(false);

        // Disable auto scroll for view, while inserting the complete XML tree.
        EditorView editorView = mEditor.getEditorView();
        // Auto scroll is switched off while the pasted tree is inserted, and the finally switches
        // it back on.
        editorView.setIgnoreScrollToView(true);
        try
        {
            // The selection is removed first so the paste replaces it. A user cancel here raises
            // OperationAbortedException, which ends the whole paste quietly.
            checkDeleteSelection(false, false, false);
            // The insert position is read after the deletion, because deleting the selection can
            // move the caret.
            int currentPos = mCaret.getActivePosition();

            DocumentOperation op = DocumentOperation.INSERT_ELEMENT;

            // If the pasted content contains models but no text,
            // the operation is checked as a model insert.
            ClipboardObjectReader rdr = null;
            // HTML has no object reader; only the two Jedi flavors are parsed in advance.
            if(SwingClipboardData.JEDI_SERIALIZED_FLAVOR.match(flavor))
            {
                rdr = new SerializationClipboardObjectReader();
            }
            if(SwingClipboardData.JEDI_XML_FLAVOR.match(flavor))
            {
                rdr = new JediXmlReader();
            }

            ClipboardObject clipboardObject = null;
            if(rdr != null) {
                try
                {
                    // Both Jedi flavors are read from an InputStream. Parsing early lets the
                    // content be inspected before the filter decides.
                    clipboardObject = rdr.readObjectFromStream((InputStream) in);

                    ClipboardContentChecker handler =
                        new ClipboardContentChecker(mEditor.getDocument(), null);
                    handler.handleObjectTree(clipboardObject);
                    ClipboardContentChecker.ClipboardContentCheck result = handler.getResult();
                    // Content with models but no text counts as a model insert, so the filter
                    // applies the model-insert rules.
                    if(!result.isContainsText() && result.isContainsModels())
                    {
                        op = DocumentOperation.INSERT_MODEL;
                    }
                }
                catch(IOException e)
                {
                    Debug.reportException("Paste error", e);
                    return false;
                }
            }

            // The filter may refuse the operation for the current selection and position; the
            // paste then stops with false.
            if(!filter(mCaret.getSelectionStart(), mCaret.getSelectionEnd(),
                mCaret.getActivePosition(), op))
            {
                return false;
            }
         
            try
            {
                boolean refreshNeeded;
                try
                {
                    int newPosition;

                    if(SwingClipboardData.JEDI_PASTE_HTML_FLAVOR.match(flavor))
                    {
                        // Collects the characters dropped because the target codepage cannot
                        // encode them, so the user can be told afterwards.
                        final StringBuilder invalidChars = new StringBuilder();

                        // HTML version
                        HtmlReader htmlReader = new HtmlReader();
                        ConverterReaderConfiguration config = new HtmlReaderConfiguration(
                            mEditor.getGlobalSettings(), mEditor.newReaderConfiguration());
                        // Section properties are not applied, the first paragraph is ignored and
                        // unknown fonts are skipped while the HTML is read.
                        config.setApplySectionProperties(false);
                        config.setIgnoreFirstParagraph(true);
                        config.setIngoreUnkonwnFonts(true);
                        config.setCallback(new ConverterReaderCallbackAdapter()
                        {
                            public String insertString(String value)
                            {
                                // Every text string is checked against the target codepage, and
                                // the characters it cannot hold are added to invalidChars.
                                return checkTargetFormatCodepage(value, null, invalidChars);
                            }

                            public Character validateBulletChar(Character value)
                            {
                                if(value == null)
                                {
                                    // no bullet char given
                                    return null;
                                }

                                // bullet chars not in the target codepage are
                                // replaced by '*' or dropped
                                if(!checkTargetFormatCodepage(value.charValue()))
                                {
                                    if(value.charValue() == '\u2022' && // bullet
                                        checkTargetFormatCodepage('*'))
                                        return Character.valueOf('*');
                                    else
                                        return null;
                                }
                                return value;
                            }
                        });

                        // The charset comes from the flavor's parameter and defaults to UTF-8;
                        // data that already arrives as a Reader is used directly.
                        String charset = flavor.getParameter("charset");
                        if(charset == null)
                        {
                            charset = "UTF-8";
                        }
                        Reader reader =
                            in instanceof Reader
                                ? (Reader) in
                                : CharsetHelper.newInputStreamReader((InputStream) in, charset);
                        // The returned count of inserted positions gives the new caret position.
                        // HTML paste never asks for a model refresh.
                        int inserted = htmlReader.read(reader, mDocument, currentPos, config, true);

                        newPosition = currentPos + inserted;
                        refreshNeeded = false;

                        // if we dropped invalid chars - tell it the user
                        // because it might be an important info...
                        if(invalidChars.length() > 0)
                        {
                            // The dropped characters are reported in one error message after the
                            // insert.
                            mEditor.errorMessage(
                                mEditor.formatMessage("MESSAGE_INVALID_CHARACTERS", invalidChars.toString()),
                                null);
                        }
                    }
                    else
                    {
                        // JediXML and SerializedClipBoard paste:
                        if(rdr == null || clipboardObject == null)
                        {
                            // Covers a Jedi flavor whose object could not be read; nothing is
                            // inserted.
                            return false;
                        }

                        // Moves the insert point before invisible elements first, then checks
                        // whether a paragraph has to be inserted automatically; that check gives
                        // the actual load position.
                        insertBeforeInvisible();

	                    EditorInput.CheckAutoParagraphResult autoPara =
		                    checkAutoParagraph(mCaret.getActivePosition());

                        boolean dataNodeReferenceStrictMode = 
                            mEditor.getGlobalSettings().isDataNodeReferenceStrictMode();
                        int position = autoPara.getPosition();
                        // The reader builds the elements at that position, checking singletons and
                        // strict data node references. Its result gives the new caret position and
                        // whether models need a refresh.
                        ClipboardObjectReader.ReaderResult result = 
                            rdr.loadIntoDocument(
                                mEditor, mEditor.getFontManager(),
                                mEditor.getResourceProvider(), mDocument, 
                                mEditor.getUI().getBarcodeEngine(), 
                                position, clipboardObject,
                                checkSingletons, 
                                dataNodeReferenceStrictMode, true);
                        newPosition = result.getNewPosition();

	                    // If the auto-paragraph check inserted a paragraph, the element at the new
	                    // position is deleted, but only when the filter allows a delete there.
	                    if(autoPara.isParagraphInserted() &&
		                    filter(newPosition, newPosition, newPosition,
			                    DocumentOperation.DELETE))
	                    {
		                    mDocument.delete(false, newPosition, 1, true);
	                    }
                        refreshNeeded = result.isModelRefreshNeeded();
                    }
                    
                    // update caret selection
                    mCaret.setDocumentPosition(newPosition, Drift.BOTTOM);
                    
                    // explain takes precedence over refreshModels. Only when both are false is
                    // true returned, so the caller refreshes the models itself.
                    if(refreshNeeded)
                    {
                        refreshNeeded = false;
                        if(explain)
                        {
                            updateModelContent(
                                currentPos, newPosition, EditorAction.EXPLAIN);
                        }
                        else if(refreshModels)
                        {
                            updateModelContent(
                                currentPos, newPosition, EditorAction.REFRESH);
                        }
                        else
                        {
                            // simply tell caller models need update
                            refreshNeeded = true;
                        }
                    }
                }
                finally
                {
                    // The input is closed even when the insert throws, provided it is Closeable.
                    if(in instanceof Closeable)
                    {
                        ((Closeable)in).close();
                    }
                }
                return refreshNeeded;
            }
            catch(IOException e)
            {
                // Read and operation failures are logged, and the method falls through to return
                // false after the outer finally.
                Debug.reportException("Paste error", e);
            }
            catch(OperationFailedException e)
            {
                Debug.reportException("Paste error", e);
            }
        }
        catch(OperationAbortedException e)
        {
            // nothing to do, user canceled input
        }
        catch(RuntimeException e)
        {
            // catch runtime failures and log them instead of crashing the editor
            Debug.reportException("Paste failed with a runtime exception", e);
        }
        finally
        {
            // Restores the update-check flag, then closes the undo group, restores scrolling and
            // closes the document update, in reverse order of opening.
            setCheckedUpdating(true);
            um.endUpdate();
            editorView.setIgnoreScrollToView(false);
            mDocument.endUpdate();
        }

        // had an exception thus models do not need refresh either
        return false;
    }

    private void updateModelContent(int currentPos, int newPosition, EditorAction updateAction) throws OperationFailedException
    {
        // When something was inserted, the range end is the last pasted position, not the caret
        // after it.
        int modelEnd = newPosition;
        if(newPosition > currentPos)
        {
            modelEnd--;
        }

        List positions = mDocument.getModelPositions(
            currentPos, modelEnd, true);
        int[] models = new int[positions.size()];
        Iterator it = positions.iterator();
        int lastPos = currentPos;
        int modelsCount = models.length;
        // Start positions go into models, and lastPos keeps the end of the last model. trailOffset
        // is the text length after that model. Example: pasted 10..25 with the last model ending
        // at 20 gives 25 - 20 - 1 = 4.
        for(int i = 0; i < modelsCount; i++)
        {
            Point p = (Point) it.next();
            models[i] = p.getX();
            lastPos = p.getY();
        }
        int trailOffset = newPosition - lastPos - 1;

        // A refresh only gets Boolean.TRUE, while explain gets the model start positions and is
        // marked as a long operation.
        Object data = EditorAction.REFRESH.equals(updateAction) 
            ? Boolean.TRUE : new ExplainData(models, true /* longOperation */);
        mEditor.performAction(updateAction, data, false);

        // with explain interaction models can get resetted
        // to default, so reset selection to paste position...
        mCaret.setDocumentPosition(currentPos, Drift.BOTTOM);
        skipModels(currentPos, modelsCount);
        mCaret.setDocumentPosition(
            mCaret.getActivePosition() + trailOffset, Drift.BOTTOM);
    }

    // ----------------------------------------------------------------------
    // implementation of MouseWheelListener
    // ----------------------------------------------------------------------
    
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        switch (e.getScrollType())
        {
            // Unit scrolling scrolls by the units the event reports, rotation times scroll amount.
            // Block scrolling uses the raw rotation as a page count, and other types are ignored.
            case MouseWheelEvent.WHEEL_UNIT_SCROLL:
                int unitCount = e.getUnitsToScroll();
                scroll(unitCount);
                break;
                
            case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
                int count = e.getWheelRotation();
                scrollPage(count);
                break;
                
            default:
                break;
        }
    }
    
    // ----------------------------------------------------------------------
    // misc
    // ----------------------------------------------------------------------

    void beep()
    {
        Toolkit.getDefaultToolkit().beep();
    }

    void dispose()
    {
        // The four listeners added by the constructor are removed, and the component reference is
        // cleared after the superclass has released its own resources.
        super.dispose();
        mComponent.removeKeyListener(this);
        mComponent.removeMouseListener(this);
        mComponent.removeMouseMotionListener(this);
        mComponent.removeMouseWheelListener(this);
        mComponent = null;
    }

    /**
     * Copy selected models to clipboard.
     * @param models The models.
     * @return true - if it is a success and the models placed into the clipboard
     * else false. 
     */
    public boolean copyModelsToClipboard(IResourceInfoList models)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {   
            // The model list is written as Jedi XML in UTF-8 into memory, with no selection
            // involved.
            XmlWriter streamWriter = new XmlWriter(new OutputStreamWriter(out, "UTF-8"), false);
            JediXmlWriter writer = new JediXmlWriter();
            writer.storeModelList(models, streamWriter);
            
            Clipboard clipboard = SwingClipboard.getClipboard(mComponent);
            if(clipboard != null)
            {
                // Empty plain text and a (0, 0) range go with the XML. true is returned only when
                // a clipboard exists, and a write failure is logged and gives false.
                String text = "";
	            Transferable contents = new SwingClipboardData(text, out.toByteArray(),
	                new Point[] { new Point(0, 0) });
                clipboard.setContents(contents, null);
                
                return true;
            }
        }
        catch (IOException e)
        {
            Debug.reportException("performAddFavourite", e);
        }
        
        return false;
    }
}
