/*
 * Finds the mapping that applies to a resource URI. getResourceSetup splits the URI into a name,
 * an optional one-based page and an options part. It asks findResourceSetup for the first matching
 * entry in mMapping, and retries with page 1 when the URI names no page. It then trims parameters
 * out of the options part through removeFromOptions and bundles everything into a
 * ResourceSetupSearchResult.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.format.render.resource.ResourceSetupMapper;

import java.util.ArrayList;

import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class AbstractResourceMapper {

    /**
     * Lookups scan this list in order and take the first match, so earlier entries take priority.
     */
    protected final ArrayList<ResourceSetupMapper> mMapping = new ArrayList<ResourceSetupMapper>();

    /**
     * Holds the result of one lookup; fields are set once in the constructor.
     */
    public static class ResourceSetupSearchResult {
        private final ResourceSetupMapper mSetup;
        private final String mName;
        private final Integer mPage;
        private final String mOptionsPart;
        private final String mMappedName;

        public ResourceSetupSearchResult(ResourceSetupMapper setup, String name, Integer page, String optionsPart, String mappedName) {
            super();
            mSetup = setup;
            mName = name;
            mPage = page;
            mOptionsPart = optionsPart;
            mMappedName = mappedName;
        }

        public ResourceSetupMapper getSetup() {
            return mSetup;
        }

        public String getName() {
            return mName;
        }

        public Integer getPage() {
            return mPage;
        }

        public String getOptionsPart() {
            return mOptionsPart;
        }

        public String getMappedName() {
            return mMappedName;
        }
    }

    public ResourceSetupSearchResult getResourceSetup(String uri) {
        // Data URIs carry their content inline and are never mapped.
        if (uri.startsWith("data:")) {
            return null;
        }

        String name;
        String optionsPart;
        Integer page;
        // A '?' wins over '#'; '#' is the separator only when no '?' exists, e.g. "a.pdf#page=2"
        // gives name "a.pdf" and options "#page=2".
        int idx = uri.indexOf('?');
        if (idx < 0) {
            idx = uri.indexOf('#');
        }
        if (idx < 0) {
            name = uri;
            page = null;
            optionsPart = "";
        } else {
            name = uri.substring(0, idx);
            // The library yields a zero-based page index or null; adding 1 makes pages count from
            // 1.
            page = ImageUtil.getPageIndexFromURI(uri);
            if (page != null) {
                page = page + 1;
            }
            optionsPart = uri.substring(idx);
        }

        ResourceSetupMapper result = findResourceSetup(name, page);
        if (result == null) {
            // When this retry matches, page stays 1 and is reported in the result.
            if (page == null) {
                // the uri do not contain a page, try to find mapping for page 1
                page = 1;
                result = findResourceSetup(name, page);
            }
        }
        if (result != null) {
            // remove unneeded uri parts
            if (result.isRemovePageNumber()) {
                optionsPart = removeFromOptions("page", optionsPart);
            }
            optionsPart = removeFromOptions("validAtTS", optionsPart);
            optionsPart = removeFromOptions("globalTs", optionsPart);
            optionsPart = removeFromOptions("hash", optionsPart);

            return new ResourceSetupSearchResult(result, name, page, optionsPart, result.createMappedName(name, page));
        }
        return null;
    }

    /**
     * Cuts "attribute=value" and its joining '&' from the options, e.g. "?page=2&hash=x" without
     * page becomes "?hash=x", and "?a=1&hash=x" without hash becomes "?a=1".
     */
    protected String removeFromOptions(String attribute, String optionsPart) {
        attribute = attribute + "=";
        int pi = optionsPart.indexOf(attribute);
        if (pi > -1) {
            int end = optionsPart.indexOf('&', pi);
            if (end > -1) {
                optionsPart = optionsPart.substring(0, pi) + optionsPart.substring(end + 1);
            } else {
                // When the attribute is last, the preceding '&' is dropped too, so no trailing '&'
                // remains.
                if (pi > 0 && optionsPart.charAt(pi - 1) == '&') {
                    pi = pi - 1;
                }
                optionsPart = optionsPart.substring(0, pi);
            }
            // A lone leading '?' or '#' left behind means no options remain, so it becomes empty.
            if (optionsPart.length() == 1) {
                optionsPart = "";
            }
        }
        return optionsPart;
    }

    protected ResourceSetupMapper findResourceSetup(String name, Integer page) {
        for (ResourceSetupMapper item : mMapping) {
            if (item.matches(name, page)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Appends after the existing entries, so this mapper's own mappings keep priority; the list
     * holds the same mapper objects as the source.
     */
    public void addAllMappings(AbstractResourceMapper source) {
        mMapping.addAll(source.mMapping);
    }

}
