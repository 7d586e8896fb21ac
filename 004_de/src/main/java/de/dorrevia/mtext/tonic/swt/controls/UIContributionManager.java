package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.ui.GuideContribution;
import de.dorrevia.mtext.tonic.editor.controller.AbstractUIContributionManager;
import de.dorrevia.mtext.tonic.editor.controller.GuideAreaContributionItem;
import de.dorrevia.mtext.tonic.editor.controller.IPartSelectorGroup;
import de.dorrevia.mtext.tonic.editor.controller.InputAreaContributionInstance;
import de.dorrevia.mtext.tonic.editor.controller.PartSelectorChildInputAreaContributionInstance;
import de.dorrevia.mtext.tonic.editor.controller.RuntimeErrorHandler;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * SWT implementation of the contribution manager. The guide is a single-selection Tree and the
 * input area is nested Group panels. Group handles passed back in as currentGroup are
 * InputAreaGroupPanel instances or null.
 */
public class UIContributionManager extends AbstractUIContributionManager<Object>
{
	private static final int DISTANCE_FROM_LABEL = 5;
	private Tree mGuide;
	private InputAreaGroupPanel mInputArea; 
	/**
	 * Created with the shell as owner, so fonts made through it are released when the shell is
	 * disposed, not by the panels.
	 */
	private final LocalResourceManager mResourceManager;
	/** indicates whether the current input area is empty / has no contributions */
	private boolean mInputAreaEmpty;

	/**
	 * Must run before clearGuide, createGuideEntryUI or finishLayout, which all dereference
	 * mGuide.
	 */
	public Composite createGuideArea(Composite guideParent)
	{
		Group result = new Group(guideParent, SWT.SHADOW_IN);
		result.setLayout(new FillLayout());
		result.setText("Guide");
		mGuide = new Tree(result, SWT.SINGLE);
		
		return result;
	}
	
	public UIContributionManager(Composite shell, RuntimeErrorHandler errorHandler, ActionScriptHandler actionScriptHandler)
	{
		super(null, errorHandler, actionScriptHandler);
		mResourceManager = new LocalResourceManager(JFaceResources.getResources(shell.getDisplay()), shell);
		// Starts empty so finishLayout hides the input area until a field or group is added.
		mInputAreaEmpty = true;
	}
	
	/**
	 * The top-level panel stacks its children vertically with FillLayout, which gives each child
	 * an equal share of the height. Nested groups use FormLayout instead.
	 */
	public Composite createInputArea(Composite inputParent)
	{
		FillLayout layout = new FillLayout(SWT.VERTICAL);
		layout.marginHeight = 5;
		InputAreaGroupPanel result = new InputAreaGroupPanel(mResourceManager, inputParent, "Input", layout, false);
		mInputArea = result;
		return result.getWidget();
	}
	
	@Override
	protected void clearGuide()
	{
		mGuide.removeAll();
	}

	@Override
	protected void clearInputArea()
	{
		super.clearInputArea();
		mInputArea.removeAll();
		// Reset after disposing the children so the next finishLayout hides the area unless new
		// content arrives.
		mInputAreaEmpty = true;
	}
	
	@Override
	protected void finishLayout()
	{
		super.finishLayout();
		Composite inputArea = mInputArea.getWidget();
		inputArea.setVisible(!mInputAreaEmpty);
		// A deep layout (all = true) is needed because new controls sit inside nested groups whose
		// cached sizes are stale.
		inputArea.getParent().layout(true, true);
		mGuide.getParent().layout();		
	}
	
	@Override
	protected Object createGuideEntryUI(GuideAreaContributionItem guide, Object parent, Language language)
	{
		// Lookups by id and by parent id scan only the root items of the tree. An entry whose id
		// matches only a nested item is therefore not found, and a new item is created.
		GuideContribution contribution = guide.getGuideContribution();
		
		if(contribution.getId() != null)
		{
			// check whether contribution with the given id already exists
			int cnt = mGuide.getItemCount();
			for(int i = 0; i < cnt; i++)
			{
				TreeItem next = mGuide.getItem(i);
				if(contribution.getId().equals(next.getData()))
				{
					// already exists
					return next;
				}
			}
		}
		// no contribution with id yet
		TreeItem parentItem = null;
		String parentId = contribution.getParentId();
		// A non-empty parent id that matches no root item leaves parentItem null, so the entry
		// becomes a root item and the passed parent is ignored.
		if(!Utils.isEmpty(parentId))
		{
			int cnt = mGuide.getItemCount();
			for(int i = 0; i < cnt; i++)
			{
				TreeItem next = mGuide.getItem(i);
				if(parentId.equals(next.getData()))
				{
					// parent contribution exists
					parentItem = next;
					break;
				}
			}
		}
		else
		{
			// With no parent id, the caller's parent is used. A null parent yields a root item.
			parentItem = (TreeItem)parent;
		}
		
		TreeItem it;
		if(parentItem == null)
		{
			it = new TreeItem(mGuide, SWT.NONE);
		}
		else
		{
			it = new TreeItem(parentItem, SWT.NONE);
		}
		it.setText(guide.getGuideContributionInstance().getResolvedTitle(language));
		// remember id if available
		it.setData(contribution.getId());
		return it;
	}
	
