/*
 * Wizard page that lets the user pick a single-byte code page for an AFP font set, shows its 256
 * positions as a 16 by 16 grid of buttons, and lets each position be reassigned through a small
 * dialog. Choosing an entry in the code page combo builds mCurrentCodePage from one of three
 * sources: a code page file configured for the font set, a symbolic Unicode shift, or a JVM
 * charset. It then fills the buttons from that map and pushes the result into the shared
 * AFPFontsConfigData through saveData. The font row decides how buttons draw characters: SWT fonts
 * are set as button text, while fonts imported from the file system are rendered to PNG bitmaps
 * with AWT. setVisible must run before a code page can be chosen, because it fills both combos and
 * fires the font selection that sets mCurrentAWTFont, which the tooltip and displayability checks
 * read.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.tools.util.ArrayUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.resource.Messages;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.fop.afp.fonts.tools.CodePage;
import org.apache.fop.afp.fonts.tools.CodePageIndex;
import org.apache.xmlgraphics.util.workaround.DeterministicImageIOWrapper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds the selected code page as a map from byte position 0–255 to a one-character string;
 * mButtons holds the grid buttons in the same order, so a button's list index is the position it
 * shows.
 */
public class AFPFontsConfigWizard3Page extends WizardPage
{
   /*-------------------- Inner classes --------------------*/

   /**
    * Models all available symbolic code pages
    */
   private static enum SymbolicCodePage
   {
      /**
       * Each constant pairs a display name with a value ORed into every byte position, e.g.
       * SYMBOLIC_SHIFT_F1 maps position 0x41 to char 0xF141, while SYMBOLIC_NO_SHIFT uses 0 and
       * maps 0x41 to U+0041.
       */
      SYMBOLIC_SHIFT_F0("Symbolic Shift F0", SHIFT_F0),
      SYMBOLIC_SHIFT_F1("Symbolic Shift F1", SHIFT_F1),
      SYMBOLIC_SHIFT_F2("Symbolic Shift F2", SHIFT_F2),
      SYMBOLIC_NO_SHIFT("Symbolic No Shift", 0x0000);

      /*-------------------- Members --------------------*/

      private String mName;
      /**
       * High byte ORed onto positions 0–255 by getCharactersForSymbolicCodePage; its low byte is
       * zero so the position fills it.
       */
      private int mShift;

      /*-------------------- Constructors --------------------*/

      private SymbolicCodePage(String name, int shift)
      {
         mName = name;
         mShift = shift;
      }

      /*-------------------- Methods --------------------*/



      /**
       * Returns name of the symbolic code page
       * 
       * @return name of the symbolic code page
       */
      public String codePageName()
      {
         return mName;
      }

      /**
       * Returns file name representation of the symbolic code page. Every symbolic code page is saved with its file name that consist
       * of first two characters of code page and last two characters. So for example Symbolic Shift F1 is saved as SYF1
       * 
       * @return file name of the symbolic code page
       */
      public String codePageFileName()
      {
         // For Symbolic No Shift the first two characters are Sy and the last two are ft, so the
         // file name becomes SYFT.
         String s = mName.substring(0, 2) + mName.substring(mName.length() - 2);

         return s.toUpperCase();
      }

      /**
       * Returns symbolic code page's shift
       * 
       * @return Returns symbolic code page's shift
       */
      public int shift()
      {
         return mShift;
      }

      /**
       * Returns names of all available symbolic code pages.
       * 
       * @return Returns names of all available symbolic code pages.
       */
      public static String[] codePageNames()
      {
         // Names come out in declaration order (F0, F1, F2, then No Shift) and equal the strings
         // getInstance compares against, so each name from here maps back to its constant.
         SymbolicCodePage[] values = values();
         String[] names = new String[values.length];

         for (int i = 0; i < values.length; i++)
         {
            names[i] = values[i].codePageName();
         }

         return names;
      }

      /**
       * Checks whether code page with passed name is symbolic code page.
       * 
       * @param codePageName
       * @return true if code page with passed name is symbolic code page.
       */
      public static boolean isSymbolicCodePage(String codePageName)
      {
         // Delegates to getInstance, so a null name throws rather than returning false.
         if (getInstance(codePageName) != null)
         {
            return true;
         }

         return false;
      }

      /**
       * Returns instance of symbolic code page's object for code page with passed name.
       * 
       * @param codePageName
       * @return instance of symbolic code page's object
       */
      public static SymbolicCodePage getInstance(String codePageName)
      {
         //we do not translate names of symbolic code pages

         if (codePageName.equals(SYMBOLIC_NO_SHIFT_NAME))
         {
            return SYMBOLIC_NO_SHIFT;
         }
         else if (codePageName.equals(SYMBOLIC_F0_SHIFT_NAME))
         {
            return SYMBOLIC_SHIFT_F0;
         }
         else if (codePageName.equals(SYMBOLIC_F1_SHIFT_NAME))
         {
            return SYMBOLIC_SHIFT_F1;
         }
         else if (codePageName.equals(SYMBOLIC_F2_SHIFT_NAME))
         {
            return SYMBOLIC_SHIFT_F2;
         }

         // Any name not exactly equal, case included, to one of the four constants gives null,
         // which isSymbolicCodePage turns into false.
         return null;
      }
   }

   /**
    * Custom dialog for editing character
    */
   private class EditCharDialog extends TitleAreaDialog
   {
      /*-------------------- Constants --------------------*/

      private final String CHARACTER_CONFIGURATION_TITLE = Messages.getString("AFPFontsConfigWizard3Page.CHARACTER_CONFIGURATION_TITLE", true); //$NON-NLS-1$
      private final String CHARACTER_CONFIGURATION_DESCRIPTION = Messages.getString("AFPFontsConfigWizard3Page.CHARACTER_CONFIGURATION_DESCRIPTION", true); //$NON-NLS-1$
      private final String UNICODE_LABEL = Messages.getString("AFPFontsConfigWizard3Page.UNICODE_LABEL"); //$NON-NLS-1$
      private final String CHARACTER_LABEL = Messages.getString("AFPFontsConfigWizard3Page.CHARACTER_LABEL"); //$NON-NLS-1$
      private final String CHARACTER_IS_IN_CODEPAGE = Messages.getString("AFPFontsConfigWizard3Page.CHARACTER_IS_IN_CODEPAGE", true); //$NON-NLS-1$
      private final String ENTER_CORRECT_UNICODE_VALUE = Messages.getString("AFPFontsConfigWizard3Page.ENTER_CORRECT_UNICODE_VALUE"); //$NON-NLS-1$
      private final String ENTER_UNICODE = Messages.getString("AFPFontsConfigWizard3Page.ENTER_UNICODE"); //$NON-NLS-1$
      private final String ENTER_CHARACTER = Messages.getString("AFPFontsConfigWizard3Page.ENTER_CHARACTER"); //$NON-NLS-1$

