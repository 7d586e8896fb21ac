/*
 * Screen-side drawing surface for the editor. It extends the Java2D device with conversions
 * between twips and screen pixels, using zoom, the screen's pixels per inch, a top offset and an
 * alignment-dependent left offset. The left offset is derived from the visible width, the
 * alignment and the document width that callers set. Changes to document width or alignment notify
 * the registered DeviceListeners. An inner accessibility context presents the document and caret
 * as AccessibleText and follows caret events. Cursor colour and highlighting come from editor
 * options that are loaded lazily and dropped before options are stored.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.java2d.Graphics2DDevice;
import de.dorrevia.mtext.editor.device.swing.SwingTraversalPolicyFactory;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.Word;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretListener;
import de.dorrevia.mtext.editor.view.ColorRectangle;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.util.options.AbstractOptionList;
import de.dorrevia.mtext.util.options.OptionStorage;
import de.dorrevia.mtext.util.options.OptionsListener;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class SwingScreenDevice extends Graphics2DDevice implements OptionsListener {

    /**
     * Factor applied to the current composite's alpha while image blending is on, so an alpha of
     * 1.0 becomes 0.5.
     */
    private static final float ALPHA_VALUE = 0.5f;
    private static final long serialVersionUID = -6343365304331370981L;
    /**
     * Resolution used in headless mode, where no screen resolution can be queried.
     */
    private static final int DEFAULT_PPI = 96;
    /**
     * Both axes use the single screen resolution read once at construction.
     */
    private final int mPixelsPerInchX;
    private final int mPixelsPerInchY;
    /**
     * Zoom factor, where 1 means unscaled; setZoom only accepts values strictly between 0.299 and
     * 3.1.
     */
    double mZoom;
    /**
     * Vertical offset in device pixels, added by twipsToDeviceY and removed by deviceToTwipsY.
     */
    int mTopShift;
    /**
     * Document width in twips, used by getLeftShift to place content; it stays 0 until
     * setDocumentWidth is called.
     */
    int mDocumentWidth;
    /**
     * Composite saved when blending is switched on, so it can be restored when blending is
     * switched off.
     */
    private Composite mOriginalComposite;
    /**
     * Cache filled by getEditorOptions and cleared in beforeStore, so the next read loads the
     * options again.
     */
    private EditorOptions mEditorOptions;

    private ArrayList<DeviceListener> mDeviceListeners = new ArrayList<DeviceListener>();
    /**
     * Null until setDocument gets a non-null document, and null again after dispose.
     */
    private AccessibleContext mAccessibleContext;

    public SwingScreenDevice() {
        super(UI.getInstance().getJava2DFontManager());
        mPixelsPerInchX = GraphicsEnvironment.isHeadless() ? DEFAULT_PPI : Toolkit.getDefaultToolkit().getScreenResolution();
        mPixelsPerInchY = mPixelsPerInchX;
        mZoom = 1;
        mTopShift = 4;
        mDocumentWidth = 0;
        setBackground(SystemColor.lightGray);
        // With a null layout, child components are placed by hand; focus moves through them in
        // container order.
        setLayout(null);
        setFocusTraversalPolicy(SwingTraversalPolicyFactory.getContainerOrderTraversalPolicy());
    }

    /**
     * Returns the context built by setDocument, so this is null while no document is set.
     */
    public AccessibleContext getAccessibleContext() {
        return mAccessibleContext;
    }

    /**
     * Removes the old context's caret listener before replacing the context; without clear() a
     * discarded context would keep firing caret events.
     */
    public void setDocument(Document document, AbstractCaret caret) {
        if (mAccessibleContext instanceof EditorAccessibleContext) {
            ((EditorAccessibleContext)mAccessibleContext).clear();
        }
        if (document != null) {
            mAccessibleContext = new EditorAccessibleContext(document, caret);
        } else {
            mAccessibleContext = null;
        }
    }
    
    /**
     * Adapts a Document and an AbstractCaret to AccessibleText. It registers its caret listener in
     * the constructor and depends on clear() to remove it.
     */
    public class EditorAccessibleContext extends JComponent.AccessibleJComponent implements AccessibleText {

        private final Document mDocument;
        private final AbstractCaret mCaret;
        private final CaretListener mCaretListener;

        public void clear() {
            mCaret.removeCaretListener(mCaretListener);
        }

        public EditorAccessibleContext(Document document, AbstractCaret caret) {
            super();
            mDocument = document;
            mCaret = caret;
            mCaretListener = new CaretListener() {
                // Selection changes are fired with null old and new values, so listeners must read
                // getSelectionStart and getSelectionEnd again.
                public void selectionChanged(Caret c, Document d, int oldStart, int oldEnd, int newStart, int newEnd) {
                    firePropertyChange(ACCESSIBLE_SELECTION_PROPERTY, null, null);
                }

                public void positionChanged(Caret c, Document d, int oldPosition, int newPosition) {
                    // Caret moves fire the old and new positions as boxed integers.
                    firePropertyChange(ACCESSIBLE_CARET_PROPERTY, oldPosition, newPosition);
                }

                public void insertionFontChanged(Caret c, Document d, FontInformation font) {
                }
            };
            mCaret.addCaretListener(mCaretListener);
        }
        
        public AccessibleText getAccessibleText() {
            return this;
        }

        public AccessibleStateSet getAccessibleStateSet() {
            AccessibleStateSet states = super.getAccessibleStateSet();
            states.add(AccessibleState.MULTI_LINE);
            states.add(AccessibleState.EDITABLE);
            return states;
        }

        /**
         * Converts a point to a model position through the caret's view; returns -1 while the
         * caret has no view.
         */
        public int getIndexAtPoint(Point p) {
            int result = -1;
            EditorView view = mCaret.getView();
            if (view != null) {
                result = view.viewPositionToModel(p.x, p.y).getPosition();
            }
            return result;
        }

        /**
         * Uses the view's rectangle for the position with Drift.BOTTOM; returns an empty rectangle
         * when there is no view or no rectangle.
         */
        public Rectangle getCharacterBounds(int i) {
            EditorView view = mCaret.getView();
            if (view != null) {
                ColorRectangle r = view.modelToViewPosition(i, Drift.BOTTOM);
                if (r != null) {
                    return new Rectangle(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
                }
            }
            return new Rectangle();
        }

        public int getCharCount() {
            // Reports one less than the document length, so a document of length 10 gives 9
            // characters.
            return mDocument.getLength() - 1;
        }

        public int getCaretPosition() {
            return mCaret.getActivePosition();
        }

        /**
         * Only CHARACTER and WORD are handled. Any other part, or a missing element or word,
         * yields "". For CHARACTER, BEFORE, AT and AFTER read the elements at index-1, index and
         * index+1.
         */
        private String getPart(int part, int index, Direction direction) {
            switch (part) {
                case CHARACTER:
                {
                    Element elementAt = null;
                    switch (direction) {
                        case BEFORE:
                            elementAt = mDocument.getElementAt(index - 1);
                            break;
                        case AT:
                            elementAt = mDocument.getElementAt(index);
                            break;
                        case AFTER:
                            elementAt = mDocument.getElementAt(index + 1);
                            break;
                    }
                    if (elementAt != null) {
                        return new String(new char[]{elementAt.getCharacter()});
                    }
                    break;
                }
                case WORD:
                {
                    Word wordAt = null;
                    switch (direction) {
                        case BEFORE:
                            wordAt = mDocument.getPreviousWord(index);
                            break;
                        case AT:
                            wordAt = mDocument.getWordAt(index);
                            break;
                        case AFTER:
                            wordAt = mDocument.getNextWord(index);
                            break;
                    }
                    if (wordAt != null) {
                        return wordAt.getText();
                    }
                    break;
                }
            }
            return "";
        }

        @Override
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }

        public String getAtIndex(int part, int index) {
            return getPart(part, index, Direction.AT);
        }

        public String getAfterIndex(int part, int index) {
            return getPart(part, index, Direction.AFTER);
        }

        public String getBeforeIndex(int part, int index) {
            return getPart(part, index, Direction.BEFORE);
        }

        /**
         * Falls back to an empty SimpleAttributeSet when no element exists at the index.
         */
        public AttributeSet getCharacterAttribute(int i) {
            Element element = mDocument.getElementAt(i);
            if (element != null) {
                return element.getAttributes();
            }
            return new SimpleAttributeSet();
        }

        public int getSelectionStart() {
            int selStart = mCaret.getSelectionStart();
            return selStart;
        }

        public int getSelectionEnd() {
            int selEnd = mCaret.getSelectionEnd();
            return selEnd;
        }

        public String getSelectedText() {
            // Text between the caret's selection start and end, taken from the document.
            String text = mDocument.getAsText(getSelectionStart(), getSelectionEnd());
            return text;
        }

        @Override
        public AccessibleRole getAccessibleRole() {
            return AccessibleRole.TEXT;
        }

    }

    protected double getDeviceFontSizeScale() {
        return SwingFontData.SWING_FONT_SIZE_SCALE;
    }

    /**
     * Screen drawing uses the requested colour unchanged, whatever the font.
     */
    protected Color getDeviceFontColor(Color color, FontData font) {
        return color;
    }   
    
    public void paint(Graphics g) {
        super.paint(g);
    }

    public int getVisibleHeight() {
        // The size in pixels minus one, converted as a distance without the top or left offset.
        return deviceToTwipsYDif(getHeight() - 1);
    }

    public int getVisibleWidth() {
        return deviceToTwipsXDif(getWidth() - 1);
    }

    public double getZoom() {
        return mZoom;
    }

    /**
     * Values out of range are ignored without error: 0.25 and 3.1 change nothing, 0.3 and 3.0 are
     * applied and repaint.
     */
    public void setZoom(double value) {
        if (value > 0.299 && value < 3.1) {
            mZoom = value;
            repaint();
        }
    }

    public boolean isPrinter() {
        return false;
    }

    /**
     * Absolute conversion: zoom times inches times ppi, plus the left shift. At 96 ppi and zoom
     * 1.5, a value that twipsToInch maps to 1 inch becomes 144 pixels plus the shift.
     */
    public double twipsToDeviceX(int x) {
        double res = mZoom * Constants.twipsToInch(x) * mPixelsPerInchX;
        return res + getLeftShift();
    }

    /**
     * The "Dif" variants convert distances, so no offset is added or removed.
     */
    public double twipsToDeviceXDif(int x) {
        double res = mZoom * Constants.twipsToInch(x) * mPixelsPerInchX;
        return res;
    }

    public double twipsToDeviceY(int y) {
        double res = mZoom * Constants.twipsToInch(y) * mPixelsPerInchY;
        return res + mTopShift;
    }

    public double twipsToDeviceYDif(int y) {
        double res = mZoom * Constants.twipsToInch(y) * mPixelsPerInchY;
        return res;
    }

    /**
     * Inverse of twipsToDeviceX: subtract the left shift, then divide by ppi and zoom. The int
     * cast truncates toward zero, so a round trip can lose up to one twip.
     */
    public int deviceToTwipsX(double x) {
        x = x - getLeftShift();
        double res = Constants.inchToTwips(x) / mPixelsPerInchX;
        res = res / mZoom;
        return (int) res;
    }

    public int deviceToTwipsXDif(double x) {
        double res = Constants.inchToTwips(x) / mPixelsPerInchX;
        res = res / mZoom;
        return (int) res;
    }

    public int deviceToTwipsY(double y) {
        y = y - mTopShift;
        double res = Constants.inchToTwips(y) / mPixelsPerInchY;
        res = res / mZoom;
        return (int) res;
    }

    public int deviceToTwipsYDif(double y) {
        double res = Constants.inchToTwips(y) / mPixelsPerInchY;
        res = res / mZoom;
        return (int) res;
    }

    /**
     * Changes only the offset and does not repaint.
     */
    void setTopShift(int topShift) {
        mTopShift = topShift;
    }

    public void addDeviceListener(DeviceListener listener) {
        mDeviceListeners.add(listener);
    }

    public void removeDeviceListener(DeviceListener listener) {
        mDeviceListeners.remove(listener);
    }

    public void dispose() {
        super.dispose();
        mDeviceListeners.clear();
        mOriginalComposite = null;
        mAccessibleContext = null;
    }

    /**
     * Notifies listeners in registration order.
     */
    void fireDocumentWidthChanged() {
        for (int i = 0; i < mDeviceListeners.size(); i++) {
            DeviceListener listener = mDeviceListeners.get(i);
            listener.documentWidthChanged();
        }
    }

    /**
     * Repaints and notifies only on a real change, so setting the same width twice fires nothing.
     */
    public void setDocumentWidth(int documentWidth) {
        if (mDocumentWidth != documentWidth) {
            mDocumentWidth = documentWidth;
            repaint();
            fireDocumentWidthChanged();
        }
    }

    /**
     * Alignment decides the left shift, so listeners are told as they are for a width change.
     */
    public void setHorizontalAlign(Device.Align value) {
        super.setHorizontalAlign(value);
        fireDocumentWidthChanged();
    }

    /**
     * Computes the shift in twips and converts it with the Dif method; twipsToDeviceX would call
     * getLeftShift again and recurse. LEFT_HALF puts the document's right edge at the middle,
     * CENTER centres it and RIGHT right-aligns it; any other alignment gives 0. For example,
     * CENTER with a visible width of 12000 and a document of 8000 gives 6000-4000 = 2000 twips. A
     * negative result, when the document is wider than the view, is clamped to 0.
     */
    protected int getLeftShift() {
        int leftShift = 0;
        switch (getHorizontalAlign()) {
        case LEFT_HALF:
            leftShift = (int) twipsToDeviceXDif((getVisibleWidth() / 2) - mDocumentWidth);
            break;
        case CENTER:
            leftShift = (int) twipsToDeviceXDif((getVisibleWidth() / 2) - (mDocumentWidth / 2));
            break;
        case RIGHT:
            leftShift = (int) twipsToDeviceXDif(getVisibleWidth() - mDocumentWidth);
            break;
        }
        if (leftShift < 0) {
            leftShift = 0;
        }
        return leftShift;
    }

    public int getLeftShiftTwips() {
        // The pixel shift converted back to twips; truncation can differ slightly from the twips
        // value used to compute it.
        return deviceToTwipsXDif(getLeftShift());
    }

    /**
     * Horizontal scale of the screen's default transform, such as 2.0 on a display scaled to 200%.
     * It is 1.0 when headless or when the component has no graphics configuration.
     */
    @Override
    protected double getScreenScaling() {
        double scale = 1.0;
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
            if (graphicsConfiguration != null) {
                AffineTransform screenTransform = graphicsConfiguration.getDefaultTransform();
                scale = screenTransform.getScaleX();
            }
        }
        return scale;
    }

    /**
     * Acts only when the flag really changes. Enabling saves the current composite before
     * replacing it, and only an AlphaComposite is replaced, by one with the same rule and half the
     * alpha. Disabling puts the saved composite back.
     */
    @Override
    public void setBlendingImages(boolean blendingImages) {
        if (isBlendingImages() != blendingImages) {
            super.setBlendingImages(blendingImages);
            if (isBlendingImages()) {
                mOriginalComposite = mGraphics2D.getComposite();
                if (mOriginalComposite instanceof AlphaComposite) {
                    AlphaComposite originalAlphaComposite = (AlphaComposite)mOriginalComposite;
                    mGraphics2D.setComposite(AlphaComposite.getInstance(originalAlphaComposite.getRule(), originalAlphaComposite.getAlpha() * ALPHA_VALUE));
                }
            } else {
                mGraphics2D.setComposite(mOriginalComposite);
            }
        }
    }

    public int getPixelsPerInchX() {
        return mPixelsPerInchX;
    }

    public int getPixelsPerInchY() {
        return mPixelsPerInchY;
    }

    /**
     * The background colour is ignored; the colour from the options is built from its RGB parts
     * only, so the result is opaque.
     */
    protected java.awt.Color getCursorColor(Color backgroundColor) {
        Color c = getEditorOptions().getCursorColor();
        return new java.awt.Color(c.r(), c.g(), c.b());
    }

    protected boolean isHighlightCursor() {
        return getEditorOptions().isHighlightCursor();
    }

    /**
     * On first use, reads the "editor" sub-storage of the UI's option storage.
     */
    private EditorOptions getEditorOptions() {
        if (mEditorOptions == null) {
            UI mUi = UI.getInstance();
            OptionStorage storage = mUi.getOptionStorage().getSubStorage("editor");
            mEditorOptions = new EditorOptions();
            mEditorOptions.load(storage);
        }
        return mEditorOptions;
    }

    public void afterLoad(AbstractOptionList sender) {
    }

    /**
     * Drops the cache so the next access reloads the values being stored.
     */
    public void beforeStore(AbstractOptionList sender) {
         mEditorOptions = null;
    }

    /**
     * With true, Tab and Shift+Tab move focus and the component becomes a focus cycle root. With
     * false there is no forward key, so Tab reaches the editor as input, and only Ctrl+Shift+Tab
     * moves focus backwards.
     */
    public void enableSimpleFocusTraversal(boolean value) {
        if (value) {
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
            setFocusCycleRoot(true);
        } else {
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)));
            setFocusCycleRoot(false);
        }
    }

    /**
     * Chooses which neighbour getPart reads: the one before, the one at, or the one after the
     * index.
     */
    private enum Direction {
        BEFORE, AT, AFTER;
    }
}
