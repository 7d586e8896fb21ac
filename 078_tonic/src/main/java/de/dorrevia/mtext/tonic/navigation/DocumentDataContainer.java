/*
 * Carries the data used to open a document in the editor and the menu, implementing both init
 * interfaces. The constructor fixes the serialized document, toolbar flag and read-only flag;
 * loadInitProperties then fills the property map from response headers. The remaining fields are
 * mutable state kept across instantiations: a preloaded document root, whether referenced
 * resources were preloaded, whether this is the first instantiation, and the editor's vertical
 * scroll position.
 */
package de.dorrevia.mtext.tonic.navigation;

import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.resource.DecodeUtil;
import de.dorrevia.mtext.tonic.ui.common.ComponentUI;

import java.util.EnumMap;
import java.util.Map;

public class DocumentDataContainer implements ComponentInitContainer.EditorInitContainer, ComponentInitContainer.MenuInitContainer {
	private final String mSerializedDocument;
	private final boolean mReadOnly;
	private final Map<ComponentInitContainer.InitProperties, String> mProperties;
	private final boolean mUseMenuToolbar;

	private Root mPreloadedRoot;
	private boolean mReferencedResourcesPreloaded;
	private boolean mFirstInstantiate = true;
	private int mEditorScrollPanelVerticalScrollPosition = 0;

	public DocumentDataContainer(String serializedDocument, boolean useMenuToolbar, boolean readOnly) {
		mSerializedDocument = serializedDocument;
		// An EnumMap keeps the properties in InitProperties declaration order and accepts only
		// those keys.
		mProperties = new EnumMap<ComponentInitContainer.InitProperties, String>(ComponentInitContainer.InitProperties.class);
		mUseMenuToolbar = useMenuToolbar;
		mReadOnly = readOnly;
	}

	@Override
	public String getSerializedDocument() {
		return mSerializedDocument;
	}

	@Override
	public Map<ComponentInitContainer.InitProperties, String> getInitProperties() {
		return mProperties;
	}

	@Override
	public String toString() {
		return super.toString() + "[mOriginalDocumentPath=" + mProperties.get(ComponentInitContainer.InitProperties.ORIGINAL_DOC_ID)
				+ ", mCurrentDocumentPath=" + mProperties.get(ComponentInitContainer.InitProperties.TMP_DOC_ID) + "]";
	}

	@Override
	public boolean useToolbar() {
		return mUseMenuToolbar;
	}

	@Override
	public ComponentUI.UIComponentKey getMainComponentKey() {
		// Always the editor container, whatever the content.
		return ComponentUI.UIComponentKey.EDITOR_CONTAINER;
	}

	/**
	 * Headers the response lacks are skipped, so earlier values for those keys stay in the map.
	 * Present headers are URI-decoded before storing; for example a header value "a%20b" is stored
	 * as "a b".
	 */
	public void loadInitProperties(Response response) {
		for (ComponentInitContainer.InitProperties prop : ComponentInitContainer.InitProperties.values()) {
			String value = response.getHeader(prop.getResponseHeaderName());
			if (value != null) {
				value = DecodeUtil.decodeURIComponent(value);
				mProperties.put(prop, value);
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		return mReadOnly;
	}

	public Root getPreloadedRoot() {
		return mPreloadedRoot;
	}

	public void setPreloadedRoot(Root preloadedRoot) {
		mPreloadedRoot = preloadedRoot;
	}

	public boolean isReferencedResourcesPreloaded() {
		return mReferencedResourcesPreloaded;
	}

	public void setReferencedResourcesPreloaded(boolean referencedResourcesPreloaded) {
		mReferencedResourcesPreloaded = referencedResourcesPreloaded;
	}

	public boolean isFirstInstantiate() {
		return mFirstInstantiate;
	}

	public void setFirstInstantiate(boolean value) {
		mFirstInstantiate = value;
	}

	public void setEditorScrollPanelVerticalScrollPosition(int editorScrollPanelVerticalScrollPosition) {
		mEditorScrollPanelVerticalScrollPosition = editorScrollPanelVerticalScrollPosition;
	}

	/**
	 * Starts at 0 until a position is set.
	 */
	public int getEditorScrollPanelVerticalScrollPosition() {
		return mEditorScrollPanelVerticalScrollPosition;
	}
}