      /**
       * Preferred size handed to DialogUtils.computeDefaultSize in getInitialSize.
       */
      private static final int DIALOG_WIDTH = 300;
      private static final int DIALOG_HEIGHT = 210;
      /**
       * Maximum number of characters the Unicode field accepts, applied through setTextLimit.
       */
      private static final int UNICODE_LENGTH = 6;

      /*-------------------- Members --------------------*/

      private Text mCharacterTextField;
      private Text mUnicodeTextField;
      /**
       * Character shown when the dialog opens; replaced by the field's text only when OK passes
       * validation, and compared in validateDialog so that keeping the original character is not
       * reported as a duplicate.
       */
      private String mCharacter;
      /**
       * Upper-case hex position of the edited button, used only to format the description message.
       */
      private String mHexPosition;
      /**
       * Shared by both text fields: every edit revalidates and enables OK only when validateDialog
       * passes. It calls getButton(OK_ID), which exists only once the button bar has been built
       * after the dialog area, which is why the fields get their initial text before this listener
       * is attached.
       */
      private ModifyListener mModifyListener = new ModifyListener()
      {
         public void modifyText(ModifyEvent e)
         {
            boolean status = validateDialog();

            getButton(IDialogConstants.OK_ID).setEnabled(status);
         }
      };

      /*-------------------- Constructors --------------------*/

      /**
       * Constructor
       * 
       * @param parentShell
       */
      public EditCharDialog(Shell parentShell, String character, String hexPosition)
      {
         super(parentShell);
         setHelpAvailable(false);
         mCharacter = character;
         mHexPosition = hexPosition;
      }

      /*-------------------- Methods --------------------*/

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.dialogs.TitleAreaDialog#create()
       */
      @Override
      public void create()
      {
         super.create();

         // The title is formatted with the original character and the message with the hex
         // position, e.g. position 65 arrives here as 41.
         String title = MessageFormat.format(CHARACTER_CONFIGURATION_TITLE, mCharacter);

         setTitle(title);

         String message = MessageFormat.format(CHARACTER_CONFIGURATION_DESCRIPTION, mHexPosition);

         setMessage(message, IMessageProvider.NONE);
      }

      /*
       * @see TitleAreaDialog.createDialogArea(Composite)
       */
      @Override
      protected Control createDialogArea(Composite parent)
      {
         Composite area = (Composite) super.createDialogArea(parent);
         Composite container = new Composite(area, SWT.NONE);

         GridLayout layout = new GridLayout(2, false);

         container.setLayout(layout);
         container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
         //our text fields are autocommited
         //we need to store original values somewhere
         createCharacterTextField(container);
         createUnicodeTextField(container);

         return container;
      }

      /**
       * Checks run in a fixed order, and the first failure sets the error message and returns
       * false: empty character, empty Unicode, Unicode text rejected by validateUnicodeFormat,
       * then a character already used at another position. Passing all of them clears the error
       * message.
       */
      private boolean validateDialog()
      {
         String character = mCharacterTextField.getText();
         String unicode = mUnicodeTextField.getText();

         if (character.length() == 0)
         {
            setErrorMessage(ENTER_CHARACTER);

            return false;
         }

         if (unicode.length() == 0)
         {
            setErrorMessage(ENTER_UNICODE);

            return false;
         }

         if (!validateUnicodeFormat(unicode))
         {
            setErrorMessage(ENTER_CORRECT_UNICODE_VALUE);

            return false;
         }

         // A character already in the map is accepted when it equals the one the dialog opened
         // with; white square and replacement characters never count as duplicates because
         // isCharacterInCodepage excludes them.
         if (isCharacterInCodepage(character) && !mCharacter.equals(character))
         {
            String msg = MessageFormat.format(CHARACTER_IS_IN_CODEPAGE, getUnicodeString(character));
            setErrorMessage(msg);

            return false;
         }

         setErrorMessage(null);

         return true;
      }

      /**
       * Only the character is kept; the Unicode field is just a second way to enter it and is not
       * stored.
       */
      private void saveData()
      {
         mCharacter = mCharacterTextField.getText();
      }

      /**
       * Returns character which was passed to dialog after ok button is pressed
       * 
       * @return Returns character which was passed to dialog after ok button is pressed
       */
      public String getCharacter()
      {
         // A null original character becomes an empty string, so the setText and equals calls that
         // use this value never see null.
         if (mCharacter == null)
         {
            mCharacter = "";
         }

         return mCharacter;
      }

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.dialogs.Dialog#okPressed()
       */
      @Override
      protected void okPressed()
      {
         // Validates again before closing, so OK cannot commit a state the modify listener would
         // reject; on failure the dialog stays open with its error message.
         if (validateDialog())
         {
            saveData();
            super.okPressed();
         }
      }

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
       */
      @Override
      protected Point getInitialSize()
      {
         return DialogUtils.computeDefaultSize(getShell(), new Point(DIALOG_WIDTH, DIALOG_HEIGHT));
      }

