package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.editor.device.java2d.Java2DFontManager;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Wizard page to assign PDF fonts to M-Text fonts.
 */
public class ImportPdfDocumentWizardFontPage extends WizardPage implements Listener
{
    /**
     * Movement of font preview bitmap compared to left and bottom of image
     */
    private static int FONT_PREVIEW_LEFT_AND_BOTTOM_SPACE_ = 10;
    
    /**
     * Number of Glyphs displayed
     */
    private static int NUMBER_OF_DISPLAYED_GLYPHS = 20;
    
    /**
     * Text to be used for previewing fonts.
     */
    private static final String FONT_PREVIEW_TEXT = "AaBbCcDdEeFf0123456789"; //$NON-NLS-1$
    
    /**
     * List of fonts of PDF document.
     */
    private List mPdfFontList;
    
    /**
     * List of fonts used by M-Text.
     */
    private List mMtextFontList;

    /**
     * Button to insert new item referencing selected PDF and M-Text fonts.
     */
    private Button mAddButton;

    /**
     * Button to delete selected items from list.
     */
    private Button mDeleteButton;

    /**
     * List of all selected font pairs (PDF and M-Text font).
     */
    private Table mPdfToMtextTable;
    
    /**
     * Group used for font preview of actual PDF fonts
     */
    private Group mPdfFontPreviewGroup;
    
    /**
     * Group used for font preview of M-Text fonts
     */
    private Group mMTextFontPreviewGroup;
    
    /**
     * Map of PDF fonts
     */
    private Map<String, Font> mPdfFontMap = null;
    
    /**
     * Map of M-Text fonts
     */
    private Map<String, Font> mMTextFontMap = null;
    
    /**
     * Map (keys: fontnames of PDF document) mapped to source font names of M-Text fonts used.
     */
    private Map<String, String> mPdfToMtextMap = null;
    
    /**
     * Container to be returned by getcontrol
     */
    Composite mSourceContainerGroup;
    
    /**
     * Constructor.
     */
    protected ImportPdfDocumentWizardFontPage(final String pageName)
    {
        super(pageName);
        setDescription(Messages.getString("ImportPdfDocumentWizardFontPage.Description")); //$NON-NLS-1$
    }

    public void createControl(Composite parent)
    {
        // This must run before setTableButtonLayoutData, which converts dialog units to pixels.
        initializeDialogUnits(parent);

        mSourceContainerGroup = new Composite(parent, SWT.NONE);
        mSourceContainerGroup.setLayout(new GridLayout(2, true));
        mSourceContainerGroup.setLayoutData(new GridData(GridData.FILL_VERTICAL));

        // define labels for respective column
        Label pdfFontLabel = new Label(mSourceContainerGroup, SWT.NONE);
        pdfFontLabel.setText(Messages.getString("ImportPdfDocumentWizardFontPage.PdfFontLabel")); //$NON-NLS-1$
        pdfFontLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label mtextFontLabel = new Label(mSourceContainerGroup, SWT.NONE);
        mtextFontLabel.setText(Messages.getString("ImportPdfDocumentWizardFontPage.MTextFontLabel")); //$NON-NLS-1$
        mtextFontLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            
        // add available PDF and M-Text lists
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 1;   // to consider that preferred width of grid of several cells is also half of page width
        mPdfFontList = new List(mSourceContainerGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        mPdfFontList.setLayoutData(gd);
        mPdfFontList.addListener(SWT.Selection, this);

        gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 1;   // to consider that preferred width of grid of several cells is also half of page width
        mMtextFontList = new List(mSourceContainerGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        mMtextFontList.setLayoutData(gd);
        mMtextFontList.addListener(SWT.Selection, this);

        // add display field for displaying actual PDF font
        mPdfFontPreviewGroup = new Group(mSourceContainerGroup, SWT.NONE);
        mPdfFontPreviewGroup.setText(Messages.getString("ImportPdfDocumentWizardFontPage.PDFFontPreviewLabel")); //$NON-NLS-1$
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 30;
        mPdfFontPreviewGroup.setLayoutData(gd);
        
        mPdfFontPreviewGroup.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                // mPdfFontMap stays null until onEnterPage supplies fonts, so nothing is drawn
                // before that.
                if (mPdfFontMap != null) {
                    if (mPdfFontList.getSelectionIndex() >= 0) {
                        Font awtFont = mPdfFontMap.get(mPdfFontList.getItem(mPdfFontList.getSelectionIndex()));
                        if (awtFont != null) {
                            Image fontImage = getFontImage(awtFont, mPdfFontPreviewGroup);
                            if (fontImage != null) {
                                try{
                                    e.gc.drawImage(fontImage, 0, 0);
                                } finally {
                                    fontImage.dispose();
                                }
                            }
                        }
                    }
                }
            }
        });                  
        