	@Override
	protected void createInputAreaField(Object currentGroup, String title, Language language,
			InputAreaContributionInstance input, boolean enabled, AbstractFieldAdapter.ValueChangeHandler customHandler)
	{
		// Set before the data type check, so even a field that produces no widget counts as
		// content.
		mInputAreaEmpty = false;
		InputAreaGroupPanel panel = (InputAreaGroupPanel)currentGroup;
		if(panel == null)
		{
			panel = mInputArea;
		}
		DataNode node = input.getDataNode();
		AbstractDataNodeDef definition = node.getDefinition();
		DataType dataType = definition.getDataType();
		if(dataType != null)
		{
			Label label = new Label(panel.getWidget(), SWT.NONE);
			// An explicit title takes precedence over the definition's label.
			label.setText(Utils.isNotEmpty(title) ? title : definition.getInputAreaLabel(language));
			Object widget = null;
			switch(definition.getFieldType())
			{
			case EDITFIELD:
			{
				// TODO: support better handling of different text field type (e.g. String / Integer / Float / MultilinePlainTextEditor)
				TextFieldAdapter tf = new TextFieldAdapter(node, panel.getWidget());
				widget = tf.getControl();
				break;
			}
			case COMBOBOX:
			{
				widget = new Combo(panel.getWidget(), SWT.BORDER | SWT.DROP_DOWN);
				break;
			}
			case CHECKBOX:
			{
				widget = new Button(panel.getWidget(), SWT.CHECK);
				break;
			}
			case DATEFIELD:
			{
				widget = new DateTime(panel.getWidget(), SWT.BORDER | SWT.DROP_DOWN);
				break;
			}
			default:
				break;
			}
			if(widget != null)
			{
				// Row layout: the label sits 6 px from the left, and each row is placed 3 px below
				// the previous control (3 px from the top for the first). The control's right edge
				// sits 5 px inside the panel, and its left edge attaches to the widest label so
				// that all controls line up in one column.
				FormData labelData = new FormData();
				FormData controlData = new FormData();

				labelData.left = new FormAttachment(0, 6);
				if(panel.mLastControl == null)
				{
					labelData.top = new FormAttachment(0, 3);
					controlData.top = new FormAttachment(0, 3);
				}
				else
				{
					labelData.top = new FormAttachment(panel.mLastControl, 3);
					controlData.top = new FormAttachment(panel.mLastControl, 3);
				}
				controlData.right = new FormAttachment(100, -DISTANCE_FROM_LABEL);
				int labelWidth;
				// Measures the label's text width in pixels with its own font. The TextLayout
				// holds native resources, so it is disposed in finally even if measuring fails.
				TextLayout textLayout = new TextLayout(label.getDisplay());
				try
				{
					textLayout.setFont(label.getFont());
					textLayout.setText(label.getText());
					labelWidth = textLayout.getLineBounds(0).width;
				}
				finally
				{
					textLayout.dispose();
				}
				// Strictly greater, so on a tie the earlier label stays the reference.
				if(panel.mWidestLabel == null || labelWidth > panel.mMaxLabelWidth)
				{
					Label prevLabel = panel.mWidestLabel;
					// we have the widest label in the panel -> update control offset
					panel.mWidestLabel = label;
					panel.mMaxLabelWidth = labelWidth;
					if(prevLabel != null)
					{
						// previous widest label present; update controls that referred to that label
						Composite panelWidget = panel.getWidget();
						// Re-attaches earlier controls to the new widest label. Labels themselves
						// are attached to an offset with no control, so they never match. Example:
						// widest labels 40 px, then 70 px. Controls first start at 6+40+5 = 51 px
						// and all move to 6+70+5 = 81 px.
						for(Control control : panelWidget.getChildren())
						{
							if(control.getLayoutData() instanceof FormData)
							{
								FormData fd = (FormData)control.getLayoutData();
								if(fd.left.control == prevLabel)
								{
									// control is connected to previous label -> update
									fd.left = new FormAttachment(label, DISTANCE_FROM_LABEL);
								}
							}
						}
					}
				}
				controlData.left = new FormAttachment(panel.mWidestLabel, DISTANCE_FROM_LABEL);
				label.setLayoutData(labelData);
				((Control)widget).setLayoutData(controlData);
				// The control, not its label, is recorded, so the next row goes below the control.
				panel.mLastControl = (Control)widget;
				((Control)widget).setEnabled(enabled);
			}
		}
	}
	@Override
	protected Object startInputAreaGroup(Object currentGroup, String title, Language language, String id, InputAreaContributionInstance input)
	{
		// An empty group still counts as content.
		mInputAreaEmpty = false;
		Composite parent = mInputArea.getWidget();
		// Nested inside the current group when there is one, otherwise placed directly in the
		// top-level input area.
		if(currentGroup instanceof InputAreaGroupPanel)
		{
			parent = ((InputAreaGroupPanel)currentGroup).getWidget();
		}
		// This constructor uses FormLayout and a bold title, which the field placement above
		// relies on.
		return new InputAreaGroupPanel(mResourceManager, parent, title);
	}
	
