/*
 * Loads the predefined colours once, at construction. It first reads the default editor layout
 * through the plugin's resource caches. If anything in that path throws, it falls back to a layout
 * XML bundled on the classpath. The colours are taken from the deserialized UI object and then
 * only returned by the getter.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;

import java.io.InputStream;

public class PredefinedColorsProvider {
	private PredefinedColors mPredefinedColors;

	public PredefinedColorsProvider() {
		init();
	}

	private void init() {
		DefaultResourceProvider defaultResourceProvider = new DefaultResourceProvider(
				CommonPlugin.getInstance().getResourceCaches());
		ResourceLoader resourceLoader = new ResourceProviderResourceLoader(defaultResourceProvider);
		loadPredefinedColors(resourceLoader);
	}

	/**
	 * Any exception from loading, casting or reading the configured layout selects the classpath
	 * fallback, not just serialization errors.
	 */
	private void loadPredefinedColors(ResourceLoader resourceLoader) {
		try {
			Resource resource = resourceLoader.loadResource(
					AbstractDocumentEditorUI.DEFAULT_EDITOR_LAYOUT_XML.getFolderName().getProjectFolder(),
					AbstractDocumentEditorUI.DEFAULT_EDITOR_LAYOUT_XML, null);
			Input input = (Input) resource.getRepresentation(Input.INPUT);
			Reader reader = new Reader();
			mPredefinedColors = ((UI) reader.read(input, UI.class)).getPredefinedColors();
		} catch (Exception e) {
			// Load default if the specified resource can not be loaded
			InputStream stream = getClass()
					.getResourceAsStream("/de/dorrevia/mtext/tonic/editor/default.editor.layout.xml");

			try {
				// If the fallback also fails to deserialize, only a warning is logged and the
				// colours remain null.
				UI defaultUI = (UI) ReaderUtil.readResource(stream, UI.class, null);
				mPredefinedColors = defaultUI.getPredefinedColors();
			} catch (SerializationException serializationException) {
				StaticLoggerFactory.getLogger(getClass()).warn(serializationException.getMessage(),
						serializationException);
			}
		}
	}

	/**
	 * May return null when both the configured and the bundled layouts failed to load.
	 */
	public PredefinedColors getPredefinedColors() {
		return mPredefinedColors;
	}
}
