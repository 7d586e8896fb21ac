package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IShortcutListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.IDialogBevel;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.IDialogLabel;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.editor.model.IDialogVariableItem;
import de.dorrevia.mtext.editor.model.IModelDialogSetup;
import de.dorrevia.mtext.editor.model.LocalVariableValue;
import de.dorrevia.mtext.editor.model.LocalVariableValueUnresolved;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.crypto.blowfish.Blowfish;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class ModelDialogSetup implements IModelDialogSetup {

    private final Context mContext;

    private final DocumentUserInformation mCurrentUser;

    private final EditorConfiguration mConfiguration;

    private final DialogFont mDialogFont;

    private final Color mFocusColor;

    private FocusTraversalPolicy mFocusTraversal = FocusTraversalPolicy.LAYOUT_ORDER;

    /**
     * Null while no window exists; verification and closing then do nothing.
     */
    IDialog mWindow;

    private String mCaption;

    private String mApplication;

    private String mDescription;

    private String mImageFilename;

    private ImagePosition mImagePosition = ImagePosition.TOPLEFT;

    private String mMessage;

    private Color mMessageColor;

    private boolean mMessageError;

    private VariableName mFocusVariable;

    private boolean mShowAsynchronusly;

    /**
     * Starts at 0, not RESULT_NORESULT.
     */
    private int mResult;

    // Alle Items des Dialogs (inkl. Variablenfelder)
    private ArrayList mItems = new ArrayList();

    // Pro Variablennummer können mehrere Felder angelegt
    // werden. In dieser HashMap wird allerdings nur das erste
    // Feld behalten
    private HashMap<VariableName, DialogItem> mVariables = new HashMap<>();

    private boolean mDone = false;

    private DialogUnitValue mDialogTop;

    private DialogUnitValue mDialogHeight;

    private DialogUnitValue mDialogWidth;

    private IDialogMessageLabel mMessageLabel = null;

    /**
     * One slot per font number 0..255, shared by index with mDefinedFontColors.
     */
    DialogFont[] mDefinedFonts = new DialogFont[256];

    Color[] mDefinedFontColors = new Color[256];

    private Color mColor;

    private IDialogListItems mCurrentItems = null;

    private final BitmapImageResolver mBitmapImageResolver;

    private final FolderName mImageBase;

    private static byte hexDigitToByte(char hexDigit) throws NumberFormatException {
        char value = Character.toUpperCase(hexDigit);
        if (value >= '0' && value <= '9')
            return (byte) (value - '0');
        else
            if (value >= 'A' && value <= 'F')
                return (byte) (value - 'A' + 10);

        // Any character other than 0-9 or A-F (in either case) ends the whole conversion with this
        // exception, which hexNumberToBytes and decode pass on.
        throw new NumberFormatException("'" + hexDigit + "' is not valid hexadecimal digit.");
    }

    private static byte[] hexNumberToBytes(String hexNumber) throws NumberFormatException {
        String value = hexNumber;
        int size = value.length();

        // An odd number of digits gets a leading '0' so that every byte has two digits, e.g. "ABC"
        // becomes "0ABC" and yields {0x0A, 0xBC}.
        if ((size % 2) > 0) {
            value = "0" + hexNumber;
            ++size;
        }

        byte[] result = new byte[size / 2];

        for (int index = 0; index < result.length; ++index) {
            // The high digit is shifted into the upper nibble, e.g. "7F" gives (7 << 4) + 15 =
            // 127, and "FF" gives 255, which the byte cast stores as -1.
            result[index] = (byte) ((hexDigitToByte(value.charAt(index * 2)) << 4)
                            + hexDigitToByte(value.charAt(index * 2 + 1)));
        }

        return result;
    }

    private static final String BLOWFISH_KEY = "muser3tier wle";

    @SuppressFBWarnings("DM_DEFAULT_ENCODING")
    static String decode(String encoded) throws NumberFormatException {
        // A null input gives null and never reaches the cipher.
        if (encoded == null)
            return null;

        Blowfish blowfish = new Blowfish(BLOWFISH_KEY);

        byte[] decoded = blowfish.decrypt(hexNumberToBytes(encoded));

        int len = decoded.length;

        // The text ends at the first zero byte of the decrypted block, so it and everything after
        // it are dropped. Without a zero byte, the whole array is used.
        for (int i = 0; i < decoded.length; ++i) {
            if (decoded[i] == 0) {
                len = i;
                break;
            }
        }

        // This uses the platform default charset, which is why the FindBugs encoding warning is
        // suppressed.
        return new String(decoded, 0, len);
    }

    abstract int show(IWindow parent, WidgetFactory factory, Locale locale,
                    MinimizeHandler minimizeHandler,
                    ModelDialogFactory.BookmarkSearchCallback bookmarkSearchCallback);

    abstract void setDialogEnabled(boolean enabled);

    abstract void close();

    protected abstract boolean verifyVariableInput(IControl control);

    private IClickListener mOkClickNotification = new IClickListener() {

        @Override
        public void clickPerformed(IWidget sender) {
            // A failed verification leaves both the result and the window unchanged.
            if (verifyLocalVariables())
                setResult(RESULT_OK);
        }
    };

    /**
     * The focused control is checked first, then the first field of every local variable, stopping
     * at the first failure. Without a window, verification always succeeds.
     */
    private boolean verifyLocalVariables() {
        if (mWindow != null) {
            IControl focused = mWindow.getFocusedControl();
            if (focused != null) {
                if (!verifyVariableInput(focused))
                    return false;
            }

            // HashMap order, so the order in which fields are checked is not the order they were
            // added.
            Iterator it = mVariables.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<VariableName, DialogItem> entry =
                                (Map.Entry<VariableName, DialogItem>) it.next();
                VariableName var = entry.getKey();
                // Only local variables (numbers 1 to 90) are verified.
                if (isLocalVariable(var.getNumericName())) {
                    DialogItem item = entry.getValue();

                    if (!verifyVariableInput(item.getControl()))
                        return false;
                }
            }

            return true;
        }
        else
            return true;
    }

    private IClickListener mCancelClickNotification = new IClickListener() {

        @Override
        public void clickPerformed(IWidget sender) {
            // Cancel closes without verifying any input.
            setResult(RESULT_CANCEL);
        }
    };

    /**
     * Shortcut codes from shortcutToMTextCode also end up in mResult. The shown key tables contain
     * neither 1 nor 55, and an unsupported shortcut gives 0.
     */
    static final int RESULT_NORESULT = -1;

    static final int RESULT_CANCEL = 1;

    static final int RESULT_OK = 55;

    ModelDialogSetup(Context context, EditorConfiguration configuration, DialogFont dialogFont,
                    DocumentUserInformation currentUser,
                    BitmapImageResolver bitmapImageResolver, FolderName imageBase, Color focusColor) {
        mContext = context;
        mConfiguration = configuration;
        mDialogFont = dialogFont;

        mCurrentUser = currentUser;

        mBitmapImageResolver = bitmapImageResolver;
        mImageBase = imageBase;
        mFocusColor = focusColor;

        // The returned size is discarded. The call is made because it sets the global
        // DialogUnitValue screen resolution, and checkSize needs that resolution for every item
        // added later.
        getDialogCellSize(dialogFont);
    }

    /**
     * Berechnet die Zellgröße anhand des (default) Schrifttyps.
     * 
     * @param dialogFont Schrift
     * 
     * @return Zellgröße
     */
    static Dimension getDialogCellSize(DialogFont dialogFont) {
        Font f = new Font(dialogFont.getFontName(), dialogFont.getStyle(),
                        (int) dialogFont.getPointSize());

        // Identity transform, no antialiasing, fractional metrics: the "H" is measured in unscaled
        // font units.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, true);

        Rectangle2D bounds = f.getStringBounds("H", frc);

        int columnWidth = (int) Math.ceil(bounds.getWidth());
        // The row height is twice the rounded point size, e.g. 9.5 pt gives 10 and so 20 px. The
        // column width is the width of "H", rounded up.
        int rowHeight = 2 * (int) Math.round(dialogFont.getPointSize());

        // This is static state shared by all DialogUnitValue conversions, so every call resets the
        // resolution for all dialogs.
        DialogUnitValue.setScreenResolution(columnWidth, rowHeight);

        return new Dimension(columnWidth, rowHeight);
    }

    /**
     * Returns top edge of dialog based of top edge of client area (no caption).
     */
    @Override
    public DialogUnitValue getTop() {
        // Until an item is added, top, right and bottom are ZERO.
        return mDialogTop == null ? DialogUnitValue.ZERO : mDialogTop;
    }

    /**
     * Returns right edge of dialog based of top edge of client area (no caption).
     */
    @Override
    public DialogUnitValue getRight() {
        return mDialogWidth == null ? DialogUnitValue.ZERO : mDialogWidth;
    }

    /**
     * Returns bottom edge of dialog.
     */
    @Override
    public DialogUnitValue getBottom() {
        return mDialogHeight == null ? DialogUnitValue.ZERO : mDialogHeight;
    }

    /**
     * Setzt Titelzeile
     * 
     * @param caption Titelzeile
     */
    void setCaption(String caption) {
        mCaption = caption;
    }

    /**
     * @see IModelDialogSetup#getCaption()
     */
    @Override
    public String getCaption() {
        return mCaption;
    }

    /**
     * Sets Application to display in caption
     * 
     * @param value Application to display
     */
    void setApplication(String value) {
        mApplication = value;
    }

    /**
     * @return Application to display in caption
     */
    String getApplication() {
        return mApplication;
    }

    /**
     * Setzt Dialogbeschreibung.
     * 
     * @param value Dialogbeschreibung
     */
    void setDescription(String value) {
        mDescription = value;
    }

    /**
     * @see IModelDialogSetup#getDescription()
     */
    @Override
    public String getDescription() {
        return mDescription;
    }

    /**
     * Setzt Text der Nachrichtenspalte. Hintergrundfarbe bleibt erhalten.
     * 
     * @param value Nachricht
     */
    void setMessage(String value) {
        // Before a message label is set, the text is only stored. Afterwards the label is updated
        // immediately.
        mMessage = value;
        if (mMessageLabel != null)
            mMessageLabel.setText(value);
    }

    /**
     * Return dialog message.
     * 
     * @see IModelDialogSetup#getMessage()
     */
    @Override
    public String getMessage() {
        // Never null; an unset message is "".
        return mMessage == null ? "" : mMessage;
    }

    /**
     * Sets message text color.
     * 
     * @param color Textfarbe der Nachricht
     */
    void setMessageColor(Color color) {
        mMessageColor = color;
        if (mMessageLabel != null)
            mMessageLabel.setTextColor(color);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.IModelDialogSetup#getMessageColor()
     */
    @Override
    public Color getMessageColor() {
        // An unset color falls back to CONTROL_TEXT.
        return mMessageColor == null ? Color.CONTROL_TEXT : mMessageColor;
    }

    /**
     * Liefert Name der Variablen, auf die der Dialog-Fokus gesetzt werden soll.
     * 
     * @return Name der Variablen, auf die der Dialog-Fokus gesetzt werden soll
     */
    @Override
    public VariableName getFocusVariable() {
        return mFocusVariable;
    }

    /**
     * Setzt Name der Variablen, auf die der Dialog-Fokus gesetzt werden soll.
     * 
     * @param value - Name der Variablen, auf die der Dialog-Fokus gesetzt werden soll
     */
    void setFocusVariable(VariableName value) {
        mFocusVariable = value;
    }

    /**
     * Liefert Hintergrundfarbe des Dialogs.
     * 
     * @return Hintergrundfarbe des Dialogs
     */
    @Override
    public Color getColor() {
        return mColor;
    }

    /**
     * Setzt Hintergrundfarbe.
     * 
     * @param value Hintergrundfarbe.
     */
    void setColor(Color value) {
        mColor = value;
    }

    /**
     * Liefert Pfad zum Hintergrundbild des Dialogs.
     * 
     * @return Hintergrundbild
     */
    @Override
    public String getImagePath() {
        return mImageFilename;
    }

    /**
     * Liefert Position des Hintergrundbildes des Dialogs.
     * 
     * @return Position
     */
    @Override
    public ImagePosition getImagePosition() {
        return mImagePosition;
    }

    /**
     * Setzt Hintergrundbild/-position
     * 
     * @param fileName - Hintergrundbild. <code>null</code> wenn kein HIntergrundbild
     * @param value Hintergrundbildposition wenn <code>fileName != null</code>, sonst beliebig
     */
    void setBackgroundImage(String fileName, ImagePosition value) {
        // The position is stored even when fileName is null.
        mImageFilename = fileName;
        mImagePosition = value;
    }

    /**
     * Liefert Anzahl der Items (inkl. Buttons etc.)
     * 
     * @return Anzahl der Items
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Liefert Item dieses Dialogs
     * 
     * @param index Item-Index
     * @return Item
     */
    @Override
    public IDialogItem getItem(int index) {
        return (DialogItem) mItems.get(index);
    }

    /**
     * Schiebt Feld vorne in die Item-Liste (damit es ein niedrige Z-Order bekommt).
     * 
     * @param item Eingefügtes Feld
     */
    void addItemFirst(DialogItem item) {
        // Labels, bevels and images go to the front so they sit below the input fields. Each call
        // puts its item before the earlier ones, so the last one added comes first.
        mItems.add(0, item);
    }

    /**
     * Schiebt Feld hinten in die Item-Liste (damit es ein hohe Z-Order bekommt).
     * 
     * @param item Eingefügtes Feld
     */
    void addItem(DialogItem item) {
        mItems.add(item);
    }

    /**
     * Schiebt Feld hinten in die Item-Liste und merkt es für die Variable, sofern für diese noch
     * kein Feld gemerkt wurde.
     * 
     * @param item Eingefügtes Feld
     * @param variable Variable des Feldes
     */
    void addItem(DialogItem item, VariableName variable) {
        mItems.add(item);

        // Only the first field per variable is kept. Later fields for the same variable are still
        // shown through mItems, but they are not verified, not exported and not found by
        // getFieldByVariable.
        if (!mVariables.containsKey(variable))
            mVariables.put(variable, item);
    }

    // Fügt Textfeld hinzu

    IDialogLabel addLabel(DialogUnitValue row, DialogUnitValue column, String caption, int fontIndex,
                    int rotation, VariableName focusControl) {
        Label result = new Label(row, column, caption, fontIndex, rotation, focusControl);
        addItemFirst(result);
        checkSize(column, row, DialogUnitValue.ONE_COL_WIDTH, DialogUnitValue.ONE_ROW_WIDTH);
        return result;
    }

    IDialogBevel addBevel(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    DialogUnitValue height, BorderStyle style) {
        Bevel result = new Bevel(row, column, width, height, style);
        addItemFirst(result);
        checkSize(column, row, width, height);
        return result;
    }

    Image addImage(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    DialogUnitValue height, ImagePosition position, String fileName) {
        Image result = new Image(row, column, width, height, position, fileName);
        addItemFirst(result);
        checkSize(column, row, width, height);
        return result;
    }

    void setupFont(int fontNumber, String fontName, int fontStyle, int fontSize, Color fontColor) {
        // Font numbers outside 0..255 are ignored without notice.
        if (fontNumber >= 0 && fontNumber < mDefinedFonts.length) {
            DialogFont font = new DialogFont(fontName, fontName, fontSize, fontStyle);
            mDefinedFonts[fontNumber] = font;
            mDefinedFontColors[fontNumber] = fontColor;
        }
    }

    /**
     * Liefert Schriftart für diese Fontnummer
     * 
     * @param fontIndex Zu nutzende Schriftart
     */
    @Override
    public DialogFont getDefinedFont(int fontIndex, DialogFont defaultFont) {
        // An undefined or out-of-range index gives null, never defaultFont.
        if (fontIndex >= 0 && fontIndex < mDefinedFonts.length && mDefinedFonts[fontIndex] != null) {
            // Schrift mit entsprechendem Index definiert
            return mDefinedFonts[fontIndex];
        }

        // Schrift mit entsprechendem Index nicht vorhanden -> null
        return null;
    }

    /**
     * Liefert Schriftfarbe für diese Fontnummer
     * 
     * @param fontIndex Font um Farbe für zu erfragen.
     * @return Schriftfarbe oder <code>null</code>, wenn keine für diese Schriftart definiert wurde.
     */
    @Override
    public Color getDefinedFontColor(int fontIndex) {
        // A color is returned only when a font is defined at that index, because setupFont always
        // sets both together.
        if (fontIndex >= 0 && fontIndex < mDefinedFonts.length && mDefinedFonts[fontIndex] != null) {
            // Schrift mit entsprechendem Index definiert
            return mDefinedFontColors[fontIndex];
        }

        // Schrift mit entsprechendem Index nicht vorhanden -> null
        return null;
    }

    /**
     * Gibt <code>true</code> zurück, wenn vom übergeordneten Objekt "Fertig"-Signal empfangen wurde.
     * 
     * @return <code>true</code> bei "Fertig"-Signal.
     */
    boolean isDone() {
        return mDone;
    }

    /**
     * Stellt Fertig-Flag auf angegebenen Wert.
     * 
     * @param value neuer Wert für mDone
     */
    void setDone(boolean value) {
        mDone = value;
    }

    // Dialoggröße aktualisieren

    private void checkSize(DialogUnitValue left, DialogUnitValue top, DialogUnitValue width,
                    DialogUnitValue height) {
        // The dialog top is the smallest item row. Width and height are the largest right and
        // bottom edges in screen pixels, and they only ever grow. E.g. column 10 px with width 50
        // px makes the width at least 60 px.
        if (mDialogTop == null || mDialogTop.compareTo(top) > 0)
            mDialogTop = top;

        // A null width or height counts as zero extent, so only the left or top edge counts.
        int w = left.getScreenPixels();
        if (width != null)
            w += width.getScreenPixels();

        if (mDialogWidth == null || mDialogWidth.getScreenPixels() < w)
            mDialogWidth = new DialogUnitValue(w, DialogUnitValue.DialogUnit.ScreenPixelsX);

        int h = top.getScreenPixels();
        if (height != null)
            h += height.getScreenPixels();

        if (mDialogHeight == null || mDialogHeight.getScreenPixels() < h)
            mDialogHeight = new DialogUnitValue(h, DialogUnitValue.DialogUnit.ScreenPixelsY);
    }

    // Fügt EditField hinzu

    EditField addEditField(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    VariableName variable, String text, int maxLen) {
        EditField result = new EditField(row, column, width, variable, text, maxLen);
        addItem(result, variable);
        checkSize(column, row, width, DialogUnitValue.ONE_ROW_WIDTH);
        return result;
    }

    // Fügt DateField hinzu

    DateField addDateEditField(DialogUnitValue row, DialogUnitValue column, DialogUnitValue maxLen,
                    VariableName variable, String text, String format) {
        DateField result = new DateField(row, column, maxLen, variable, text, format);
        addItem(result, variable);
        checkSize(column, row, maxLen, DialogUnitValue.ONE_ROW_WIDTH);
        return result;
    }

    // Fügt Memo hinzu

    Memo addMemo(VariableName variable, DialogUnitValue row, DialogUnitValue column,
                    DialogUnitValue width, DialogUnitValue height, int maxLines,
                    boolean variablePerLine) {
        Memo result = new Memo(variable, row, column, width, height, maxLines, variablePerLine);
        addItem(result, variable);
        checkSize(column, row, width, height);
        return result;
    }

    // Fügt ListBox hinzu

    ListBox addListBox(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    DialogUnitValue height, VariableName variable, String value, boolean sorted,
                    String dataSource, VariableName valueNode, VariableName displayTextNode) {
        ListBox result = new ListBox(row, column, width, height, variable, value, sorted, dataSource,
                        mContext, mConfiguration.getEncoding(), valueNode, displayTextNode);
        // List, combo and radio items become the current list, so that following addListItem calls
        // fill them.
        mCurrentItems = result;
        addItem(result, variable);
        checkSize(column, row, width, height);
        return result;
    }

    // Fügt ComboBox hinzu

    ComboBox addComboBox(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    int dropCount, VariableName variable, String value, boolean editable,
                    boolean sorted, String dataSource, int maxLength, VariableName valueNode,
                    VariableName displayTextNode) {
        ComboBox result = new ComboBox(row, column, width, dropCount, variable, value, editable,
                        sorted, dataSource, mContext, mConfiguration.getEncoding(), maxLength,
                        valueNode, displayTextNode);

        mCurrentItems = result;
        addItem(result, variable);
        checkSize(column, row, width, DialogUnitValue.ONE_ROW_WIDTH);
        return result;
    }

    // Fügt Listenelement hinzu (aktuelle Liste)

    void addListItem(IDialogListItems.ListItem value) {
        // Items added while no list is current are dropped.
        if (mCurrentItems != null)
            mCurrentItems.addItem(value);
    }

    // Fügt Listenelement hinzu (aktuelle Liste)

    void addListItem(String value, String displayText) {
        // ListItem takes the display text first and the value second, the reverse of this method's
        // parameters.
        addListItem(new IDialogListItems.ListItem(displayText, value));
    }

    // Setzt aktuelle Liste

    void setCurrentListbox(IDialogListItems listbox) {
        mCurrentItems = listbox;
    }

    // Fügt Checkbox hinzu

    CheckBox addCheckBox(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    VariableName variable, int fontIndex, String caption, String value,
                    String trueText, String falseText) {
        CheckBox result = new CheckBox(row, column, width, variable, fontIndex, caption, value,
                        trueText, falseText);
        addItem(result, variable);
        checkSize(column, row, DialogUnitValue.ONE_COL_WIDTH, DialogUnitValue.ONE_ROW_WIDTH);
        return result;
    }

    // Fügt RadioFeld hinzu

    RadioGroup addRadioGroup(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width,
                    DialogUnitValue height, VariableName variable, boolean returnIndex,
                    int colCount, int fontIndex, String caption, String value) {
        RadioGroup result = new RadioGroup(row, column, width, height, variable, returnIndex,
                        colCount, fontIndex, caption, value);

        mCurrentItems = result;
        addItem(result, variable);
        checkSize(column, row, width, height);
        return result;
    }

    // Fügt PushButton hinzu

    PushButton addPushButton(int keyCode, DialogUnitValue row, DialogUnitValue column,
                    DialogUnitValue width, DialogUnitValue height, String caption) {
        // Breite auf Breite des Captions setzen, wenn keine Breite spezifiziert wurde.
        if (width == null || width.getScreenPixels() == 0) {
            // With no width given, the width is the caption length plus 2 columns, e.g. "OK" gives
            // 4. In that case the caption must not be null.
            width = new DialogUnitValue(caption.length() + 2, DialogUnitValue.DialogUnit.ColsWidth);
        }

        PushButton result = new PushButton(this, keyCode, row, column, width, height, caption);
        // Buttons are not bound to a variable, so they are never verified or exported.
        addItem(result);
        checkSize(column, row, width, height);
        return result;
    }

    /**
     * Sucht Eingabefeld über Variablennummer (in Dialogdateifeldern)
     * 
     * @param variable Variablennummer nach der gesucht werden soll
     * @return gefundener Dialogfeldeintrag/<code>null</code> wenn keiner gefunden wurde
     */
    public DialogItem getFieldByVariable(VariableName variable) {
        return mVariables.get(variable);
    }

    // Listener für den OK-Button
    IClickListener getOnOkClick() {
        return mOkClickNotification;
    }

    // Listener für den Abbrechen-Button
    IClickListener getOnCancelClick() {
        return mCancelClickNotification;
    }

    // Liefert True, wenn es sich bei diesem Item um eine lokale Variable handelt.

    private boolean isLocalVariable(int value) {
        // Local variables are numbers 1 to 90 inclusive; 0 and negative numbers are not local.
        if (value > 0 && value <= 90)
            return true;
        else
            return false;
    }

    /**
     * Liefert Liste aller lokaler Variablen dieses Dialogs.
     * 
     * @param documentOffset wird nicht ausgewertet
     * @return Liste mit den lokalen Variablen
     */
    public Iterator<LocalVariableValue> getLocalVariables(int documentOffset) {
        // Values follow HashMap order, not the order of the fields.
        ArrayList result = new ArrayList();

        Iterator it = mVariables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VariableName, DialogItem> entry =
                            (Map.Entry<VariableName, DialogItem>) it.next();
            VariableName var = entry.getKey();
            Integer varNr = var.getNumericName();
            if (isLocalVariable(varNr)) {
                DialogItem item = entry.getValue();
                String text = item.getControlText();

                // Vor dem Auswerten Text nach Zeilenumbrüchen splitten, damit der mehrzeilige
                // Kurzdialog richtig abgearbeitet wird.
                // Hierbei geht eine Leerzeile am Ende eventuell verloren.
                String[] lines = text.split("\n");

                int variable = varNr.intValue();
                // Each text line goes to the next variable number, e.g. field 10 with "a\nb" gives
                // 10 = "a" and 11 = "b".
                for (int i = 0; i < lines.length; i++) {
                    result.add(new LocalVariableValueUnresolved(null, null, VariableName.newVariableName(variable
                                    + i), lines[i], false));
                }

                // Restliche Werte ggf. mit ""-Wert auffuellen
                if (item instanceof IDialogVariableItem) {
                    int count = ((IDialogVariableItem) item).getVariableCount();
                    // Pads up to the item's variable count with "", e.g. count 4 with 2 lines also
                    // sets 12 and 13 to "". Extra lines beyond the count are kept.
                    for (int i = lines.length; i < count; i++) {
                        result.add(new LocalVariableValueUnresolved(null, null,
                                        VariableName.newVariableName(variable + i), "", false));
                    }
                }

            }
        }

        return result.iterator();
    }

    /**
     * Liefert Map der DataProvider-Werte. DataProvider-Variablen, die <b>keine</b> in diesem Dialog
     * angelegte, beschreibbare Werte haben, werden ausgelassen.
     * 
     * @return DataProvider-Werte
     */
    public Map<VariableName, String> getDataProviderValues() {
        Map<VariableName, String> result = new HashMap<VariableName, String>();

        Iterator it = mVariables.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VariableName, DialogItem> entry =
                            (Map.Entry<VariableName, DialogItem>) it.next();
            VariableName var = entry.getKey();
            DialogItem item = entry.getValue();

            // Only data-provider variables whose first field is a writable variable item are
            // included, with that field's current text.
            if (var.isDataProviderName() && item instanceof IDialogVariableItem
                            && !((IDialogVariableItem) item).isReadOnly()
                            && !result.containsKey(var)) {
                result.put(var, item.getControlText());
            }

        }

        return result;
    }

    // Bildet die Tastencodes für PageUp/PageDown (33/34) auf 122/123 ab.

    private static int mapShortcut(int key) {
        // 122 and 123 lie in the F-key range 0x70..0x7B, so these keys land at table indexes 10
        // and 11, e.g. 33 -> 122 -> MTEXT_FKEY_CODES[10] = 73.
        switch (key) {
        case 33:
            return 122;

        case 34:
            return 123;

        default:
            return key;
        }
    }

    // MText-Codes der Funktionstasten F1..F12 ohne Modifier

    public static final int[] MTEXT_FKEY_CODES = { 120, 121, 122, 123, 124, 125, 126, 127, 128, 79,
                    73, 81 };

    // MText-Codes der Funktionstasten F1..F12 mit Modifier
    static final int[] MTEXT_SHIFT_FKEY_CODES = { 16, 17, 18, 19, 20, 44, 22, 23, 24, 25, 30, 31 };

    // Uebersetzt einen plattformabhaengigen Shortcut in einen plattformunabhaengigen
    // MText-Shortcut-Wert (oder 0 wenn dieser Shortcut nicht unterstützt wird)

    private int shortcutToMTextCode(Shortcut shortcut) {
        int key = mapShortcut(shortcut.getKeyCode());

        // Taste ohne Modifier
        if (shortcut.getModifiers() == 0) {
            switch (key) {
            case 33:
                key = 122;
                break;

            case 34:
                key = 123;
                break;
            }

            // 0x70..0x7B is 112..123, one slot per table entry, e.g. 112 -> 120 and 121 -> index 9
            // -> 79.
            if (key >= 0x70 && key <= 0x7b)
                return MTEXT_FKEY_CODES[key - 0x70];
        } else {
            // Taste mit Modifier 64
            if (shortcut.getModifiers() == 64) {
                // Only a modifier mask of exactly 64 gets here; combined modifiers give 0. E.g.
                // key 113 -> index 1 -> 17.
                if (key >= 0x70 && key <= 0x7b)
                    return MTEXT_SHIFT_FKEY_CODES[key - 0x70];
            }
        }

        // Keys outside the F-key range, and other modifier masks, give 0.
        return 0;
    }

    IShortcutListener getShorcutListener(Shortcut shortcut) {
        // Each call builds a new listener. The result is taken from the shortcut actually clicked,
        // and only after the local variables pass verification.
        return new IShortcutListener() {
            @Override
            public void clickPerformed(IWidget sender, Shortcut clickedShortcut) {
                // Dialog nur bei gültigen lokalen Variablen mit dem Shortcut-Code beenden
                if (verifyLocalVariables())
                    setResult(shortcutToMTextCode(clickedShortcut));
            }
        };
    }

    int getResult() {
        return mResult;
    }

    void setResult(int value) {
        // The result is always stored. The window closes only if it exists, the value is not
        // RESULT_NORESULT and the dialog is not shown asynchronously.
        mResult = value;

        // Dialog schliessen

        if (mWindow != null && value != RESULT_NORESULT && !isShowAsynchronusly())
            mWindow.close();
    };

    /**
     * Liefert Referenz auf Message-Label.
     * 
     * @return Referenz auf Message-Label
     */
    IDialogMessageLabel getMessageLabel() {
        return mMessageLabel;
    }

    void setMessageLabel(IDialogMessageLabel messageLabel) {
        this.mMessageLabel = messageLabel;
    }

    public interface IDialogMessageLabel {
        void setText(String value);

        void setTextColor(Color color);
    }

    // Baut Beschriftung auf: linker Teil, Punkte bis Spalte 38, rechter Teil und ':'

    static String buildTxtLabel(String label) {
        label = label.trim();

        String left, right;

        // Two spaces in a row split the label; single spaces do not. E.g. "Name  Vorname:" gives
        // left "Name" and right "Vorname", then 27 dots fill to column 38 and ':' is appended, 39
        // characters in total.
        int pos = label.indexOf("  ");
        if (pos > -1) {
            left = label.substring(0, pos);

            right = pos + 2 < label.length() ? label.substring(pos + 2) : "";
            right = right.trim();
            // Only one trailing ':' is removed, because one is always appended.
            if (right.endsWith(":"))
                right = right.substring(0, right.length() - 1);
        }
        else {
            left = label;
            right = "";
        }

        StringBuffer caption = new StringBuffer(left);

        // When left plus right already reach 38 characters, no dots are added.
        for (int i = left.length(); i < 38 - right.length(); i++)
            caption.append('.');

        caption.append(right);
        caption.append(':');

        return caption.toString();
    }

    boolean isShowAsynchronusly() {
        return mShowAsynchronusly;
    }

    void setShowAsynchronusly(boolean showAsynchronusly) {
        this.mShowAsynchronusly = showAsynchronusly;
    }

    EditorConfiguration getConfiguration() {
        return mConfiguration;
    }

    DocumentUserInformation getCurrentUser() {
        return mCurrentUser;
    }

    public FocusTraversalPolicy getFocusTraversal() {
        return mFocusTraversal;
    }

    void setFocusTraversal(FocusTraversalPolicy focusTraversal) {
        this.mFocusTraversal = focusTraversal;
    }

    BitmapImageResolver getBitmapImageResolver() {
        return mBitmapImageResolver;
    }

    FolderName getImageBase() {
        return mImageBase;
    }

    public DialogFont getDialogFont() {
        return mDialogFont;
    }

    /**
     * Gibt an, ob Meldungstext einen Fehler beinhaltet.
     * 
     * @return <code>true</code>, wenn Meldungstext ein Fehler ist.
     */
    public boolean isMessageError() {
        return mMessageError;
    }

    /**
     * Setzt, ob der Meldungstext einen Fehler beinhaltet.
     * 
     * @param messageError <code>true</code>, wenn Meldungstext ein Fehler ist.
     */
    public void setMessageError(boolean messageError) {
        mMessageError = messageError;
    }

    public Color getFocusColor() {
        return mFocusColor;
    }
}
