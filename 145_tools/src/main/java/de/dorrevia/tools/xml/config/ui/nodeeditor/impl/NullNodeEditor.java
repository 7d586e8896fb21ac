package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Special {@link INodeEditor} implementation where all methods do nothing (are empty). This 
 * implementation is used if a node is only containing child nodes (no editable value) and 
 * therefore no gui elements should be created.
 */
public class NullNodeEditor implements INodeEditor {
	/**
	 * the settings this node editor is connected to 
	 */
	private INodeEditorSettings mSettings;
	/**
	 * the value provider for this node editor
	 */
	private INodeValueProvider mValueProvider;

	/**
	 * Settings and value provider are only stored so they can be read back. This editor never
	 * creates controls.
	 */
	@Override
	public INodeEditorSettings getSettings() {
		return this.mSettings;
	}

	@Override
	public void setSettings(INodeEditorSettings aSettings) {
		this.mSettings = aSettings;
	}

	/**
	 * Creates no controls, so nothing is added to the parent and horizontalSpan is ignored.
	 */
	@Override
	public void createContent(Composite parent, FormToolkit toolkit, int horizontalSpan) {
	}

	@Override
	public INodeValueProvider getValueProvider() {
		return this.mValueProvider;
	}

	@Override
	public void setValueProvider(INodeValueProvider aValueProvider) {
		this.mValueProvider = aValueProvider;
	}

	@Override
	public void refreshValue() {
	}

	@Override
	public INodeEditorValueProvider getNodeEditorValueProvider() {
		// Callers must not request this from a NullNodeEditor, because it always throws.
		throw new UnsupportedOperationException("Not yet implemented method");
	}

	/**
	 * Return false no focus for this editor.
	 * @return always false
	 */
	@Override
	public boolean isFocusControl() {
		return false;
	}

	/**
	 * Set no focus for this editor so return false.
	 * @return false no focus for this editor
	 */
	@Override
	public boolean setFocus() {
		return false;
	}

	/**
	 * This editor is never enabled.
	 * @return always false
	 */
	@Override
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Does nothing, this editor has no controls to enable or disable.
	 * @param enabled ignored
	 */
	@Override
	public void setEnabled(boolean enabled) {
	}
	
	/**
	 * No another editor for set or change.
	 * @param nodeEditorSettings the node editor settings for set or change
	 * @param event property change events for set or change
	 */
	@Override
	public void changeAnotherEditor(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
	}
	
	@Override
	public void dispose() {
	}

	/**
	 * NullNodeEditor is always valid.
	 * @return true
	 */
	@Override
	public boolean isComplete() {
		// There is no value to fill in, so this editor always reports itself complete.
		return true;
	}
	
	/**
	 * Do nothing for selectAll.
	 */
	@Override
	public void selectAll() {
	}

	/**
	 * Return false for isDisposed.
	 */
	@Override
	public boolean isDisposed() {
		// Holds no resources, so it reports not disposed even after dispose().
		return false;
	}

	@Override
	public void refreshValidityIndicator() {
	}
}
