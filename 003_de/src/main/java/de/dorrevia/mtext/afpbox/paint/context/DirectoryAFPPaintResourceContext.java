/*
 * Resolves AFP resources from the files of one directory, which it indexes at construction by file
 * name without extension, skipping hidden files. A raw lookup parses the matching file into a DOM
 * and unwraps its child object; if there is no file or it cannot be opened, it falls back to a
 * default node for the type and logs a warning. Found nodes are cached per name and type. Compiled
 * lookups go to a JIT builder whose callback calls back into getRawResource, so each compiled
 * object is built from the same cached raw node.
 */
package de.dorrevia.mtext.afpbox.paint.context;

import static de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer.buildDOM;
import static de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil.extractChildObject;
import static de.dorrevia.mtext.afpbox.internal.common.FormatUtil.formatString;
import static de.dorrevia.mtext.afpbox.internal.io.FilenameUtil.isFileHidden;
import static de.dorrevia.mtext.afpbox.internal.io.FilenameUtil.removeExtension;
import static de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder.FLAGS_DEFAULT;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder.AFPPaintResourceJITBuilderCallBack;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class DirectoryAFPPaintResourceContext implements AFPPaintResourceContext {
    private static final Log log = LogFactory.getLog(DirectoryAFPPaintResourceContext.class);
    private final File mDirectory;
    /**
     * Default node per type, used when a name has no file or its file cannot be opened.
     */
    private final Map<ResourceObjectType, AFPObjectNode> mDefaultResources;
    private final AFPPaintResourceJITBuilder mBuilder;
    /**
     * Built once in the constructor, so files added later are not seen. The type is not part of
     * the key: "F1.fnt" and "F1.cp" both map to "F1", and whichever listFiles returns last
     * overwrites the other.
     */
    private final Map<String, File> mMapResourceNameToFile;
    private final Map<AFPPaintResourceKey, AFPObjectNode> mResourceCache = new HashMap<>();

    public DirectoryAFPPaintResourceContext(File directory,
                                            Map<ResourceObjectType, AFPObjectNode> defaultResources,
                                            AFPColorManager colorManager,
                                            double referenceDPI,
                                            int contextFlags) {
        mDirectory = directory;
        // The builder always gets FLAGS_DEFAULT, so character sets keep their glyph data;
        // contextFlags go into the AFPPaintContext instead, which receives this object as its
        // resource context.
        mBuilder = new AFPPaintResourceJITBuilder(FLAGS_DEFAULT, new AFPPaintResourceJITBuilderCallBack() {
            @Override
            public AFPObjectNode getRawResource(String name, ResourceObjectType type) throws IOException {
                return DirectoryAFPPaintResourceContext.this.getRawResource(name, type);
            }
        }, new AFPPaintContext(this, colorManager, referenceDPI, contextFlags));
        mDefaultResources = defaultResources;
        mMapResourceNameToFile = makeMapResourceNameToFile(mDirectory);
    }

    private static Map<String, File> makeMapResourceNameToFile(File directory) {
        Map<String, File> mapResourceNameToFile = new HashMap<>();
        // The directory must be listable, because the array from listFiles is iterated without any
        // check.
        for (File file: directory.listFiles()) {
            String filename = file.getName();
            if (!isFileHidden(filename)) {
                String resourceName = removeExtension(filename);
                mapResourceNameToFile.put(resourceName, file);
            }
        }

        return mapResourceNameToFile;
    }

    @Override
    public boolean resourceExists(String name, ResourceObjectType type) throws IOException {
        AFPPaintResourceKey key = new AFPPaintResourceKey(name, type);
        // Returns true for a cached key, or for any name that has a file, whatever the type asked
        // for, or else when a default exists for the type. No file is parsed here.
        if (mResourceCache.containsKey(key)) {
            return true;
        }
        File resourceFile = mMapResourceNameToFile.get(name);
        if (resourceFile == null && mDefaultResources.get(type) == null) {
            return false;
        }
        return true;
    }

    @Override
    public AFPObjectNode getRawResource(String name, ResourceObjectType type) throws IOException {
        AFPPaintResourceKey key = new AFPPaintResourceKey(name, type);
        AFPObjectNode result = mResourceCache.get(key);
        if (result == null) {
            File resourceFile = mMapResourceNameToFile.get(name);
            if (resourceFile != null) {
                // try-with-resources closes the stream. A FileNotFoundException, for a file
                // removed or unreadable since indexing, falls back to the default; any other
                // IOException from buildDOM propagates and nothing is cached.
                try (InputStream in = new FileInputStream(resourceFile)) {
                    AFPObjectNode wrapper = buildDOM(in);
                    result = extractChildObject(wrapper);
                }
                catch (final FileNotFoundException e) {
                    result = obtainDefaultResource(name, type, resourceFile);
                }
            }
            else {
                // resourceFile is null on this path, so the warning shows the file as null.
                result = obtainDefaultResource(name, type, resourceFile);
            }

            // Only cache found resources so resourceExists() does not report missing ones
            if (result != null) {
                // Defaults are cached under the requested key too, so the warning for a missing
                // resource is logged only on its first request.
                mResourceCache.put(key, result);
            }
        }

        return result;
    }

    private AFPObjectNode obtainDefaultResource(String name, ResourceObjectType type, File resourceFile) {
        AFPObjectNode result = mDefaultResources.get(type);
        if (result != null) {
            log.warn(String.format("Missing %s resource %s (file %s), using default instead.", type, formatString(name), resourceFile));
        }
        return result;
    }

    @Override
    public <C> C getCompiledResource(String name, ResourceObjectType type) throws IOException {
        // On a miss, the builder's callback fills mResourceCache through getRawResource, so the
        // raw cache and the compiled cache grow together.
        return mBuilder.getCompiledResource(name, type);
    }
}
