/*
 * A Swing panel that shows an OptionList as an editable tree: each folder is a branch, and each
 * option is a leaf drawn and edited by a widget chosen by its kind. A Boolean value gets a
 * checkbox, a ColorOption a colour swatch with a chooser button, an EnumerationOption a labelled
 * combo box, and a separator a drawn line; other values use the plain tree label. setOptions wraps
 * the list in a fresh OptionsTreeModel. The renderer and the editor each create one widget of each
 * kind on first use and reuse it for every row. When editing stops, the editor's value goes
 * through the model's valueForPathChanged into ConfigurationOption.setValue. The colour chooser
 * reads the caption set by localize and the configuration set by setDialogConfiguration, and both
 * stay null until those are called.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.ui.ColorOption;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUITree;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.ConfigurationOption;
import de.dorrevia.mtext.util.options.EnumerationOption;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class SwingConfigurationOptionTree extends JPanel implements ConfigurationPanel, DialogResources.ConfigurationDialogStrings, DialogPanel
{
	private static final long serialVersionUID = -1002202910707391210L;
	
	private JLabel labelCaption = null;
	private JTree treeOptions = null;
	private JPanel panelMain = null;
	private JLabel labelOptionListDescription = null;
	/**
	 * The list currently shown. setOptions replaces it, and getOptions returns it unchanged.
	 */
	private OptionList mOptions;
	/**
	 * Title for the colour chooser dialog. It is filled only by localize.
	 */
	private String mSelectColorCaption;
	/**
	 * Passed to every colour chooser dialog the editor opens. It is null until
	 * setDialogConfiguration is called.
	 */
	private DialogConfiguration mDialogConfiguration;

	public SwingConfigurationOptionTree()
	{
		initialize();
	}
	
	/**
	 * Runs once, from the constructor. getPanelMain creates the description label here, so
	 * setOptions can later set its text without a null check.
	 */
	private void initialize()
	{
        labelCaption = new JLabel();
        // Placeholder text that localize replaces.
        labelCaption.setText("-- Values");
        labelCaption.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED));
        setLayout(new BorderLayout());
        setSize(300, 200);
        add(labelCaption, BorderLayout.NORTH);
        add(getPanelMain(), BorderLayout.CENTER);
	}

	/**
	 * Replaces the caption and stores the chooser title. Colour dialogs opened before this call
	 * get a null title.
	 */
	public void localize(final Localizator localizator)
	{
        labelCaption.setText(localizator.getString("ConfigurationDialogVALUES_CAPTION"));
		mSelectColorCaption = localizator.getString("ConfigurationDialogSELECT_COLOR_CAPTION");
	}

	/**
	 * Builds the tree lazily, so both getPanelMain and the colour button listener get the same
	 * instance.
	 */
	private JTree getTreeOptions()
	{
		if (treeOptions == null)
		{
			treeOptions = new OptionsTree();
			treeOptions.setRootVisible(false);
			// Editing is allowed at tree level, but OptionsTree.isPathEditable still limits it to
			// option leaves that are not separators.
			treeOptions.setEditable(true);
			// If editing is interrupted, for example by selecting another row, Swing commits the
			// edit through stopCellEditing instead of discarding it.
			treeOptions.setInvokesStopCellEditing(true);
			// A single click expands or collapses a folder.
			treeOptions.setToggleClickCount(1);
			treeOptions.setCellEditor(new OptionsTreeCellEditor());
			treeOptions.setCellRenderer(new OptionsTreeCellRenderer());
			// A row height of zero makes JTree size each row from its renderer's preferred size,
			// so taller rows such as colour panels with a default checkbox fit.
			treeOptions.setRowHeight(0);
			treeOptions.setBorder(new EmptyBorder(3, 0, 0, 0));
			treeOptions.setBackground(getBackground());
			treeOptions.addComponentListener(new ComponentAdapter()
			{
				// Colour panels fix their preferred width from the tree width when they are
				// created. On resize, the editor drops its cached panels and the renderer is
				// replaced, so both rebuild at the new width.
				public void componentResized(final ComponentEvent e)
				{
					((OptionsTreeCellEditor)treeOptions.getCellEditor()).resized();
					treeOptions.setCellRenderer(new OptionsTreeCellRenderer());
				}
			});
		}
		return treeOptions;
	}

	/**
	 * Sets the description text and installs a new model, so the tree shows the new list's folders
	 * and options from its root. Passing null fails at getDescription.
	 */
	public void setOptions(final OptionList viewOptions)
	{
		mOptions = viewOptions;
		labelOptionListDescription.setText(viewOptions.getDescription());
		getTreeOptions().setModel(getTreeOptionsModel(viewOptions));
	}

	public OptionList getOptions()
	{
		return mOptions;
	}

	private TreeModel getTreeOptionsModel(final OptionList viewOptions)
	{
		OptionsTreeModel treeModel = new OptionsTreeModel(viewOptions);
		return treeModel;
	}
	
	/**
	 * A tree that allows editing only on ConfigurationOption leaves, and refuses null paths,
	 * separators and folder nodes.
	 */
	private static class OptionsTree extends SwingUITree
	{
		private static final long serialVersionUID = -5667384079080100490L;

		public boolean isPathEditable(final TreePath path)
		{
			if (path == null)
			{
				return false;
			}
			if (!isEditable())
			{
				return false;
			}

			Object last = path.getLastPathComponent();
			// Separators are ConfigurationOptions too, so they must be excluded before the general
			// test below.
			if (last instanceof ConfigurationOptions.SeparatorOption)
			{
				return false;
			}
			return last instanceof ConfigurationOption;
		}
		
	}	// classOptionsTree
	
	
	/**
	 * A label on the left and a combo box filling the rest. The renderer shows it with only the
	 * current value, and the editor shows it with all possible values.
	 */
	private static class ComboPanel extends JPanel
	{
		private final JLabel mLabel;
		private final JComboBox mCombobox;

		public ComboPanel()
		{
			super();
			setLayout(new BorderLayout());
			
			mLabel = new JLabel();
			mLabel.setBorder(new EmptyBorder(0, 4, 0, 15));
			mLabel.setVerticalAlignment(SwingUtilities.TOP);
			add(mLabel, BorderLayout.WEST);
			
			mCombobox = new JComboBox();
			// The prototype sets the combo's preferred width from this text, not from the items. A
			// row's width therefore stays fixed whatever the longest value is.
			mCombobox.setPrototypeDisplayValue("Reasonable Text Length Is Longer");
			add(mCombobox, BorderLayout.CENTER);
		}

		public void removeAllItems()
		{
			mCombobox.removeAllItems();
		}
		
		public void addItem(final Object optionValue)
		{
			mCombobox.addItem(optionValue);
		}
		
		public void setSelectedIndex(int i)
		{
			mCombobox.setSelectedIndex(i);
		}
		
		public int getSelectedIndex()
		{
			return mCombobox.getSelectedIndex();
		}
		
		public Object getItemAt(int idx)
		{
			return mCombobox.getItemAt(idx);
		}

		public void setText(final String value)
		{
			mLabel.setText(value);
		}
		
	}	// classComboPanel
	
	
	/**
	 * A label, a colour swatch holding a "..." button, and an optional "use default" checkbox. A
	 * null colour means the default is used.
	 */
	static class ColorPanel extends JPanel
	{
		private static final long serialVersionUID = -5269020120514056185L;
		
		private final JLabel mLabel;
		private final JPanel mColor;
		final JButton mButton;
		final JCheckBox mUseDefaultButton;

		/**
		 * useDefault adds the checkbox and a second line of height. treeWidth sets the preferred
		 * width.
		 */
		ColorPanel(boolean useDefault, int treeWidth)
		{
			super();
			setLayout(new BorderLayout());
			
			mLabel = new JLabel();
			mLabel.setBorder(new EmptyBorder(0, 4, 0, 15));
			mLabel.setVerticalAlignment(SwingUtilities.TOP);

			JPanel colorParent = new JPanel();
			// The line height is at least 24 pixels even for small fonts.
			int lineHeight = Math.max(24, SwingUtil.getLineHeight(mLabel.getFont()));
			colorParent.setPreferredSize(new Dimension(80, lineHeight));
			colorParent.setBorder(new EtchedBorder());

			add(mLabel, BorderLayout.WEST);
			
			JPanel buttonParent = new JPanel();
			buttonParent.setLayout(new BorderLayout());
			buttonParent.add(colorParent, BorderLayout.EAST);
			
			colorParent.setLayout(new BorderLayout());
			mColor = new JPanel();
			mColor.setLayout(new BorderLayout());
			colorParent.add(mColor, BorderLayout.CENTER);
			
			mButton = new JButton();
			mButton.setVisible(false);
			mButton.setText("...");
			mColor.add(mButton, BorderLayout.EAST);
			mLabel.setLabelFor(mButton);
			
			if (useDefault)
			{
				mUseDefaultButton = new JCheckBox();
				buttonParent.add(mUseDefaultButton, BorderLayout.SOUTH);
				// While "use default" is ticked, the chooser button is disabled, so no explicit
				// colour can be picked.
				mUseDefaultButton.addChangeListener(new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e)
					{
						mButton.setEnabled(!mUseDefaultButton.isSelected());
					}
				});
			}
			else
			{
				mUseDefaultButton = null;
			}
			
			add(buttonParent, BorderLayout.EAST);

			// With lineHeight 24, a panel is 26 high, or 50 with the default checkbox. Width: a
			// tree of 400 gives 350, and any tree of 300 or less gives 250.
			int height = lineHeight + 2;
			if (useDefault)
			{
				height += lineHeight;
			}
			setPreferredSize(new Dimension(treeWidth > 300 ? treeWidth - 50 : 250, height));
			setBorder(new EmptyBorder(3, 0, 0, 0));
		}

		/**
		 * A null colour shows a gray swatch and ticks "use default" when that checkbox exists.
		 * useDefaultLabel is ignored by panels without the checkbox.
		 */
		void set(final Color color, final String label, final String useDefaultLabel, final boolean buttonVisible)
		{
			SwingLocalizator.setLabelTitle(label, mLabel);
			mColor.setBackground((color == null) ? Color.GRAY : color);
			mButton.setVisible(buttonVisible);
			mButton.setBackground(color);
			if (mUseDefaultButton != null)
			{
				mUseDefaultButton.setSelected(color == null);
				mUseDefaultButton.setText(useDefaultLabel);
			}
		}
		
		/**
		 * Returns null when "use default" is ticked, otherwise the swatch colour. With no
		 * checkbox, a null colour given to set comes back as gray.
		 */
		Color getColor()
		{
			if (mUseDefaultButton != null && mUseDefaultButton.isSelected())
			{
				return null;
			}
			return mColor.getBackground();
		}
		
		void addButtonActionListener(final ActionListener l)
		{
			mButton.addActionListener(l);
		}

		/**
		 * Swing can call setFont from the JPanel constructor before the child fields are assigned,
		 * so each child is checked for null before use.
		 */
		public void setFont(Font font)
		{
			super.setFont(font);
			if (mLabel != null)
			{
				mLabel.setFont(font);
			}
			if (mButton != null)
			{
				mButton.setFont(font);
			}
			if (mUseDefaultButton != null)
			{
				mUseDefaultButton.setFont(font);
			}
		}
		
	}	// classColorPanel


	/**
	 * A row of fixed preferred size that paints an etched horizontal rule. It is an inner class
	 * because it reads the outer panel's width.
	 */
	private class SeparatorLabel extends JPanel
	{
		private static final long serialVersionUID = -7930653162183085766L;

		SeparatorLabel()
		{
			super();
			Dimension dim = new Dimension(2000, 15);
			setSize(dim);
			setPreferredSize(dim);
		}

		/**
		 * Draws a horizontal separator line
		 * @param g graphics
		 */
		protected void paintComponent(final Graphics g)
		{
			super.paintComponent(g);

			Dimension size = getSize();

			g.setColor(SystemColor.controlShadow);
			int l = 5;
			// For the height of 15 set above, h2 is 7. A shadow line is drawn at y 7 and a
			// highlight at y 8, from x 5 to the outer width minus 10. An outer width of 300 gives
			// an end at 290.
			int h2 = size.height / 2;
			int w = SwingConfigurationOptionTree.this.getWidth();
			g.drawLine(l, h2, w - 2 * l, h2);
			h2++;
			g.setColor(SystemColor.controlHighlight);
			g.drawLine(l, h2, w - 2 * l, h2);
		}
	}
	
	/**
	 * Chooses a widget from the option's value and class. Each widget kind is built once per
	 * renderer instance and refilled for every row it paints.
	 */
	private class OptionsTreeCellRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = -5968978159027285850L;
		private JCheckBox mCheckbox;
		private ComboPanel mCombobox;
		private ColorPanel mColorPanel;
		private ColorPanel mColorWithDefaultPanel;
		private SeparatorLabel mSeparator;

		private JCheckBox getCheckBox(final JTree tree)
		{
			if (mCheckbox == null)
			{
				mCheckbox = new JCheckBox();
				mCheckbox.setBackground(tree.getBackground());
				mCheckbox.setFont(tree.getFont());
			}
			return mCheckbox;
		}
		
		private ComboPanel getComboBox(final JTree tree)
		{
			if (mCombobox == null)
			{
				mCombobox = new ComboPanel();
				mCombobox.setBackground(tree.getBackground());
				mCombobox.setFont(tree.getFont());
			}
			return mCombobox;
		}
		
		private ColorPanel getColorPanel(final JTree tree)
		{
			if (mColorPanel == null)
			{
				// The width is taken from the tree at first use, which is why a resize replaces
				// the whole renderer.
				mColorPanel = new ColorPanel(false, tree.getWidth());
				mColorPanel.setBackground(tree.getBackground());
				mColorPanel.setFont(tree.getFont());
			}
			return mColorPanel;
		}

		private ColorPanel getColorWithDefaultPanel(final JTree tree)
		{
			if (mColorWithDefaultPanel == null)
			{
				mColorWithDefaultPanel = new ColorPanel(true, tree.getWidth());
				mColorWithDefaultPanel.setBackground(tree.getBackground());
				mColorWithDefaultPanel.setFont(tree.getFont());
			}
			return mColorWithDefaultPanel;
		}
		
		private JComponent getSeparator()
		{
			if (mSeparator == null)
			{
				mSeparator = new SeparatorLabel();
			}
			return mSeparator;
		}
		
		/**
		 * Nodes that are not ConfigurationOptions, such as folders, get the default label
		 * rendering.
		 */
		public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded,
				final boolean leaf, final int row, final boolean focused)
		{
			if (!(value instanceof ConfigurationOption))
			{
				return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);
			}

			ConfigurationOption option = (ConfigurationOption)value;
			Object optionValue = option.getValueAsObject();

			// The value type is tested before the option class, so any option holding a Boolean is
			// drawn as a checkbox.
			if (optionValue instanceof Boolean)
			{
				JCheckBox checkbox = getCheckBox(tree);
				SwingLocalizator.setButtonTitle(option.getLocalizedDescription(), checkbox);
				checkbox.setSelected(((Boolean)optionValue).booleanValue());
				return checkbox;
			}

			if (value instanceof ColorOption)
			{
				ColorPanel colorPanel;
				boolean allowDefault = false;
				allowDefault = ((ColorOption)value).isAllowDefault();
				colorPanel = allowDefault ? getColorWithDefaultPanel(tree) : getColorPanel(tree);
				Color color = (optionValue == null) ? null : SwingDeviceUtil.colorToAwtColor((de.dorrevia.mtext.editor.device.Color)optionValue);
				String defaultLabel = getColorOptionUseDefaultLabel(option, allowDefault);
				colorPanel.set(color, option.getLocalizedDescription(), defaultLabel, true);
				return colorPanel;
			}

			// The combo gets only one item, the localized text of the matching possible value. It
			// is selected so the row shows just the current choice.
			if (value instanceof EnumerationOption)
			{
				ComboPanel combo = getComboBox(tree);
				combo.setText(option.getLocalizedDescription());
				combo.removeAllItems();
				if (optionValue != null)
				{
					// Values are compared as strings against getPossibleValues, so a non-string
					// value matches by its toString text.
					optionValue = optionValue.toString();
				}
				String[] items = ((EnumerationOption)value).getPossibleValues();
				String[] localizedItems = ((EnumerationOption)value).getPossibleValuesLocalized();
				boolean found = false;
				for (int i = 0; i < items.length; i++)
				{
					if (items[i].equals(optionValue))
					{
						combo.addItem(localizedItems[i]);
						found = true;
						break;
					}
				}
				// With no match, the raw value is shown, or an empty string for null.
				if (!found)
				{
					combo.addItem(optionValue == null ? "" : optionValue);
				}
				combo.setSelectedIndex(0);
				return combo;
			}

			if (value instanceof ConfigurationOptions.SeparatorOption)
			{
				return getSeparator();
			}

			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);
		}

	}	// classOptionsTreeCellRenderer
	
	/**
	 * Gives the live widget for one edited row. It keeps that widget in mCurrentEditor so
	 * getCellEditorValue can read the result when the tree stops editing.
	 */
	private class OptionsTreeCellEditor implements TreeCellEditor
	{
		private JLabel mLabel;
		private JCheckBox mCheckBox;
		private ComboPanel mComboBox;
		private ColorPanel mColorPanel;
		private ColorPanel mColorWithDefaultPanel;
		
		/**
		 * The widget from the latest getTreeCellEditorComponent call. getCellEditorValue picks its
		 * result by this widget's type.
		 */
		private Component mCurrentEditor;
		private SeparatorLabel mSeparator;

		/**
		 * Dropping the colour panels makes the next edit build them again at the current tree
		 * width. The checkbox, combo and separator have no width to refresh, so they are kept.
		 */
		void resized()
		{
			mColorPanel = null;
			mColorWithDefaultPanel = null;
		}

		private JCheckBox getCheckBox(final JTree tree)
		{
			if (mCheckBox == null)
			{
				mCheckBox = new JCheckBox();
				mCheckBox.setBackground(tree.getBackground());
				mCheckBox.setFont(tree.getFont());
			}
			return mCheckBox;
		}
		
		private ComboPanel getComboBox(final JTree tree)
		{
			if (mComboBox == null)
			{
				mComboBox = new ComboPanel();
				mComboBox.setBackground(tree.getBackground());
				mComboBox.setFont(tree.getFont());
			}
			return mComboBox;
		}
		
		private ColorPanel getColorPanel(final JTree tree)
		{
			if (mColorPanel == null)
			{
				mColorPanel = new ColorPanel(false, tree.getWidth());
				mColorPanel.setBackground(tree.getBackground());
				mColorPanel.setFont(tree.getFont());
				// Only editor panels get a button listener; the renderer's panels are for display
				// only.
				mColorPanel.addButtonActionListener(createButtonListener(mColorPanel));
			}
			return mColorPanel;
		}
		
		private ColorPanel getColorWithDefaultPanel(final JTree tree)
		{
			if (mColorWithDefaultPanel == null)
			{
				mColorWithDefaultPanel = new ColorPanel(true, tree.getWidth());
				mColorWithDefaultPanel.setBackground(tree.getBackground());
				mColorWithDefaultPanel.setFont(tree.getFont());
				mColorWithDefaultPanel.addButtonActionListener(createButtonListener(mColorWithDefaultPanel));
			}
			return mColorWithDefaultPanel;
		}
		
		private JComponent getSeparator()
		{
			if (mSeparator == null)
			{
				mSeparator = new SeparatorLabel();
			}
			return mSeparator;
		}
		
		/**
		 * Opens the chooser starting from the panel's colour, or gray when it is on default. A
		 * returned colour is written straight to the option at the tree's selection path, and the
		 * panel is refreshed. This assumes the edited row is the selected one and is a
		 * ColorOption.
		 */
		ActionListener createButtonListener(final ColorPanel panel)
		{
			return new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					Color color = panel.getColor();
					if (color == null)
					{
						color = Color.GRAY;
					}
					SwingColorChooserDialog colorDialog = new SwingColorChooserDialog(mSelectColorCaption, color, SwingConfigurationOptionTree.this, mDialogConfiguration);
					colorDialog.show();
					color = colorDialog.getAwtColor();
					// If the dialog yields no colour, the option and panel are left as they were.
					if (color != null)
					{
						TreeSelectionModel selectionModel = getTreeOptions().getSelectionModel();
						TreePath selectionPath = selectionModel.getSelectionPath();
						ConfigurationOption colorOption = (ConfigurationOption)selectionPath.getLastPathComponent();
						colorOption.setValue(color);
						panel.set(color,
								colorOption.getLocalizedDescription(),
								getColorOptionUseDefaultLabel(colorOption, ((ColorOption)colorOption).isAllowDefault()),
								true);
					}
				}
			};
		}
		
		public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded,
				final boolean leaf, final int row)
		{
			// Reset first, so a widget from an earlier edit is never returned for a node that
			// matches none of the cases below.
			mCurrentEditor = null;
			if (value instanceof ConfigurationOption)
			{
				ConfigurationOption option = (ConfigurationOption)value;
				Object optionValue = option.getValueAsObject();
				
				if (optionValue instanceof Boolean)
				{
					JCheckBox checkbox = getCheckBox(tree);
					checkbox.setSelected(((Boolean)optionValue).booleanValue());
					SwingLocalizator.setButtonTitle(option.getLocalizedDescription(), checkbox);
					mCurrentEditor = checkbox;
				}
				else if (value instanceof ColorOption)
				{
					ColorPanel panel;
					boolean allowDefault = false;
					allowDefault = ((ColorOption)value).isAllowDefault();
					panel = allowDefault ? getColorWithDefaultPanel(tree) : getColorPanel(tree);
					Color color = (optionValue == null) ? null : SwingDeviceUtil.colorToAwtColor((de.dorrevia.mtext.editor.device.Color)optionValue);
					panel.set(color, option.getLocalizedDescription(),
							getColorOptionUseDefaultLabel((ColorOption)value, allowDefault), true);
					mCurrentEditor = panel;
				}
				else if (value instanceof EnumerationOption)
				{
					// Unlike the renderer, the editor lists every possible value, each wrapped in
					// a LocalizedValue. The combo shows the localized text while the raw value can
					// be read back.
					ComboPanel combo = getComboBox(tree);
					combo.setText(option.getLocalizedDescription());
					combo.removeAllItems();
					EnumerationOption enumOpt = (EnumerationOption)value;
					String[] items = enumOpt.getPossibleValues();
					String[] localizedItems = enumOpt.getPossibleValuesLocalized();

					if (optionValue != null)
					{
						optionValue = optionValue.toString();
					}
					// If no possible value equals the current value, the index stays -1 and the
					// combo opens with nothing selected.
					int selected = -1;
					for (int i = 0; i < items.length; i++)
					{
						combo.addItem(new LocalizedValue(items[i], localizedItems[i]));
						if (items[i].equals(optionValue))
						{
							selected = i;
						}
					}
					combo.setSelectedIndex(selected);
					mCurrentEditor = combo;
				}
				else if (value instanceof ConfigurationOptions.SeparatorOption)
				{
					mCurrentEditor = getSeparator();
				}
			}
			
			// Folders and unmatched nodes fall back to a shared label showing their toString text.
			// A null value would fail here.
			if (mCurrentEditor == null)
			{
				if (mLabel == null)
				{
					mLabel = new JLabel();
				}
				mLabel.setText(value.toString());
				mCurrentEditor = mLabel;
			}
			return mCurrentEditor;
		}

		/**
		 * Listeners are neither stored nor notified, so the tree learns of results only through
		 * its own stopCellEditing and getCellEditorValue calls.
		 */
		public void addCellEditorListener(final CellEditorListener l)
		{
		}

		public void cancelCellEditing()
		{
		}

		/**
		 * Maps the current widget to the value handed to the model. A checkbox gives a Boolean. A
		 * colour panel gives its colour, or null for default. A combo gives the raw, unlocalized
		 * value, or null when nothing is selected. A label or separator gives null.
		 */
		public Object getCellEditorValue()
		{
			if (mCurrentEditor instanceof JCheckBox)
			{
				JCheckBox checkBox = (JCheckBox)mCurrentEditor;
				return Boolean.valueOf(checkBox.isSelected());
			}
			if (mCurrentEditor instanceof ColorPanel)
			{
				return ((ColorPanel)mCurrentEditor).getColor();
			}
			if (mCurrentEditor instanceof ComboPanel)
			{
				int idx = ((ComboPanel)mCurrentEditor).getSelectedIndex();
				if (idx > -1)
				{
					LocalizedValue value = (LocalizedValue)((ComboPanel)mCurrentEditor).getItemAt(idx);
					return value.getValue();
				}
			}
			return null;
		}

		public boolean isCellEditable(final EventObject anEvent)
		{
			return true;
		}

		public void removeCellEditorListener(final CellEditorListener l)
		{
		}

		public boolean shouldSelectCell(final EventObject anEvent)
		{
			return true;
		}

		/**
		 * Always accepts, so every stop commits the editor's value to the model.
		 */
		public boolean stopCellEditing()
		{
			return true;
		}

	}	// classOptionsTreeCellEditor
	
	/**
	 * Exposes an OptionList hierarchy to JTree. Folders come before options at each level, and
	 * ConfigurationOption nodes are the leaves.
	 */
	private static class OptionsTreeModel implements TreeModel
	{
		private OptionList mRoot;

		OptionsTreeModel(final OptionList root)
		{
			mRoot = root;
		}

		/**
		 * Listeners are ignored, so the model never fires events. The tree picks up changed values
		 * only when it repaints.
		 */
		public void addTreeModelListener(TreeModelListener l)
		{
		}

		/**
		 * Indices below the folder count select folders, and the rest select options. With 2
		 * folders and 3 options, index 1 is folder 1 and index 3 is option 1.
		 */
		public Object getChild(Object parent, int index)
		{
			OptionList l = (OptionList)parent;
			if (index < l.getFolderCount())
			{
				return l.getFolder(index);
			}
			return l.getOption(index - l.getFolderCount());
		}

		/**
		 * Options and any other non-list node have no children.
		 */
		public int getChildCount(Object parent)
		{
			if (parent instanceof ConfigurationOption)
			{
				return 0;
			}
			if (parent instanceof OptionList)
			{
				OptionList l = (OptionList)parent;
				return l.getFolderCount() + l.getOptionCount();
			}
			return 0;
		}

		/**
		 * Relies on OptionList.indexOf using the same folder-then-option numbering as getChild.
		 */
		public int getIndexOfChild(final Object parent, final Object child)
		{
			OptionList l = (OptionList)parent;
			return l.indexOf(child);
		}

		public Object getRoot()
		{
			return mRoot;
		}

		public boolean isLeaf(final Object node)
		{
			return node instanceof ConfigurationOption;
		}

		public void removeTreeModelListener(final TreeModelListener l)
		{
		}

		/**
		 * Receives the editor's value when editing stops and stores it on the option. Non-option
		 * nodes are ignored.
		 */
		public void valueForPathChanged(final TreePath path, final Object newValue)
		{
			Object changedComponent = path.getLastPathComponent();
			if (changedComponent instanceof ConfigurationOption)
			{
				ConfigurationOption option = (ConfigurationOption)changedComponent;
				option.setValue(newValue);
			}
		}

	}	// classOptionsTreeModel

	/**
	 * Commits any edit in progress before the panel closes. It always allows closing.
	 */
	public boolean closePanel()
	{
		treeOptions.stopEditing();
		return true;
	}
	
	private JPanel getPanelMain()
	{
		if (panelMain == null)
		{
			labelOptionListDescription = new JLabel();
			labelOptionListDescription.setText("-- List name");
			labelOptionListDescription.setBorder(BorderFactory.createEmptyBorder(4, 3, 10, 0));
			Font labelFont = labelOptionListDescription.getFont();
			// The description label uses the default label font enlarged by 3 points.
			labelOptionListDescription.setFont(labelFont.deriveFont(labelFont.getSize() + 3f));
			
			panelMain = new JPanel();
			panelMain.setLayout(new BorderLayout());
			panelMain.add(getTreeOptions(), BorderLayout.CENTER);
			panelMain.add(labelOptionListDescription, BorderLayout.NORTH);
		}
		return panelMain;
	}

	public void setDialogConfiguration(final DialogConfiguration configuration)
	{
		mDialogConfiguration = configuration;
	}

	/**
	 * Returns null when there is no default checkbox. Otherwise it looks up a per-option key built
	 * from the option name: an option named Background gives
	 * "ConfigurationDialogBackgroundUseDefaultLabel".
	 */
	private String getColorOptionUseDefaultLabel(final ConfigurationOption option, final boolean allowDefault)
	{
		if (!allowDefault)
		{
			return null;
		}
		Localizator localizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
		return localizator.getString("ConfigurationDialog"+option.getName()+"UseDefaultLabel");
	}

	/**
	 * Combo item pairing a raw enumeration value with its display text. toString returns the
	 * localized text, which is what JComboBox displays.
	 */
	private static class LocalizedValue
	{
		private final String mValue;
		private final String mLocalized;

		public LocalizedValue(final String value, final String localized)
		{
			mValue = value;
			mLocalized = localized;
		}

		public String getValue()
		{
			return mValue;
		}

		public String getLocalized()
		{
			return mLocalized;
		}

		public String toString()
		{
			return getLocalized();
		}
	}	// class LocalizedValue

}	// class SwingConfigurationOptionTree
