/*
 * Wizard page where the user picks font families, styles and, for raster fonts only, sizes, and
 * writes them into the shared AFPFontsConfigData bean. The family list fills the left of a
 * five-column grid; the import button, style list and size controls fill the right. Every list
 * selection goes through one listener that reruns validatePageComplete, which sets the error
 * message and complete flag and, on success, copies the selections into the bean. Imported font
 * files are registered with the local AWT graphics environment and kept per family, so validation
 * can reject styles an imported family lacks.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.resource.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.AFPFontsConfigData.FontStyle;
import de.dorrevia.tools.xml.config.ui.wizards.AFPFontsConfigData.FontType;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.fop.fonts.awt.AWTFontUtil;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;

public class AFPFontsConfigWizard2Page extends WizardPage {

    private static final String PAGE_NAME = Messages.getString("AFPFontsConfigWizard2Page.PAGE_NAME"); //$NON-NLS-1$

    private static final String PAGE_RASTER_DESCRIPTION = Messages.getString("AFPFontsConfigWizard2Page.PAGE_RASTER_DESCRIPTION"); //$NON-NLS-1$

    private static final String PAGE_OUTLINE_DESCRIPTION = Messages.getString("AFPFontsConfigWizard2Page.PAGE_OUTLINE_DESCRIPTION"); //$NON-NLS-1$

    private static final String FONT_SIZES_LABEL = Messages.getString("AFPFontsConfigWizard2Page.FONT_SIZES_LABEL"); //$NON-NLS-1$

    private static final String ADD_LABEL = Messages.getString("AFPFontsConfigWizard2Page.ADD_LABEL"); //$NON-NLS-1$

    private static final String STYLES_LABEL = Messages.getString("AFPFontsConfigWizard2Page.STYLES_LABEL"); //$NON-NLS-1$

    private static final String SELECT_FONT_LABEL = Messages.getString("AFPFontsConfigWizard2Page.PAGE_NAME"); //$NON-NLS-1$

    private static final String ADD_FONT_LABEL = Messages.getString("AFPFontsConfigWizard2Page.ADD_FONT_LABEL"); //$NON-NLS-1$

    /**
     * Formatted with MessageFormat using the style name and the family name; the other two
     * formatted messages below take the font file name and the font name.
     */
    private static final String MISSING_FONT_STYLE_ERROR = Messages.getString("AFPFontsConfigWizard2Page.MISSING_FONT_STYLE_ERROR", true); //$NON-NLS-1$

    private static final String ONE_FONT_SIZE_MUST_BE_SELECTED = Messages.getString("AFPFontsConfigWizard2Page.ONE_FONT_SIZE_MUST_BE_SELECTED"); //$NON-NLS-1$

    private static final String ONE_FONT_STYLE_MUST_BE_SELECTED = Messages.getString("AFPFontsConfigWizard2Page.ONE_FONT_STYLE_MUST_BE_SELECTED"); //$NON-NLS-1$

    private static final String ONE_FONT_MUST_BE_SELECTED = Messages.getString("AFPFontsConfigWizard2Page.ONE_FONT_MUST_BE_SELECTED"); //$NON-NLS-1$

    private static final String LOADING_FONT_ERROR_TITLE = Messages.getString("AFPFontsConfigWizard2Page.LOADING_FONT_ERROR_TITLE"); //$NON-NLS-1$

    private static final String VALIDATION_FONT_ERROR = Messages.getString("AFPFontsConfigWizard2Page.VALIDATION_FONT_ERROR", true);//$NON-NLS-1$

    private static final String REGISTRATION_FONT_ERROR = Messages.getString("AFPFontsConfigWizard2Page.REGISTRATION_FONT_ERROR", true);//$NON-NLS-1$

    /**
     * Sizes offered when the size list is built; sizes added with the spinner are merged into the
     * same sorted set.
     */
    private static final int[] INITIAL_FONT_SIZES = { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 20, 22, 24, 26, 28, 32, 36, 40, 44, 48, 54, 60, 66, 72, 80,
            88, 96 };

    /**
     * Fonts loaded from files, keyed by AWT family name; each array has one slot per FontStyle
     * value, indexed by the loaded Font's AWT style (BOLD is 1), and a null slot means no file for
     * that style was imported. Stays null until the first import or validation.
     */
    private HashMap<String, Font[]> mImportedFonts;

    /**
     * Text of every entry in mFontSizesList, ordered and deduplicated by numeric value; the list's
     * items are always rebuilt from this set.
     */
    private SortedSet<String> mFontSizesSet;

    private List mFontList;

    private Spinner mFontSizeSpinner;

    private Label mFontSizeLabel;

    private List mFontSizesList;

    private Button mAddFontSizeBtn;

    private List mStyleList;

    private AFPFontsConfigData mData;

    /**
     * Font type the current layout was built for; setVisible compares it with the bean's type.
     */
    private AFPFontsConfigData.FontType mFontType;

    /**
     * Shared by the family, style and size lists, so every selection change rechecks the page and,
     * when valid, stores the selections in the bean.
     */
    private SelectionListener mSelectionListener = new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
            boolean status;
            status = validatePageComplete();
            setPageComplete(status);
        }
    };

    /**
     * @wbp.parser.constructor
     */
    protected AFPFontsConfigWizard2Page(String pageName, AFPFontsConfigData data) {
        super(pageName);
        setTitle(PAGE_NAME);
        mData = data;
        // The type starts unset so that setVisible switches the layout the first time the page is
        // shown, and afterwards only when the type has changed since the page was last shown.
        mFontType = null;
    }

    protected AFPFontsConfigWizard2Page(AFPFontsConfigData data) {
        this(PAGE_NAME, data);
    }

    /**
     * Reads the type from the bean on each show; the description and size control visibility
     * change only when it differs from mFontType. Completeness is rechecked on both show and hide,
     * before the superclass changes visibility, so leaving the page also saves valid selections.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            FontType fontType;
            fontType = mData.getFontType();
            if (!fontType.equals(mFontType)) {
                mFontType = fontType;
                boolean raster = FontType.RASTER.equals(mFontType);
                if (raster) {
                    setDescription(PAGE_RASTER_DESCRIPTION);
                } else {
                    setDescription(PAGE_OUTLINE_DESCRIPTION);
                }
                // Size controls are hidden, not disposed, for other types; validation then ignores
                // their selection, but saveData still copies it.
                mFontSizeLabel.setVisible(raster);
                mFontSizesList.setVisible(raster);
                mFontSizeSpinner.setVisible(raster);
                mAddFontSizeBtn.setVisible(raster);
            }
        }
        setPageComplete(validatePageComplete());
        super.setVisible(visible);
    }

    /**
     * Create contents of the wizard.
     * 
     * @param parent
     */
    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);

        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        createContent(container);
        setControl(container);
    }

    /**
     * Copies the current selections into the bean; its only caller is validatePageComplete after
     * every check has passed. Sizes are parsed back from their list text into a TreeSet, so a
     * selection of "10" and "9.5" is stored as 9.5, 10.0 in ascending order. Styles are mapped by
     * display name through FontStyle.getInstance.
     */
    private void saveData() {
        // font families
        mData.setFontFamilies(mFontList.getSelection());
        // font sizes
        String[] fontSizesSelection = mFontSizesList.getSelection();
        Set<Double> fontSizes = new TreeSet<Double>();
        for (int i = 0; i < fontSizesSelection.length; i++)
            fontSizes.add(Double.parseDouble(fontSizesSelection[i]));
        mData.setFontSizes(fontSizes);
        // styles
        String[] styleSelection = mStyleList.getSelection();
        FontStyle[] styles = new FontStyle[styleSelection.length];
        for (int i = 0; i < styleSelection.length; i++) {
            FontStyle fontStyle = FontStyle.getInstance(styleSelection[i]);
            styles[i] = fontStyle;
        }
        mData.setFontStyles(styles);
        // ImportedFonts
        if (mImportedFonts != null) {
            Set<String> importedFontFamilies = mImportedFonts.keySet();
            mData.setImportedFontFamilies(importedFontFamilies);
        }
    }

    /**
     * Returns the stored map or, when none exists yet, a fresh empty map that is not kept; callers
     * assign the result to mImportedFonts to keep it.
     */
    private HashMap<String, Font[]> getImportedFonts() {
        if (mImportedFonts == null) {
            return new HashMap<String, Font[]>();
        }
        return mImportedFonts;
    }

    /**
     * Runs the checks in order (a family, a style, a size for raster only, then style
     * availability) and stops at the first failure, setting its message and returning false. On
     * success it clears the error and message and saves the selections, so each passing call also
     * updates the bean.
     */
    private boolean validatePageComplete() {
        if (mFontList.getSelectionCount() == 0) {
            setErrorMessage(ONE_FONT_MUST_BE_SELECTED);
            return false;
        }
        if (mStyleList.getSelectionCount() == 0) {
            setErrorMessage(ONE_FONT_STYLE_MUST_BE_SELECTED);
            return false;
        }
        // mFontType is null until the page is first shown, so before that no size is demanded.
        if (FontType.RASTER.equals(mFontType) && mFontSizesList.getSelectionCount() == 0) {
            setErrorMessage(ONE_FONT_SIZE_MUST_BE_SELECTED);
            return false;
        }

        //control if styles selected are all available in selected fonts
        String[] selectedFontFamilies = mFontList.getSelection();
        int[] selectedStylesIndices = mStyleList.getSelectionIndices();
        // Only families in mImportedFonts are checked; system families that were not imported pass
        // with any styles chosen.
        for (String fontFamily : selectedFontFamilies) {
            mImportedFonts = getImportedFonts();
            Font[] fonts = mImportedFonts.get(fontFamily);
            if (fonts != null) {
                // The style list's selection index is used directly as the slot that addFont
                // filled from Font.getStyle. Example: a family imported from only a bold file has
                // slot 1 filled and the rest null; selecting the style at index 0 finds null and
                // reports that style name and the family.
                for (int style : selectedStylesIndices) {
                    if (fonts[style] == null) {
                        String errorMessage = MessageFormat.format(MISSING_FONT_STYLE_ERROR,
                                FontStyle.getInstance(style).styleName(), fontFamily);
                        setErrorMessage(errorMessage);
                        return false;
                    }
                }
            }
        }
        //exit without error message
        setErrorMessage(null);
        setMessage(null);
        //set data in bean data
        saveData();
        //wizard page validated
        return true;
    }

    private void createContent(final Composite container) {
        Composite content = new Composite(container, SWT.NULL);

        // Five equal-width columns: the family list takes three and the controls on the right
        // share the other two.
        GridLayout layout = new GridLayout(5, true);
        layout.horizontalSpacing = 15;
        content.setLayout(layout);

        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        content.setLayoutData(gridData);

        // The left side is created first because GridLayout places children in creation order, so
        // the family list claims the first three columns.
        createLeftSide(content);

        createRightSide(content);
    }

    /**
     * Adds, in grid order, the import button across two columns, the style label and list, the
     * size label, spinner and add button, and last the size list.
     */
    private void createRightSide(Composite content) {
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        Button addFontButton = getAddFontButton(content);
        addFontButton.setLayoutData(gridData);
        //styles list
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        gridData.verticalSpan = 2;
        List styleList = getStyleList(content);
        styleList.setLayoutData(gridData);
        //font sizes
        gridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
        Spinner fontSizeSpinner = getFontSizeSpinner(content);
        fontSizeSpinner.setLayoutData(gridData);

        //font sizes add button
        gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
        Button fontSizeAddButton = getFontSizeAddButton(content);
        fontSizeAddButton.setLayoutData(gridData);

        //font sizes list
        gridData = new GridData();
        List fontSizesList = getFontSizesList(content);
        // Height shows about 18 entries before the list scrolls.
        gridData.heightHint = fontSizesList.getItemHeight() * 18;
        gridData.widthHint = 24;
        fontSizesList.setLayoutData(gridData);
    }

    /**
     * Builds the size list and the set behind it. The comparator orders by Double value, so "9"
     * sorts before "10" (text order would not) and "12" and "12.0" count as one entry.
     */
    private List getFontSizesList(Composite content) {
        mFontSizesList = new List(content, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        mFontSizesSet = new TreeSet<String>(new Comparator<String>() {

            @Override
            public int compare(String a, String b) {
                return Double.valueOf(a).compareTo(Double.valueOf(b));
            }
        });
        mFontSizesList.addSelectionListener(mSelectionListener);
        for (int i = 0; i < INITIAL_FONT_SIZES.length; i++) {
            mFontSizesSet.add(String.valueOf(INITIAL_FONT_SIZES[i]));
        }
        String[] fontSizes = mFontSizesSet.toArray(new String[mFontSizesSet.size()]);
        mFontSizesList.setItems(fontSizes);
        return mFontSizesList;
    }

    private Button getFontSizeAddButton(Composite content) {
        mAddFontSizeBtn = new Button(content, SWT.PUSH);
        mAddFontSizeBtn.setText(ADD_LABEL);
        mAddFontSizeBtn.addSelectionListener(new SelectionAdapter() {

            // setItems in addFontSize replaces all items and drops the selection, so the selection
            // is saved first and restored by text afterwards; the new size is added but not
            // selected.
            @Override
            public void widgetSelected(SelectionEvent e) {
                //store existing selection
                String[] selection = mFontSizesList.getSelection();
                //get spinner value and add it normalized
                double result = getSpinnerSelection();
                addFontSize(AFPFontsConfigHelper.getNormalizedSize(result));
                //restore previous selection
                mFontSizesList.setSelection(selection);
            }
        });
        return mAddFontSizeBtn;
    }

    /**
     * The spinner holds an integer scaled by 10 to the power of digits; with one digit the initial
     * 120 gives 12.0, and the range 10 to 999 gives 1.0 to 99.9.
     */
    private double getSpinnerSelection() {
        int digits = mFontSizeSpinner.getDigits();
        int selection = mFontSizeSpinner.getSelection();
        double result = selection / Math.pow(10, digits);
        return result;
    }

    /**
     * A size equal in numeric value to one already present leaves the set, and so the rebuilt
     * list, unchanged.
     */
    private void addFontSize(String size) {
        mFontSizesSet.add(size);
        String[] array = mFontSizesSet.toArray(new String[mFontSizesSet.size()]);
        mFontSizesList.setItems(array);
    }

    private Spinner getFontSizeSpinner(Composite content) {
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        mFontSizeLabel = new Label(content, SWT.NONE);
        mFontSizeLabel.setText(FONT_SIZES_LABEL);
        mFontSizeLabel.setLayoutData(gridData);

        mFontSizeSpinner = new Spinner(content, SWT.BORDER);
        mFontSizeSpinner.setDigits(1);
        mFontSizeSpinner.setMinimum(10);
        mFontSizeSpinner.setMaximum(999);
        mFontSizeSpinner.setSelection(120);
        mFontSizeSpinner.setIncrement(1);
        // On focus loss the value is converted to a double and written back at the spinner's
        // scale, for example 125 becomes 12.5 and then 125 again.
        mFontSizeSpinner.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                double result = getSpinnerSelection();
                mFontSizeSpinner.setSelection((int) (result * Math.pow(10, mFontSizeSpinner.getDigits())));
            }
        });
        return mFontSizeSpinner;
    }

    private List getStyleList(Composite content) {
        Label styleLbl = new Label(content, SWT.NONE);
        styleLbl.setText(STYLES_LABEL);
        mStyleList = new List(content, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        // Items come from FontStyle.allFontStyleNames; their positions are the indices
        // validatePageComplete uses as font style slots.
        mStyleList.setItems(FontStyle.allFontStyleNames());
        mStyleList.addSelectionListener(mSelectionListener);
        return mStyleList;
    }

    /**
     * Imports one or more font files. Each chosen file that exists goes through addFont, then the
     * family list is reloaded from the graphics environment so newly registered families appear;
     * the earlier family selection is restored in either case because setItems drops it.
     */
    private Button getAddFontButton(final Composite content) {
        Button addBtn = new Button(content, SWT.PUSH);
        addBtn.setText(ADD_FONT_LABEL);
        addBtn.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                String[] fontFamilies = mFontList.getSelection();

                FileDialog fd = new FileDialog(content.getShell(), SWT.MULTI);
                fd.setText(SELECT_FONT_LABEL);

                fd.setFilterExtensions(new String[] { "*.ttf", "*.otf", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                //Windows wild cards: *.log; *.doc

                fd.setFilterNames(new String[] { "True Type (*.ttf)", "Open Type (*.otf)", "All (*.*)" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                //Windows variant: "Name (*.log); Name2 (*.txt)"

                String selected = fd.open();
                if (selected != null) {
                    // getFileNames gives names only, so each is joined with the dialog's filter
                    // path to form the full file.
                    String path = fd.getFilterPath();
                    String[] selectedFileNames = fd.getFileNames();
                    for (int i = 0; i < selectedFileNames.length; i++) {
                        File file = new File(path ,  selectedFileNames[i]);
                        if (file.exists()) {
                            addFont(file);
                        }
                    }
                    mFontList.setItems(getSystemAvailableFonts());
                }
                mFontList.setSelection(fontFamilies);
            }
        });
        return addBtn;
    }

    /**
     * Records the font under its family at the slot of its AWT style; a second file with the same
     * family and style replaces the earlier entry. The font stays recorded even if registration
     * fails, which is shown as a page error. A load or format failure is logged and shown in a
     * dialog, leaving mImportedFonts as it was.
     */
    private void addFont(File file) {

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // try-with-resources closes the stream whether loading succeeds or throws.
        try (InputStream stream = new FileInputStream(file)) {
            int fontType = AWTFontUtil.getTypeFromFilename(file.getName());
            Font font;
            font = AWTFontUtil.createFont(fontType, stream);

            int style = font.getStyle();
            //keeps track of all imported fonts by font family name
            mImportedFonts = getImportedFonts();
            Font[] fonts = mImportedFonts.get(font.getFamily());
            if (fonts == null) {
                fonts = new Font[FontStyle.values().length];
            }
            fonts[style] = font;
            mImportedFonts.put(font.getFamily(), fonts);
            boolean registred = ge.registerFont(font);
            if (!registred) {
                //display warn message to say that the user will not be able to visualize the font.
                String errorMessage = MessageFormat.format(REGISTRATION_FONT_ERROR, font.getName());
                setErrorMessage(errorMessage);
            }
        } catch (FontFormatException e) {
            errorValidationFont(e, file.getName());
        } catch (IOException e) {
            errorValidationFont(e, file.getName());
        }
    }

    /**
     * Logs the exception through the plugin and opens an error dialog naming the file.
     */
    private void errorValidationFont(Exception e, String fontFileName) {
        XMLConfigUIPlugin.logError(getClass(), e.getLocalizedMessage(), e);
        String errorMessage = MessageFormat.format(VALIDATION_FONT_ERROR, fontFileName);
        CommonPlugin.errorMessage(getClass(), getShell(), LOADING_FONT_ERROR_TITLE, errorMessage);
    }

    /**
     * The family list spans three columns and seven rows, with a height of 25 entries, and shows
     * every family the local graphics environment reports, including registered imports.
     */
    private void createLeftSide(Composite content) {
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        gridData.verticalSpan = 7;

        mFontList = new List(content, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        mFontList.setItems(getSystemAvailableFonts());
        mFontList.addSelectionListener(mSelectionListener);
        gridData.heightHint = mFontList.getItemHeight() * 25;
        mFontList.setLayoutData(gridData);
    }

    private String[] getSystemAvailableFonts() {
        // get the available font family names
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

}
