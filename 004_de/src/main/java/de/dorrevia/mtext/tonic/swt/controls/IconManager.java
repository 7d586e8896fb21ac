/*
 * Single shared cache that loads each icon from the classpath once and returns the same Image
 * afterwards. Keys join the class name and the path, so one path used with two classes is cached
 * twice.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.ui.common.I18N;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

public class IconManager {
	private static final IconManager INSTANCE = new IconManager();

	private final ImageRegistry mCache = new ImageRegistry();

	static public IconManager getInstance() {
		return INSTANCE;
	}

	private IconManager() {
	}

	public Image getImage(Class access, String path) {
		String key = access.getName() + ":" + path;
		Image result = mCache.get(key);
		if (result == null) {
			// Falls back to I18N when the given class cannot resolve the path; if neither can,
			// null is returned and nothing is cached.
			URL resourceURL = access.getResource(path);
			if (resourceURL == null) {
				resourceURL = I18N.class.getResource(path);
			}
			if (resourceURL != null) {
				ImageDescriptor description = ImageDescriptor.createFromURL(resourceURL);
				mCache.put(key, description);
				result = mCache.get(key);
			}
		}
		return result;
	}

}