      private void createCharacterTextField(Composite container)
      {
         Label characterLbl = new Label(container, SWT.NONE);

         characterLbl.setText(CHARACTER_LABEL);

         GridData gd = new GridData();

         gd.grabExcessHorizontalSpace = true;
         gd.horizontalAlignment = SWT.FILL;

         mCharacterTextField = new Text(container, SWT.BORDER);
         // Initial text is set before any listener is added, so opening the dialog runs neither
         // validation nor the truncation below.
         mCharacterTextField.setText(getCharacter());
         // Uses the outer page's current SWT font so the character looks as it does in the grid;
         // in bitmap mode mCurrentFont is null, which SWT treats as the default font.
         mCharacterTextField.setFont(mCurrentFont);
         mCharacterTextField.setLayoutData(gd);
         mCharacterTextField.addModifyListener(mModifyListener);
         mCharacterTextField.addModifyListener(new ModifyListener()
         {
            public void modifyText(ModifyEvent e)
            {
               String character = mCharacterTextField.getText();

               if (!character.equals(""))
               {
                  // Typing or pasting more text keeps only the first char; the setText call fires
                  // this listener again, which then finds a single char and stops.
                  if (character.length() > 1)
                  {
                     //we allow exactly one character in character field
                     //we are not able to process grapheme clusters format
                     mCharacterTextField.setText(character.substring(0, 1));
                  }
               }
            };
         });
         // Leaving the character field rewrites the Unicode field from its first char, keeping the
         // two fields in step.
         mCharacterTextField.addFocusListener(new FocusAdapter()
         {
            public void focusLost(FocusEvent e)
            {
               String character = mCharacterTextField.getText();

               mUnicodeTextField.setText(getUnicodeString(character));
            }
         });
      }

      private void createUnicodeTextField(Composite container)
      {
         Label unicodeLbl = new Label(container, SWT.NONE);

         unicodeLbl.setText(UNICODE_LABEL);

         GridData gd = new GridData();

         gd.grabExcessHorizontalSpace = true;
         gd.horizontalAlignment = SWT.FILL;

         mUnicodeTextField = new Text(container, SWT.BORDER);
         mUnicodeTextField.setText(getUnicodeString(getCharacter()));
         mUnicodeTextField.setLayoutData(gd);
         mUnicodeTextField.setTextLimit(UNICODE_LENGTH);
         mUnicodeTextField.addModifyListener(mModifyListener);
         mUnicodeTextField.addModifyListener(new ModifyListener()
         {
            public void modifyText(ModifyEvent e)
            {
               String unicode = mUnicodeTextField.getText();

               // Only input that passes validateUnicodeFormat is converted; the resulting setText
               // on the character field triggers that field's own listeners, including validation.
               if (validateUnicodeFormat(unicode))
               {
                  String character = getStringFromUnicode(unicode);

                  if (character != null)
                  {
                     mCharacterTextField.setText(character);
                  }
               }
            }
         });
      }
   }

   /*-------------------- Constants --------------------*/

   private static final String PAGE_NAME = Messages.getString("AFPFontsConfigWizard3Page.PAGE_NAME"); //$NON-NLS-1$
   private static final String PAGE_DESCRIPTION = Messages.getString("AFPFontsConfigWizard3Page.PAGE_DESCRIPTION"); //$NON-NLS-1$

   private static final String CODE_PAGE_LABEL = Messages.getString("AFPFontsConfigWizard3Page.CODE_PAGE_LABEL"); //$NON-NLS-1$
   private static final String SHOW_CODE_PAGE_IN_FONT_LABEL = Messages.getString("AFPFontsConfigWizard3Page.SHOW_CODE_PAGE_IN_FONT_LABEL"); //$NON-NLS-1$
   private static final String DEFAULT_FONT_LABEL = Messages.getString("AFPFontsConfigWizard3Page.DEFAULT_FONT_LABEL"); //$NON-NLS-1$
   private static final String UNDEFINED_CHARACTER_IN_CODEPAGE = Messages.getString("AFPFontsConfigWizard3Page.UNDEFINED_CHARACTER_IN_CODEPAGE"); //$NON-NLS-1$
   private static final String UNDISPLAYABLE_CHARACTER_IN_FONT = Messages.getString("AFPFontsConfigWizard3Page.UNDISPLAYABLE_CHARACTER_IN_FONT"); //$NON-NLS-1$
   private static final String SELECTED_CODE_PAGE_LABEL = Messages.getString("AFPFontsConfigWizard3Page.SELECTED_CODE_PAGE_LABEL", true); //$NON-NLS-1$
   private static final String CODE_PAGE_FILE_CANNOT_BE_LOADED_ERROR = Messages.getString("AFPFontsConfigWizard3Page.CODE_PAGE_FILE_CANNOT_BE_LOADED_ERROR", true); //$NON-NLS-1$
   private static final String LOADING_CODE_PAGE_FILE_ERROR_TITLE = Messages.getString("AFPFontsConfigWizard3Page.LOADING_CODE_PAGE_FILE_ERROR_TITLE"); //$NON-NLS-1$
   private static final String CODE_PAGE_FILE_DOES_NOT_EXIST_ERROR = Messages.getString("AFPFontsConfigWizard3Page.CODE_PAGE_FILE_DOES_NOT_EXIST_ERROR", true); //$NON-NLS-1$

   /**
    * Key under which each button stores its raw character, independent of what the button displays
    * (image, doubled ampersand or replacement char).
    */
   private static final String BUTTON_DATA_CONTENT_KEY = "content"; //$NON-NLS-1$

   /**
    * Rows and columns of buttons; the layout adds one more of each for the hex labels, giving 17
    * by 17 cells.
    */
   private static final int CODE_PAGE_TABLE_SIZE = 16;
   /**
    * Number of byte positions in a single-byte code page, matching the 16 times 16 buttons.
    */
   private static final int CODE_PAGE_SIZE = 256;
   /**
    * Captured once while the page object is constructed; used for white-square cells, replacement
    * chars and the default-font checkbox.
    */
   private final Font DEFAULT_FONT = super.getFont();
   /**
    * Character put at positions a configured code page does not define; setButtonToolTip,
    * setButtonFontAndText and isCharacterInCodepage recognise it by this exact string.
    */
   private static final char WHITE_SQUARE_CHAR = '\u2751';
   private static final String WHITE_SQUARE_CHAR_STRING = String.valueOf(WHITE_SQUARE_CHAR);
   /**
    * U+FFFD, shown in the default font on a button whose character the current AWT font cannot
    * display.
    */
   private static final char REPLACEMENT_CHAR = '\ufffd';
   private static final String REPLACEMENT_CHAR_STRING = String.valueOf(REPLACEMENT_CHAR);

   /*-------------------- Members --------------------*/