        // add display field for displaying M-Text font
        mMTextFontPreviewGroup = new Group(mSourceContainerGroup, SWT.NONE);
        mMTextFontPreviewGroup.setText(Messages.getString("ImportPdfDocumentWizardFontPage.MTextFontPreviewLabel")); //$NON-NLS-1$
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 30;
        mMTextFontPreviewGroup.setLayoutData(gd);
        
        mMTextFontPreviewGroup.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                if (mMtextFontList.getSelectionIndex() >= 0) {
                    String font = mMtextFontList.getItem(mMtextFontList.getSelectionIndex());
                    // This lazily builds the M-Text font map on first paint.
                    Font awtFont = getMTextFonts().get(font);
                    if (awtFont != null) {
                        Image fontImage = getFontImage(awtFont, mMTextFontPreviewGroup);
                        if (fontImage != null) {
                            e.gc.drawImage(fontImage, 0, 0);
                            fontImage.dispose();
                        }
                    }
                }
            }
        });                  

       
        // add button referencing the selected font pair into a list.
        mAddButton = new Button(mSourceContainerGroup, SWT.PUSH);
        mAddButton.setFont(parent.getFont());
        mAddButton.setText(Messages.getString("ImportPdfDocumentWizardFontPage.AddButtonCaption"));
        mAddButton.addListener(SWT.Selection, this);
        setTableButtonLayoutData(mAddButton);
        
        // use a table of lines and columns to realize a list view

        mPdfToMtextTable = new Table(mSourceContainerGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        mPdfToMtextTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        mPdfToMtextTable.setLinesVisible(true);
        
        
        // add two columns and fill headers
        TableColumn tc1 = new TableColumn(mPdfToMtextTable, SWT.NONE);
        TableColumn tc2 = new TableColumn(mPdfToMtextTable, SWT.NONE);
        tc1.setText(Messages.getString("ImportPdfDocumentWizardFontPage.FirstTableColumnLabel"));
        tc2.setText(Messages.getString("ImportPdfDocumentWizardFontPage.SecondTableColumnLabel"));
        mPdfToMtextTable.setHeaderVisible(true);
        // The resize listener splits the table width across the columns. This is handled in
        // handleEvent.
        mPdfToMtextTable.addListener(SWT.Resize, this);


        // add button to delete selected items from table
        mDeleteButton = new Button(mSourceContainerGroup, SWT.PUSH);
        mDeleteButton.setFont(parent.getFont());
        mDeleteButton.setText(Messages.getString("ImportPdfDocumentWizardFontPage.RemoveButtonCaption"));
        mDeleteButton.addListener(SWT.Selection, this);
        setTableButtonLayoutData(mDeleteButton);

        
        setControl(mSourceContainerGroup);
        // init M-Text fonts as they are not dependent from imported document
        
        ArrayList<String> fonts = new ArrayList<String>();
        UI.getInstance().getGlobalSettings(null).getAvailableEditorFonts(fonts);
        Collections.sort(fonts, UI.getInstance().getLexicalComparator());
        // getMTextFonts builds its cache from these items, so the list must be filled before the
        // first M-Text preview paint.
        mMtextFontList.setItems(fonts.toArray(new String[fonts.size()]));
    }
    
    /**
     * Called when page is entered
     */
    void onEnterPage(final Map<String, Font> pdfFonts)
    {
        // initialize values
        if (pdfFonts != null) {
            // A null argument keeps the previous PDF font list and map. The mapping is still reset
            // below.
            mPdfFontList.removeAll();
            mPdfFontMap = pdfFonts;
            mPdfFontList.setItems(pdfFonts.keySet().toArray(new String[pdfFonts.keySet().size()]));
            // The first setItems fills the list in map key order. The list is then re-filled
            // sorted with Arrays.sort, which is case-sensitive natural order, unlike the M-Text
            // list.
            mPdfFontList.setItems(sortFontNames(mPdfFontList));
        }

        // Every entry into the page discards the previous PDF to M-Text assignments, because the
        // PDF font set may have changed.
        resetPdfToMText();
    }
    
    /**
     * Reset entered PDF to M-Text font mapping (returned by {@link #getPdfToMtextFontMap()}).
     */
    private void resetPdfToMText ()
    {
        mPdfToMtextMap = new HashMap<String, String>();
        mPdfToMtextTable.removeAll();
    }

    public void handleEvent(Event event)
    {
        // These checks are independent ifs, and each widget matches at most one of them.
        if (event.widget == mAddButton)
        {
            addItem();
        }
        if (event.widget == mDeleteButton)
        {
            deleteItems();
        }
        if (event.widget == mPdfToMtextTable) 
        {
            final int columnCount = mPdfToMtextTable.getColumnCount();
            if (columnCount > 0) {
                Rectangle area = mPdfToMtextTable.getClientArea();
                int oneColumnWidth = area.width/columnCount; // default column width for most columns
                // The last column absorbs the rounding remainder. For example, a width of 301 with
                // 2 columns gives 150 and 151.
                int lastColumnWidth = area.width - ((columnCount - 1) * oneColumnWidth); // remaining width for last column
                TableColumn[] columns = mPdfToMtextTable.getColumns();
                if (columns[0].getWidth() != oneColumnWidth
                        || columns[columnCount - 1].getWidth() != lastColumnWidth)
                {
                    for (int i = 0; i < columnCount - 1; i++) 
                    {
                        columns[i].setWidth(oneColumnWidth);
                    }
                    columns[columnCount - 1].setWidth(lastColumnWidth);
                }
            }        
        }
        if (event.widget == mPdfFontList) {
            mPdfFontPreviewGroup.redraw();
        }
                        
        if (event.widget == mMtextFontList) {
            mMTextFontPreviewGroup.redraw();
        }
    }

    /**
     * Remove all selected items from table.
     */
    private void deleteItems()
    {
        TableItem [] sel = mPdfToMtextTable.getSelection ();
        for (int i = 0; i < sel.length; i++) 
        {
            // Map entries are removed using the column-0 text before the rows are removed. After
            // removal, the selected TableItems are disposed and their text can no longer be read.
            mPdfToMtextMap.remove(sel[i].getText(0));
        }
        mPdfToMtextTable.remove(mPdfToMtextTable.getSelectionIndices ());
    }

    /**
     * Add a new item to table or update the existing one for the selected PDF font.
     */
    private void addItem()
    {
        if (mPdfFontList.getSelectionCount() > 0 && mMtextFontList.getSelectionCount() > 0)
        {
            // store added font pair to map as well as to table view
            String pdfFont = mPdfFontList.getItem(mPdfFontList.getSelectionIndex());
            String mtextFont = mMtextFontList.getItem(mMtextFontList.getSelectionIndex());
            if ((pdfFont != null) && (mtextFont != null))
            {
                // add item to map
                String value = mPdfToMtextMap.put(pdfFont, mtextFont);
                if (value != null)
                {
                    // font has already been defined so change value
                    TableItem [] items= mPdfToMtextTable.getItems();
                    for (int i = 0; i < items.length; i++)
                    {
                        String text = items[i].getText(0);
                        // Column 0 always holds the map key, which is the PDF font name.
                        if (text.equals(pdfFont))
                        {
                            items[i].setText(new String[]{pdfFont, mtextFont});
                        }
                    }
                    return;
                }
                
                TableItem item = new TableItem(mPdfToMtextTable, SWT.NONE);
                item.setText(new String[] { pdfFont, mtextFont });
            }
        }
    }

    /**
     * Get the map of the defined font mapping from PDF font name to M-Text font name used.
     */
    public Map<String, String> getPdfToMtextFontMap()
    {
        // An empty mapping is reported as null, so callers must handle null. Otherwise the live
        // map is returned, and later page edits change it.
        if (mPdfToMtextMap == null || mPdfToMtextMap.isEmpty())
            return null;
        return mPdfToMtextMap;
    }

    /**
     * Set the given button with appropriate layout data.
     */
    protected GridData setTableButtonLayoutData(Button button)
    {
        GridData data;
        // The button spans both grid columns and is right-aligned.
        data = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
        data.verticalSpan = 2;
        int widthHint = convertHorizontalDLUsToPixels(61);
        Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The button is at least 61 dialog units wide, but never narrower than its own preferred
        // size.
        data.widthHint = Math.max(widthHint, minSize.x);
        button.setLayoutData(data);
        
        return data;
    }
    
    /**
     * Sort font names.
     */
    private String[] sortFontNames (List fontNames)
    {
        String[] items = fontNames.getItems();
        // This is a natural-order, case-sensitive sort, so uppercase names come before lowercase
        // ones.
        Arrays.sort(items);
        return items;
    }
    
    /**
     * Get an Image for an AWT-Font used for preview in corresponding group.
     */
    private Image getFontImage(Font font, Group group)
    {
        Image result = null;
        // This overrides the size 14 set in getMTextFonts and whatever size the PDF font map
        // holds, so both previews render at 20.
        font = font.deriveFont(20f); // make sure that default font has appropriate font size
        int width = group.getBounds().width;
        int height = group.getBounds().height;
        // The image is sized to the group's current bounds, so it is rebuilt on every paint to
        // follow resizes.
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufferedImage.createGraphics();
        
        // Clear wipes the buffer to fully transparent. Src then makes later drawing replace pixels
        // instead of blending with them.
        g.setComposite(AlphaComposite.Clear); // set background transparent
        g.fillRect(0, 0, width, height);
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.black);
        // obtain glyph containing preview data

        GlyphVector gv;
        int numGlyphs =  font.getNumGlyphs();
        if (numGlyphs > NUMBER_OF_DISPLAYED_GLYPHS) // limit glyphs display
            numGlyphs = NUMBER_OF_DISPLAYED_GLYPHS;
        // With one glyph or fewer the text-versus-glyphs choice is skipped. The single-glyph case
        // draws only glyph index 0.
        if (numGlyphs != 1) { // don't choose font preview if there's only one glyph 
            // It depends on glyph availability which kind of preview is chosen: the glyphs of the actual font or a custom text.
            // First, convert the preview string to a char array to be able to read its characters.
            char[] charray = FONT_PREVIEW_TEXT.toCharArray();
            // Second, collect the preview characters the actual font can display, limited to numGlyphs characters
            StringBuilder buf = new StringBuilder();
            int found = 0;
            for(int i = 0; i < numGlyphs; ++i)
            {
                char ch;
                ch = charray[i];
                if (font.canDisplay(ch)) {
                    buf.append(ch);
                    found++;
                }
            }
            // Third, compare available glyphs to the preview string to decide if we should display a preview text or the 
            // glyphs of the actual font.
            if (found < (FONT_PREVIEW_TEXT.length() * 2/3)) // two thirds of preview string should be available to chose it for preview
            {
                // This holds glyph indices 1 to numGlyphs - 1, so at most 19 glyphs are shown.
                int[] arrayGlyphs = new int[numGlyphs - 1];
                // We use a glyph range that starts at 1 instead of 0 because the glyph with the index 0 is not to be displayed (is the TOFU glyph - a square)
                for (int i = 1; i < numGlyphs; i++) {
                    arrayGlyphs[i - 1] = i;
                }
                gv = font.createGlyphVector(g.getFontRenderContext(), arrayGlyphs);
            } else { // take font preview text as we have (at least nearly) all glyphs
                gv = font.createGlyphVector(g.getFontRenderContext(), buf.toString());
            }
        } else
        { //  only one glyph to be displayed
            // A fresh int[1] holds the value 0, so this is glyph index 0.
            gv = font.createGlyphVector(g.getFontRenderContext(), new int[1]); // create vector for TOFU glyph
        }
        
        // create image
        Shape outline = gv.getOutline();
        // Glyph outlines are positioned relative to the baseline at y = 0. The translation puts
        // the baseline 10 pixels above the bottom edge and the text 10 pixels in from the left.
        g.translate(FONT_PREVIEW_LEFT_AND_BOTTOM_SPACE_, height - FONT_PREVIEW_LEFT_AND_BOTTOM_SPACE_);
        g.fill(outline);             

        g.dispose();

        // finally convert image to an SWT image via PNG
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayInputStream input = null;
        try {
            try
            {
                // AWT images cannot be drawn by SWT directly, so the image is round-tripped
                // through PNG bytes.
                DeterministicImageIOWrapper.write(bufferedImage, "PNG", output); //$NON-NLS-1$
                byte[] data = output.toByteArray();
                
                // An empty encoding leaves the result null. Both paint listeners skip drawing in
                // that case.
                if (data.length > 0)
                {
                    input = new ByteArrayInputStream(data);
                    // Display.getCurrent() is only non-null on the UI thread. This method is
                    // called from paint listeners, which run there.
                    Device device = Display.getCurrent();
                    // The caller owns the returned image and must dispose it after drawing, as
                    // both paint listeners do.
                    result = new Image(device, input);
                }
            }
            finally 
            {
                output.close();
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
                // An encoding failure is only printed, and the preview then stays empty.
                e.printStackTrace();
        }
            
        return result;
    }
    
    /**
     * @return
     * Map containing mapping from font name to checked font.
     */
    private Map<String, Font> getMTextFonts()
    {
        // The map is built once from the M-Text list items and is not rebuilt afterwards.
        if (mMTextFontMap == null) { // M-Text fonts need to be initialized
            mMTextFontMap = new HashMap<String, Font>();
  
            UI ui = UI.getInstance();
            ui.getFormatterConfiguration(null);
            Java2DFontManager fm = ui.getJava2DFontManager();

            String [] availableFonts = mMtextFontList.getItems();
            Map<String, String> fontNameAliases = UI.getInstance().getFontNameAliases();

            for (int i = 0; i < availableFonts.length; i++)
            {
                String fontName = availableFonts[i];
                Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
                // Aliased names are looked up by their alias family, while the map key stays the
                // name shown in the list.
                String alias = fontNameAliases.get(fontName);
                attrs.put(TextAttribute.FAMILY, alias == null ? fontName : alias);
                attrs.put(TextAttribute.SIZE, 14);
                attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
                // The font manager may return null. The paint listener checks for this and skips
                // the preview.
                mMTextFontMap.put(fontName, fm.getFont(attrs));
            }       
        }
        return mMTextFontMap;
    }
    
}
