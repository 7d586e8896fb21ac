/*
 * Modal dialog for picking an image resource from a folder, with the resource list on the left of
 * a split pane and a preview on the right. execute lists the folder's IMAGE resources through the
 * resolver's provider into the inherited table models, then blocks until OK or Cancel hides the
 * dialog, and returns the chosen IResourceInfo or null. Each change in the list selection enables
 * or disables OK and reloads the preview. mBase and mResolver are set by execute and read by
 * loadImage, so a preview needs a prior execute.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.ResourceInfoList;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SwingBrowseImageDialog extends SwingResourceListDialogBase {

	private Action mActionCancel;
	private Action mActionOk;
	private IResourceInfo mResult;
	private SwingOkCancelPanel mOkCancelPanel;
	private JPanel previewPanel;
	private FolderName mBase;
	private BitmapImageResolver mResolver;
	private JLabel mNoPictureLabel;
	private JSplitPane mSplitPane;

	public SwingBrowseImageDialog(Dialog owner, DialogConfiguration configuration, String title) throws HeadlessException {
		super(owner, configuration);
		setTitle(title);
		initialize();
	}


	public SwingBrowseImageDialog(Frame owner, DialogConfiguration configuration, String title) throws HeadlessException {
		super(owner, configuration);
		setTitle(title);
		initialize();
	}

	/**
	 * A ProviderException from listing propagates before the dialog is shown. Because the dialog
	 * is modal, setVisible(true) returns only after an action has hidden it, and mResult then
	 * holds the outcome.
	 */
	public IResourceInfo execute(FolderName base, BitmapImageResolver resolver)
			throws ProviderException {
		mBase = base;
		ResourceInfoList resources = new ResourceInfoList(base, false);
		mResolver = resolver;
		IResourceProvider resourceProvider = resolver.getResourceProvider();
		resourceProvider.listResources(resources, base, ResourceType.IMAGE);
		mDisplayedResources = resources;
		setModels(new SwingResourceListTableModels(resources));
		setLocationRelativeTo(getOwner());
		setModal(true);

		setVisible(true);
		return mResult;
	}

	private void initialize() {
		setContentPane(createMainPanel());
		// OK starts disabled on both the action and the button, because the list has no selection
		// yet.
		getActionOk().setEnabled(false);
		getOkCancelPanel().setOkEnabled(false);
		getTableResourceList().getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				boolean enableOk = getSelectedResource() != null;
				getActionOk().setEnabled(enableOk);
				getOkCancelPanel().setOkEnabled(enableOk);
				loadImage();
			}
		});
		pack();
		// The proportional divider position is computed from the split pane's current size, so it
		// must come after pack. The value 0.6 gives the list 60% of the width.
		mSplitPane.setDividerLocation(0.6);
	}

	private Container createMainPanel() {
		JPanel result = new JPanel();
		result.setLayout(new BorderLayout());
		mSplitPane = new JSplitPane();
		result.add(mSplitPane, BorderLayout.CENTER);
		mSplitPane.setLeftComponent(getScrollResourceList());
		JTable tableResourceList = getTableResourceList();
		// Single selection keeps getSelectedResource unambiguous for OK and for the preview.
		tableResourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mSplitPane.setRightComponent(getPreviewPanel());
		result.add(getOkCancelPanel(), BorderLayout.SOUTH);
		result.setPreferredSize(new Dimension(700, 400));
		return result;
	}

	private SwingOkCancelPanel getOkCancelPanel() {
		if (mOkCancelPanel == null) {
			mOkCancelPanel = new SwingOkCancelPanel();
			mOkCancelPanel.addCancelListener(getActionCancel());
			mOkCancelPanel.addOkListener(getActionOk());
		}
		return mOkCancelPanel;
	}

	protected JPopupMenu createMenuResourceList() {
		return null; 
	}

	protected void performUpdateFilter()
	{
		if (mDisplayedResources != null) {
			// The magnitude of mSortOrder picks the sort column and its sign picks the direction.
			// For example, -2 sorts by column 2 with the flag false.
			mDisplayedResources.sort(Math.abs(mSortOrder), mSortOrder > 0, UI.getInstance().getLocale());
			mListTableModels.setResourceList(mDisplayedResources);
			mListTableModels.fireListChanged();
		}
	}

	protected Action getActionCancel()
	{
		if(mActionCancel == null)
			mActionCancel = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Clearing the result makes execute return null after a cancel.
					mResult = null;
					setVisible(false);
				}
			};
		return mActionCancel;
	}

	protected Action getActionOk()
	{
		if(mActionOk == null)
			mActionOk = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The dialog closes only when something is selected, so OK or a double-click
					// with no selection leaves it open.
					mResult = getSelectedResource();
					if (mResult != null) {
						setVisible(false);
					}
				}

			};
		return mActionOk;
	}

	/**
	 * A double-click in the table acts like OK.
	 */
	protected Action getTableDoubleClickAction() {
		return getActionOk();
	}

	private JPanel getPreviewPanel() {
		if (previewPanel == null) {
			previewPanel = new JPanel();
			previewPanel.setLayout(new BorderLayout());
			previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), mLocalizator.getString("PictureDialogPREVIEW_CAPTION")));
			previewPanel.setPreferredSize(new Dimension(300, 400));
		}
		return previewPanel;
	}



	/**
	 * Shows a preview of the selected image, or a placeholder label if it cannot be loaded.
	 */
	private void loadImage() {
		// The panel is cleared on every call, and its size is read before the new content is added
		// so the preview can be made to fit it.
		previewPanel.removeAll();
		Dimension dim = previewPanel.getSize();
		IResourceInfo selected = getSelectedResource();
		DocumentName name = null;
		BitmapImageMetadata image = null;
		// Only when the image metadata loads is a preview built. An invalid name, an IO or
		// provider error, or an unavailable renderer all lead to the no-picture label instead.
		if (selected != null) {
			try {
				name = DocumentName.fromPath(selected.getFullName());
				try {
					image = mResolver.getImageMetadata(mBase, name);
				} catch (IOException e) {
					Debug.message("Error loading preview of '" + name + "'. " + e.getMessage(), 3);
				} catch (ProviderException e) {
					Debug.message("Error loading preview of '" + name + "'" + e.getMessage(), 3);
				}
			} catch (InvalidFolderNameException e) {
				Debug.message("Error loading preview of '" + name + "'. " + e.getMessage(), 3);
			}
		}

		if (image != null) {
			try {
				ImagePreview impr = new ImagePreview(mResolver, dim);
				previewPanel.add(impr);
				previewPanel.validate();
				impr.setResource(mBase, name);
			} catch (ImageRendererNotAvailableException e) {
				Debug.message("Unable to render preview of '" + name + "'. " + e.getMessage(), 3);
				// Resetting image sends a render failure down the same no-picture path as a load
				// failure.
				image = null;
			}
		}

		if (image == null) {
			previewPanel.add(getNoPictureLabel());
			previewPanel.revalidate();
			previewPanel.repaint();
		}
	}

	private JLabel getNoPictureLabel() {
		// A single label is created lazily and reused; removeAll takes it out and the no-picture
		// branch adds it back.
		if (mNoPictureLabel == null) {
			mNoPictureLabel = new JLabel("", SwingConstants.CENTER);
			mNoPictureLabel.setText(mLocalizator.getString("PictureDialogNO_PICTURE_TEXT"));
		}
		return mNoPictureLabel;
	}


}
