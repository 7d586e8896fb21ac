/*
 * Entry point of the comparison service. It builds the configuration, configures the shared
 * ComparatorFactory, and dispatches compare and detail requests to the comparator registered for
 * the source type. Defaults built once at class load are overlaid by values from CompCtxUtils, so
 * configured entries win. The configuration sits in a static field, so every instance reads what
 * the most recently constructed instance stored. ComparatorFactory only ever applies the first
 * properties it receives.
 */
package de.dorrevia.mtext.compare.impl;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonRequest;
import de.dorrevia.mtext.compare.api.ComparisonResult;
import de.dorrevia.mtext.compare.api.ComparisonResultDetails;
import de.dorrevia.mtext.compare.api.ComparisonService;
import de.dorrevia.mtext.compare.spi.Comparator;
import de.dorrevia.mtext.imagediff.ImageDiff;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class ComparisonServiceImpl implements ComparisonService {

    public static final int DEFAULT_RESOLUTION = 150;
    private static final Log LOG = LogFactory.getLog(ComparisonServiceImpl.class);

    /**
     * Built once in the static block from ImageDiff defaults; loadProperties copies it rather than
     * handing it out.
     */
    private static Properties mDefaultProperties;
    static {
    	mDefaultProperties = initializeDefaultProperties();
    }
    private static Properties mProperties;

    /**
     * May throw if loading fails, or if the factory's first configuration failed, since configure
     * rethrows its stored exception.
     */
    public ComparisonServiceImpl() throws CompareException {
        mProperties = loadProperties();
        ComparatorFactory.getInstance().configure(mProperties);
    }

    public ComparisonServiceImpl(final Properties properties) throws CompareException {
        // Used as given, without the defaults merged in, unlike the no-argument constructor.
        mProperties = properties;
        ComparatorFactory.getInstance().configure(properties);
    }

    public Properties getSvnProperties() throws CompareException  {
        final Properties properties = new Properties();
        for (Map.Entry<Object,Object> e : mProperties.entrySet()) {
            Object key = e.getKey();
            // Only String keys with the dorrevia.compare.svn prefix are copied into the new set.
            if (key instanceof String && ((String) key).startsWith("dorrevia.compare.svn")) {
                properties.put(key, e.getValue());
            }
        }
        return properties;
    }
    
    public Properties getAllProperties() {
        return mProperties;
    }

    private Properties loadProperties() throws CompareException {
        try {
            final Properties result = new Properties();
            // Order matters: loaded values are put second, so they override defaults with the same
            // key.
            result.putAll(mDefaultProperties);
            result.putAll(CompCtxUtils.loadProperties());
            return result;
        } catch (IOException e) {
            throw new CompareException("Unable to load configuration.", e);
        }
    }

    /**
     * Turns the factory's null into a CompareException that names the type.
     */
    private Comparator getComparator(final String type) throws CompareException {
        final Comparator comparator = ComparatorFactory.getInstance().getComparator(type);
        if (comparator == null)
            throw new CompareException("No comparator registered for requested candidate type: " + type);
        return comparator;
    }

    @Override
    public ComparisonResult compare(final ComparisonRequest request) throws CompareException {
        String type;
        // If getType() throws, the request still proceeds when the reference type's comparator
        // accepts the reference and candidate types. The reference type then selects the
        // comparator; otherwise the original exception propagates.
        try {
            type = request.getType();
        } catch (CompareException e) {
            // check if compare request types can be resolved to some already registered comparator factory
            String referenceType = request.getReference().getType();
            Comparator comparator = getComparator(referenceType);
            String candidateType = request.getCandidate().getType();
            boolean canCompareTypes = comparator.canCompareTypes(referenceType, candidateType);
            if (!canCompareTypes) {
                throw e;
            }
            type = referenceType;
        }

        LOG.debug("Comparison request received. Type: " + type);
        // In the fallback case, this looks up the reference type's comparator a second time.
        Comparator comparator = getComparator(type);
        return comparator.compare(request);
    }

    @Override
    public ComparisonResultDetails getDetails(final ComparisonResult result) throws CompareException {
        // The comparator is chosen by the reference source's type, not by request.getType(), so no
        // fallback is needed here.
        final String type = result.getRequest().getReference().getType();
        final Comparator comparator = getComparator(type);
        return comparator.getDetails(result);
    }

    public File getWorkDirectory() throws CompareException {
        try {
	    // Resolves to the CompareService subdirectory of the shared work base.
	    return CompCtxUtils.getWorkDirectory("CompareService");
        }
        catch (IOException e) {
            throw new CompareException(e);
        }
    }

    
    private static Properties initializeDefaultProperties() {
    	final Properties def = new Properties();
    	// Example: DEFAULT_RESOLUTION 150 is stored as the string "150", since these values are
    	// kept as text.
    	def.setProperty("default_bitmap_dpi", Integer.toString(DEFAULT_RESOLUTION));

        def.put("diff_conflate_ident_pages", Boolean.toString(false));

        // Set default parameters for ImageDiff
        ImageDiff.ImageDiffConfig diffConfig = new ImageDiff.ImageDiffConfig();

        // Each image_diff key takes the value of a freshly constructed ImageDiffConfig's field, so
        // these defaults follow that class's own field defaults.
        def.setProperty("image_diff.translation_threshold", Double.toString(diffConfig.mTranslationThreshold));
        def.setProperty("image_diff.color_difference_threshold", Integer.toString(diffConfig.mColorDifferenceThreshold));
        def.setProperty("image_diff.normalization_average_radius", Double.toString(diffConfig.mNormalizationAverageRadius));
        def.setProperty("image_diff.normalization_deviation_radius", Double.toString(diffConfig.mNormalizationDeviationRadius));
        def.setProperty("image_diff.normalization_deviation_percentile", Double.toString(diffConfig.mNormalizationDeviationPercentile));
        def.setProperty("image_diff.normalization_deviation_percentile_radius", Integer.toString(diffConfig.mNormalizationDeviationPercentileRadius));
        def.setProperty("image_diff.is_motion_diff", Boolean.toString(diffConfig.mIsMotionDiff));
        def.setProperty("image_diff.is_color_diff", Boolean.toString(diffConfig.mIsColorDiff));
        return def;
    }
}