   private Composite mFontComposite;
   private Composite mCodePageComposite;
   private Combo mCodePageCombo;
   private Combo mFontCombo;
   private ArrayList<Button> mButtons;
   /**
    * Set when the user edits a position and cleared when a new code page is chosen; passed to
    * AFPFontsConfigData by saveData.
    */
   private boolean mCodePageCustomized;
   /**
    * Position-to-character map of the selected code page; null when a configured code page file
    * could not be read.
    */
   private SortedMap<Integer, String> mCurrentCodePage;
   /**
    * Code page names configured for the current font set, filled by getCodePages; null until a
    * font set node with names is found.
    */
   private String[] mConfiguredCodePagesNames;
   /**
    * Name handed to AFPFontsConfigData; for symbolic pages it is the four-letter file name, not
    * the combo text.
    */
   private String mCurrentCodePageName;
   /**
    * Combo index of the last chosen code page, or -1; setVisible reselects it only when the font
    * set has not changed.
    */
   protected int mCurrentSelectedCodePageIndex;
   
   private AFPFontsConfigData mData;
   private Document mConfigurationDocument;
   private String mFontSetName;
   /**
    * SWT font for button text; null while mGenerateBitmaps is true.
    */
   private Font mCurrentFont;
   private ResourceManager mResourceManager;
   /**
    * AWT font used for displayability checks, tooltips and bitmap rendering; replaced on every
    * font selection.
    */
   private java.awt.Font mCurrentAWTFont;
   /**
    * True when the selected font is among the imported font families, so buttons get rendered
    * images instead of text.
    */
   private boolean mGenerateBitmaps;

   /**
    * Names getInstance matches against; they equal the enum's display names.
    */
   private static final String SYMBOLIC_F0_SHIFT_NAME = "Symbolic Shift F0";
   private static final String SYMBOLIC_F1_SHIFT_NAME = "Symbolic Shift F1";
   private static final String SYMBOLIC_F2_SHIFT_NAME = "Symbolic Shift F2";
   private static final String SYMBOLIC_NO_SHIFT_NAME = "Symbolic No Shift";
   /**
    * High bytes for the symbolic pages; ORing a position in 0–255 fills the low byte, e.g. 0xF200
    * | 0x20 gives 0xF220.
    */
   private static final int SHIFT_F0 = 0xF000;
   private static final int SHIFT_F1 = 0xF100;
   private static final int SHIFT_F2 = 0xF200;

   /*-------------------- Constructors --------------------*/

   /**
    * Constructor
    * 
    * @param pageName
    * @param data
    * @param configDoc
    */
   protected AFPFontsConfigWizard3Page(String pageName, AFPFontsConfigData data, Document configDoc)
   {
      super(pageName);

      setTitle(PAGE_NAME);
      setDescription(PAGE_DESCRIPTION);
      // The page stays incomplete until a code page is selected in the combo.
      setPageComplete(false);
      mData = data;
      mCodePageCustomized = false;
      mGenerateBitmaps = false;
      mConfigurationDocument = configDoc;
      //-1 means that no code page has been selected yet
      mCurrentSelectedCodePageIndex = -1;
      
   }

   /**
    * Constructor
    */
   protected AFPFontsConfigWizard3Page(AFPFontsConfigData data, Document configDoc)
   {
      this(PAGE_NAME, data, configDoc);
   }

   /*-------------------- Methods --------------------*/

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.jface.wizard.WizardPage#createControl(org.eclipse.swt.widgets.Composite)
    */
   public void createControl(Composite parent)
   {
      Composite container = new Composite(parent, SWT.NONE);
      // Created on the container; setButtonsFont takes its SWT fonts from this manager.
      mResourceManager = ResourceHelper.createResourceManager(container);

      Font font = parent.getFont();
      GridLayout layout = new GridLayout(1, false);
      container.setLayout(layout);
      container.setFont(font);

      // Builds the code page combo, the hidden grid and the hidden font row, which is also their
      // top-to-bottom order in the one-column layout.
      createContent(container);

      setControl(container);
   }

   private void createContent(Composite content)
   {
      createCodepageCombo(content);
      createCodepageComposite(content);
      createFontComposite(content);
   }

   /**
    * Copies name, map and customised flag to the shared wizard data; called after every code page
    * choice and every accepted edit.
    */
   private void saveData()
   {
      mData.setCharsetName(mCurrentCodePageName);
      mData.setCodePage(mCurrentCodePage);
      mData.setCodePageCustomized(mCodePageCustomized);
   }

   private void createCodepageCombo(Composite content)
   {
      Composite codepageComboComposite = new Composite(content, SWT.NONE);
      GridLayout gridLayout = new GridLayout(2, false);

      gridLayout.horizontalSpacing = 10;

      codepageComboComposite.setLayout(gridLayout);

      Label codePageLbl = new Label(codepageComboComposite, SWT.NONE);

      codePageLbl.setText(CODE_PAGE_LABEL);

      GridData gd = new GridData();

      gd.widthHint = 120;

      mCodePageCombo = new Combo(codepageComboComposite, SWT.READ_ONLY);
      mCodePageCombo.setLayoutData(gd);
      mCodePageCombo.addSelectionListener(new SelectionAdapter()
      {
         /*
          * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
          */
         public void widgetSelected(SelectionEvent e)
         {
            Combo combo = (Combo) e.getSource();
            String charsetName = combo.getText();

            if (!charsetName.isEmpty())
            {
               // Configured names are checked before the symbolic names and the JVM charsets, so a
               // configured file is used if its name matches one of those too.
               if (isConfiguredCodepage(charsetName))
               {
                  //one of configured code page
                  mCurrentCodePage = getCharactersOfConfiguredCodePage(getCodePage(charsetName));
                  mCurrentCodePageName = charsetName;
               }
               else if (SymbolicCodePage.isSymbolicCodePage(charsetName))
               {
                  //is symbolic code page
                  SymbolicCodePage symCodePage = SymbolicCodePage.getInstance(charsetName);

                  // The map is built from the shift value alone, while the name saved to the data
                  // is the four-letter file name, e.g. SYF1.
                  mCurrentCodePage = getCharactersForSymbolicCodePage(symCodePage.shift());
                  mCurrentCodePageName = symCodePage.codePageFileName();
               }
               else
               {
                  //is not configured - one byte code page
                  Charset charset = Charset.forName(charsetName);

                  // Every other combo entry comes from getAvailableOneByteCodePages, so
                  // Charset.forName receives a name the JVM listed.
                  mCurrentCodePage = getCharacters(charset);
                  mCurrentCodePageName = charsetName;
               }

               // Stored so setVisible can restore this entry when the page is shown again with the
               // same font set.
               mCurrentSelectedCodePageIndex = combo.getSelectionIndex();
               // Needs the font fields set by the font combo, whose selection setVisible fires
               // before the user can pick a code page.
               setButtonsContent();
               mCodePageComposite.setVisible(true);
               mFontComposite.setVisible(true);
               setMessage(MessageFormat.format(SELECTED_CODE_PAGE_LABEL, charsetName), IMessageProvider.INFORMATION);
               setPageComplete(true);
               // A freshly selected code page starts uncustomised; edits made to the previous map
               // are not carried over.
               mCodePageCustomized = false;
               saveData();
            }
         };
      });
   }
   
