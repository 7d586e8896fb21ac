package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDialog;
import de.dorrevia.mtext.workbench.common.syntax.FieldValue;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

import java.text.MessageFormat;
import java.util.Locale;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This cell editor is a modification of DialogCellEditor. It uses an
 * auto-completing text widget for direct editing.
 */
public class DefaultValueDialogCellEditor extends DeletableDialogCellEditor {
  /**
   * Passed to the dialog and used to connect proposals. When it is null, updateContents skips
   * connecting.
   */
  private final AbstractModelObject mModelObject;
  private Text mEditor;
  private AutoCompleteTextHelper mAutoCompleteHelper;

  /**
   * @param parent composite in which this editor will be displayed.
   * @param modelObject model object of the currently edited object.
   */
  protected DefaultValueDialogCellEditor(Composite parent, AbstractModelObject modelObject) {
    super(parent);
    mModelObject = modelObject;
  }

  protected Object openDialogBox(Control cellEditorWindow) {
    Object value = getValue();
    FieldValue newValue;
    // The value may be null, a FieldValue, or any other object, which is parsed from its string
    // form.
    if (value == null || value instanceof FieldValue) {
      newValue = (FieldValue) value;
    } else {
      newValue = FieldValue.fromString(value.toString());
    }
    // save current editor value and model object value in dialog
    Locale locale = getSelectedLocale(cellEditorWindow);
    DefaultValueDialog dialog = new DefaultValueDialog(cellEditorWindow.getShell(), mModelObject, locale);
    // A null cell value is not passed on, so the dialog opens without a value.
    if (getValue() != null) {
      dialog.setDefaultValue(newValue);
    }
    // On cancel, the value converted before opening is returned.
    if (dialog.open() == Window.OK) {
      newValue = dialog.getFieldValue();
    }
    dialog.close();

    return newValue;
  }

  /**
   * Returns the locale selected in a table if a table is an ancestor of the control param.
   *
   * @param cellEditorWindow control placed directly or indiretly in a table
   * @return selected locale or {@code null} if no table is an ancestor
   */
  private Locale getSelectedLocale(Control cellEditorWindow) {
    // Ends the walk up the parent chain; no table ancestor yields null.
    if (cellEditorWindow == null) {
      return null;
    }

    Composite parent = cellEditorWindow.getParent();
    if (parent instanceof Table) {
      TableItem[] selection = ((Table) parent).getSelection();
      if (selection != null && selection.length > 0) {
        Object data = selection[0].getData();
        if (data != null) {
          // Row data of an ancestor table must be a LanguageValue. The first selected row supplies
          // the locale.
          ResourceBundleStringPropertyDialog.LanguageValue v = (ResourceBundleStringPropertyDialog.LanguageValue) data;
          return v.getLanguage();
        }
      }
    }

    // When the parent is not a table or has no selected row data, the next ancestor is checked.
    return getSelectedLocale(parent);
  }

  protected Control createContents(Composite cell) {
    mAutoCompleteHelper = new AutoCompleteTextHelper(cell, null, true, false, SWT.SINGLE | SWT.BORDER, true,
        new DefaultValueContentProposalProviderFactory());
    mEditor = mAutoCompleteHelper.getTextWidget();

    // when the content proposal is active, text keys are delivered to the content proposal instead of us -- thus Enter
    // and ESC won't come through keyPressed -- we use a selectionListener for capturing proposal acceptance
    mEditor.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.keyCode == SWT.CR) {
          applyEdit();
        } else if (e.keyCode == SWT.ESC) {
          cancelEdit();
        }
      }
    });
    mEditor.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        validateAndApply();
      }
    });
    mEditor.addSelectionListener(new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent e) {
        validateAndApply();
      }
    });
    return mEditor;
  }

  private void validateAndApply() {
    // valueChanged fires only when the validity actually flips.
    boolean oldValidState = isValueValid();
    FieldValue newValue = getEditValue();
    boolean newValidState = isCorrect(newValue);
    if (newValidState) {
      markDirty();
      doSetValue(newValue);
    } else {
      // try to insert the current value into the error message
      setErrorMessage(MessageFormat.format(getErrorMessage(), newValue.toString()));
    }
    if (oldValidState != newValidState) {
      valueChanged(oldValidState, newValidState);
    }
  }

  private void applyEdit() {
    validateAndApply();
    super.focusLost();
  }

  protected FieldValue getEditValue() {
    // Uses the editor text alone, so direct editing yields a value without from or length.
    return new FieldValue(mEditor.getText());
  }

  private void cancelEdit() {
    // close the editor without applying the edited value
    super.focusLost();
  }

  protected void doSetFocus() {
    mEditor.setFocus();
    mEditor.selectAll();
  }

  protected void updateContents(Object value) {
    // A null value is shown as empty text.
    mEditor.setText(value != null ? value.toString() : ""); //$NON-NLS-1$
    if (mModelObject != null) {
      // Proposals are reconnected on every content update, using the locale of the selected row of
      // an ancestor table.
      Locale locale = getSelectedLocale(mEditor);
      ((DefaultValueContentProposalProvider) mAutoCompleteHelper.getProposalProvider()).connect(mModelObject, locale);
    }
  }
}
