/*
 * Builds a preference page with an automatic-validation checkbox and, for every validation task
 * suite found through ServiceLoader, a collapsible bold section holding one checkbox per task, all
 * stored in the plugin's preference store. Property-change events record each editor's first old
 * value and latest new value. When OK is pressed, performOk compares them and, if a task checkbox
 * really changed, asks whether to revalidate and then calls validate on the open AFP viewer
 * editors of every workbench window. The page sits inside the dialog's scrolled composite, whose
 * minimum size is recomputed after creation, on showing and on every expand or collapse so that
 * scrolling reaches all content.
 */
package de.dorrevia.mtext.workbench.afpviewer.preferences;

import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class ValidationPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private ScrolledComposite mScParent;
	/**
	 * Keyed by String.valueOf of the field editor, holding the value before the first change, so
	 * ticking a box and unticking it again leaves old and new values equal.
	 */
	private Map<String, Object> mOriginalProperties;
	/**
	 * Same keys, holding the latest new value per editor; both maps are created lazily in
	 * propertyChange and dropped in performOk once a real difference is found.
	 */
	private Map<String, Object> mChangedProperties;
	private BooleanFieldEditor automaticValidationCheckBox;

	public ValidationPreferencePage() {
		super(GRID);
		setPreferenceStore(AFPViewerPlugin.getDefault().getPreferenceStore());
		setDescription(""); //$NON-NLS-1$
	}

	@Override
	public void setVisible(boolean visible) {
		// Relies on mScParent, which is assigned in createFieldEditors when the page contents are
		// created.
		super.setVisible(visible);
		mScParent.setMinSize(getFieldEditorParent().getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();

		// Each section header gets its own layout data from create(), indented ten pixels above
		// and spanning two grid columns.
		GridDataFactory data = GridDataFactory.fillDefaults()
				.align(SWT.LEFT, SWT.TOP)
				.indent(0, 10)
				.grab(true, false)
				.span(2, 1);

		// the scrolled composite of the preference dialog wraps the field editor parent
		mScParent = (ScrolledComposite) parent.getParent().getParent().getParent();
		
		// Expanding or collapsing a section changes the page height, so the scroll area's minimum
		// size is recomputed from the page content.
		ExpansionAdapter expansionAdapter = new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				mScParent.setMinSize(parent.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		};

		automaticValidationCheckBox = new BooleanFieldEditor("validateAFP", Messages.getString("ValidationPreferencePage.AUTOMATIC_VALIDATION_CHECKBOX"), parent); //$NON-NLS-1$ //$NON-NLS-2$
		addField(automaticValidationCheckBox);

		ServiceLoader.load(AFPValidationTaskSuite.class).forEach(s -> {
			ExpandableComposite expandableComposite = new ExpandableComposite(parent, SWT.NONE);
			expandableComposite.setLayoutData(data.create());
			FontData fontData = expandableComposite.getFont().getFontData()[0];
			expandableComposite.setFont(getBoldFont(fontData));
			expandableComposite.setText(getExpandableCompositeName(s.getClass().getSimpleName()));
			Composite innerComposite = new Composite(expandableComposite, SWT.NONE);

			// The preference key is the task's simple class name, so tasks with the same simple
			// name in different suites share one setting.
			for (Class<?> task : s.validationTasks()) {
				addField(new BooleanFieldEditor(
						task.getSimpleName(),
						Messages.getStringOrDefaultName("ValidationPreferencePage.Tasks.", task.getSimpleName()), //$NON-NLS-1$
						innerComposite));
			}
			// With innerComposite as its client, the section shows or hides the task checkboxes
			// when it is toggled.
			expandableComposite.setClient(innerComposite);
			expandableComposite.addExpansionListener(expansionAdapter);
		});

		// Sizing runs once all sections exist, so the first layout already covers every header.
		mScParent.setMinSize(parent.getParent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Changes the style of the given FontData in place before asking the plugin for the matching
	 * font.
	 */
	private Font getBoldFont(FontData fontData) {
		fontData.setStyle(SWT.BOLD);
		return AFPViewerPlugin.getFont(fontData);
	}

	/**
	 * Cuts the name at the first "TaskSuite" before formatting, so "ImageTaskSuite" is formatted
	 * as "Image"; names without it are formatted whole.
	 */
	private static String getExpandableCompositeName(String className) {
		int indexOfTaskSuite = className.indexOf("TaskSuite"); //$NON-NLS-1$
		if (indexOfTaskSuite != -1) {
			return StringUtils.formatFieldName(className.substring(0, indexOfTaskSuite));
		}
		return StringUtils.formatFieldName(className);
	}

	@Override
	public boolean performOk() {
		// The base class stores all field values first, so the store already holds the new
		// settings when editors revalidate.
		boolean returnParentValue = super.performOk();
		boolean doValidate = false;
		boolean isValidationTaskChanged = false;
		if (mChangedProperties != null && mOriginalProperties != null) {
			Map<String, Object> originalProperties = mOriginalProperties;
			for (Map.Entry<String, Object> changedProperty : mChangedProperties.entrySet()) {
				String propertyName = changedProperty.getKey();
				if (originalProperties.containsKey(propertyName)){
					Object originalValue = originalProperties.get(changedProperty.getKey());
					if (!Objects.equals(originalValue, changedProperty.getValue())){
						doValidate = true;
						mChangedProperties = null;
						mOriginalProperties = null;
						// Keys come from String.valueOf(event source), which matches the
						// checkbox's toString, so a change to the automatic-validation box alone
						// never sets isValidationTaskChanged.
						if (!propertyName.equals(this.automaticValidationCheckBox.toString())) {
							isValidationTaskChanged = true;
						}
						// Otherwise the loop goes on, using the entry set it obtained before both
						// fields were set to null.
						if (isValidationTaskChanged) {
							break;
						}
					}
				}
			}
		}

		// The question appears only when a task setting changed; if the user answers no, the
		// settings stay saved but no revalidation runs.
		if (isValidationTaskChanged && doValidate && MessageDialog.openQuestion(getShell(), Messages.getString("AFPViewer.Preferences.RevalidateTitle"), Messages.getString("AFPViewer.Preferences.RevalidateMessage"))) { //$NON-NLS-1$ //$NON-NLS-2$
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				for (IWorkbenchPage page : window.getPages()) {
					for (IEditorReference editorReference : page.getEditorReferences()) {
						// With false, editors that were never instantiated are not restored and
						// come back null, so only AFP viewers that are already open revalidate.
						IEditorPart editor = editorReference.getEditor(false);
						if (editor instanceof AFPViewerEditor) {
							((AFPViewerEditor) editor).validate();
						}
					}
				}
			}
		}
		return returnParentValue;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (mOriginalProperties == null) {
			mOriginalProperties = new HashMap<>();
		}
		if (mChangedProperties == null) {
			mChangedProperties = new HashMap<>();
		}
		// putIfAbsent keeps the earliest old value while put keeps the latest new one, so
		// false→true→false records old false and new false, which counts as no change.
		mOriginalProperties.putIfAbsent(String.valueOf(event.getSource()), event.getOldValue());
		mChangedProperties.put(String.valueOf(event.getSource()), event.getNewValue());
		super.propertyChange(event);
	}

	@Override
	public void init(IWorkbench workbench) {
		super.initialize();
	}
}
