/*
 * Resolves AFP resources by name from the files of one directory, parses a file into a DOM node on
 * first request and caches the result per name and type, falling back to a per-type default when
 * no file is found. The constructor creates the paint context and a JIT builder over this object,
 * and the builder fetches raw resources through getRawResource. The directory is listed only once,
 * at construction, so files added later are not seen.
 */
package de.dorrevia.mtext.workbench.afpviewer.spi.impl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.FilenameUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class StandaloneAFPPaintResourceContext implements AFPPaintResourceContext {
	private static final Log log = LogFactory.getLog(StandaloneAFPPaintResourceContext.class);
	private final Map<ResourceObjectTypeTriplet.ResourceObjectType, AFPObjectNode> mDefaultResources;
	/**
	 * Maps each file's name without extension to the file, so the same file answers a name for
	 * every resource type.
	 */
	private final Map<String, File> mMapResourceNameToFile;
	private final Map<AFPPaintResourceKey, AFPObjectNode> mResourceCache;
	private final AFPPaintResourceJITBuilder mBuilder;
	private final AFPPaintContext mPaintContext;
	private final File mDirectory;

	public AFPPaintContext getPaintContext() {
		return mPaintContext;
	}

	public StandaloneAFPPaintResourceContext(File directory, Map<ResourceObjectTypeTriplet.ResourceObjectType, AFPObjectNode> defaultResources, AFPColorManager colorManager, double referenceDPI, int contextFlags) {
		mResourceCache = new HashMap<>();
		mDirectory = directory;
		mPaintContext = new AFPPaintContext(this, colorManager, referenceDPI, contextFlags);
		// The builder loads raw resources through getRawResource, so compiled resources share this
		// object's cache.
		mBuilder = new AFPPaintResourceJITBuilder(0, this::getRawResource, mPaintContext);
		mDefaultResources = defaultResources;
		mMapResourceNameToFile = makeMapResourceNameToFile(mDirectory);
	}

	private static Map<String, File> makeMapResourceNameToFile(final File directory) {
		Map<String, File> mapResourceNameToFile;
		mapResourceNameToFile = new HashMap<>();
		// listFiles returns null when the directory does not exist, and then no name is mapped.
		File[] files = directory.listFiles();
		// When two visible files share a base name, such as "a.afp" and "a.txt", the one listed
		// last replaces the other.
		for (File file : files != null ? files : new File[0]) {
			String filename = file.getName();
			if (!FilenameUtil.isFileHidden(filename)) {
				String resourceName = FilenameUtil.removeExtension(filename);
				mapResourceNameToFile.put(resourceName, file);
			}
		}
		return mapResourceNameToFile;
	}

	public boolean resourceExists(String name, ResourceObjectTypeTriplet.ResourceObjectType type) throws IOException {
		AFPPaintResourceKey key = new AFPPaintResourceKey(name, type);
		// Anything already cached counts as existing without checking the file map again.
		if (mResourceCache.containsKey(key)) {
			return true;
		}
		File resourceFile = mMapResourceNameToFile.get(name);
		// True when a file with that base name exists or a default is registered for the type,
		// even if the file itself would fail to parse.
		return resourceFile != null || mDefaultResources.get(type) != null;
	}

	@Override
	public AFPObjectNode getRawResource(String name, ResourceObjectTypeTriplet.ResourceObjectType type) throws IOException {
		AFPPaintResourceKey key = new AFPPaintResourceKey(name, type);
		AFPObjectNode result = mResourceCache.get(key);

		if (result == null) {
			File resourceFile = mMapResourceNameToFile.get(name);
			if (resourceFile != null) {
				// try-with-resources closes the stream whether parsing succeeds or throws.
				try(InputStream in = new FileInputStream(resourceFile)) {
					result = AFPBoxDOMLayer.buildDOM(in);
				} catch (FileNotFoundException e) {
					// The file was listed at construction but can no longer be opened, so the
					// per-type default is used instead.
					result = obtainDefaultResource(name, type, resourceFile);
				}
			} else {
				result = obtainDefaultResource(name, type, resourceFile);
			}
			// The default result is cached under the requested name, so the missing-resource
			// warning is logged only on the first lookup of that key.
			mResourceCache.put(key, result);
		}

		return result;
	}

	private AFPObjectNode obtainDefaultResource(String name, ResourceObjectTypeTriplet.ResourceObjectType type, File resourceFile) {
		AFPObjectNode result;
		// With no default for the type, the result is null and nothing is logged.
		result = mDefaultResources.get(type);
		if (result != null) {
			log.warn(String.format("Missing %s resource %s (file %s), using default instead.",
					type, FormatUtil.formatString(name), resourceFile));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <C> C getCompiledResource(String name, ResourceObjectTypeTriplet.ResourceObjectType type) throws IOException {
		// Unchecked cast: the caller's target type must match what the builder produced, otherwise
		// a ClassCastException surfaces at the caller's assignment.
		return (C) mBuilder.getCompiledResource(name, type);
	}

}