   /**
    * Reads the named file from the workspace folder at the destination path in AFPFontsConfigData
    * and parses it with FOP's CodePage. Returns null after showing an error dialog when the file
    * is missing or cannot be read, which leaves the caller with a null map and an empty grid.
    */
   private CodePage getCodePage(String codePageName)
   {
      String path = mData.getDestination();
      IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
      IFolder parentFolder = workspaceRoot.getFolder(new Path(path));
      IFile codePageFile = parentFolder.getFile(codePageName);
      CodePage cp = null;
      
      try
      {
         if (codePageFile.exists())
         {
            InputStream is = codePageFile.getContents();
            
            cp = new CodePage(is);
         }
         else
         {
            String msg = MessageFormat.format(CODE_PAGE_FILE_DOES_NOT_EXIST_ERROR, codePageName);
            
            CommonPlugin.displayErrorMessage(getShell(), LOADING_CODE_PAGE_FILE_ERROR_TITLE, msg);
         }
      } 
      catch (CoreException e)
      {
         errorCodePageLoading(e, codePageName);
      }
      catch (IOException e)
      {
         errorCodePageLoading(e, codePageName);
      }
      
      return cp;
   }

   private void errorCodePageLoading(Exception e, String codePageName)
   {
      // Logs the exception and shows the same cannot-be-loaded dialog for CoreException and
      // IOException.
      XMLConfigUIPlugin.logError(getClass(), e.getLocalizedMessage(), e);
      String msg = MessageFormat.format(CODE_PAGE_FILE_CANNOT_BE_LOADED_ERROR, codePageName);
      CommonPlugin.displayErrorMessage(getShell(), LOADING_CODE_PAGE_FILE_ERROR_TITLE, msg);
   }

   /**
    * Collects JVM charset names that can encode and whose encoder needs at most one byte per char;
    * e.g. ISO-8859-1 reports 1.0 and is kept, UTF-8 reports more and is skipped. Names follow the
    * sorted order of Charset.availableCharsets.
    */
   private ArrayList getAvailableOneByteCodePages()
   {
      ArrayList<String> oneByteCodePages = new ArrayList<String>();
      SortedMap<String, Charset> availableCharsets = Charset.availableCharsets();

      for (Map.Entry<String, Charset> entry : availableCharsets.entrySet())
      {
         Charset charset = entry.getValue();

         // Decode-only charsets are skipped, since newEncoder throws for them.
         if (charset.canEncode())
         {
            CharsetEncoder encoder = charset.newEncoder();
            float maxBytesPerChar = encoder.maxBytesPerChar();

            if (maxBytesPerChar == 1.0f)
            {
               oneByteCodePages.add(entry.getKey());
            }
         }
      }

      return oneByteCodePages;
   }

   /**
    * Row with the font combo and the default-font checkbox; hidden until a code page is chosen.
    */
   private void createFontComposite(Composite content)
   {
      mFontComposite = new Composite(content, SWT.NONE);

      GridLayout gridLayout = new GridLayout(3, false);

      gridLayout.horizontalSpacing = 10;

      mFontComposite.setLayout(gridLayout);

      Label fontLbl = new Label(mFontComposite, SWT.NONE);

      fontLbl.setText(SHOW_CODE_PAGE_IN_FONT_LABEL);

      mFontCombo = new Combo(mFontComposite, SWT.READ_ONLY);

      GridData gd = new GridData();

      gd.widthHint = 150;
      mFontCombo.setLayoutData(gd);
      mFontCombo.addSelectionListener(new SelectionAdapter()
      {
         /*
          * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
          */
         public void widgetSelected(SelectionEvent e)
         {
            Combo source = (Combo) e.getSource();
            String fontName = source.getText();

            setButtonsFont(fontName);
         }
      });

      mFontComposite.setVisible(false);

      Button defaultFont = new Button(mFontComposite, SWT.CHECK);

      defaultFont.setText(DEFAULT_FONT_LABEL);
      defaultFont.setSelection(false);
      defaultFont.addSelectionListener(new SelectionAdapter()
      {
         /*
          * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
          */
         public void widgetSelected(SelectionEvent e)
         {
            Button button = (Button) e.getSource();

            // Checking the box switches to text mode with the page's default font and disables the
            // font combo.
            if (button.getSelection())
            {
               mFontCombo.setEnabled(false);
               mCurrentFont = DEFAULT_FONT;
               mGenerateBitmaps = false;
               changeButtonsFont(DEFAULT_FONT);

               // The AWT font takes the SWT default font's family name at size 12, so
               // displayability checks and tooltips follow the default font too.
               String fontName = DEFAULT_FONT.getFontData()[0].getName();

               mCurrentAWTFont = new java.awt.Font(fontName, java.awt.Font.PLAIN, 12);
            }
            else
            {
               mFontCombo.setEnabled(true);
               // A synthetic selection event reapplies whatever the combo shows, restoring bitmap
               // or text mode as that font requires.
               mFontCombo.notifyListeners(SWT.Selection, new Event());
            }
         }
      });
   }

   /**
    * Only the first char of the string is used; an empty string returns immediately without
    * formatting.
    */
   private String getUnicodeString(String s)
   {
      if (s.length() == 0)
      {
         return "";
      }

      char ch = s.charAt(0);

      return String.format("", Integer.valueOf(ch)); //$NON-NLS-1$
   }

