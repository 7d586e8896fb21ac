package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.ui.DateField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.text.Document;

/**
 * JTextField erweitert um einen Kalender-Button zur Auswahl eines Datums.
 */
public class SwingDateFieldComponent extends JPanel {
    /**
     * Shared by all instances. When it is not null, closing the calendar action hands it a
     * Runnable that brings the parent window to front and refocuses the editor. When it is null,
     * no refocus happens.
     */
    public static Consumer<Runnable> REFOCUS_CALLBACK;

    private static final long serialVersionUID = 5326947167942426391L;

    /** The text field. */
    private JTextField mEditor = new JTextField();
    /** The button. */
    private JButton mButton;

    /** Cached DateChooser dialog. */
    private DateChooser mDateChooser;

    /** Used to format date. */
    private DateFormat mFormat;
    private String mFormatString;

    /** WidgetFactory. */
    private WidgetFactory mFactory;

    private java.text.MessageFormat  mInvalidDateFormatMessage;

    /** Kind of a group of equal characters in a date pattern. */
    private enum PatternGroup {
        NONE,
        SEPARATOR,
        YEAR,
        OTHER
    }

    /**
     * Creates a new <code>SwingDateFieldComponent</code> instance.
     */
    public SwingDateFieldComponent(SwingControl control) {
        // create text editor
        mEditor.setBorder( BorderFactory.createBevelBorder(BevelBorder.LOWERED) );

        // One verifier is shared by editor and button, so both see the same verification state,
        // including the flag that suppresses re-entry while the message is shown.
        InputVerifier inputVerifier = createInputVerifier();
        mEditor.setInputVerifier(inputVerifier);
        mEditor.addFocusListener(SwingControl.createFocusListener(control, mEditor));
        TextFieldPopupMenuHelper.configurePopupMenu(mEditor);

        // create Action for showing Calendar dialog
        Action actionShowCalendar = new ShowCalendarAction();

        ActionMap actionMap = mEditor.getActionMap();
        InputMap inputMap = mEditor.getInputMap(WHEN_FOCUSED);

        actionMap.put("ShowCalendarAction", actionShowCalendar);
        // Ctrl+Space opens the calendar only while the editor itself has focus. It runs the same
        // action as the button.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK, false), "ShowCalendarAction" );

        // create button
        mButton = new JButton();
        mButton.setAction(actionShowCalendar);
        mButton.setInputVerifier(inputVerifier);

        // Each listener switches off input verification on the other component while its own
        // component has focus, so focus can move between editor and button without the verifier
        // blocking it.
        mEditor.addFocusListener(createFocusListener(mButton));
        mButton.addFocusListener(createFocusListener(mEditor));

        // The button never takes focus, so clicking it leaves focus in the editor and does not
        // trigger the editor's verifier.
        mButton.setFocusable(false);
        // If the icon resource is missing, the button stays without an icon.
        URL iconUrl = getClass().getResource("calendar.gif");
        if ( iconUrl != null )
          mButton.setIcon(new ImageIcon(iconUrl));

        add(mEditor);
        add(mButton);
        // With a null layout the children are placed only by updatePosition, which setBounds
        // calls.
        setLayout(null);

        // Same default pattern as the fallback in setDateFormat.
        mFormatString = "dd.MM.yy";
        mFormat = new StrictDateFormat(mFormatString);
    }

    private static ResourceBundle RESOURCE_BUNDLE;

    /**
     * The bundle is loaded once per class, with the locale of the first instance that asks; later
     * instances reuse it whatever their locale. A missing key, a lookup failure or a value
     * starting with "TRANSLATE:" all yield the key itself.
     */
    private String getBundleString(String key) {
        try {
            ResourceBundle bundle;
            synchronized (SwingDateFieldComponent.class) {
                if ( RESOURCE_BUNDLE == null ) {
                    RESOURCE_BUNDLE = ResourceBundle.getBundle("de.dorrevia.mtext.editor.device.swing.DateChooserRes", getLocale());
                }
                bundle = RESOURCE_BUNDLE;
            }
            String result = bundle.getString(key);
            if ( result.startsWith("TRANSLATE:") )
                result = key;
            return result;
        }
        catch ( RuntimeException ex ) {
            return key;
        }
    }

