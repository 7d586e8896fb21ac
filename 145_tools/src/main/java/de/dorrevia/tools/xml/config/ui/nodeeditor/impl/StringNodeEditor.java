/*
 * Provides a text-field node editor whose behaviour comes from editor parameters read in
 * loadEditorParameters: line count, wrapping, upper-casing, a length limit, an empty-value
 * substitute, a read-only flag, password mode and disallowed values. getTextControl builds the SWT
 * Text once, with a style fixed from those fields at creation, and adds a modify listener that
 * passes each user edit through getValue and modifyValueByUser between the beforeChangeValue and
 * afterChangeValue hooks. Model values enter through setControlValue and leave through getValue,
 * passing through PasswordEncryptor in password mode. changeValue, isValid and the tooltip method
 * add the empty-value, upper-case and disallowed-value rules on top of the base editor.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.tools.util.StringUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.INodeTypeDefinition;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Editor für einfache String's, welche über ein Textfeld eingegeben werden können.
 */
public class StringNodeEditor extends BaseNodeEditor {

   /**
    * Keys of the editor parameters read in loadEditorParameters; the read-only flag is read under
    * the literal key "ReadOnly" instead of a constant here.
    */
   public static final String PARAM_NAME_TEXT_LENGTH_LIMIT = "text-length-limit";
   public static final String PARAM_NAME_EMPTY_VALUE = "empty-value";
   public static final String PARAM_NAME_LINECOUNT = "lines";
   public static final String PARAM_NAME_UPPER = "upper";
   public static final String PARAM_NAME_DISALLOWED_VALUES = "disallowedValues";
   public static final String PARAM_NAME_WRAP = "wrap";
   public static final String PARAM_NAME_PASSWORD = "password";

   /**
    * Created by getTextControl and set back to null by its dispose listener, so null means there
    * is no live control.
    */
   protected Text mTextField;

   /* maximale Länge des Eingabetextes. Bei Parametern ohne Node-Declaration */
   private Integer mParamTextLengthLimit;
   /**
    * When set, blank or whitespace-only input is replaced by this value in changeValue, and
    * upper-casing is then skipped.
    */
   private String mEmptyValue;
   /**
    * A count above 1 makes the field multi-line and sizes it in doFillIntoGrid.
    */
   private int mLineCount;
   private boolean mWrap;
   private boolean mUpper;
   /**
    * Stays null when the parameter is absent, which turns the disallowed-value check off; it is
    * upper-cased at load time when mUpper is set, so it matches upper-cased input.
    */
   private List<String> mDisallowedValues;

   /**
    * Captured when the control is built, so setEnabled(true) can restore it after the light gray
    * disabled colour.
    */
   private Color mStandardBackground;

   protected boolean mPassword;
   private boolean mReadOnly;
   private VerifyListener mVerifyListenerByNodeDeclaration;
   /**
    * Kept in a field so the dispose listener can detach exactly this listener.
    */
   private ModifyListener mModifyListener;

   public StringNodeEditor() {
      super();
      int controlHorizontalIndent = getControlHorizontalIndent();

      setControlHorizontalIndent(controlHorizontalIndent);
   }