   /**
    * Takes the last four characters as a hex number and narrows it to a single char, so only the
    * Basic Multilingual Plane is reachable; text ending in 00E4 yields char 0xE4. Returns null for
    * input validateUnicodeFormat rejects.
    */
   private String getStringFromUnicode(String u)
   {
      if (!validateUnicodeFormat(u))
      {
         return null;
      }
      
      String lastFour = u.substring(u.length() - 4, u.length());
      char ch = (char) Integer.parseInt(lastFour, 16);

      return Character.toString(ch);
   }

   private boolean validateUnicodeFormat(String unicode)
   {
      String x = "";
      String pattern = "" + x + x + x + x;
      
      return unicode.matches(pattern);
   }

   /**
    * Copies the entries of a parsed FOP code page into a map keyed by code point position, then
    * gives every position 0–255 the file left out the white square, so the grid has no gaps. A
    * null code page (failed load) gives null.
    */
   private SortedMap<Integer, String> getCharactersOfConfiguredCodePage(CodePage codePage)
   {
      if (codePage != null)
      {
         Iterator<CodePageIndex.IndexEntry> chars = codePage.getCharacters();
         SortedMap<Integer, String> characters = new TreeMap<Integer, String>();

         while (chars.hasNext())
         {
            CodePageIndex.IndexEntry character = chars.next();
            char c = character.getCharacter();
            int index = character.getCodepoint();

            // A later entry with the same position overwrites an earlier one.
            characters.put(index, String.valueOf(c));
         }

         //AFP Codepage may not have all the characters represented in the one byte encoding scheme.
         //this can result into a NULL value.
         for (int index = 0; index < CODE_PAGE_SIZE; index++)
         {
            String c = characters.get(index);

            if (c == null)
            {
               //positions missing in the code page are shown as white square characters
               characters.put(index, WHITE_SQUARE_CHAR_STRING);
            }
         }

         return characters;
      }

      return null;
   }
   
   /**
    * Builds all 256 positions arithmetically, without any file or charset; the codes array only
    * sets the loop length.
    */
   private SortedMap<Integer, String> getCharactersForSymbolicCodePage(int shift)
   {
      SortedMap<Integer, String> characters = new TreeMap<Integer, String>();
      byte[] codes = new byte[CODE_PAGE_SIZE];

      for (int index = 0; index < codes.length; index++)
      {
         // e.g. shift 0xF000 and index 0x7F give char 0xF07F.
         char c = (char) (shift | index);
         String s = Character.toString(c);

         characters.put(index, s);
      }

      return characters;
   }
   
   /**
    * Decodes each byte value 0–255 as its own one-byte buffer and maps the position to the
    * resulting string; a CharacterCodingException is logged and leaves that position out of the
    * map, so its button stays empty after the reset.
    */
   private SortedMap<Integer, String> getCharacters(Charset charset)
   {
      byte[] codes = new byte[CODE_PAGE_SIZE];
      SortedMap<Integer, String> characters = new TreeMap<Integer, String>();
      CharsetDecoder decoder = charset.newDecoder();
      
      decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
      decoder.onMalformedInput(CodingErrorAction.REPLACE);
      decoder.replaceWith(new String(new char[] {}));

      for (int index = 0; index < codes.length; index++)
      {
         // The cast turns 128–255 into negative bytes; only the bit pattern matters to the
         // decoder.
         byte[] code = { (byte) (index) };
         ByteBuffer bb = ByteBuffer.wrap(code);

         try
         {
            CharBuffer cb = decoder.decode(bb);
            String s = new String(cb.array());

            characters.put(index, s);
         } 
         catch (CharacterCodingException e)
         {
            e.printStackTrace();
            XMLConfigUIPlugin.logError(getClass(), e.getLocalizedMessage(), e);
         }
      }

      return characters;
   }

   /**
    * Draws one string black and anti-aliased into a transparent 16 by 16 ARGB image and writes it
    * as PNG. The string bounds centre it: a glyph 8 wide and 14 high gives x = (16-8)/2 = 4 and
    * baseline y = (16-14)/2 + ascent = 1 + ascent.
    */
   private void generateBitMap(String text, java.awt.Font font, ByteArrayOutputStream output) throws IOException
   {
      int width = 16;
      int height = 16;

      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();

      // Clear mode resets every pixel to transparent; Src then draws the text with its own alpha
      // values.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, width, height);
      g.setComposite(AlphaComposite.Src);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setColor(Color.black);
      g.setFont(font);
      
      FontMetrics fm = g.getFontMetrics(font);
      Rectangle2D rect = fm.getStringBounds(text, g);
      int textHeight = (int) rect.getHeight();
      int textWidth = (int) rect.getWidth();
      int x = (width - textWidth) / 2;
      int y = (height - textHeight) / 2 + fm.getAscent();
      
      g.drawString(text, x, y);
      g.dispose();
      DeterministicImageIOWrapper.write(image, "PNG", output); //$NON-NLS-1$
   }

   /**
    * Empties every button and its stored content so positions absent from the next map show
    * nothing.
    */
   private void resetButtonsContent()
   {
      for (Button bt : mButtons)
      {
         bt.setText("");
         bt.setImage(null);
         bt.setData(BUTTON_DATA_CONTENT_KEY, "");
         bt.setToolTipText("");
      }
   }