    private FocusListener createFocusListener(final JComponent opposite) {
        return new FocusListener() {

            public void focusGained(FocusEvent e) {
                // disable input verification when my other component gets focus
                opposite.setVerifyInputWhenFocusTarget(false);
            }

            public void focusLost(FocusEvent e) {
                // enable input verification if other component loses focus
                opposite.setVerifyInputWhenFocusTarget(true);
            }
        };
    }

    /**
     * Returns true if the given String contains any text, i.e. it is not null and has a length > 0.
     *
     * @param value the String to check
     * @return true if value contains any text
     */
    private boolean isSet(String value) {
        if (value != null && value.length() > 0) {
            return true;
        }
        return false;
    }

    public InputVerifier getInputVerifier() {
        return mEditor.getInputVerifier();
    }

    /**
     * Input is accepted without checks when no invalid-date message is set, when no pattern is
     * set, or when the trimmed text is empty.
     */
    private InputVerifier createInputVerifier() {
        return new InputVerifier() {
            private boolean mMayVerify = true;

            public boolean verify(JComponent input) {
                if ( mInvalidDateFormatMessage != null
                     &&  isSet(mFormatString) ) {
                    String text = getText().trim();
                    if (text.length() > 0) {
                        ParsePosition pos = new ParsePosition(0);
                        java.util.Date date = mFormat.parse(text, pos);
                        // The text must parse completely; otherwise it gets a second chance as
                        // digits typed without separators.
                        if ( date != null && pos.getErrorIndex() <= -1 && pos.getIndex() >= text.length() )
                        {
                            try {
                                mFormat.parse(text);
                            }
                            catch (ParseException ex) {
                                return false;
                            }
                            return isYearValid(date);
                        }
                        else {
                            // the user may omit the date and time separators
                            return tryToGetDateFromStringWithoutSeparator();
                        }
                    }
                }
                return true;
            }

            // Years up to 9998 pass; 9999 and above are rejected. The year is read from a default
            // Calendar.
            private boolean isYearValid(java.util.Date date) {
                // years above 9998 are rejected
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                if (cal.get(Calendar.YEAR) > 9998) {
                    return false;
                }
                return true;
            }

            // On invalid input a modal message is shown and focus stays in the field. mMayVerify
            // is false while the dialog is open, so focus changes caused by the dialog do not run
            // verification again and open a second message. The finally block restores the flag
            // even if the dialog throws.
            public boolean shouldYieldFocus(JComponent input) {
                if (mMayVerify && !verify(input)) {
                    String dateFormat = getDateFormat();
                    // DATE_FORMAT_CHARS holds localized letters in the order of "yMdHms". If it is
                    // "JMTHms", then "dd.MM.yy" is shown as "TT.MM.JJ". A missing key leaves the
                    // pattern letters unchanged, and so does any letter beyond the end of the
                    // string.
                    String translateChars = getBundleString("DATE_FORMAT_CHARS");
                    if ("DATE_FORMAT_CHARS".equals(translateChars)) {
                      translateChars = "";
                    }
                    StringBuffer translatedDateFormat = new StringBuffer();
                    for (int i=0; i<dateFormat.length(); i++) {
                        char c = dateFormat.charAt(i);
                        int idx = "yMdHms".indexOf(c);
                        if ( idx > -1 && idx < translateChars.length() ) {
                            translatedDateFormat.append(translateChars.charAt(idx));
                        }
                        else {
                            translatedDateFormat.append(c);
                        }
                    }
                    mMayVerify = false;
                    try {
                        // In the message, {0} is the raw field text and {1} is the translated
                        // pattern.
                        JOptionPane.showMessageDialog(SwingDateFieldComponent.this.getParent(),
                                                      mInvalidDateFormatMessage.format( new Object[]{ getText(), translatedDateFormat.toString() }));
                    }
                    finally {
                        mMayVerify = true;
                    }
                    return false;
                }
                return true;
            }

            // Only space, '.', '-', '/' and ':' count as separators; every other character is
            // kept.
            private String removeSeparators(String value) {
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    switch (c) {
                        case ' ':
                        case '.':
                        case '-':
                        case '/':
                        case ':':
                          break;
                        default:
                            result.append(c);
                            break;
                    }
                }
                return result.toString();
            }

            // Used only when the input contains none of those separators. On success the field
            // text is rewritten in the full pattern, so verification can change the text. With
            // "dd.MM.yy", "311224" becomes "31.12.24".
            private boolean tryToGetDateFromStringWithoutSeparator() {
                String text = getText().trim();
                if (text.equals(removeSeparators(text))) {
                    String modifiedFormat = removeSeparators(mFormatString);
                    // Without separators the group boundaries depend on fixed widths, so the
                    // lengths must match. "ddMMyy" needs 6 characters, so "31124" is rejected.
                    if (modifiedFormat.length() != text.length()) {
                        return false;
                    }
                    DateFormat format = new StrictDateFormat(modifiedFormat);
                    ParsePosition pos = new ParsePosition(0);
                    java.util.Date date = format.parse(text, pos);
                    if (date == null || pos.getErrorIndex() > -1 || pos.getIndex() < text.length()) {
                        return false;
                    }

                    if (isYearValid(date)) {
                        setText(mFormat.format(date));
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Searches for the parent window.
     *
     * @return the parent window of this component
     */
    private Window findParentWindow() {
        // search for parent window
        Component parent = this;
        // Returns null when the component is not inside any window.
        while ( parent != null ) {
            if ( parent instanceof Window )
                return (Window)parent;

            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Gets the DateChooser to show the calendar dialog.
     * The dialog is created on demand and is reused for later calls to this method.
     * Its parent is set to the outer frame or dialog.
     *
     * @return the DateChooser used to show the calendar.
     */
    private DateChooser getDateChoser() {
        // Owner window and locale are fixed when the chooser is first created. Later factory or
        // parent changes do not affect the cached dialog.
        if ( mDateChooser == null ) {
            Window parent = findParentWindow();
            Locale locale = mFactory == null ? Locale.getDefault() : mFactory.getLocale();
            if ( parent instanceof Dialog )
                mDateChooser = new DateChooser((Dialog)parent, true, locale );
            else {
                if ( parent instanceof Frame )
                    mDateChooser = new DateChooser((Frame)parent, true, locale);
                else
                    mDateChooser = new DateChooser((Frame)null, true, locale);
            }
        }
        // Date/time visibility and format are re-applied on every call, because setDateFormat may
        // have changed the pattern.
        mDateChooser.setShowDate(AbstractMTextDocumentSyntaxHandler.isDateFormat(getDateFormat()));
        mDateChooser.setShowTime(AbstractMTextDocumentSyntaxHandler.isTimeFormat(getDateFormat()));
        mDateChooser.setDateFormat(getDateFormat());
        return mDateChooser;
    }

    /**
     * Sets the position and size of this component. Adjust the size of the field and button.
     *
     * @param x the x position
     * @param y the y position
     * @param width the new width
     * @param height the new height
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        updatePosition(width, height);
    }

    /*
     * Adjust the size of the field and button.
     * 
     * @param width total width of the compound component
     * @param height total height of the compound component
     */
    private void updatePosition(int width, int height) {
        // The button is a square of the full height at the right end. For width 120 and height 20,
        // the editor is 100x19 at the origin and the button is 20x19 at (100,1).
        mEditor.setSize(width-height, height-1);

        // place the button at the right end of the editor, 1px distance from border
        mButton.setLocation(width-height, 1);
        mButton.setSize(height, height-1);
    }

    /**
     * Action to show the Calendar dialog. Its assigned to the button and can also be call by pressing Ctrl+Space on the
     * text field.
     */
    private class ShowCalendarAction extends AbstractAction {
        private static final long serialVersionUID = -3936125460959713067L;

        public void actionPerformed(ActionEvent e) {
            Date prevDate = null;
            try {
                // This is the strict single-argument parse, so text with a wrong number of year
                // digits also throws. Empty or unparsable text leaves prevDate null for the
                // dialog.
                prevDate = mFormat.parse(mEditor.getText());
            }
            catch (ParseException e1) {
            }

            // Only a confirmed selection replaces the text. It is formatted with the current
            // pattern and set without selecting all.
            if ( getDateChoser().showDialog(prevDate)) {
                Date date = mDateChooser.getSelectedDate();
                mEditor.setText(mFormat.format(date));
            }
            if (REFOCUS_CALLBACK != null) {
                // invokeLater defers the refocus until the events still pending from the closing
                // dialog have been handled. The callback decides when the given Runnable runs.
                EventQueue.invokeLater(() -> REFOCUS_CALLBACK.accept(() -> refocusModelDialog()));
            }
        }
    }

    private void refocusModelDialog() {
        Window parentWindow = findParentWindow();
        if (parentWindow != null) {
            parentWindow.toFront();
            parentWindow.requestFocus();
            mEditor.requestFocusInWindow();
        }
    }

    /**
     * Walks a date pattern in runs of equal characters. 'y' is YEAR and 'M' or 'd' is OTHER. Runs
     * of spaces are skipped and never reported. Every other character, including 'H', 'm' and 's',
     * is reported as SEPARATOR.
     */
    private static class PatternGroupSearch {
        private final String mPattern;
        /**
         * Current search position.
         */
        private int mCurrentPos;
        /** Last processed char. */
        private char mLastChar;

        /**
         * Number of equal characters for the current pattern group. The group ends if the new pattern group differs
         * from the initialization one.
         */
        private int mCurrentLength;

        public PatternGroupSearch(String pattern) {
            mPattern = pattern;
        }

        /*
         * Skip the current pattern group. Place mCurrentPos at the first char that belongs to not the current pattern
         * group.
         */
        private void skip(char cc) {
            // The count includes the character next() already consumed. For "dd.MM.yy" the first
            // call gives length 2 with the position at index 2.
            mCurrentLength = 1;
            while (mCurrentPos < mPattern.length()) {
                char c = mPattern.charAt(mCurrentPos);
                if (c == cc) {
                    mCurrentPos++;
                    mCurrentLength++;
                }
                else {
                    break;
                }
            }
        }

        PatternGroup next() {
            while (mCurrentPos < mPattern.length()) {
                char c = mPattern.charAt(mCurrentPos);
                mCurrentPos++;

                if (c != mLastChar) {
                    skip(c);
                    mLastChar = c;

                    switch (c) {
                        case ' ':
                            break;
                        case 'y':
                            return PatternGroup.YEAR;

                        case 'M':
                        case 'd':
                            return PatternGroup.OTHER;
                        default:
                            return PatternGroup.SEPARATOR;
                    }
                }
            }
            return PatternGroup.NONE;
        }

        /**
         * Classifies the following group without moving the position or changing mCurrentLength.
         */
        PatternGroup peek() {
            int currentPos = mCurrentPos;

            while (currentPos < mPattern.length()) {
                char c = mPattern.charAt(currentPos);
                currentPos++;

                if (c != mLastChar) {
                    switch (c) {
                        case ' ':
                            break;
                        case 'y':
                            return PatternGroup.YEAR;

                        case 'M':
                        case 'd':
                            return PatternGroup.OTHER;
                        default:
                            return PatternGroup.SEPARATOR;
                    }
                }
            }
            return PatternGroup.NONE;
        }
    }

    /**
     * A non-lenient SimpleDateFormat that additionally checks the number of digits given for the year after parsing.
     */
    static class StrictDateFormat extends SimpleDateFormat {
        private final String mPattern;

        StrictDateFormat(String pattern) {
            super(pattern);
            mPattern = pattern;
            // Non-lenient: out-of-range fields such as day 32 or month 13 fail instead of rolling
            // over.
            calendar.setLenient(false);
        }

        /**
         * After a successful parse, the source is walked alongside the pattern groups. Each digit
         * run is matched to the next non-separator group, and each other non-space character uses
         * up one group. A year run must have as many digits as the pattern letters, or 4 for a
         * two-letter pattern. With "dd.MM.yy", "31.12.24" and "31.12.2024" pass, but "31.12.024"
         * throws.
         */
        public java.util.Date parse( String source ) throws ParseException {
            java.util.Date result = super.parse(source);

            PatternGroupSearch pattern = new PatternGroupSearch(mPattern);

            for (int i = 0; i < source.length(); i++) {
                char c = source.charAt(i);

                // Spaces in the source use up no pattern group, just as spaces in the pattern are
                // never reported.
                if (c == ' ') {
                    continue;
                }

                PatternGroup grp = pattern.next();

                if (Character.isDigit(c)) {
                    // skip separators
                    while (grp == PatternGroup.SEPARATOR) {
                        grp = pattern.next();
                    }

                    if (grp == PatternGroup.NONE) {
                        // more source then pattern --> should be detected by super parse method
                        return result;
                    }

                    // max length that we expect
                    int max = pattern.mCurrentLength;

                    // if a separator or the end of the pattern follows, the digit group may have any length;
                    // a year must have exactly as many digits as the pattern, or 4 digits for a 2-digit pattern
                    PatternGroup next = pattern.peek();
                    if (next == PatternGroup.SEPARATOR || next == PatternGroup.NONE) {
                        max = Integer.MAX_VALUE;
                    }
                    int len = 0;
                    // Without a following separator, a digit run is cut at the group width. For
                    // "ddMMyy", "3112024" splits into 31, 12 and 024, which fails the year check.
                    for (; len < max && i + len < source.length() && Character.isDigit(source.charAt(i + len)); len++) {
                        // do nothing
                    }

                    if (grp == PatternGroup.YEAR && len != pattern.mCurrentLength
                            && (pattern.mCurrentLength != 2 || len != 4)) {
                        // The error offset is always the last index of the source, not the
                        // position of the year.
                        throw new ParseException( source, source.length() - 1 );
                    }

                    // skip the digits of this group, the loop advances i by one more
                    i += len - 1;
                }
            }

            return result;
        }
    }

    /**
     * Sets the date format to be used to format and parse dates. If this method receives <code>null</code> or an empty
     * pattern as argument it simply uses the default pattern "dd.MM.yy".
     * 
     * @param format a date format according to java.text.SimpleDateFormat specification.
     * @throws IllegalArgumentException format is not a legal date format.
     */
    public void setDateFormat(String format) throws IllegalArgumentException {
        if (format == null || "".equals(format)) {
            format = "dd.MM.yy";
        }

        // The adjusted pattern is what gets stored and returned by getDateFormat.
        format = DateField.adjustLegacyDateFormat(format);

        // we expect SimpleDateFormat.parse to fail if it is not able to parse the complete date includin numbers that are not separated
        mFormat = new StrictDateFormat(format);
        // The pattern is stored only after the format was built. If the pattern is illegal, the
        // constructor throws and both fields keep their old values.
        mFormatString = format;
    }

    /**
     * Returns the actual date format.
     * 
     * @return the actual pattern
     * @see #setDateFormat(String)
     */
    public String getDateFormat() {
        return mFormatString;
    }

    /**
     * Returns the current text.
     * 
     * @return the actual text
     */
    public String getText() {
        return mEditor.getText();
    }

    /**
     * Sets the text to be shown in the text field.
     * 
     * @param value the new text
     */
    public void setText(String value) {
        mEditor.setText(value);
        // Selecting everything lets the next keystroke replace the whole value.
        mEditor.selectAll();
    }

    /**
     * Gets the document of my text editor.
     * 
     * @return the Document of my editor field.
     */
    Document getDocument() {
        return mEditor.getDocument();
    }

    /**
     * Gets the current factory.
     * 
     * @return the current WidgetFactory or null.
     */
    public WidgetFactory getFactory() {
        return mFactory;
    }

    /**
     * Sets the factory to be used if next time the date chooser is opened.
     * 
     * @param factory a new WidgetFactory.
     */
    public void setFactory(WidgetFactory factory) {
        // The factory's locale is read only when the date chooser is first created.
        mFactory = factory;
    }

    /**
     * Gets the editor field.
     * 
     * @return the current editor textfield.
     */
    JTextField getEditor() {
        return mEditor;
    }

    public MessageFormat getInvalidDateFormatMessage() {
        return mInvalidDateFormatMessage;
    }

    /**
     * A null message turns input verification off entirely.
     */
    public void setInvalidDateFormatMessage(
        MessageFormat invalidFormatMessage) {
        mInvalidDateFormatMessage = invalidFormatMessage;
    }

    // tell my JTextField if my state is enabled
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabled state is passed to both children, so the button cannot open the calendar while
        // the field is disabled.
        mEditor.setEnabled(enabled);
        mButton.setEnabled(enabled);
    }

    // simply delegate setFont to my text field
    public void setFont(Font font) {
        super.setFont(font);

        // mEditor is still null when the superclass constructor calls this, before field
        // initializers have run.
        if (mEditor != null) {
            mEditor.setFont(font);
        }
    }

    // redirect the getBackground and setBackground calls to my JTextField
    // this method gets called very early so we have to expect a null value for my delegate!
    public Color getBackground() {
        if (mEditor != null) {
            return mEditor.getBackground();
        }
        return super.getBackground();
    }

    // pass through the call to my JTextField
    public void setBackground(Color bg) {
        if (mEditor != null) {
            mEditor.setBackground(bg);
        }
        else {
            // this method gets called by the constructor -> no invocation allowed until super() is called
            // we need to handle this case
            super.setBackground(bg);
        }
    }
}
