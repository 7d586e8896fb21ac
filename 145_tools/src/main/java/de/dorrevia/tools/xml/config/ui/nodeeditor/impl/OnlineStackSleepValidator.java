/*
 * Keeps a sleep-seconds editor and a cron-pattern editor mutually exclusive, so whichever holds a
 * value disables the other. Each setter stores its editor and registers a lazily created listener
 * with that editor's provider; each value or node change reported to it calls manage. manage reads
 * both current values, moves focus off an editor about to be disabled, then sets both enabled
 * states. Both editors must be set before manage runs, since it dereferences both.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;

/**
 * {@link INodeEditorControlManager} to manage the online stack sleep editors, sleepSeconds is excluded with cronPattern.
 */
public class OnlineStackSleepValidator implements INodeEditorControlManager {
	private INodeEditor mOnlineStackSleepSecondsNodeEditor;
	private INodeEditor mOnlineStackCronPatternNodeEditor;
	private IValueChangeListener mSleepValueChangeListener;
	private IValueChangeListener mCronValueChangeListener;
	
	public INodeEditor getOnlineStackSleepSecondsNodeEditor() {
		return this.mOnlineStackSleepSecondsNodeEditor;
	}

	public void setOnlineStackSleepSecondsNodeEditor(INodeEditor onlineStackSleepSecondsNodeEditor) {
		this.mOnlineStackSleepSecondsNodeEditor = onlineStackSleepSecondsNodeEditor;
		// The listener is created once and reused, so setting another editor attaches the same
		// listener object.
		if (this.mSleepValueChangeListener == null) {
			this.mSleepValueChangeListener = new ValueChangeListenerAdapter() {
				@Override
				public void setNode(PropertyChangeEvent event) {
					// Replacing the node is handled like a value change, so the enabled states are
					// recalculated for the new node.
					this.valueChange(event);
				}
				@Override
				public void valueChange(PropertyChangeEvent event) {
					OnlineStackSleepValidator.this.manage();
				}
			};
		}
		this.mOnlineStackSleepSecondsNodeEditor.getNodeEditorValueProvider().addValueChangeListener(this.mSleepValueChangeListener);
	}

	public INodeEditor getOnlineStackCronPatternNodeEditor() {
		return this.mOnlineStackCronPatternNodeEditor;
	}

	public void setOnlineStackCronPatternNodeEditor(INodeEditor onlineStackCronPatternNodeEditor) {
		this.mOnlineStackCronPatternNodeEditor = onlineStackCronPatternNodeEditor;
		if (this.mCronValueChangeListener == null) {
			this.mCronValueChangeListener = new ValueChangeListenerAdapter() {
				@Override
				public void setNode(PropertyChangeEvent event) {
					this.valueChange(event);
				}
				@Override
				public void valueChange(PropertyChangeEvent event) {
					OnlineStackSleepValidator.this.manage();
				}
			};
		}
		this.mOnlineStackCronPatternNodeEditor.getValueProvider().addValueChangeListener(this.mCronValueChangeListener);
	}

	@Override
	public void manage() {
		INodeEditor onlineStackCronPatternNodeEditor = this.mOnlineStackCronPatternNodeEditor;
		INodeEditor onlineStackSleepSecondsNodeEditor = this.mOnlineStackSleepSecondsNodeEditor;
		INodeValueProvider cronValueProvider = onlineStackCronPatternNodeEditor.getValueProvider();
		INodeValueProvider sleepValueProvider = onlineStackSleepSecondsNodeEditor.getValueProvider();
		
		boolean cronFocused = this.mOnlineStackCronPatternNodeEditor.isFocusControl();
		boolean sleepFocused = this.mOnlineStackSleepSecondsNodeEditor.isFocusControl();
		String cronValue = cronValueProvider.getValue();
		String sleepValue = sleepValueProvider.getValue();
		Integer sleepValueInt;
		try {
			// Blank or unparsable sleep text becomes null here; the filled test below then falls
			// back to the raw string.
			if (StringUtilities.isEmptyWithIgnoreWhiteSpace(sleepValue) == true) {
				sleepValueInt = null;
			} else {
				sleepValueInt = Integer.valueOf(sleepValue);
			}
		} catch (NumberFormatException e) {
			sleepValueInt = null;
		}
		boolean cronValueFilled = StringUtilities.isEmptyWithIgnoreWhiteSpace(cronValue) == false;
		// Non-zero numbers count as filled, as does non-blank text that is not "0" and cannot be
		// parsed. For example, "5" and "abc" are filled, while "0" and blank text are not.
		boolean sleepValueFilled = sleepValueInt != null ? sleepValueInt.intValue() != 0 : (StringUtilities.isEmptyWithIgnoreWhiteSpace(sleepValue) == false && "0".equals(sleepValue) == false);

		// Each editor is enabled only while the other is empty: when both are filled both become
		// disabled, and when both are empty both stay enabled.
		boolean cronEnabled = !sleepValueFilled;
		boolean sleepEnabled = !cronValueFilled;
		
		// move the focus away from an editor that is about to be disabled
		if (sleepFocused && !sleepEnabled) {
			mOnlineStackCronPatternNodeEditor.setFocus();
		} else if (cronFocused && !cronEnabled) {
			mOnlineStackSleepSecondsNodeEditor.setFocus();
		}
		onlineStackSleepSecondsNodeEditor.setEnabled(sleepEnabled);
		onlineStackCronPatternNodeEditor.setEnabled(cronEnabled);
	}
}