   /**
    * Turns the bitmap's PNG bytes into an SWT Image on the current display, so it must run on the
    * UI thread. Returns null when writing the PNG fails, and setButtonImage then leaves the button
    * unchanged.
    */
   private Image getImageForButton(java.awt.Font font, String text)
   {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      ByteArrayInputStream input = null;
      Image img = null;

      try
      {
         try
         {
            generateBitMap(text, font, output);
            
            byte[] data = output.toByteArray();
            
            input = new ByteArrayInputStream(data);
            
            Device device = Display.getCurrent();
            
            img = new Image(device, input);
         }
         finally
         {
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
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Re-renders every button from its stored content with the given AWT font and refreshes
    * tooltips; the list index passed as position equals the byte value.
    */
   private void changeButtonsImage(java.awt.Font font)
   {
      for (Button bt : mButtons)
      {
         String text = (String) bt.getData(BUTTON_DATA_CONTENT_KEY);
         
         setButtonImage(font, bt, text);
         setButtonToolTip(bt, text, mButtons.indexOf(bt), font);
      }
   }

   private void setButtonImage(java.awt.Font font, Button bt, String text)
   {
      // Empty content (a position missing from the map) gets no image.
      if (!text.equals(""))
      {
         Image image = getImageForButton(font, text);
         
         if (image != null)
         {
            bt.setText("");
            bt.setImage(image);
         }
      }
   }

   /**
    * Redraws every button as text in the given SWT font. The tooltip is built from the text the
    * button now shows, not from the stored content.
    */
   private void changeButtonsFont(Font font)
   {
      for (Button bt : mButtons)
      {
         String text = (String) bt.getData(BUTTON_DATA_CONTENT_KEY);
         
         setButtonFontAndText(font, bt, text);
         setButtonToolTip(bt, bt.getText(), mButtons.indexOf(bt), mCurrentAWTFont);
      }
   }

   private void setButtonFontAndText(Font font, Button bt, String character)
   {
      // In text mode, white-square cells use the default font whatever font is selected.
      if (character.equals(WHITE_SQUARE_CHAR_STRING))
      {
         bt.setFont(DEFAULT_FONT);
      }
      else
      {
         bt.setFont(font);
      }

      // Clears any bitmap left from image mode, since the button is about to show text.
      bt.setImage(null);
      // canDisplayUpTo returns -1 only when the AWT font can show the whole string. A character
      // the current font cannot show is replaced by U+FFFD in the default font; the white square
      // and any character while the default font is in use are shown as they are.
      if (mCurrentAWTFont.canDisplayUpTo(character) != -1 && !character.equals(WHITE_SQUARE_CHAR_STRING) && !font.equals(DEFAULT_FONT))
      {
         bt.setFont(DEFAULT_FONT);
         bt.setText(REPLACEMENT_CHAR_STRING);
      }
      else
      {
         //we have character which is in selected font, we can safely use it
         //replace the ampersand sign by two ampersand signs so that we will not see an underline when drawing text into
         //the button's label
         character = character.replace("&", "&&"); //$NON-NLS-1$ //$NON-NLS-2$
         bt.setText(character);
      }
   }

   /**
    * Fills buttons from mCurrentCodePage by key; keys must lie in 0–255 because they index
    * mButtons directly. A null map leaves every button empty after the reset.
    */
   private void setButtonsContent()
   {
      resetButtonsContent();

      if (mCurrentCodePage != null)
      {
         for (Map.Entry<Integer, String> entry : mCurrentCodePage.entrySet())
         {
            int position = entry.getKey();
            Button button = mButtons.get(position);
            String character = entry.getValue();
            
            setButtonData(button, character, position);
         }
      }
   }

   /**
    * Stores the raw character, then draws it as an image or as text depending on mGenerateBitmaps;
    * mCurrentFont is null in image mode, so the flag must decide first.
    */
   private void setButtonData(Button button, String character, int position) 
   {
      button.setData(BUTTON_DATA_CONTENT_KEY, character);
      
      if (mGenerateBitmaps)
      {
         setButtonImage(mCurrentAWTFont, button, character);
      }
      else
      {
         setButtonFontAndText(mCurrentFont, button, character);
      }
      
      setButtonToolTip(button, character, position, mCurrentAWTFont);
   }
   
   /**
    * Picks one of three tooltips in priority order: undefined position for the white square,
    * undisplayable when the AWT font fails on any char, otherwise a text formatted from the
    * position and the character's code string.
    */
   private void setButtonToolTip(Button bt, String text, int position, java.awt.Font font)
   {
      String toolTip;

      if (text.equals(WHITE_SQUARE_CHAR_STRING))
      {
         toolTip = UNDEFINED_CHARACTER_IN_CODEPAGE;
      }
      else if (font.canDisplayUpTo(text) != -1)
      {
         toolTip = UNDISPLAYABLE_CHARACTER_IN_FONT;
      }
      else
      {
         toolTip = String.format("", Integer.valueOf(position), getUnicodeString(text)); //$NON-NLS-1$
      }

      bt.setToolTipText(toolTip);
   }
   
   /*
    * @see org.eclipse.jface.wizard.IWizardPage#setVisible(boolean)
    */
   @Override
   public void setVisible(boolean visible)
   {
      if (visible)
      {
         String oldFontSetName = "";
         if (mFontSetName != null)
         {
            oldFontSetName = mFontSetName;
         }

         mFontSetName = mData.getFontSet();
         // Items are rebuilt on each showing because the font set chosen on an earlier page may
         // have changed, and with it the configured code pages.
         mCodePageCombo.setItems(getCodePages(mFontSetName));

         // The stored index only matches the same item list, so it is reused only when the font
         // set name is unchanged. A programmatic select does not fire the selection listener, so
         // the grid keeps its earlier content and edits.
         if (oldFontSetName.equals(mFontSetName) && mCurrentSelectedCodePageIndex != -1)
         {
            mCodePageCombo.select(mCurrentSelectedCodePageIndex);
            setPageComplete(true);
         }
         else
         {
            // Otherwise the grid and font row are hidden until the user picks a code page again.
            mCodePageComposite.setVisible(false);
            mFontComposite.setVisible(false);
            setMessage(PAGE_DESCRIPTION);

            setPageComplete(false);
         }
         
         // The first font is selected and its selection fired on every showing, which sets the
         // font fields and redraws the grid.
         mFontCombo.setItems(mData.getFontFamilies());
         mFontCombo.select(0);
         mFontCombo.notifyListeners(SWT.Selection, new Event());
      }
      else
      {
         // Hiding the page marks it incomplete; showing it again completes it only if the previous
         // selection is restored or a new one is made.
         setPageComplete(false);
      }

      super.setVisible(visible);
   }

   /**
    * Exact, case-sensitive match against the configured names; false before any have been loaded.
    */
   private boolean isConfiguredCodepage(String codePageName)
   {
      if (mConfiguredCodePagesNames == null)
      {
         return false;
      }

      for (String configName : mConfiguredCodePagesNames)
      {
         if (codePageName.equals(configName))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Combines the JVM's one-byte charsets and the four symbolic names with the font set's
    * configured code page names, when the configuration document has that font set node and it
    * lists names. It also refreshes mConfiguredCodePagesNames, which the combo listener uses to
    * route a selection.
    */
   private String[] getCodePages(String fontSetName)
   {
      ArrayList oneByteCodePages = getAvailableOneByteCodePages();
      String[] arrayOneByte = (String[]) oneByteCodePages.toArray(new String[] {});
      String[] arraySymbolic = SymbolicCodePage.codePageNames();
      String[] array = ArrayUtils.merge(arrayOneByte, arraySymbolic);
      Node fontSet = AFPFontsConfigHelper.getFontSetNode(mConfigurationDocument, fontSetName);

      if (fontSet != null)
      {
         mConfiguredCodePagesNames = AFPFontsConfigHelper.getCodePageNames(fontSet, fontSetName);

         if (mConfiguredCodePagesNames != null)
         {
            array = ArrayUtils.merge(mConfiguredCodePagesNames, array);
         }
      }

      return array;
   }

   /**
    * Builds a 17 by 17 grid: the top-left cell is blank, the first row and first column hold
    * labels built from the column and row index, and the remaining 256 cells are buttons added to
    * mButtons row by row. The button in row r and column c (both counted from 0) therefore has
    * list index r*16 + c, e.g. row 4, column 1 is position 0x41.
    */
   private void createCodepageComposite(Composite content)
   {
      mButtons = new ArrayList<Button>();
      mCodePageComposite = new Composite(content, SWT.NONE);
      mCodePageComposite.setVisible(false);

      GridLayout layout = new GridLayout(CODE_PAGE_TABLE_SIZE + 1, true);

      // Zero spacing packs the buttons into a continuous table.
      layout.horizontalSpacing = 0;
      layout.verticalSpacing = 0;
      mCodePageComposite.setLayout(layout);

      for (int i = 0; i <= CODE_PAGE_TABLE_SIZE; i++)
      {
         for (int j = 0; j <= CODE_PAGE_TABLE_SIZE; j++)
         {
            if (i == 0 && j == 0)
            {
               createHexLabel(mCodePageComposite, "");
            }
            else if (i == 0)
            {
               int index = j - 1;
               String hex = String.format("", Integer.valueOf(index)); //$NON-NLS-1$

               createHexLabel(mCodePageComposite, hex);
            }
            else if (j == 0)
            {
               int index = i - 1;
               String hex = String.format("", Integer.valueOf(index)); //$NON-NLS-1$

               createHexLabel(mCodePageComposite, hex);
            }
            else
            {
               GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

               gridData.widthHint = 25;
               gridData.heightHint = 25;

               final Button button = new Button(mCodePageComposite, SWT.NONE);

               button.setLayoutData(gridData);
               button.setData(BUTTON_DATA_CONTENT_KEY, "");

               Device device = Display.getCurrent();
               org.eclipse.swt.graphics.Color color = device.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);

               button.setBackground(color);
               button.addSelectionListener(new SelectionAdapter()
               {
                  public void widgetSelected(SelectionEvent e)
                  {
                     Button bt = (Button) e.getSource();

                     if (bt != null)
                     {
                        // The list index is the byte position, passed to the dialog as upper-case
                        // hex, e.g. 65 becomes 41.
                        int position = mButtons.indexOf(bt);
                        String origCharacter = (String) bt.getData(BUTTON_DATA_CONTENT_KEY);
                        EditCharDialog dialog = new EditCharDialog(content.getShell(), origCharacter, Integer.toHexString(position).toUpperCase());

                        dialog.open();

                        if (dialog.getReturnCode() == Window.OK)
                        {
                           String newCharacter = dialog.getCharacter();

                           // An empty or unchanged character leaves the map untouched and the page
                           // uncustomised; otherwise the button is redrawn before the map entry is
                           // replaced.
                           if (!newCharacter.equals("") && !newCharacter.equals(origCharacter))
                           {
                              // update button
                              setButtonData(bt, newCharacter, position);
                              // update codepage map
                              mCurrentCodePage.put(position, newCharacter);
                              mCodePageCustomized = true;
                              saveData();
                           }
                        }
                     }
                  };
               });

               mButtons.add(button);
            }
         }
      }
   }

   /**
    * White square and replacement char are excluded, so several positions may hold them. Any other
    * character counts as present if any position maps to it, including the one being edited, which
    * validateDialog allows by comparing with the original.
    */
   private boolean isCharacterInCodepage(String character)
   {
      if (character.equals(WHITE_SQUARE_CHAR_STRING))
      {
         return false;
      }

      if (character.equals(REPLACEMENT_CHAR_STRING))
      {
         return false;
      }

      return mCurrentCodePage.containsValue(character);
   }

   private void createHexLabel(Composite parent, String hexNumber)
   {
      Label hexLbl = new Label(parent, SWT.NONE);
      GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);

      hexLbl.setText(hexNumber);
      hexLbl.setLayoutData(gd);
   }

   private void setButtonsFont(String fontName)
   {
      Set<String> importedFontsFromFileSystem = mData.getImportedFontFamilies();
      
      // Imported font families switch the page to bitmap mode: mCurrentFont is cleared and every
      // button gets a rendered image.
      if (importedFontsFromFileSystem.contains(fontName))
      {
         // fonts imported from the file system are rendered into bitmaps
         java.awt.Font fontAWT = new java.awt.Font(fontName, java.awt.Font.PLAIN, 12);

         mCurrentAWTFont = fontAWT;
         mCurrentFont = null;
         mGenerateBitmaps = true;
         changeButtonsImage(fontAWT);
      }
      else
      {
         // Other fonts stay in text mode: a size-10 SWT font from the resource manager draws the
         // buttons, while a size-12 AWT font of the same name answers displayability checks and
         // tooltips.
         FontData fd = new FontData(fontName, 10, SWT.NORMAL);
         java.awt.Font fontAWT = new java.awt.Font(fontName, java.awt.Font.PLAIN, 12);
         Font font = mResourceManager.createFont(FontDescriptor.createFrom(fd));

         mCurrentFont = font;
         mCurrentAWTFont = fontAWT;
         mGenerateBitmaps = false;
         changeButtonsFont(font);
      }
   }
}
