/*
 * Edits a data node value as text in a property cell, with autocomplete proposals built from the
 * node container and filter. Besides the superclass dialog button, which opens a single-select
 * DataNodeSelectionDialog preset with the current value, an arrow button can open a popup of
 * ready-made values. These are the two boolean texts for boolean definitions, or the entries of a
 * list validation. The popup opens from the arrow or with Alt+Down and writes the chosen value
 * into the text. When listeners are enabled, double-click or Ctrl+Enter hands the element to the
 * active editor's script editing if that editor implements IEditableJavascript.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeProvider;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.IDataNodeProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.contentassist.DataNodeDialogObjectContentProposalFactory;
import de.dorrevia.mtext.tonic.workbench.common.contentassist.DataNodeDialogObjectContentProposalLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class DataNodeDialogObjectPropertyEditor extends TextDialogCellEditor {

   /**
    * Menu item data key holding the text to insert for list validation items.
    */
   private static final String VALUE_KEY = "datanode.value";

   /**
    * Menu item data key; the boolean click handler reads it first and falls back to the item text,
    * while list items store the data type under it.
    */
   private static final String DATATYPE_KEY = "datanode.datatype";

   private final AbstractDataNodeDef mDefinition;

   private final DataNodeDialogObjectContainer mNodeContainer;

   private AutoCompleteTextHelper mHelper;

   private DataNodeDialogObjectFilter mFilter;

   protected Property mProperty;

   protected String mElementId;

   private DataNodeSelectionDialogPage.ValueConverter mValueConverter;

   private String mUriOwner;

   /**
    * Assigned only in createButton, never in this class's constructor, yet used at the end of it.
    * If createButton runs during the superclass constructor, an explicit initializer here would
    * overwrite that value once super returns.
    */
   private Button mMenuButton;

   /**
    * Always created for a boolean definition; for a list validation, only when at least one value
    * is returned. Otherwise it stays null.
    */
   private Menu mPopup;

   public DataNodeDialogObjectPropertyEditor(Composite parent, AbstractDataNodeDef definition,
         DataNodeProvider dataNodeProvider, DataNodeDialogObjectContainer nodeContainer,
         DataNodeDialogObjectFilter filter, String elementId, Property property, boolean showButton) {
      // Defaults are no value converter, no URI owner and listeners on; the chained constructor
      // then adds no language and paramChild false.
      this(parent, definition, dataNodeProvider, nodeContainer, filter, elementId, property, showButton, null, null,
            true);
   }

   public DataNodeDialogObjectPropertyEditor(Composite parent, AbstractDataNodeDef definition,
         DataNodeProvider dataNodeProvider, DataNodeDialogObjectContainer nodeContainer,
         DataNodeDialogObjectFilter filter, String elementId, Property property, boolean showButton,
         DataNodeSelectionDialogPage.ValueConverter valueConverter, String uriOwner) {
      this(parent, definition, dataNodeProvider, nodeContainer, filter, elementId, property, showButton, valueConverter,
            uriOwner, true, null, false);
   }

   public DataNodeDialogObjectPropertyEditor(Composite parent, AbstractDataNodeDef definition,
         DataNodeProvider dataNodeProvider, DataNodeDialogObjectContainer nodeContainer,
         DataNodeDialogObjectFilter filter, String elementId, Property property, boolean showButton,
         DataNodeSelectionDialogPage.ValueConverter valueConverter, String uriOwner, boolean addListeners) {
      this(parent, definition, dataNodeProvider, nodeContainer, filter, elementId, property, showButton, valueConverter,
            uriOwner, addListeners, null, false);
   }

   public DataNodeDialogObjectPropertyEditor(Composite parent, AbstractDataNodeDef definition,
         DataNodeProvider dataNodeProvider, DataNodeDialogObjectContainer nodeContainer,
         DataNodeDialogObjectFilter filter, String elementId, final Property property, boolean showButton,
         DataNodeSelectionDialogPage.ValueConverter valueConverter, String uriOwner, boolean addListeners,
         Language language, boolean paramChild) {
      super(parent);
      this.mDefinition = definition;
      this.mNodeContainer = nodeContainer;
      this.mFilter = filter;
      Text textControl = getTextControl();
      // Built after mNodeContainer and mFilter are set, since the proposal factory takes both
      // here.
      mHelper = new AutoCompleteTextHelper(textControl.getParent(), textControl, null, false, false, null, true,
            createContentProposalProviderFactory());
      mHelper.setLabelProvider(new DataNodeDialogObjectContentProposalLabelProvider());
      this.mProperty = property;
      this.mElementId = elementId;
      this.mUriOwner = uriOwner;
      this.mValueConverter = valueConverter;
      if (addListeners) {
         addListeners();
      }
      // Hides only the dialog button; the arrow button's visibility is set further down from
      // hasPopup.
      mButton.setVisible(showButton);

      if (mDefinition != null) {
         DataNodeValidation validation = mDefinition.getValidation();
         DataType dataType = mDefinition.getDataType();
         // A boolean definition gets a popup even without a validation.
         if (DataType.BOOLEAN.equals(dataType) || (validation != null && validation.isListValidation())) {
            try {
               if (DataType.BOOLEAN.equals(dataType)) {
                  mPopup = new Menu(parent.getShell(), SWT.POP_UP);
                  boolean isParam = definition instanceof ParamDef;
                  Consumer<SelectionEvent> clickHandler = e -> {
                     MenuItem sel = (MenuItem) e.widget;
                     String data = (String) sel.getData(DATATYPE_KEY);
                     // Boolean items never get DATATYPE_KEY data, so the item text itself is
                     // written into the field.
                     if (data == null) {
                        data = sel.getText();
                     }
                     text.setText(data);
                     text.setFocus();
                  };

                  MenuItem menuTrue = new MenuItem(mPopup, SWT.PUSH);
                  menuTrue.addSelectionListener(SelectionListener.widgetSelectedAdapter(clickHandler));

                  MenuItem menuFalse = new MenuItem(mPopup, SWT.PUSH);
                  menuFalse.addSelectionListener(SelectionListener.widgetSelectedAdapter(clickHandler));

                  // Parameter definitions, or any definition when paramChild is set, show the
                  // literals true and false. Other definitions take their texts from the boolean
                  // output format for the given language, which the shorter constructors pass as
                  // null.
                  if (isParam || paramChild) {
                     menuTrue.setText("true");
                     menuFalse.setText("false");
                  }
                  else {
                     BooleanValueFormat valueFormat = (BooleanValueFormat) mDefinition.getOutputFormat(language);
                     String trueValue = valueFormat.getTrueValue();
                     String falseValue = valueFormat.getFalseValue();
                     menuTrue.setText(trueValue);
                     menuFalse.setText(falseValue);
                  }
               }
               else {
                  // A provider failure here is caught below and leaves mPopup null, so no arrow
                  // button is shown.
                  ValidationValue[] values = validation.getValues(dataNodeProvider);
                  if (values != null && values.length > 0) {
                     mPopup = new Menu(parent.getShell(), SWT.POP_UP);
                     Consumer<SelectionEvent> clickHandler = e -> {
                        MenuItem sel = (MenuItem) e.widget;
                        String data = (String) sel.getData(VALUE_KEY);
                        text.setText(data);
                        text.setFocus();
                     };
                     for (ValidationValue value : values) {
                        // Strings are quoted and numbers are written as they are: abc becomes
                        // 'abc' and 42 stays 42. Values of any other type get no menu item.
                        Object validationValue = value.getValue(null);
                        String itemValue = null;
                        if (validationValue instanceof String) {
                           itemValue = "'" + validationValue + "'";
                        }
                        else if (validationValue instanceof Number) {
                           itemValue = validationValue.toString();
                        }
                        if (itemValue != null) {
                           String description = value.getDescription() == null ? null : value.getDescription().getValue(null);
                           // A non-empty description is only the visible label; the quoted or
                           // numeric value stored under VALUE_KEY is what gets inserted.
                           String itemText = !Utils.isEmpty(description) ? description : itemValue;
                           MenuItem it = new MenuItem(mPopup, SWT.PUSH);
                           it.setText(itemText);
                           it.setData(VALUE_KEY, itemValue);
                           it.addSelectionListener(SelectionListener.widgetSelectedAdapter(clickHandler));
                           it.setData(DATATYPE_KEY, dataType);
                        }
                     }
                  }
               }
            }
            catch (IDataNodeProvider.DataNodeProviderException e) {
               // nothing we can do
            }
         }
      }

      // mMenuButton must exist by now, so createButton has to have run. The arrow stays hidden
      // when there is no popup or it ended up with no items, for example when no validation value
      // was a string or a number.
      mMenuButton.setVisible(hasPopup());

      // The popup belongs to the parent's shell, not to the text, so it is disposed together with
      // the text here.
      text.addDisposeListener(e -> {
         if (mPopup != null && !mPopup.isDisposed()) {
            mPopup.dispose();
         }
      });

      text.addKeyListener(
            KeyListener.keyPressedAdapter(e -> {
               // stateMask must equal ALT exactly, so Alt+Shift+Down does not open the popup;
               // doit=false stops the default Down handling.
               if (e.keyCode == SWT.ARROW_DOWN && e.stateMask == SWT.ALT) {
                  showPopup();
                  e.doit = false;
               }
            }));
   }

   private boolean hasPopup() {
      if (mPopup == null) {
         return false;
      }
      else if (mPopup.getItemCount() > 0) {
         return true;
      }
      else {
         return false;
      }
   }

   @Override
   protected Button createButton(Composite parent) {
      // The arrow button is created before the superclass button, and the layout below places it
      // at the left of the button area.
      mMenuButton = new Button(parent, SWT.ARROW | SWT.DOWN);
      mMenuButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> showPopup()));
      return super.createButton(parent);
   }

   private void showPopup() {
      if (hasPopup()) {
         // Maps the text bounds from its parent's coordinates to display coordinates and opens the
         // menu just below the text.
         Rectangle rect = Display.getDefault().map(text.getParent(), null, text.getBounds());
         mPopup.setLocation(rect.x, rect.y + rect.height);
         mPopup.setVisible(true);
      }
   }

   protected DialogCellLayout createCellLayout() {
      return new DialogCellLayout() {

         @Override
         protected Point computeButtonSIze(boolean force) {
            Point result = super.computeButtonSIze(force);
            if (mMenuButton.getVisible()) {
               // Adds the arrow's preferred width to the dialog button width, so the layout
               // reserves room for both.
               result.x += mMenuButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force).x;
            }
            return result;
         }

         @Override
         protected void setButtonBounds(int x, int y, int width, int height) {
            if (mMenuButton.getVisible()) {
               if (mButton.getVisible()) {
                  // With both buttons shown they share the space equally: a width of 40 gives the
                  // arrow the first 20 pixels from x and the dialog button the next 20.
                  width = width / 2;
               }
               mMenuButton.setBounds(x, y, width, height);
               x += width;
            }
            super.setButtonBounds(x, y, width, height);
         }
      };
   }

   @Override
   protected void focusLost() {
      Control focusControl = Display.getDefault().getFocusControl();
      // Skips the superclass focus-loss handling when focus went to the arrow button or into the
      // autocomplete proposal popup, so using either keeps the editor active.
      if (focusControl != mMenuButton && !mHelper.getAdapter().hasProposalPopupFocus()) {
         super.focusLost();
      }
   }

   private void addListeners() {
      getTextControl().addMouseListener(new MouseListener() {

         @Override
         public void mouseUp(MouseEvent arg0) {
         }

         @Override
         public void mouseDown(MouseEvent arg0) {
         }

         @Override
         public void mouseDoubleClick(MouseEvent arg0) {
            runScriptEditor();
         }
      });
      getTextControl().addKeyListener(new KeyListener() {

         @Override
         public void keyReleased(KeyEvent arg0) {
         }

         @Override
         public void keyPressed(KeyEvent arg0) {
            // Ctrl is tested as a bit, so Enter with Ctrl plus other modifiers still opens script
            // editing.
            if ((arg0.stateMask & SWT.CTRL) != 0) { // CTRL
               if (arg0.keyCode == SWT.CR) {
                  runScriptEditor();
               }
            }
         }
      });
   }

   protected void runScriptEditor() {
      // Only editors implementing IEditableJavascript react, and the call is posted through
      // CommonPlugin.asyncExec rather than run inside the mouse or key listener.
      IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
      if (activeEditor instanceof IEditableJavascript) {
         CommonPlugin.asyncExec(new Runnable() {

            @Override
            public void run() {
               ((IEditableJavascript) activeEditor).activateJavascriptEditor(mElementId, mProperty, mUriOwner);
            }
         });
      }
   }

   private IContentProposalProviderFactory createContentProposalProviderFactory() {
      return new DataNodeDialogObjectContentProposalFactory(mNodeContainer, mFilter);
   }

   /**
    * Builds a single-select selection dialog from this editor's definition, container, filter and
    * value converter, preset with the cell's current value.
    */
   protected IResultDialog getCellEditorDialog(Control parent) throws Exception {
      Shell shell = parent.getShell();
      DataNodeSelectionDialog dlg = new DataNodeSelectionDialog(shell, mDefinition, mNodeContainer, mFilter, false,
            mValueConverter);
      dlg.initValue(doGetValue());
      return dlg;
   }

   @Override
   public int getStyle() {
      return super.getStyle() | SWT.BORDER;
   }

   public AutoCompleteTextHelper getAutoCompleteTextHelper() {
      return mHelper;
   }

   @Override
   public void activate() {
      // Only shows the text control; no value is loaded and no focus is set here.
      getTextControl().setVisible(true);
   }

   /**
    * Implemented by editors that can open script editing for a property; it receives the element
    * id, property and URI owner this cell editor was built with.
    */
   public interface IEditableJavascript {

      void activateJavascriptEditor(String elementId, Property property, String uriOwner);
   }
}
