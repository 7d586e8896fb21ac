/*
 * Resolves CSS font-family names to configured FontFamilyConfig entries, matching names without
 * regard to case, and otherwise falls back to the inherited DefaultCSSFontFamilyMapper mapping.
 * Configurations and aliases are registered through the package-private addFontFamily and
 * addAlias, which share the lowercased-key scheme that mapFontFamily looks up. Each successful
 * lookup reports the matched config to an optional tracker consumer. A resource base string is
 * stored alongside for callers to read.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.css.tonic.fill.DefaultCSSFontFamilyMapper;

import java.util.HashMap;
import java.util.function.Consumer;

import org.apache.fop.apps.FOPException;

public class FontFamilyMapper extends DefaultCSSFontFamilyMapper {
    /**
     * Groups the CSS names a family maps to with up to four font resources, one per bold/italic
     * style combination.
     */
    public static class FontFamilyConfig {
        private final String[] mCSSNames;
        private final String[] mResources = new String[4]; // plain, bold, italics, bold-italics

        public FontFamilyConfig(String[] cssNames, String plainResource, String boldResource,
                                String italicsResource, String boldItalicsResource) {
            mCSSNames = cssNames;

            // Blank or whitespace-only resources become null, so isResourcesConfigured treats them
            // as absent.
            mResources[0] = checkEmptyValue(plainResource);
            mResources[1] = checkEmptyValue(boldResource);
            mResources[2] = checkEmptyValue(italicsResource);
            mResources[3] = checkEmptyValue(boldItalicsResource);
        }

        private static String checkEmptyValue(String value) {
            return (value == null || value.trim().isEmpty()) ? null : value;
        }

        public String[] getCSSNames() {
            return mCSSNames;
        }

        public String getResource(boolean bold, boolean italics) {
            // Bold adds 1 and italics adds 2, matching the array order; bold and italics both true
            // gives index 3, the bold-italics slot, and the result is null when that style has no
            // resource.
            int idx = 0;
            if (bold) {
                idx++;
            }
            if (italics) {
                idx += 2;
            }

            return mResources[idx];
        }

        /**
         * Returns true as soon as any one of the four style slots holds a resource.
         */
        public boolean isResourcesConfigured() {
            for (int i = 0; i < mResources.length; i++) {
                if (mResources[i] != null) {
                    return true;
                }
            }

            return false;
        }
    }

    private final HashMap<String, FontFamilyConfig> mFontFamilyMap = new HashMap<>();
    private Consumer<FontFamilyConfig> mFontUsageTracker;
    private String mResourceBase;

    private final HashMap<String, String> mAliases = new HashMap<>();

    @Override
    public String[] mapFontFamily(String name) {
        String requestName = name;
        // Lowercasing makes "Arial" and "ARIAL" hit the same entry; a null name throws here.
        String normalizedName = requestName.toLowerCase();
        FontFamilyConfig result = mFontFamilyMap.get(normalizedName);

        if (result == null) {
            // An alias is followed only one step, so an alias whose target is itself an alias does
            // not resolve further.
            String alias = mAliases.get(normalizedName);
            if (alias != null) {
                requestName = alias;
                normalizedName = requestName.toLowerCase();

                result = mFontFamilyMap.get(normalizedName);
            }
        }

        // The tracker runs only when a config matched, once per lookup, so the same config may be
        // reported many times.
        if (result != null && mFontUsageTracker != null) {
            mFontUsageTracker.accept(result);
        }

        // When nothing matched, the inherited mapper gets the alias target if an alias existed,
        // otherwise the original name.
        return result == null ? super.mapFontFamily(requestName) : result.getCSSNames();
    }

    void addFontFamily(String name, FontFamilyConfig config)
            throws FOPException {
        String normalizedName = name.toLowerCase();

        // Because keys are lowercased, names that differ only in case count as duplicates, and the
        // second registration throws.
        if (mFontFamilyMap.containsKey(normalizedName)) {
            throw new FOPException("TONIC HTML Renderer Configuration: Duplicate font configuration "
                    + "for font name '" + name + "'.");
        }

        mFontFamilyMap.put(normalizedName, config);
    }

    void addAlias(String from, String to) {
        // Only the source name is lowercased here; mapFontFamily lowercases the target when it
        // follows the alias.
        mAliases.put(from.toLowerCase(), to);
    }

    public Consumer<FontFamilyConfig> getFontUsageTracker() {
        return mFontUsageTracker;
    }

    public void setFontUsageTracker(Consumer<FontFamilyConfig> fontUsageTracker) {
        this.mFontUsageTracker = fontUsageTracker;
    }

    public String getResourceBase() {
        return mResourceBase;
    }

    public void setResourceBase(String resourceBase) {
        this.mResourceBase = resourceBase;
    }
}
