/*
 * Singleton factory that turns an editor id into a configured INodeEditor. The id comes from the
 * settings or, for getDefaultNodeEditor, from the default constant. The object for that id is
 * fetched through the inherited getObject. initObject then gives it the dynamic data provider when
 * it implements IDynamicNodeEditor, and passes it the settings.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.util.extension.AbstractExtensionObjectFactory;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;

public class NodeEditorFactory extends AbstractExtensionObjectFactory<INodeEditor> {

	/**
	 * Extension point id returned by getExtensionPointID for the inherited lookup.
	 */
	public static final String EXTENSION_POINT_ID = "de.dorrevia.tools.xml.config.ui.nodeEditors";

	public static final String DEFAULT_NODE_EDITOR_ID = "string";

	/**
	 * Created eagerly in the static initializer; the private constructor prevents other instances
	 * from being created outside this class.
	 */
	private static final NodeEditorFactory instance;

	static {
		instance = new NodeEditorFactory();
	}

	private NodeEditorFactory() {
	}

	public static INodeEditor getNodeEditor(INodeEditorSettings aSettings, INodeEditorDynamicDataProvider dynamicDataProvider) {
		String id = aSettings.getEditorId();
		return getNodeEditor(id, aSettings, dynamicDataProvider);
	}

	public static INodeEditor getNodeEditor(String id, INodeEditorSettings aSettings, INodeEditorDynamicDataProvider dynamicDataProvider) {
		INodeEditor nodeEditor = instance.getObject(id);
		instance.initObject(nodeEditor, aSettings, dynamicDataProvider);
		return nodeEditor;
	}

	public static INodeEditor getDefaultNodeEditor(INodeEditorSettings aSettings, INodeEditorDynamicDataProvider dynamicDataProvider) {
		return getNodeEditor(DEFAULT_NODE_EDITOR_ID, aSettings, dynamicDataProvider);
	}

	protected String getExtensionPointID() {
		return EXTENSION_POINT_ID;
	}

	/**
	 * A null editor from the lookup is returned to the caller unconfigured. Otherwise the provider
	 * is set before the settings.
	 */
	protected void initObject(INodeEditor nodeEditor, INodeEditorSettings aSettings, INodeEditorDynamicDataProvider dynamicDataProvider) {
		if (nodeEditor == null) {
			return;
		}
		if (nodeEditor instanceof IDynamicNodeEditor) {
			((IDynamicNodeEditor) nodeEditor).setDynamicDataProvider(dynamicDataProvider);
		}
		nodeEditor.setSettings(aSettings);
	}
}
