/*
 * A JSpinner that sizes itself around its text field, right-aligns its text, selects all of it on
 * focus, commits a valid edit on Enter or Escape and then passes the key to its parent. It also
 * keeps an indeterminate flag through a shared delegate. The text-field setup runs in each
 * constructor and again in setModel, because a new model brings a new editor and with it a new
 * text field. Committing or setting a value clears the indeterminate flag, and the delegate shows
 * that flag as italic text.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogConfiguration;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

public class EnhancedJSpinner extends JSpinner implements KeyListener, IndeterminateField {
	private static final long serialVersionUID = -830870037291810223L;

	/**
	 * Holds the indeterminate flag and its listeners; every IndeterminateField method below
	 * forwards here, and a change of the flag restyles this spinner's font and the fonts of all
	 * nested components.
	 */
	private final IndeterminateFieldDelegate mIndeterminate = new IndeterminateFieldDelegate(this);

	/**
	 * Uses a fixed 80 by 20 size.
	 */
	public EnhancedJSpinner() {
		this(new Dimension(80, 20));
	}

	public EnhancedJSpinner(Dimension preferredSize) {
		// The implicit super() installs a number model, so createEditor returns a NumberEditor and
		// the cast to JSpinner.DefaultEditor holds.
		JFormattedTextField ftf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		ftf.addKeyListener(this);
		setFont(UIManager.getFont("TextField.font"));
		setPreferredSize(preferredSize);
		// Minimum and maximum are pinned to the same size, but the overridden getPreferredSize
		// treats these stored sizes only as lower bounds and can report more.
		setMinimumSize(preferredSize);
		setMaximumSize(preferredSize);
		ftf.setHorizontalAlignment(SwingConstants.RIGHT);
		// Selects the text at once, inside the focus event. Unlike the model constructor, this
		// listener is attached only to the text field.
		ftf.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				((JSpinner.DefaultEditor) getEditor()).getTextField().selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		});
	}

	/**
	 * Same setup with a fixed 80 by 20 size. The deferred select-all listener goes on the spinner,
	 * its editor and the text field, so focus arriving at any of them selects the text.
	 */
	public EnhancedJSpinner(SpinnerModel model) {
		super(model);
		JFormattedTextField ftf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		ftf.addKeyListener(this);
		setFont(UIManager.getFont("TextField.font"));
		Dimension d = new Dimension(80, 20);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		ftf.setHorizontalAlignment(SwingConstants.RIGHT);
		SelectAllFocusListener selectAllFocusListener = new SelectAllFocusListener();
		addFocusListener(selectAllFocusListener);
		setRequestFocusEnabled(true);
		((JSpinner.DefaultEditor) getEditor()).addFocusListener(selectAllFocusListener);
		((JSpinner.DefaultEditor) getEditor()).setRequestFocusEnabled(true);
		ftf.addFocusListener(selectAllFocusListener);
		ftf.setRequestFocusEnabled(true);
	}

	/** Reapplies the editor settings after the model (and with it
	 * possibly the editor) has been replaced.
	 */
	@Override
	public void setModel(SpinnerModel model) {
		super.setModel(model);
		// Looked up again because the editor may have been replaced along with the model.
		JFormattedTextField ftf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		ftf.addKeyListener(this);
		setFont(UIManager.getFont("TextField.font"));
		// apply the configuration of the enclosing dialog, if any
		Container parent = getParent();
		// Walks up the containment chain and stops at the first SwingUIDialog; a spinner not yet
		// inside one gets no dialog configuration here.
		while (parent != null) {
			if (parent instanceof SwingUIDialog) {
				DialogConfiguration cfg = ((SwingUIDialog) parent).getUIConfiguration();
				SwingUIDialog.configure(this, cfg);
				break;
			}
			parent = parent.getParent();
		}
		// These sizes are set after the dialog configuration has run, so they are the last values
		// applied.
		Dimension d = new Dimension(80, 20);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		ftf.setHorizontalAlignment(SwingConstants.RIGHT);
		SelectAllFocusListener selectAllFocusListener = new SelectAllFocusListener();
		addFocusListener(selectAllFocusListener);
		setRequestFocusEnabled(true);
		((JSpinner.DefaultEditor) getEditor()).addFocusListener(selectAllFocusListener);
		((JSpinner.DefaultEditor) getEditor()).setRequestFocusEnabled(true);
		ftf.addFocusListener(selectAllFocusListener);
		ftf.setRequestFocusEnabled(true);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// On Escape or Enter with a valid edit, the edit is committed, a ParseException is ignored
		// and the same event is redispatched to the parent container, so surrounding key handling
		// still sees it. With an invalid edit, nothing is committed and the key is not forwarded.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
			JFormattedTextField ftf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
			if (ftf.isEditValid()) {
				try {
					commitEdit();
				} catch (ParseException ex) {
				}
				Container con = getParent();
				con.dispatchEvent(e);
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Larger of height and d.height, or height alone when d is null; for example d.height 18 and
	 * height 20 give 20.
	 */
	private int maxHeight(Dimension d, int height) {
		if (d == null) {
			return height;
		}
		return height > d.height ? height : d.height;
	}

	/**
	 * Width counterpart of maxHeight.
	 */
	private int maxWidth(Dimension d, int width) {
		if (d == null) {
			return width;
		}
		return width > d.width ? width : d.width;
	}

	@Override
	public Dimension getPreferredSize() {
		// Takes the larger of the spinner's own minimum and preferred sizes and of the text
		// field's, with 3 pixels added to the text field height. Example: spinner sizes 80x20 and
		// field sizes 60x19 give max(80,60)=80 by max(20,19+3)=22.
		Dimension d1 = super.getMinimumSize();
		int w1 = maxWidth(d1, 0);
		int h1 = maxHeight(d1, 0);
		d1 = super.getPreferredSize();
		w1 = maxWidth(d1, w1);
		h1 = maxHeight(d1, h1);
		JFormattedTextField ftf = ((JSpinner.DefaultEditor) getEditor()).getTextField();
		Dimension d2 = ftf.getMinimumSize();
		int w2 = maxWidth(d2, 0);
		int h2 = maxHeight(d2, 0);
		d2 = ftf.getPreferredSize();
		w2 = maxWidth(d2, w2);
		h2 = maxHeight(d2, h2);
		return new Dimension(Math.max(w1, w2), Math.max(h1, h2 + 3));
	}

	@Override
	public Dimension getMinimumSize() {
		// Minimum equals preferred, so layouts cannot shrink the spinner below the computed size.
		// getPreferredSize calls super.getMinimumSize, so this does not recurse.
		return getPreferredSize();
	}

	/**
	 * invokeLater defers the select-all until the events already queued, including the rest of the
	 * focus change, have been handled.
	 */
	private class SelectAllFocusListener implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					((JSpinner.DefaultEditor) getEditor()).getTextField().selectAll();
				}
			});
		}

		@Override
		public void focusLost(FocusEvent e) {
		}
	}

	@Override
	public void commitEdit() throws ParseException {
		// If super throws, the flag is left as it was; only a successful commit clears it.
		super.commitEdit();
		setIndeterminate(false);
	}

	@Override
	public void setValue(Object value) {
		// The flag is cleared even when the new value equals the old one.
		super.setValue(value);
		setIndeterminate(false);
	}

	@Override
	public boolean isIndeterminate() {
		return mIndeterminate.isIndeterminate();
	}

	@Override
	public void setIndeterminate(boolean value) {
		mIndeterminate.setIndeterminate(value);
	}

	@Override
	public void addIndeterminateFieldListener(IndeterminateFieldListener listener) {
		mIndeterminate.addIndeterminateFieldListener(listener);
	}

	@Override
	public void removeInderminateFieldListener(IndeterminateFieldListener listener) {
		mIndeterminate.removeInderminateFieldListener(listener);
	}

	@Override
	/**
	 * Creates an editor for the spinner based on the spinners model.
	 * <p>
	 * This method can be overridden to provide a custom editor. If the
	 * <code>SpinnerModel</code> is unknown then a simple text editor is used.
	 * A spinner editor is also responsible for updating it's text field value
	 * as the spinner values changes, the default editor uses a property change
	 * listener to keep the text field up to date.
	 * 
	 * @param model
	 *            used to create the editor
	 * @return a component that allows users to edit the spinner
	 * @see JSpinner#createEditor
	 * @see #getModel
	 * @see #setEditor
	 * @see SpinnerModel
	 * @see SpinnerListModel
	 * @see SpinnerNumberModel
	 * @see SpinnerDateModel
	 */
	protected JComponent createEditor(SpinnerModel model) {
		// Known models get the standard Swing editors; any other model gets the inner
		// DefaultEditor, whose replacement text field also clears the indeterminate flag on
		// commit.
		if (model instanceof SpinnerDateModel) {
			return new JSpinner.DateEditor(this);
		} else if (model instanceof SpinnerListModel) {
			return new JSpinner.ListEditor(this);
		} else if (model instanceof SpinnerNumberModel) {
			return new JSpinner.NumberEditor(this);
		} else {
			return new DefaultEditor(this);
		}
	}

	/**
	 * Swaps the text field built by JSpinner.DefaultEditor for one whose commitEdit also clears
	 * the owning spinner's indeterminate flag, and sets up the new field the way the library sets
	 * up its own.
	 */
	private class DefaultEditor extends JSpinner.DefaultEditor implements ChangeListener, PropertyChangeListener,
			LayoutManager {

		public DefaultEditor(JSpinner spinner) {
			super(spinner);
			// The action map is read before the old field is removed, so its actions can be copied
			// onto the new field.
			ActionMap originalActionMap = getTextField().getActionMap();
			remove(getTextField());
			JFormattedTextField ftf = new JFormattedTextField() {
				@Override
				public void commitEdit() throws ParseException {
					super.commitEdit();
					setIndeterminate(false);
				}
			};
			ftf.setName("Spinner.formattedTextField");
			ftf.setValue(spinner.getValue());
			// getTextField() returns the editor's first child, so once the old field is removed
			// and this one is added, the inherited property-change handling works on the new
			// field.
			ftf.addPropertyChangeListener(this);
			// Display-only: for models without a known editor, the value changes only through the
			// spinner itself.
			ftf.setEditable(false);
			ftf.setInheritsPopupMenu(true);
			String toolTipText = spinner.getToolTipText();
			if (toolTipText != null) {
				ftf.setToolTipText(toolTipText);
			}
			add(ftf);
			ActionMap actionMap = ftf.getActionMap();
			if (actionMap != null && originalActionMap != null) {
				// keys() lists only this map's own entries, not its parent's; each one is put into
				// the new map and overwrites any entry of the same name.
				Object[] keys = originalActionMap.keys();
				if (keys != null) {
					for (Object key : keys) {
						actionMap.put(key, originalActionMap.get(key));
					}
				}
			}
		}
	}
}
