/*
 * Loads every non-directory entry of a ZIP archive once, at construction, into a map from entry
 * name to parsed AFP object, and serves AFP paint resources from that map. Raw lookups read the
 * map directly. Compiled lookups go to a JIT builder whose callback comes back to this object's
 * raw lookup, so compilation also takes its input from the archive. The paint context handed to
 * the builder refers back to this object as its resource context.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder.AFPPaintResourceJITBuilderCallBack;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * {@link AFPPaintResourceContext} implementation reading the AFP resources from an outside ZIP archive.
 * 
 * The resources could be compiled JIT if they are needed.
 */
public class AFPPaintResourceContextZipFile implements AFPPaintResourceContext {

	private static final Log LOG = LogFactory.getLog(AFPPaintResourceContextZipFile.class);

	private AFPPaintResourceJITBuilder mBuilder;
	/**
	 * Keyed by the ZIP entry name exactly as stored, including any folder path; the resource type
	 * plays no part in lookups.
	 */
	private Map<String, AFPObjectNode> mResourceCache;

	public AFPPaintResourceContextZipFile(File resourcesZip, double referenceDPI) throws IOException {

		mBuilder = new AFPPaintResourceJITBuilder(0,
				new AFPPaintResourceJITBuilderCallBack() {
					@Override
					public AFPObjectNode getRawResource(String name, ResourceObjectTypeTriplet.ResourceObjectType type)
							throws IOException {
						return AFPPaintResourceContextZipFile.this.getRawResource(name, type);
					}
				}, new AFPPaintContext(this, DefaultAFPColorManager.INSTANCE, referenceDPI, 8));

		mResourceCache = initResourceCache(resourcesZip);

	}

	/**
	 * Reads entries in archive order; a later entry whose name is already in the map replaces the
	 * earlier one.
	 */
	private static Map<String, AFPObjectNode> initResourceCache(File resourcesZip) throws IOException {
		Map<String, AFPObjectNode> resultMap = new HashMap<String, AFPObjectNode>();
		ZipInputStream zis = new ZipInputStream(
				new FileInputStream(resourcesZip));
		try {
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			if (zipEntry.isDirectory()) {
				zipEntry = zis.getNextEntry();
				continue;
			}
			// Wraps the ZIP stream so the DOM builder reads only the current entry's bytes. The
			// inherited close does nothing, so if the builder closes this wrapper the archive
			// stream stays open for the next entry.
			InputStream is = new InputStream() {
				@Override
				public int read() throws IOException {
					return zis.read();
				}

				@Override
				public void close() throws IOException {
					super.close();
				}
			};
			AFPObjectNode wrapper = AFPBoxDOMLayer.buildDOM(is);
			// The parsed DOM is a wrapper around the actual resource, and only the inner object is
			// stored.
			AFPObjectNode result = AFPBoxDOMWrapperUtil.extractChildObject(wrapper);
			resultMap.put(zipEntry.getName(), result);
			zipEntry = zis.getNextEntry();
		}
		zis.closeEntry();
		} finally {
			// Runs even if parsing an entry throws, which releases the file handle; the exception
			// then propagates out of the constructor.
			zis.close();
		}
		return resultMap;
	}

	@Override
	public boolean resourceExists(String name, ResourceObjectType type) throws IOException {
		return mResourceCache.containsKey(name);
	}

	@Override
	public AFPObjectNode getRawResource(String name, ResourceObjectType type) throws IOException {
		return mResourceCache.get(name);
	}

	@Override
	public <C> C getCompiledResource(String name, ResourceObjectType type) throws IOException {
		LOG.debug("Use external resource: " + name + ", " + type);
		// The unchecked cast lets the caller pick the result type; a wrong type surfaces as a
		// ClassCastException where the caller assigns the result.
		return (C) mBuilder.getCompiledResource(name, type);
	}
}