	@Override
	protected void displayActionGroupDialog(Language language,
			InputAreaContributionInstance inputAreaGroupInstance, AbstractFieldAdapter.ValueChangeHandler customHandler)
	{
		// not supported - do nothing
	}

	@Override
	protected void resetLastChangedField()
	{
		// not supported - do nothing
	}
	
	@Override
	protected IPartSelectorGroup startInputAreaPartSelectorGroup(Object currentGroup,
			String title, String id, AbstractPartInstance partSelectorInstance)
	{
		// TODO: implement
		return null;
	}

	@Override
	protected void createSelectorChildArea(
			IPartSelectorGroup<Object, ?> currentGroup,
			PartSelector partSelector,
			PartSelectorChildInputAreaContributionInstance child, Language language, boolean enabled)
	{
		// TODO: implement
	}

	@Override
	protected void focusPartSelectorGroup(IPartSelectorGroup<Object, ?> partSelectorGroup)
	{
		// TODO: implement
	}
	
	/**
	 * Represents a group in the input area.
	 */
	private static class InputAreaGroupPanel
	{
		/** the panel */
		private final Group mPanel;
		
		/** contains the control that has been last added to the panel; used for positioning of the next control */
		private Control mLastControl;
	
		/** contains the widest label in the panel; used to calculate offset for controls */
		private Label mWidestLabel;
		
		/** contains the maximum label width (pixels); used to calculate offset for controls */
		private int mMaxLabelWidth;
		
		/**
		 * Create a new input area group panel with a form layout and a bold title inside the given parent.
		 * @param resourceManager A ResourceManager to create fonts. Must not be null.
		 * @param parent The parent panel / composite.
		 * @param title the title of the group
		 */
		public InputAreaGroupPanel(ResourceManager resourceManager, Composite parent, String title)
		{
			this(resourceManager, parent, title, new FormLayout(), true);
		}
		
		/**
		 * Create a new input area group panel inside the given parent.
		 * @param resourceManager A ResourceManager to create fonts. Must not be null.
		 * @param parent The parent panel / composite.
		 * @param title the title of the group
		 * @param layout the layout of the group
		 * @param bold whether the group is displayed with a bold font
		 */
		public InputAreaGroupPanel(ResourceManager resourceManager, Composite parent, String title, Layout layout, boolean bold)
		{
			mPanel = new Group(parent, SWT.SHADOW_IN);
			mPanel.setText(title);
			mPanel.setLayout(layout);
			if(bold)
			{
				Font font = mPanel.getFont();
				FontDescriptor boldFontDescriptor = FontDescriptor.createFrom(font).setStyle(SWT.BOLD);
				// The font comes from the resource manager, so the panel never disposes it itself.
				Font boldFont = resourceManager.createFont(boldFontDescriptor);
				mPanel.setFont(boldFont);
			}
		}
		
		/**
		 * Returns the group widget of this panel.
		 * @see Group
		 */
		public Composite getWidget()
		{
			return mPanel;
		}
		
		/**
		 * Removes all UI entries from the group panel.
		 */
		void removeAll()
		{
			// getChildren returns an array snapshot, so disposing entries while iterating does not
			// skip any.
			Control[] children = mPanel.getChildren();
			for(int i = children.length - 1; i >= 0; i--)
			{
				children[i].dispose();
			}
		}
	}
}