   @Override
   protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
      // The base editor places its controls first and returns the column count that is then used
      // for the text field's grid data.
      numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);
      mTextField = getTextControl(parent, toolkit);

      GridData gd = createGridData(numColumns);
      if (isMultiLine()) {
         // getRowHeight reads the line height from mTextField, so the control has to exist first.
         // Example: 3 lines at a line height of 15 give 3*15+2 = 47 pixels for both the height
         // hint and the minimum height.
         int height = (mLineCount) * getRowHeight() + 2;
         gd.heightHint = height;
         gd.minimumHeight = height;
      }
      mTextField.setLayoutData(gd);
      return 0;
   }

   /**
    * Needs a live control; mTextField is null before getTextControl has run and after disposal.
    */
   public void addModifyListener(ModifyListener aModifyListener) {
      mTextField.addModifyListener(aModifyListener);
   }

   public void addVerifyListener(VerifyListener aVerifyListener) {
      mTextField.addVerifyListener(aVerifyListener);
   }

   @Override
   public int getNumberOfControls() {
      return 2;
   }

   protected Text getTextControl() {
      return mTextField;
   }

   protected boolean isReadOnly() {
      return mReadOnly;
   }

   protected boolean isPassword() {
      return mPassword;
   }

   /**
    * Returns the existing control after checkParent has compared it with the given parent;
    * otherwise builds it once and wires its listeners.
    */
   protected Text getTextControl(Composite parent, FormToolkit formToolkit) {
      if (mTextField == null) {
         // Build the text control, fit for the type of field.
         int style;

         boolean isMultiLine = isMultiLine();
         if (isMultiLine) {
            // Multi-line fields get both scrollbars; WRAP is added only while the wrap parameter
            // is true, which is its default.
            style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL;
            if (mWrap) {
               style |= SWT.WRAP;
            }
         } else {
            style = SWT.SINGLE;
         }

         if (isPassword()) {
            style |= SWT.PASSWORD;
         }

         if (isReadOnly()) {
            style |= SWT.READ_ONLY;
         }

         mTextField = createTextControl(parent, formToolkit, style);

         // Besides the READ_ONLY style bit, editing is also turned off directly on the new
         // control.
         if (isReadOnly()) {
            mTextField.setEditable(false);
         }

         mStandardBackground = mTextField.getBackground();

         mModifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
               // setControlValue can turn firing off, so text it sets does not reach
               // modifyValueByUser. getValue is read first, so in password mode the value is
               // already encoded when passed on.
               boolean enableFireChangeValue = isEnableFireChangeValue();
               if (enableFireChangeValue) {
                  String text = getValue();
                  beforeChangeValue();
                  modifyValueByUser(text);
                  afterChangeValue();
               }
            }
         };
         mTextField.addModifyListener(mModifyListener);

         // A maximum length from the node's type definition wins; the text-length-limit parameter
         // is used only when the type gives none.
         INodeTypeDefinition typeDefinition = getSettings().getNodeDeclaration().getTypeDefinition();
         Integer maxLength = (typeDefinition != null) ? typeDefinition.getMaxLength() : null;
         if (maxLength != null) {
            mTextField.setTextLimit(maxLength);
         } else if (mParamTextLengthLimit != null) {
            // Text-Limit durch Editor-Params
            mTextField.setTextLimit(mParamTextLengthLimit);
         }

         // Selektiere den Text per Default beim Fokus-Erhalt nur wenn der Text noch den Default-Wert enthält
         mTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
               // Selection is deferred through CommonPlugin.asyncExec, and the null check inside
               // skips it if the control was disposed before the runnable ran.
               Color foreground = mTextField.getForeground();
               if (FOREGROUND_DEFAULT_VALUE.equals(foreground)) {
                  CommonPlugin.asyncExec(new Runnable() {
                     public void run() {
                        if (mTextField != null) {
                           mTextField.selectAll();
                        }
                     }
                  });
               }
            }
         });

         // Detaches both listeners and clears mTextField, so a later getTextControl call builds a
         // fresh control.
         mTextField.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
               if (mModifyListener != null) {
                  mTextField.removeModifyListener(mModifyListener);
                  mModifyListener = null;
               }
               if (mVerifyListenerByNodeDeclaration != null) {
                  mTextField.removeVerifyListener(mVerifyListenerByNodeDeclaration);
                  mVerifyListenerByNodeDeclaration = null;
               }
               mTextField = null;
            }
         });
      } else {
         checkParent(mTextField, parent);
      }

      return mTextField;
   }

   /**
    * Protected so subclasses can supply a different Text; the style already carries the flags
    * chosen in getTextControl.
    */
   protected Text createTextControl(Composite parent, FormToolkit formToolkit, int style) {
      Text textControl;
      if (formToolkit != null) {
         textControl = formToolkit.createText(parent, "", style);
      } else {
         style |= SWT.BORDER; // Ohne FormToolkit mit Rahmen
         textControl = new Text(parent, style);
      }
      return textControl;
   }

   @Override
   public void setEnabled(boolean enabled, Composite parent, FormToolkit formToolkit) {
      super.setEnabled(enabled, parent, formToolkit);
      // Goes through getTextControl, so enabling can create the control when it does not exist
      // yet.
      Text text = getTextControl(parent, formToolkit);
      text.setEnabled(enabled);
   }

   @Override
   protected void setControlValue(String newValue, boolean disableFireListener) {
      // Does nothing without a live control. The finally block turns firing back on in every case,
      // even when this call did not turn it off or the conversion throws.
      if (mTextField != null) {
         if (disableFireListener) {
            disableFireChangeValue();
         }
         try {
            // null is shown as an empty field.
            if (newValue == null) {
               newValue = "";
            }

            // Wenn die Eingabe ein Passwort beinhaltet, dann muss es
            // entschlüsselt werden
            if (isPassword()) {
               // The model value passes through PasswordEncryptor.decode before display, mirroring
               // the encode in getValue.
               newValue = PasswordEncryptor.decode(newValue);
            }

            String currentValue = mTextField.getText();
            // The text is replaced only when checkNewValue accepts the pair, but the validity
            // indicator is refreshed either way.
            if (checkNewValue(currentValue, newValue)) {
               mTextField.setText(newValue);
            }
            refreshValidityIndicator();
         } finally {
            enableFireChangeValue();
         }
      }
   }

   protected String getDefaultPatternText() {
      return null;
   }

   @Override
   protected void loadEditorParameters() {
      super.loadEditorParameters();
      // Defaults: a length limit of Integer.MAX_VALUE, one line, wrapping on, no empty value, no
      // upper-casing, editable, not a password.
      mParamTextLengthLimit = getEditorIntParamValue(PARAM_NAME_TEXT_LENGTH_LIMIT, Integer.MAX_VALUE);
      mLineCount = getEditorIntParamValue(PARAM_NAME_LINECOUNT, 1);
      mWrap = getEditorBooleanParamValue(PARAM_NAME_WRAP, true);
      mEmptyValue = getEditorParamValue(PARAM_NAME_EMPTY_VALUE, null);
      mUpper = getEditorBooleanParamValue(PARAM_NAME_UPPER, false);
      mReadOnly = getEditorBooleanParamValue("ReadOnly", false);
      mPassword = getEditorBooleanParamValue(PARAM_NAME_PASSWORD, false);

      String disallowedValuesString = getEditorParamValue(PARAM_NAME_DISALLOWED_VALUES, null);
      if (disallowedValuesString != null) {
         // With upper set, a list entry abc becomes ABC before tokenizing, so it matches input Abc
         // once that is upper-cased as well.
         if (mUpper) {
            disallowedValuesString = disallowedValuesString.toUpperCase();
         }
         List<String> tokenizeStrings = StringUtilities.tokenizeStrings(disallowedValuesString);
         mDisallowedValues = tokenizeStrings;
      }
   }

   public String getEmptyValue() {
      return mEmptyValue;
   }

   /*
    * Get the new text after verification by combining the string after the event
    * with the string before the event.
    */
   protected String resolveNewText(VerifyEvent e) {
      Text control = (Text) e.widget;
      String text = control.getText();
      // Example: text hello, start 1, end 3 and e.text X give h + X + lo = hXlo. The cast requires
      // the event to come from a Text.
      String newText = text.substring(0, e.start) + e.text + text.substring(e.end);
      return newText;
   }

   @Override
   protected boolean changeValue(String newValue) {
      // The two branches exclude each other: blank input stored as the configured empty value is
      // not upper-cased.
      if ((mEmptyValue != null) && (StringUtilities.isEmptyWithIgnoreWhiteSpace(newValue))) {
         newValue = mEmptyValue;
      } else if (mUpper) {
         newValue = newValue.toUpperCase();
      }
      return super.changeValue(newValue);
   }

   /**
    * Context-menu actions that act directly on mTextField and take their labels from getText
    * overrides.
    */
   private class CutAction extends Action {

      @Override
      public String getText() {
         return XMLEditorMessages._UI_MENU_CUT;
      }

      @Override
      public void run() {
         mTextField.cut();
      }

   }

   private class CopyAction extends Action {

      @Override
      public String getText() {
        return XMLEditorMessages._UI_MENU_COPY;
      }

      @Override
      public void run() {
         mTextField.copy();
      }

   }

   private class PasteAction extends Action {

      @Override
      public String getText() {
        return XMLEditorMessages._UI_MENU_PASTE;
      }

      @Override
      public void run() {
         mTextField.paste();
      }

   }

   private class SelectAllAction extends Action {

      @Override
      public String getText() {
        return XMLEditorMessages._UI_MENU_SELECT_ALL;
      }

      @Override
      public void run() {
         mTextField.selectAll();
      }

   }

   @Override
   protected Control getBaseControl() {
      return getTextControl();
   }

   /**
    * True only for more than one line; a count of zero or below also gives a single-line field.
    */
   private boolean isMultiLine() {
      if (mLineCount > 1) {
         return true;
      }
      return false;
   }

   protected int getRowHeight() {
      return mTextField.getLineHeight();
   }

   protected int getHeight() {
      // Both accessors expect the GridData set in doFillIntoGrid; setHeight keeps height hint and
      // minimum height equal, as doFillIntoGrid does.
      GridData gd = (GridData) mTextField.getLayoutData();
      return gd.heightHint;
   }

   protected void setHeight(int aHeight) {
      GridData gd = (GridData) mTextField.getLayoutData();
      gd.heightHint = aHeight;
      gd.minimumHeight = aHeight;
   }

   @Override
   protected boolean isValid(String newValue) {
      boolean valid = super.isValid(newValue);
      if (!valid) {
         return false;
      }

      // Disallowed values are checked only for values the base editor already accepts.
      if (!isValidDisallowedValues(newValue)) {
         return false;
      }

      return valid;
   }

   private boolean isValidDisallowedValues(String newValue) {
      // A null value or an absent list always passes. The match is exact after optional
      // upper-casing: with upper off, abc does not match a list entry ABC.
      if ((mDisallowedValues != null) && (newValue != null)) {
         String checkedValue = newValue;
         if (mUpper) {
            checkedValue = checkedValue.toUpperCase();
         }
         if (mDisallowedValues.contains(checkedValue)) {
            return false;
         }
      }
      return true;
   }

   @Override
   protected String getValidTooltipTextForInvalidValue(String newValue) {
      String validTooltip;
      // The disallowed-value message takes precedence; it is joined to the value with the list in
      // its List.toString form, such as [A, B].
      if (!isValidDisallowedValues(newValue)) {
         validTooltip = StringUtils.concatNewLineText(newValue,
           XMLEditorMessages._UI_INPUT_DIALOG_DISALLOWED_VALUE + " " + mDisallowedValues);
      } else {
         validTooltip = super.getValidTooltipTextForInvalidValue(newValue);
      }
      return validTooltip;
   }

   @Override
   public void setEnabled(boolean enabled) {
      // Unlike the three-argument overload, this needs an existing control, since getTextControl()
      // does not build one.
      super.setEnabled(enabled);
      Color background;
      if (enabled) {
         background = mStandardBackground;
      } else {
         background = SystemColor.LIGHT_GRAY;
      }
      org.eclipse.swt.widgets.Text textControl = getTextControl();
      textControl.setBackground(background);
   }

   @Override
   protected String getValue() {
      String result = getTextControl().getText();
      // An empty password is returned unencoded, so clearing the field yields an empty string.
      if (isPassword() && (result.length() > 0)) {
         result = PasswordEncryptor.encode(result);
      }
      return result;
   }

   /**
    * Hooks around each user-driven change, called by the modify listener; empty here so subclasses
    * can override them.
    */
   protected void beforeChangeValue() {
   }

   protected void afterChangeValue() {
   }

   @Override
   public void menuAboutToShow(IMenuManager menuManager) {
      // Text editing actions come first, and the base editor's entries follow after a separator.
      menuManager.add(new CutAction());
      menuManager.add(new CopyAction());
      menuManager.add(new PasteAction());
      menuManager.add(new Separator());
      menuManager.add(new SelectAllAction());
      menuManager.add(new Separator());
      super.menuAboutToShow(menuManager);
   }

   @Override
   public void selectAll() {
      Text textControl = getTextControl();
      textControl.selectAll();
   }

}
