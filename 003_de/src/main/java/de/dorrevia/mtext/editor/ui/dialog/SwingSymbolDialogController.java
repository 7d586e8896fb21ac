package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.config.GlobalSettings;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for the symbol dialog.
 */
public class SwingSymbolDialogController implements ISymbolDialog, ActionListener {

   private GlobalSettings mGlobalSettings;
   private Map mFontNameAliases;

   private SwingSymbolDialog mDialog;
   private SwingLocalizator mLocalizator;
   /**
    * Result codes are 1 for OK and 128 for cancel. Starting at 128 means any way of closing the
    * dialog other than OK reports cancel.
    */
   private int mResult = 128;

   /**
    * Constructor.
    *
    * @param globalSettings global settings
    * @param fontNameAliases map containing mappings of logical font names (aliases) to real font names
    * @param fontInfo font information of configured mtext font or null if not set
    */
   public SwingSymbolDialogController(IComposite parent, DialogConfiguration configuration, IHelpSystemProvider helpSystem,
         GlobalSettings globalSettings, Map fontNameAliases, FontInformation fontInfo) {

      // A dialog parent is checked first so it becomes the owner. A parent that is neither a
      // dialog nor a frame leaves the symbol dialog without an owner.
      if (parent instanceof SwingDialog) {
         mDialog = new SwingSymbolDialog(((SwingDialog)parent).getDialog(), configuration, helpSystem);
      } else if (parent instanceof IFrame) {
         mDialog = new SwingSymbolDialog(((IFrame)parent).getFrame(), configuration, helpSystem);
      } else {
         mDialog = new SwingSymbolDialog((Frame)null, configuration, helpSystem);
      }
      mGlobalSettings = globalSettings;
      mFontNameAliases = fontNameAliases;

      // Must run after both fields are set. It ends in resetDialog, which reads the settings for
      // the font list and the alias map for the selected font.
      init(fontInfo);

      mDialog.setLocationRelativeTo(mDialog.getParent());
   }


   /**
    * Execute the dialog.
    */
   public int execute() {

      mDialog.pack();
      // The dialog is modal, so show() returns only after the OK, cancel or close handler has set
      // mResult and hidden the dialog.
      mDialog.setModal(true);
      mDialog.show();

      return mResult;
   }


