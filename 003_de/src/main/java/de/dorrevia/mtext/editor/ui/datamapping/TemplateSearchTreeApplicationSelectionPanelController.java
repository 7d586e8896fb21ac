/*
 * Connects a template selection panel's view and model through lazily created listeners for the
 * application tree, the template table and the quick-search field. A tree change clears any chosen
 * template, disables both buttons and passes the new folder to the view. A table change stores the
 * template as the model's selection result and fills the description pane. When the wizard asks
 * for validation, it also sets finish and continue from the template's data binding. Quick-search
 * edits set the model's filter string and refresh the view. Non-null tree and table selections end
 * with a "selection" property-change event sent to the view.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.ui.DocumentListWindow;
import de.dorrevia.mtext.editor.ui.dialog.SelectionResult;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;

import java.awt.Cursor;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.tree.TreePath;

public class TemplateSearchTreeApplicationSelectionPanelController extends
		AbstractTemplateSelectionController
{
	private TemplateSearchTreeApplicationSelectionPanelModel	mModel;

	private TemplateSearchTreeApplicationSelectionPanel			mView;

	/**
	 * Built on the first getTreeSelectionListener call and reused after that, so callers always
	 * get the same instance to add or remove.
	 */
	private TreeSelectionListener														mTreeSelectionListener;

	private ListSelectionListener														mTableSelectionListener;

	private DocumentListener																mQuickSearchListener;

	public TemplateSearchTreeApplicationSelectionPanelController(
		TemplateSearchTreeApplicationSelectionPanel view,
		TemplateSearchTreeApplicationSelectionPanelModel model)
	{
		this.mView = view;
		this.mModel = model;
	}

	public TemplateSearchTreeApplicationSelectionPanelModel getModel()
	{
		return this.mModel;
	}

	public TemplateSearchTreeApplicationSelectionPanel getView()
	{
		return this.mView;
	}

	/**
	 * The field is also assigned inside createTreeSelectionListener, so the assignment here only
	 * repeats it.
	 */
	public TreeSelectionListener getTreeSelectionListener()
	{
		if (this.mTreeSelectionListener == null)
		{
			this.mTreeSelectionListener = createTreeSelectionListener();
		}
		return this.mTreeSelectionListener;
	}

	private TreeSelectionListener createTreeSelectionListener()
	{
		this.mTreeSelectionListener = new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				performTreeSelection(e.getOldLeadSelectionPath(),
					e.getNewLeadSelectionPath());
			}
		};

		return this.mTreeSelectionListener;
	}

	/**
	 * The view's application path is set even when the new path is null. The early return then
	 * leaves the folder, buttons and selection result as they were.
	 */
	private void performTreeSelection(TreePath oldPath, TreePath path)
	{
		this.mView.setSelectedApplicationPath(path);

		Object oldSelection = getSelectedNode(oldPath);
		Object newSelection = getSelectedNode(path);
		if (newSelection == null)
		{
			return;
		}

		if (newSelection instanceof SearchTreeFolderBase)
		{
			this.mView.setSelectedFolder((SearchTreeFolderBase) newSelection);
		}
		else
		{
			this.mView.setSelectedFolder(null);
		}

		// A template chosen under the previous folder is dropped here, so getSelection returns
		// null until a table row is picked again.
		this.mView.setFinishEnabled(false, false);
		this.mModel.setSelectionResult(null);
		this.mView.setAppDescription(null, null, null, null, null);
		this.mView.propertyChanged(new PropertyChangeEvent(this, "selection",
			oldSelection, newSelection));
	}

	public ListSelectionListener getListSelectionListener()
	{
		if (this.mTableSelectionListener == null)
		{
			this.mTableSelectionListener = createListSelectionListener();
		}
		return this.mTableSelectionListener;
	}

	private ListSelectionListener createListSelectionListener()
	{
		this.mTableSelectionListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Events fired while the selection is still being adjusted are skipped; only the
				// settled selection is handled.
				if (e.getValueIsAdjusting())
				{
					return;
				}

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();

				if (lsm.isSelectionEmpty() == false)
				{
					int minIndex = lsm.getMinSelectionIndex();
					int maxIndex = lsm.getMaxSelectionIndex();
					// Each selected index between min and max is handled in ascending order. For
					// rows 2 and 5, row 2 is handled and then row 5, so the last selected row
					// decides the selection result and button state.
					for (int index = minIndex; index <= maxIndex; index++)
					{
						if (lsm.isSelectedIndex(index))
						{
							Object result = mModel.getTableModel()
								.getTemplateAt(
									index);
							performListSelection(result);
						}
					}
				}
			}
		};

		return this.mTableSelectionListener;
	}

	/**
	 * Behandle die Auswahl eines Eintrags in der Liste. Dabei wird der Finish
	 * Button enabled bei potentiell aufrufbaren Templates. Dazu wird versucht,
	 * das Databinding zu initialisieren.
	 * 
	 * Falls ein Template eine Datasource erfordert und eine Benutzerinteraktion
	 * nötig ist, wird der Continue Button enabled.
	 * 
	 * Falls ein Template aus irgendwelchen Gründen nicht aufgerufen werden
	 * kann, wird der Finish Button disabled.
	 */
	private void performListSelection(Object selection)
	{
		if (selection == null)
		{
			return;
		}

		if (selection instanceof IDocumentTemplate)
		{
			// The current cursor is saved so the finally block can restore it even if the data
			// binding calls throw.
			Cursor cursor = this.mView.getCursor();
			this.mView.setCursor(Cursor
				.getPredefinedCursor(Cursor.WAIT_CURSOR));

			try
			{
				IDocumentTemplate template = (IDocumentTemplate) selection;
				this.mModel.setSelectionResult(new SelectionResult(template));

				MultiProperties metadata = null;
				// Metadata is read only when the view shows it, and icon and image only for
				// non-Tonic templates with a visible preview; otherwise null is passed.
				if (template instanceof IDocumentTemplate
					&& this.mView.isMetadataVisible())
				{
					metadata = template.getMetadataTree();
				}

				String icon = null;
				String image = null;

				if (template.getResourceType() != ResourceType.TONIC_TEMPLATE
					&& this.mView.isPreviewVisible())
				{
					icon = template.getIcon();
					image = template.getImage();
				}

				this.mView.setAppDescription(FolderName.fromProjectName(
					template.getProjectName()), icon, template.getDescription(),
					image, metadata);

				/*
				 * Finish und Continue werden nur bei verlangter Validierung
				 * gesetzt
				 */
				if (this.mView.getWizard() != null
					&& this.mView.getWizard().isValidationRequested())
				{
					// Resource types not listed here leave the buttons in whatever state they
					// already had.
					switch (template.getResourceType())
					{
						case DOCUMENT_DATA_BINDING:
						case TONIC_TEMPLATE:
						{
							try
							{
								boolean finishEnabled = false;
								boolean continueEnabled = false;

								DataSelectionNeeded dataSelectionNeeded = getDataSelectionNeeded(
									mView.mDataMappingProvider, template);

								TemplateDataSourceService service = SwingDataMappingUI.getService();

								DocumentDataBinding dataBinding = mView.mDataMappingProvider
									.getDataBinding(template, true);

								service.initProvider(dataBinding);
								// With required data selection and interaction needed, continue is
								// true and finish is false. With none and interaction needed,
								// continue is false and finish is true. With no interaction
								// needed, finish is true and continue is false.
								boolean userInteractionNeeded = service
									.isUserInteractionNeeded(dataBinding);

								/*
								 * Continue nur, wenn eine Datasource gewählt
								 * werden kann und Benutzerinteraktion nötig ist
								 */
								continueEnabled = dataSelectionNeeded
									.equals(DataSelectionNeeded.none) == false
									&& userInteractionNeeded;

								/*
								 * Finish nur, wenn keine Datasource zwingend
								 * benötigt wird oder keine Benutzerinteraktion
								 * nötig ist
								 */
								finishEnabled = dataSelectionNeeded
									.equals(DataSelectionNeeded.required) == false
									|| !userInteractionNeeded;

								if (ResourceType.TONIC_TEMPLATE.equals(template
									.getResourceType()))
								{
									// Tonic templates can be finished or continued only when a
									// Tonic editor opener is registered; without one, both buttons
									// end up disabled.
									boolean tonicEnabled = DocumentListWindow
										.getTonicEditorOpener() != null;

									finishEnabled &= tonicEnabled;
									continueEnabled &= tonicEnabled;
								}

								this.mView.setFinishEnabled(finishEnabled,
									continueEnabled);
							}
							catch (DataBindingNotFoundException e)
							{
								// A missing binding disables both buttons, clears the result so
								// getSelection yields null, and shows a localized error naming the
								// template.
								this.mView.setFinishEnabled(false, false);
								this.mModel.setSelectionResult(null);

								String message = this.mView
									.getLocalizator()
									.formatString(
										"ERROR_READING_DATABINDING",
										template
											.getFullName());
								this.mView.setError(message);
							}

							break;
						}

						case TEMPLATE:
						{
							this.mView.setFinishEnabled(true, false);
							break;
						}

					}
				}
			}
			finally
			{
				// Restores the cursor saved before the work, not a fixed default.
				this.mView.setCursor(cursor);
			}
		}
		else
		{
			// Non-template rows clear the result and description but do not change the button
			// state.
			this.mModel.setSelectionResult(null);
			this.mView.setAppDescription(null, null, null, null, null);
		}

		// The old value is always null here, unlike the tree event, which carries the previous
		// node.
		this.mView.propertyChanged(new PropertyChangeEvent(this, "selection",
			null, selection));
	}

	/**
	 * Returns the last path component, or null for a null path such as a cleared lead selection.
	 */
	private Object getSelectedNode(TreePath selection)
	{
		if (selection != null)
		{
			return selection.getLastPathComponent();
		}
		else
		{
			return null;
		}
	}

	public DocumentListener getQuickSearchListener()
	{
		if (this.mQuickSearchListener == null)
		{
			this.mQuickSearchListener = createQuickSearchListener();
		}
		return this.mQuickSearchListener;
	}

	/**
	 * Each call builds a new listener; getQuickSearchListener caches one. All three document event
	 * kinds go through the same update.
	 */
	public DocumentListener createQuickSearchListener()
	{
		DocumentListener result = new DocumentListener()
		{
			public void changedUpdate(DocumentEvent event)
			{
				update(event);
			}

			public void insertUpdate(DocumentEvent event)
			{
				update(event);
			}

			public void removeUpdate(DocumentEvent event)
			{
				update(event);
			}

			private void update(DocumentEvent event)
			{
				Document document = event.getDocument();

				String text;
				try
				{
					int len = document.getLength();
					// Empty text becomes a null filter rather than an empty string, and a
					// BadLocationException also gives null.
					text = len == 0 ? null : document.getText(0, len);
				}
				catch (BadLocationException e)
				{
					text = null;
				}

				try
				{
					// The view's selection is stored before the filter changes and restored after
					// the refresh, so the view can reselect once the rows are rebuilt.
					mView.storeSelection();

					mView.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));
					mModel.setQuickSearchFilterString(text);
					mView.refresh();
					mView.restoreSelection();
				}
				finally
				{
					// Always resets to the default cursor, whatever cursor was showing before.
					mView.setCursor(Cursor
						.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}

		};

		return result;
	}

	public JPanel getControl()
	{
		return this.mView;
	}

	/**
	 * Null when no template is chosen, after a tree change, after a non-template row, or after a
	 * failed data binding.
	 */
	public IDocumentTemplate getSelection()
	{
		SelectionResult selectionResult = this.mModel.getSelectionResult();
		return selectionResult == null ? null : selectionResult.getTemplate();
	}

}
