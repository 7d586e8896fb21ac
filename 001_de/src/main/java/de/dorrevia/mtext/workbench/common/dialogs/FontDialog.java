/*
 * Shows a modal SWT dialog for choosing a font family, size and style, with a preview image drawn
 * through Java2D. createDialogArea builds a three-column grid of captions, text fields and lists.
 * Each list writes its choice into the matching text field, and that field's modify listener then
 * stores the value and refreshes the preview; bold and italic are stored by the style list itself.
 * updatePreview turns the mSelected fields into a java.awt.Font, renders sample text to PNG bytes
 * in memory and loads them as an SWT Image on the preview label. Callers set the starting font
 * with setDialogFont, and optionally the family list with setFontList, before opening, then read
 * the result with getDialogFont.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.editor.device.java2d.Java2DFontManager;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FontDialog extends Dialog
{
    /**
     * Width hints in pixels for the size, style and font-name columns; the text field and the list
     * in each column share a hint so they line up.
     */
    private static final int SIZE_WIDTH_HINT  = 90;
    private static final int STYLE_WIDTH_HINT = 120;
    private static final int FONT_WIDTH_HINT  = 200;

    /**
     * Captions for the four bold/italic combinations, keyed 0 to 3. createListStyle adds them in
     * key order, so a list index equals its key, and createTextStyle looks one up using the low
     * two bits of the style.
     */
    private Map<Integer, String> mFontStyles = new HashMap<Integer, String>();

    /**
     * Sizes offered in the size list; any other whole number can still be typed into the size
     * field.
     */
    private static final int[] DEFAULT_SIZES = { 8, 9, 10,
            11, 12, 14,
            16, 18, 20,
            22, 24, 26,
            28, 36, 48,
            72 };
    /**
     * Maps a family or alias name to the Java2D fonts found for it. It is filled lazily by
     * getAvailableFonts or replaced by setFontList, and read by the font list and the preview.
     */
    private Map<String, List<Font>> mAvailableFonts;

    /**
     * Factor from points to inches; updatePreview multiplies it by the screen's pixels per inch to
     * size the preview font in pixels.
     */
    private static final double POINT_TO_INCH = 1.0 / 72;
    private Label          mLbFontName;
    private Label          mLbStyle;
    private Label          mLbSize;
    private Text           mTFontName;
    private Text           mTStyle;
    private Text           mTSize;
    private org.eclipse.swt.widgets.List   mLstFontName;
    private org.eclipse.swt.widgets.List   mLstStyle;
    private org.eclipse.swt.widgets.List   mLstSize;
    private Group          mGrStyle;
    private Group          mGrPreview;
    private Button         mBtStrikeout;
    private Button         mBtUnderline;
    /**
     * The current choice, shared by all widgets and by getDialogFont. setDialogFont sets it before
     * opening, and each widget copies these values only when it is created.
     */
    private String         mSelectedFontName  = "Arial";
    /**
     * Bit set of FontStyle flags. Its low two bits pick the bold/italic caption, and the style
     * group checkboxes toggle the strikeout and underline flags.
     */
    private int            mSelectedFontStyle = 0;
    private int            mSelectedSize      = 10;
    /**
     * When false, createDialogArea skips the strikeout/underline group and the preview spans all
     * three columns.
     */
    private boolean        mFontStyleEnabled;
    private Label          mLPreview;

    public FontDialog(Shell parentShell)
    {
        this(parentShell, true);
    }

    /**
     * stylesEnabled only controls whether the strikeout and underline checkboxes are built; the
     * bold/italic list is always present.
     */
    public FontDialog(Shell parentShell, boolean stylesEnabled)
    {
        super(parentShell);
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        // Keys must stay contiguous from 0, because createListStyle loops from 0 to the map size
        // and uses each index as a key.
        mFontStyles.put(0, Messages.getString("FontDialog.PLAIN_CAPTION"));
        mFontStyles.put(1, Messages.getString("FontDialog.BOLD_CAPTION"));
        mFontStyles.put(2, Messages.getString("FontDialog.ITALIC_CAPTION"));
        mFontStyles.put(3, Messages.getString("FontDialog.BOLD_ITALIC_CAPTION"));
        mFontStyleEnabled = stylesEnabled;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("FontDialog.TITLE"));
    }

    protected Point getInitialSize()
    {
        // Passes a 500 by 400 default to DialogUtils.computeDefaultSize, and its result becomes
        // the initial size.
        return DialogUtils.computeDefaultSize(getShell(), new Point(500, 400));
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        // With three columns, the nine calls below fill three rows in creation order: captions,
        // then text fields, then lists, each row going name, style, size.
        gridLayout.numColumns = 3;
        composite.setLayout(gridLayout);
        createLabelFontName(composite);
        createLabelStyle(composite);
        createLabelSize(composite);
        createTextFontName(composite);
        createTextStyle(composite);
        createTextSize(composite);
        // The lists must be created before the preview. createListFontName fills mAvailableFonts,
        // which getAvailableFontForName reads without loading it.
        createListFontName(composite);
        createListStyle(composite);
        createListSize(composite);
        if (mFontStyleEnabled)
        {
            createGroupStyle(composite);
        }
        createGroupPreview(composite);
        return composite;
    }

    private void createLabelSize(Composite composite)
    {
        mLbSize = new Label(composite, SWT.NONE);
        mLbSize.setText(Messages.getString("FontDialog.SIZE_CAPTION"));
    }

    private void createLabelStyle(Composite composite)
    {
        mLbStyle = new Label(composite, SWT.NONE);
        mLbStyle.setText(Messages.getString("FontDialog.STYLE_CAPTION"));
    }

    private void createLabelFontName(Composite composite)
    {
        mLbFontName = new Label(composite, SWT.NONE);
        mLbFontName.setText(Messages.getString("FontDialog.FONT_CAPTION"));
    }

    // ###################################################################
    // Group preview
    // ###################################################################

    private void createGroupPreview(Composite composite)
    {
        mGrPreview = new Group(composite, SWT.NONE);
        mGrPreview.setText(Messages.getString("FontDialog.PREVIEW_CAPTION"));
        GridData gdGrPreview = new GridData(SWT.FILL, SWT.FILL, true, false);
        // When the style group is shown it takes the first cell of this row, so the preview spans
        // the other two cells; without it the preview spans all three.
        gdGrPreview.horizontalSpan = mFontStyleEnabled ? 2 : 3;
        mGrPreview.setLayoutData(gdGrPreview);
        GridLayout previewLayout = new GridLayout();
        mGrPreview.setLayout(previewLayout);
        // The preview label is parented to mGrPreview; composite is used only for its display's
        // background colour.
        createPreview(composite);
    }

    private void createPreview(Composite composite)
    {
        mLPreview = new Label(mGrPreview, SWT.NONE);
        GridData gdSTPreview = new GridData(GridData.CENTER, GridData.CENTER, true, true);
        mLPreview.setLayoutData(gdSTPreview);
        mLPreview.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        // Frees whichever preview image is still shown when the label is disposed, because an SWT
        // Image is not freed together with the widget that displays it.
        mLPreview.addDisposeListener(e -> {
            Image current = mLPreview.getImage();
            if (current != null && !current.isDisposed())
            {
                current.dispose();
            }
        });
        // Draws the first preview right away from the fields set so far, so the label already has
        // an image when the dialog appears.
        updatePreview();
    }

    // ###################################################################
    // Group style
    // ###################################################################

    private void createGroupStyle(Composite composite)
    {
        // NO_RADIO_GROUP keeps the group from treating its children as one radio set; the children
        // here are independent checkboxes.
        mGrStyle = new Group(composite, SWT.NO_RADIO_GROUP);
        mGrStyle.setText(Messages.getString("FontDialog.STYLE_CAPTION"));
        GridData gdGrStyle = new GridData(SWT.FILL, SWT.FILL, true, false);
        mGrStyle.setLayoutData(gdGrStyle);
        RowLayout styleLayout = new RowLayout(SWT.VERTICAL);
        styleLayout.marginLeft = 5;
        styleLayout.marginRight = 5;
        styleLayout.marginTop = 5;
        styleLayout.marginBottom = 5;
        mGrStyle.setLayout(styleLayout);
        mBtStrikeout = new Button(mGrStyle, SWT.CHECK);
        mBtStrikeout.setText(Messages.getString("FontDialog.STRIKEOUT_CAPTION"));
        // The strikeout and underline checkboxes both start from the style stored by
        // setDialogFont.
        if (FontStyle.hasStyle(mSelectedFontStyle, FontStyle.FONT_STYLE_STRIKEOUT))
        {
            mBtStrikeout.setSelection(true);
        }
        else
        {
            mBtStrikeout.setSelection(false);
        }
        // Each toggle sets or clears only its own flag, leaving the bold and italic bits
        // untouched, and then redraws. updatePreview reads the checkbox selection directly for the
        // underline and strikeout decoration.
        mBtStrikeout.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (mBtStrikeout.getSelection())
                {
                    mSelectedFontStyle = FontStyle.setStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_STRIKEOUT);
                }
                else
                {
                    mSelectedFontStyle = FontStyle.clearStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_STRIKEOUT);
                }
                updatePreview();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                updatePreview();
            }
        });
        mBtUnderline = new Button(mGrStyle, SWT.CHECK);
        mBtUnderline.setText(Messages.getString("FontDialog.UNDERLINE_CAPTION"));
        if (FontStyle.hasStyle(mSelectedFontStyle, FontStyle.FONT_STYLE_UNDERLINED))
        {
            mBtUnderline.setSelection(true);
        }
        else
        {
            mBtUnderline.setSelection(false);
        }
        mBtUnderline.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (mBtUnderline.getSelection())
                {
                    mSelectedFontStyle = FontStyle.setStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_UNDERLINED);
                }
                else
                {
                    mSelectedFontStyle = FontStyle.clearStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_UNDERLINED);
                }
                updatePreview();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                updatePreview();
            }
        });
    }

    private void createTextSize(Composite composite)
    {
        mTSize = new Text(composite, SWT.SINGLE | SWT.BORDER);
        GridData gdTSize = new GridData(SWT.FILL, GridData.CENTER, false, false);
        gdTSize.widthHint = SIZE_WIDTH_HINT;
        mTSize.setLayoutData(gdTSize);
        // The initial text is set before the modify listener is attached, so the listener does not
        // fire while mLstSize and the preview label do not exist yet.
        mTSize.setText(String.valueOf(mSelectedSize));
        mTSize.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e)
            {
                Text source = (Text) e.getSource();
                try
                {
                    // Example: typing 14 stores 14 and selects "14" in the list. An empty field,
                    // or digits beyond the int range, throw NumberFormatException, and the
                    // previous size is kept.
                    mSelectedSize = Integer.parseInt(source.getText());
                    mLstSize.setSelection(new String[] { String.valueOf(mSelectedSize) });
                    updatePreview();
                }
                catch (NumberFormatException ex)
                {
                    // swallow bogus input
                }

            }
        });
        mTSize.addListener(SWT.Verify, new Listener() {

            @Override
            public void handleEvent(Event e)
            {
                // e.text holds only the text being inserted. A deletion arrives as an empty string
                // and passes. A chunk longer than eight characters, or one holding any non-digit,
                // is rejected, so signs and decimal points cannot be entered.
                String string = e.text;
                if (string.length() > 8)
                {
                    e.doit = false;
                    return;
                }
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++)
                {
                    if (!('0' <= chars[i] && chars[i] <= '9'))
                    {
                        e.doit = false;
                        return;
                    }
                }
            }
        });
    }

    private void createTextStyle(Composite composite)
    {
        mTStyle = new Text(composite, SWT.SINGLE | SWT.BORDER);
        GridData gdTStyle = new GridData(SWT.FILL, GridData.CENTER, false, false);
        gdTStyle.widthHint = STYLE_WIDTH_HINT;
        mTStyle.setLayoutData(gdTStyle);
        // The mask keeps only the low two bits; for example, a style of 5 gives key 1, the bold
        // caption. The text is set before the listener is attached, for the same reason as in the
        // size field.
        mTStyle.setText(mFontStyles.get(mSelectedFontStyle & 3));
        mTStyle.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e)
            {
                Text source = (Text) e.getSource();
                // Only mirrors the typed caption into the list and redraws; the style bits are
                // changed by the list's selection handler.
                mLstStyle.setSelection(new String[] { source.getText() });
                updatePreview();
            }
        });
    }

    /**
     *  Eine Textbox zum Eintragen des Zeichensatznamens erstellen.
     * @param composite {@link Composite} Das Parent
     */
    private void createTextFontName(Composite composite)
    {
        mTFontName = new Text(composite, SWT.SINGLE | SWT.BORDER);
        GridData gdTFontName = new GridData(SWT.FILL, GridData.CENTER, true, false);
        gdTFontName.widthHint = FONT_WIDTH_HINT;
        mTFontName.setLayoutData(gdTFontName);
        if (mSelectedFontName != null)
        {
            mTFontName.setText(mSelectedFontName);
        }
        mTFontName.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e)
            {
                Text source = (Text) e.getSource();
                // Any typed name is accepted, even one missing from the list; updatePreview then
                // falls back to getFontFromConfiguration.
                mSelectedFontName = (source.getText());
                mLstFontName.setSelection(new String[] { mSelectedFontName });
                updatePreview();
            }
        });
    }

    private void createListFontName(Composite composite)
    {
        mLstFontName = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.V_SCROLL);
        GridData gdListFontName = new GridData(SWT.FILL, SWT.FILL, true, true);
        gdListFontName.widthHint = FONT_WIDTH_HINT;
        mLstFontName.setLayoutData(gdListFontName);
        // Calling getAvailableFonts here triggers the one-time font scan, unless setFontList has
        // already supplied the names.
        Set<String> fontFamilies = getAvailableFonts().keySet();
        List<String> sortedFamilies = new ArrayList<String>(fontFamilies);
        // Sorted in natural String order, so names with uppercase initials come before those with
        // lowercase ones.
        Collections.sort(sortedFamilies);
        for (Iterator iterator = sortedFamilies.iterator(); iterator.hasNext();)
        {
            String fontFamily = (String) iterator.next();
            mLstFontName.add(fontFamily);
        }
        // A programmatic setSelection fires no selection event, so this call and the other sync
        // calls cannot loop between a list and its text field.
        mLstFontName.setSelection(new String[] { mSelectedFontName });
        mLstFontName.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                org.eclipse.swt.widgets.List source = (org.eclipse.swt.widgets.List) e.getSource();
                String[] selection = source.getSelection();
                if (source.getSelectionCount() > 0)
                {
                    // Writing the text field routes the choice through that field's modify
                    // listener, which stores the name and redraws; this handler changes no state
                    // itself.
                    mTFontName.setText(selection[0]);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
    }

    private void createListSize(Composite composite)
    {
        mLstSize = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.V_SCROLL);
        GridData gdListSize = new GridData(SWT.FILL, SWT.FILL, false, true);
        gdListSize.widthHint = SIZE_WIDTH_HINT;
        mLstSize.setLayoutData(gdListSize);
        for (int i = 0; i < DEFAULT_SIZES.length; i++)
        {
            mLstSize.add(String.valueOf(DEFAULT_SIZES[i]));
        }
        // A starting size not in DEFAULT_SIZES, for example 13, matches no item, so no row is
        // highlighted.
        mLstSize.setSelection(new String[] { String.valueOf(mSelectedSize) });
        mLstSize.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                org.eclipse.swt.widgets.List source = (org.eclipse.swt.widgets.List) e.getSource();
                String[] selection = source.getSelection();
                if (source.getSelectionCount() > 0)
                {
                    // Same pattern: the size field's modify listener parses the chosen value,
                    // stores it and redraws.
                    mTSize.setText(selection[0]);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
    }

    /**
     * Maps the style's bold and italic flags to the row of the matching caption: both give 3, bold
     * alone 1, italic alone 2, neither 0.
     */
    private void selectStyle(org.eclipse.swt.widgets.List listFontStyle, int fontStyle)
    {
        if (FontStyle.hasStyle(FontStyle.FONT_STYLE_BOLD, fontStyle) && FontStyle.hasStyle(FontStyle.FONT_STYLE_ITALIC, fontStyle))
        {
            listFontStyle.select(3);
        }
        else if (FontStyle.hasStyle(FontStyle.FONT_STYLE_BOLD, fontStyle))
        {
            listFontStyle.select(1);
        }
        else if (FontStyle.hasStyle(FontStyle.FONT_STYLE_ITALIC, fontStyle))
        {
            listFontStyle.select(2);
        }
        else
        {
            listFontStyle.select(0);
        }
    }

    private void createListStyle(Composite composite)
    {
        mLstStyle = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.V_SCROLL);
        GridData gdListStyle = new GridData(SWT.FILL, SWT.FILL, false, true);
        gdListStyle.widthHint = STYLE_WIDTH_HINT;
        mLstStyle.setLayoutData(gdListStyle);
        for (int i = 0; i < mFontStyles.size(); i++)
        {
            mLstStyle.add(mFontStyles.get(i));
        }
        // Highlights the row that matches the initial style, before the listener is attached.
        selectStyle(mLstStyle, mSelectedFontStyle);
        mLstStyle.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                org.eclipse.swt.widgets.List source = (org.eclipse.swt.widgets.List) e.getSource();
                int selectionIndex = source.getSelectionIndex();
                // Each case sets or clears the bold and italic flags so that exactly the chosen
                // combination remains, leaving strikeout and underline intact.
                switch (selectionIndex)
                {
                    case 0:
                        // PLAIN - Clear styles
                        mSelectedFontStyle = FontStyle.clearStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_ITALIC);
                        mSelectedFontStyle = FontStyle.clearStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_BOLD);
                        break;
                    case 1:
                        // BOLD
                        mSelectedFontStyle = FontStyle.setStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_BOLD);
                        mSelectedFontStyle = FontStyle.clearStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_ITALIC);
                        break;
                    case 2:
                        // ITALIC
                        mSelectedFontStyle = FontStyle.setStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_ITALIC);
                        mSelectedFontStyle = FontStyle.clearStyles(mSelectedFontStyle, FontStyle.FONT_STYLE_BOLD);
                        break;
                    case 3:
                        // BOLD|ITALIC
                        mSelectedFontStyle |= 3;
                        break;
                    default:
                        break;
                }
                // Writing the caption into mTStyle fires its modify listener, and that listener
                // refreshes the preview.
                String[] selection = source.getSelection();
                if (source.getSelectionCount() > 0)
                {
                    mTStyle.setText(selection[0]);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
    }

    /**
     * Builds a 14-point regular font for fontName through the shared Java2D font manager and
     * appends it under fontAlias. The size only serves as a base, because updatePreview derives
     * the real size and style from this font.
     */
    private void addFont(String fontAlias, String fontName)
    {
        Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
        attrs.put(TextAttribute.FAMILY, fontName);
        attrs.put(TextAttribute.SIZE, 14);
        attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
        Font font = UI.getInstance().getJava2DFontManager().getFont(attrs);
        // A key can hold several fonts: an alias equal to a system family name adds a second font
        // after the family's own.
        List<Font> familyList = mAvailableFonts.get(fontAlias);
        if (familyList == null)
        {
            familyList = new ArrayList<Font>();
            mAvailableFonts.put(fontAlias, familyList);
        }
        familyList.add(font);
    }

    /**
     * Loads the map once. It first adds every family the font manager reports, keyed by its own
     * name, then every configured alias, keyed by the alias and built from its target name. Later
     * calls return the same map.
     */
    private Map<String, List<Font>> getAvailableFonts()
    {
        if (mAvailableFonts == null)
        {
            mAvailableFonts = new HashMap<String, List<Font>>();
            UI ui = UI.getInstance();
            ui.getFormatterConfiguration(null);
            Java2DFontManager fm = ui.getJava2DFontManager();
            String[] availableFonts = fm.getAvailableFonts();
            for (int i = 0; i < availableFonts.length; i++)
            {
                String fontFamily = availableFonts[i];
                addFont(fontFamily, fontFamily);
            }
            Map<String, String> fontNameAliases = ui.getFontNameAliases();
            for (Iterator iterator = fontNameAliases.keySet().iterator(); iterator.hasNext();)
            {
                String fontAlias = (String) iterator.next();
                String fontName = fontNameAliases.get(fontAlias);
                addFont(fontAlias, fontName);
            }
        }
        return mAvailableFonts;
    }

    private String getSelectedFontName()
    {
        return mSelectedFontName;
    }

    private int getSelectedFontStyle()
    {
        return mSelectedFontStyle;
    }

    /**
     * Tests the bold flag. It is used only on the fallback path in updatePreview, where the style
     * has to be passed as separate weight and posture.
     */
    private boolean isSelectedFontStyleBold()
    {
        int style = getSelectedFontStyle();
        return FontStyle.hasStyle(FontStyle.FONT_STYLE_BOLD, style);
    }

    private boolean isSelectedFontStyleItalic()
    {
        int style = getSelectedFontStyle();
        return FontStyle.hasStyle(FontStyle.FONT_STYLE_ITALIC, style);
    }

    /**
     * Can be called after close, because it reads only the stored fields and not the widgets. The
     * font name fills both of the first two arguments.
     */
    public DialogFont getDialogFont()
    {
        return new DialogFont(getSelectedFontName(), getSelectedFontName(), getSelectedFontSize(),
                getSelectedFontStyle());
    }

    private int getSelectedFontSize()
    {
        return mSelectedSize;
    }

    /**
     * Renders the text and encodes it as PNG into output through DeterministicImageIOWrapper.
     */
    private void generateBitMap(String text, Font font, boolean underline, boolean strikeout,
            ByteArrayOutputStream output) throws IOException
    {
        BufferedImage image = getBufferedImage(text, font, underline, strikeout);
        DeterministicImageIOWrapper.write(image, "PNG", output);
    }

    private BufferedImage getBufferedImage(String text, Font font, boolean underline, boolean strikeout)
    {
        // The bounds come from an identity transform with antialiasing and fractional metrics on,
        // and are rounded to whole pixels. For example, 101.6 by 18.4 gives a 102 by 18 image.
        Rectangle2D textBounds = font.getStringBounds(text, new FontRenderContext(new AffineTransform(), true, true));
        int width = (int) Math.round((textBounds.getWidth()));
        int height = (int) Math.round(textBounds.getHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // Clear makes every pixel fully transparent. Src then draws the glyphs by replacing pixels
        // instead of blending them, so the background stays transparent.
        graphics.setComposite(AlphaComposite.Clear);
        graphics.fillRect(0, 0, width, height);
        graphics.setComposite(AlphaComposite.Src);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.black);
        graphics.setFont(font);
        // Underline and strikethrough are applied as text attributes across the whole string, not
        // as font styles.
        AttributedString attributedText = new AttributedString(text);
        attributedText.addAttribute(TextAttribute.FONT, font);
        if (underline)
        {
            attributedText.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (strikeout)
        {
            attributedText.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        FontMetrics metrics = graphics.getFontMetrics(font);
        // Drawing at the ascent places the baseline low enough that the tallest glyphs start at
        // the image's top edge.
        int y = metrics.getAscent();
        graphics.drawString(attributedText.getIterator(), 0, y);
        graphics.dispose();
        return image;
    }

    /**
     * Converts the Java2D rendering into an SWT Image by round-tripping through PNG bytes in
     * memory. It returns null when nothing was written or when an IOException occurs, which is
     * logged. A non-null result must be disposed by its user, as updatePreview does.
     */
    private Image createImage(Font font, String text, boolean underline, boolean strikeout)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayInputStream input = null;
        Image img = null;
        try
        {
            try
            {
                generateBitMap(text, font, underline, strikeout, output);
                byte[] data = output.toByteArray();
                if (data.length > 0)
                {
                    input = new ByteArrayInputStream(data);
                    // Display.getCurrent is the display of the calling UI thread, so this must run
                    // on the SWT UI thread, as every caller here does.
                    Device device = Display.getCurrent();
                    img = new Image(device, input);
                }
            }
            finally
            {
                // Both streams are closed whether or not encoding succeeded.
                output.close();
                if (input != null)
                {
                    input.close();
                }
            }
            return img;
        }
        catch (IOException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Rebuilds the preview from the mSelected fields; every widget handler ends up here.
     */
    private void updatePreview()
    {
        String fontName = getSelectedFontName();
        if (fontName == null)
        {
            fontName = "";
        }
        int fontSize = getSelectedFontSize();
        // Sizes under 4 points, including a typed 0, fall back to 12 for the preview only; the
        // stored size is unchanged.
        if (fontSize < 4)
        {
            fontSize = 12;
        }
        int pixelsPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
        // Points to pixels: 12 points at 96 pixels per inch gives 12 / 72 * 96 = 16. The cast
        // truncates, so 10 points at 96 gives 13.33, which becomes 13.
        fontSize = (int) (fontSize * POINT_TO_INCH * pixelsPerInch);
        Font font = null;
        // A name found in mAvailableFonts with at least one non-null font is derived from that
        // font. Freely typed names, and names from setFontList that have empty lists, take the
        // configuration path.
        Font fontToDerive = getAvailableFontForName(fontName);
        if (fontToDerive != null)
        {
            int fontStyle = getSelectedFontStyle();
            // deriveFont takes the whole style int and the pixel size widened to float.
            font = fontToDerive.deriveFont(fontStyle, fontSize);
        }
        else
        {
            // invalid font name; use the
            // new font from configuration font
            boolean isBold = isSelectedFontStyleBold();
            boolean isItalic = isSelectedFontStyleItalic();
            font = getFontFromConfiguration(fontName, fontSize, isBold, isItalic);
        }
        if (font != null)
        {
            String previewText = Messages.getString("FontDialog.PREVIEW_TEXT");
            // The checkboxes are null when the style group is disabled, so both decorations are
            // then off.
            boolean underline = mBtUnderline == null ? false : mBtUnderline.getSelection();
            boolean strikeout = mBtStrikeout == null ? false : mBtStrikeout.getSelection();
            final Image image = createImage(font, previewText, underline, strikeout);
            // The new image is installed before the old one is freed, so the label never holds a
            // disposed image.
            Image oldImage = mLPreview.getImage();
            mLPreview.setImage(image);
            // The previous image is freed here; the current one is freed when the label is
            // disposed.
            if (oldImage != null && !oldImage.isDisposed())
            {
                oldImage.dispose();
            }
            // Lays out the dialog content again, nested children included, because the new image
            // can differ in size from the old one.
            mGrPreview.getParent().layout(true, true);

        }
    }

    /**
     * Asks the Java2D font manager for a font from explicit family, size, weight and posture
     * attributes. It is used when the name has no usable entry in mAvailableFonts.
     */
    private Font getFontFromConfiguration(String fontName, int fontSize, boolean isBold, boolean isItalic)
    {
        Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
        attrs.put(TextAttribute.FAMILY, fontName);
        attrs.put(TextAttribute.SIZE, fontSize);
        attrs.put(TextAttribute.WEIGHT, isBold ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
        attrs.put(TextAttribute.POSTURE, isItalic ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
        UI ui = UI.getInstance();
        ui.getFormatterConfiguration(null);
        Java2DFontManager fm = ui.getJava2DFontManager();
        Font font = fm.getFont(attrs);
        return font;
    }

    /**
     * Returns the first non-null font stored for the exact name. It returns null when the name is
     * unknown or its list is empty or holds only nulls.
     */
    private Font getAvailableFontForName(String fontName)
    {
        // Reads the field directly, relying on createListFontName having loaded it earlier in
        // createDialogArea.
        List<Font> list = mAvailableFonts.get(fontName);
        if (list == null || list.isEmpty())
        {
            return null;
        }
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Font candidate = (Font) iterator.next();
            if (candidate != null)
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Must be called before the dialog opens. Widgets copy these fields only when they are
     * created, so a later call changes getDialogFont's result but not the display. The point size
     * is truncated, for example 10.5 becomes 10.
     */
    public void setDialogFont(DialogFont dialogFont)
    {
        mSelectedFontName = dialogFont.getFontName();
        mSelectedSize = (int) dialogFont.getPointSize();
        mSelectedFontStyle = dialogFont.getStyle();
    }

    /**
     * Replaces the family list with the given names, each mapped to an empty font list. Because
     * the map is then non-null, getAvailableFonts skips its scan. A duplicate name is stored once,
     * and a null or empty list leaves the map as it was. Call this before opening for the list to
     * show these names.
     */
    public void setFontList(List<String> fonts)
    {
        if (fonts != null && fonts.size() > 0)
        {
            if (mAvailableFonts == null)
            {
                mAvailableFonts = new HashMap<String, List<Font>>();
            }
            else
            {
                mAvailableFonts.clear();
            }
            for (String font : fonts)
            {
                if (mAvailableFonts.get(font) == null)
                {
                    mAvailableFonts.put(font, new ArrayList<Font>());
                }
            }
        }
    }

    /**
     * Disposes the widgets before Dialog closes the shell. Disposing the preview group or label
     * fires the label's listener, which frees the last preview image. The mSelected fields stay
     * readable afterwards.
     */
    @Override
    public boolean close()
    {
        mLbFontName.dispose();
        mLbStyle.dispose();
        mLbSize.dispose();
        mTFontName.dispose();
        mTStyle.dispose();
        mTSize.dispose();
        mLstFontName.dispose();
        mLstStyle.dispose();
        mLstSize.dispose();
        // mGrStyle is null exactly when styles were disabled, and in that case the checkboxes were
        // never created either.
        if (mGrStyle != null)
        {
            mBtUnderline.dispose();
            mBtStrikeout.dispose();
            mGrStyle.dispose();
        }
        mGrPreview.dispose();
        mLPreview.dispose();
        return super.close();
    }
}