   private void init(FontInformation fontInfo) {

      // The localizator must exist before any text is looked up, including the subset names built
      // by resetDialog below.
      mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

      setupOkCancelPanel();
      
      mDialog.setTitle(mLocalizator.getString("SymbolDialogTITLE"));

      mLocalizator.setupLabel("SymbolDialogFONT_LABEL", mDialog.fontLabel);
      mLocalizator.setupLabel("SymbolDialogSUBSET_LABEL", mDialog.subsetLabel);

      // Closing the window counts as cancel, so mResult becomes 128.
      mDialog.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            performCancelClicked();
         }
      });

      resetDialog(fontInfo);
   }


   // Unicode subsets: { from, to } or { from } where the end is the start of the next entry
   private static final int[][] SUBSETS = {
         { 0x0020, 0x0100 },  // Basic Latin, Latin-1 Supplement
         { 0x0100, 0x0250 },  // Latin Extended-A/B
         { 0x0250, 0x02B0 },  // IPA Extensions
         { 0x02B0, 0x0300 },  // Spacing Modifier Letters
         { 0x0370, 0x0400 },  // Greek
         { 0x0400, 0x0500 },  // Cyrillic
         { 0x0500, 0x0530 },  // Cyrillic Supplement
         { 0x0530, 0x0590 },  // Armenian
         { 0x0590, 0x0600 },  // Hebrew
         { 0x0600, 0x0700 },  // Arabic
         { 0x0700, 0x0750 },  // Syriac
         { 0x0780, 0x07C0 },  // Thaana
         { 0x0900, 0x0980 },  // Devanagari
         { 0x0980, 0x0A00 },  // Bengali
         { 0x0A00, 0x0A80 },  // Gurmukhi
         { 0x0A80, 0x0B00 },  // Gujarati
         { 0x0B00, 0x0B80 },  // Oriya
         { 0x0B80, 0x0C00 },  // Tamil
         { 0x0C00, 0x0C80 },  // Telugu
         { 0x0C80, 0x0D00 },  // Kannada
         { 0x0D00, 0x0D80 },  // Malayalam
         { 0x0D80, 0x0E00 },  // Sinhala
         { 0x0E00, 0x0E80 },  // Thai
         { 0x0E80, 0x0F00 },  // Lao
         { 0x0F00, 0x1000 },  // Tibetan
         { 0x1000, 0x10A0 },  // Myanmar
         { 0x10A0, 0x1100 },  // Georgian
         { 0x1100, 0x1200 },  // Hangul Jamo
         { 0x1200, 0x1380 },  // Ethiopic
         { 0x13A0, 0x1400 },  // Cherokee
         { 0x1400, 0x1680 },  // Canadian Aboriginal Syllabics
         { 0x1680, 0x16A0 },  // Ogham
         { 0x16A0, 0x1700 },  // Runic
         { 0x1700, 0x1720 },  // Tagalog
         { 0x1720, 0x1740 },  // Hanunoo
         { 0x1740, 0x1760 },  // Buhid
         { 0x1760, 0x1780 },  // Tagbanwa
         { 0x1780, 0x1800 },  // Khmer
         { 0x1800, 0x18B0 },  // Mongolian
         { 0x1900, 0x1950 },  // Limbu
         { 0x1950, 0x1980 },  // Tai Le
         { 0x19E0, 0x1A00 },  // Khmer Symbols
         { 0x1D00, 0x1D80 },  // Phonetic Extensions
         { 0x1E00, 0x1F00 },  // Latin Extended Additional
         { 0x1F00, 0x2000 },  // Greek Extended
         { 0x2000, 0x2070 },  // General Punctuation
         { 0x2070, 0x20A0 },  // Superscripts and Subscripts
         { 0x20A0, 0x20D0 },  // Currency Symbols
         { 0x2100, 0x2150 },  // Letterlike Symbols
         { 0x2150, 0x2190 },  // Number Forms
         { 0x2190, 0x2200 },  // Arrows
         { 0x2200, 0x2300 },  // Mathematical Operators
         { 0x2300, 0x2400 },  // Miscellaneous Technical
         { 0x2400, 0x2440 },  // Control Pictures
         { 0x2440, 0x2460 },  // Optical Character Recognition
         { 0x2460, 0x2500 },  // Enclosed Alphanumerics
         { 0x2500, 0x2580 },  // Box Drawing
         { 0x2580 },          // Block Elements
         { 0x25A0 },          // Geometric Shapes
         { 0x2600 },          // Miscellaneous Symbols
         { 0x2700 },          // Dingbats
         { 0x27C0 },          // Miscellaneous Mathematical Symbols-A
         { 0x27F0 },          // Supplemental Arrows-A
         { 0x2800 },          // Braille Patterns
         { 0x2900 },          // Supplemental Arrows-B
         { 0x2980 },          // Miscellaneous Mathematical Symbols-B
         { 0x2A00 },          // Supplemental Mathematical Operators
         { 0x2B00, 0x2C00 },  // Miscellaneous Symbols and Arrows
         { 0x2E80 },          // CJK Radicals Supplement
         { 0x2F00, 0x2FE0 },  // Kangxi Radicals
         { 0x2FF0 },          // Ideographic Description Characters
         { 0x3000 },          // CJK Symbols and Punctuation
         { 0x3040 },          // Hiragana
         { 0x30A0 },          // Katakana
         { 0x3100 },          // Bopomofo
         { 0x3130 },          // Hangul Compatibility Jamo
         { 0x3190 },          // Kanbun
         { 0x31A0, 0x31C0 },  // Bopomofo Extended
         { 0x31F0 },          // Katakana Phonetic Extensions
         { 0x3200 },          // Enclosed CJK Letters and Months
         { 0x3300 },          // CJK Compatibility
         { 0x3400 },          // CJK Unified Ideographs Extension A
         { 0x4DC0 },          // Yijing Hexagram Symbols
         { 0x4E00 },          // CJK Unified Ideographs
         { 0xA000 },          // Yi Syllables
         { 0xA490, 0xA4D0 },  // Yi Radicals
         { 0xAC00, 0xD7B0 },  // Hangul Syllables
         { 0xD800 },          // High Surrogates
         { 0xDB80 },          // High Private Use Surrogates
         { 0xDC00, 0xE000 },  // Low Surrogates
         { 0xE000 },          // Private Use Area
         { 0xF900 },          // CJK Compatibility Ideographs
         { 0xFB00 },          // Alphabetic Presentation Forms
         { 0xFB50, 0xFD00 },  // Arabic Presentation Forms-A
         { 0xFE00, 0xFE10 },  // Variation Selectors
         { 0xFE20 },          // Combining Half Marks
         { 0xFE30 },          // CJK Compatibility Forms
         { 0xFE50 },          // Small Form Variants
         { 0xFE70 },          // Arabic Presentation Forms-B
         { 0xFF00 } };        // Halfwidth and Fullwidth Forms


   /**
    * Rebuilds the subset list on every font change. A range is listed only if canDisplay(from, to)
    * accepts it.
    */
   private void setupUnicodeSubsets() {

      int from, to;
      String name;
      StringBuffer key;

      // Cleared first because this runs again on each font change, and entries would otherwise
      // pile up.
      mDialog.clearUnicodeSubsetList();
      for (int i = 0; i < SUBSETS.length; i++) {

         from = SUBSETS[i][0];
         if (SUBSETS[i].length > 1) {
            to = SUBSETS[i][1];
         } else {
            // A one-element entry ends where the next entry starts. A one-element last entry has
            // no successor, so the loop stops there and that entry is not listed.
            if (i + 1 < SUBSETS.length) {
               to = SUBSETS[i + 1][0];
            } else {
               break;
            }
         }
         if (mDialog.canDisplay(from, to)) {
            // The resource key is the start code in upper-case hex, zero-padded to four digits.
            // 0x20 gives SymbolDialogSUBSET_0x0020, and 0x2580 gives SymbolDialogSUBSET_0x2580.
            name = Integer.toHexString(from);
            key = new StringBuffer("SymbolDialogSUBSET_0x");
            for (int j = name.length(); j < 4; j++) {
               key.append('0');
            }
            key.append(name.toUpperCase());

            mDialog.addUnicodeSubset(from, to, mLocalizator.getString(key.toString()));
         }
      }
   }

   /**
    * Fills the combo box with the editor fonts in lexical order. It selects the font named in
    * fontInfo, or the first font when fontInfo is null or its name is not found. With no fonts,
    * nothing is selected.
    */
   private void setupFontPanel(FontInformation fontInfo) {

      List<String> fonts = new ArrayList<String>();

      mGlobalSettings.getAvailableEditorFonts(fonts);
      Collections.sort(fonts, UI.getInstance().getLexicalComparator());
      mDialog.fontCB.removeActionListener(this);
      mDialog.fontCB.removeAllItems();

      int i;
      int selectIndex = -1;
      String fontName;
      String selectFont = fontInfo == null ? null : fontInfo.getMTextName();
      for (i = 0; i < fonts.size(); i++) {
         fontName = fonts.get(i);
         if (selectFont != null && fontName.equals(selectFont)) {
            selectIndex = i;
         }

         mDialog.fontCB.addItem(fontName);
      }

      // Registered only after the list is filled. From then on, each selection updates the dialog
      // font through actionPerformed.
      mDialog.fontCB.addActionListener(this);

      if (fonts.size() > 0) {
         mDialog.fontCB.setSelectedIndex(selectIndex < 0 ? 0 : selectIndex);
      }

      // Validated first so the preferred size reflects the new names. The minimum is pinned to it
      // so the panel never shrinks below that.
      mDialog.getFontPanel().validate();
      mDialog.getFontPanel().setMinimumSize(mDialog.getFontPanel().getPreferredSize());
   }


   private void setupOkCancelPanel() {

      mDialog.panelButtons.addOkListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            performOkClicked();
         }
      });

      mDialog.panelButtons.addCancelListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            performCancelClicked();
         }
      });
   }


   private void performOkClicked() {

      mResult = 1;
      mDialog.hide();
   }


   private void performCancelClicked() {

      mResult = 128;
      mDialog.hide();
   }


   /**
    * Runs for combo box selections, and directly from resetDialog with a null event; the event is
    * never read. The selection is null when the combo box is empty, and then neither the font nor
    * the subsets change.
    */
   public void actionPerformed(ActionEvent e) {

      String mtextName = (String)mDialog.fontCB.getSelectedItem();

      if (mtextName != null) {
         // The combo box shows logical names. An alias maps a name to a real family, and names
         // without an alias are used as the family directly.
         String fontName = (String)mFontNameAliases.get(mtextName);

         if (fontName == null) {
            fontName = mtextName;
         }

         Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
         attrs.put(TextAttribute.FAMILY, fontName);
         // use the label font size, but at least 14
         Font labelFont = SwingUtil.getControlFont(SwingUtil.ControlType.LABEL);
         // The size is the larger of the label font size and 14. A 12-point label font gives 14; a
         // 16-point one gives 16.
         int fs = 14;
         if (labelFont != null && labelFont.getSize() > fs) {
            fs = labelFont.getSize();
         }
         attrs.put(TextAttribute.SIZE, fs);
         attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
         Font font = UI.getInstance().getJava2DFontManager().getFont(attrs);
         mDialog.setFont(font);

         setupUnicodeSubsets();
      }
   }


   /**
    * @see de.dorrevia.mtext.editor.ui.dialog.ISymbolDialog#resetDialog(de.dorrevia.mtext.editor.model.FontInformation)
    */
   public void resetDialog(FontInformation fontInfo) {

      mDialog.mPosition = 0;
      setupFontPanel(fontInfo);
      // Applies the selected font and subsets explicitly instead of relying on an event from the
      // combo box.
      actionPerformed(null);
   }


   /**
    * @see de.dorrevia.mtext.editor.ui.dialog.ISymbolDialog#getCharacter()
    */
   public char getCharacter() {

      return mDialog.getSelected();
   }


   /**
    * @see de.dorrevia.mtext.editor.ui.dialog.ISymbolDialog#getFontName()
    */
   public String getFontName() {

      // Returns the logical name shown in the combo box, not the alias-resolved family. It is null
      // when no font is available.
      return (String)mDialog.fontCB.getSelectedItem();
   }
}
