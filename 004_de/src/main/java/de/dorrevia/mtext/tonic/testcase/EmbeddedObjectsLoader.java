/*
 * Reads alias and file name pairs from the TEST_EMBEDDED_OBJECTS property, loads each file through
 * the ResourceLoaderContext taken from the ContextRegistry, and stores its stream in the given
 * EmbeddedObjects. Each entry is stored under a name derived from its alias. All pairs are parsed
 * before any file is loaded. A failure on one entry is logged and the remaining entries are still
 * loaded.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.util.GwtIncompatible;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@GwtIncompatible
public class EmbeddedObjectsLoader {

    private static final Log LOG = LogFactory.getLog(EmbeddedObjectsLoader.class);

    /**
     * Expected format: entries separated by ";", alias and file by ",", e.g.
     * "logo,img/logo.png;sig,sig.png".
     */
    public static final String PROPERTY_EMBEDDED_OBJECTS = "TEST_EMBEDDED_OBJECTS";

    public static final String EMBEDDED_OBJECTS_DELIM = ";";

    public static final String EMBEDDED_OBJECT_ALIAS_FILENAME_DELIM = ",";

    /**
     * Loads the embedded object from DP properties and registers the embedded
     * resource into the embedded object repository.
     * 
     * @param embeddedObjects
     *            Embedded object repository
     * @param properties
     *            DP properties
     * 
     */
    public static void loadEmbeddedObjects(EmbeddedObjects embeddedObjects, DataSourceProperties properties) {
        // Without a registered resource loader nothing is parsed or loaded; the method warns and
        // returns.
        ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);

        if (resourceLoader == null) {
            LOG.warn("Resource loader for embedded objects not found");
            return;
        }

        String embeddedObjectsPropertyValue = properties.getProperty(PROPERTY_EMBEDDED_OBJECTS);

        List<String> embeddedObjectsItems = StringUtilities.tokenizeStrings(embeddedObjectsPropertyValue, EMBEDDED_OBJECTS_DELIM);

        List<EmbeddedObjectData> result = new ArrayList<EmbeddedObjectsLoader.EmbeddedObjectData>(embeddedObjectsItems.size());

        for (String eoItem : embeddedObjectsItems) {
            List<String> embeddedObjectsData = StringUtilities.tokenizeStrings(eoItem, EMBEDDED_OBJECT_ALIAS_FILENAME_DELIM);

            // Items with fewer than two parts are skipped. Parts after the second are ignored, so
            // "logo,a.png,extra" gives alias "logo" and file "a.png".
            if (embeddedObjectsData.size() < 2) {
                LOG.warn("Embedded object item without alias and file name skipped: " + eoItem);
                continue;
            }

            // The first part is the alias and the second the file name, matching the constructor's
            // parameter order.
            EmbeddedObjectData embeddedObjectData = new EmbeddedObjectData(embeddedObjectsData.get(0), embeddedObjectsData.get(1));

            result.add(embeddedObjectData);
        }

        for (EmbeddedObjectData embeddedObjectData : result) {

            String alias = embeddedObjectData.getAlias();
            String embeddedObjectFileName = embeddedObjectData.getEmbeddedObjectFileName();

            try {
                // Converting the file name can throw InvalidFolderNameException, which is caught
                // per entry below.
                Resource resource = resourceLoader.loadResource(null, DocumentName.fromResourceName(embeddedObjectFileName));

                InputStream is;
                
                try {
                    // Prefers the stream of the IResource representation. If that representation
                    // fails with ResourceLoaderException, the content string is used instead,
                    // encoded as UTF-8 bytes.
                    IResource asResource = resource.getRepresentation(ResourceProviderResourceLoader.IRESOURCE);
                    is = asResource.getStream();
                } catch (ResourceLoaderException e) {
                    String contentStr = resource.getRepresentation(Resource.CONTENT);
                    is = new ByteArrayInputStream(contentStr.getBytes(StandardCharsets.UTF_8));
                }
                
                
                // The entry is keyed by the alias, not the file name. Two items with the same
                // alias call setEntry twice with the same name.
                String entryName = EmbeddedObjects.toEntryName(alias);

                embeddedObjects.setEntry(entryName, is);
            } catch (InvalidFolderNameException | ResourceLoaderException | IOException e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Holds one parsed pair between the parsing loop and the loading loop.
     */
    protected static class EmbeddedObjectData {

        private String mEmbeddedObjectFileName;

        private String mAlias;

        public EmbeddedObjectData(String alias, String embeddedObjectFileName) {
            mAlias = alias;
            mEmbeddedObjectFileName = embeddedObjectFileName;
        }

        public String getEmbeddedObjectFileName() {
            return mEmbeddedObjectFileName;
        }

        public String getAlias() {
            return mAlias;
        }

        @Override
        public String toString() {
            // Used where an item is printed, e.g. in log output.
            return "EmbeddedObjectData ('" + getAlias() + "', '" + getEmbeddedObjectFileName() + "')";
        }
    }
}
