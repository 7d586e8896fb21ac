/*
 * Collects the HTML rendering settings in one mutable object: a font family mapper, header tags,
 * region and form lookups, style placement, CSS class generation, and lists of external CSS,
 * image, attachment and custom attribute rules. Callers fill it through the add and set methods
 * and read it through getters; the list getters return the live lists, so changes made through
 * them show up here.
 */
package de.dorrevia.mtext.tonic.render.html.config;

import de.dorrevia.mtext.css.tonic.fill.CSSFontFamilyMapper;
import de.dorrevia.mtext.css.tonic.fill.DefaultCSSFontFamilyMapper;
import de.dorrevia.mtext.tonic.render.html.HTMLForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class TonicHTMLRendererConfiguration {

    /**
     * Stays the default mapper until setFontFamilyMapper replaces it.
     */
    private CSSFontFamilyMapper mFontFamilyMapper = new DefaultCSSFontFamilyMapper();

    private final ArrayList<TagConfig> mHeaders = new ArrayList<>();
    /**
     * Keyed by region name; a later addRegionMapping for the same name replaces the earlier one,
     * and getRegionMapping returns null for a name never added.
     */
    private final HashMap<String, RegionConfig> mRegionMap = new HashMap<>();
    /**
     * Keyed by each form's own id, so adding two forms with the same id keeps only the later one.
     */
    private final HashMap<String, HTMLForm> mForms = new HashMap<>();

    /**
     * Until the setters change them, style goes into a style element and classes are produced for
     * all supported elements.
     */
    private StyleLocation mStyleLocation = StyleLocation.PRODUCE_EMBEDDED;
    private ProduceCssClasses mProduceCssClasses = ProduceCssClasses.ALL;

    /**
     * Each list keeps its entries in the order they were added.
     */
    private final List<ExternalCSSConfig> mExternalCSS = new ArrayList<>();
    private final List<ImageMappingConfig> mImageMapping = new ArrayList<>();
    private final List<AttachmentMappingConfig> mAttachmentMapping = new ArrayList<>();
    private final List<CustomAttributesConfig> mCustomAttributes = new ArrayList<>();

    public CSSFontFamilyMapper getFontFamilyMapper() {
        return mFontFamilyMapper;
    }

    public void setFontFamilyMapper(CSSFontFamilyMapper fontFamilyMapper) {
        this.mFontFamilyMapper = fontFamilyMapper;
    }

    public void addHeader(TagConfig value) {
        mHeaders.add(value);
    }

    public Iterable<TagConfig> getHeaders() {
        return mHeaders;
    }

    public void addRegionMapping(String regionName, RegionConfig value) {
        mRegionMap.put(regionName, value);
    }

    public void addImageMapping(ImageMappingConfig mapping) {
        mImageMapping.add(mapping);
    }

    public List<ImageMappingConfig> getImageMapping() {
        return mImageMapping;
    }

    public void addAttachmentMapping(AttachmentMappingConfig mapping) {
        mAttachmentMapping.add(mapping);
    }

    public List<AttachmentMappingConfig> getAttachmentMapping() {
        return mAttachmentMapping;
    }

    public void addCustomAttribute(CustomAttributesConfig config) {
        mCustomAttributes.add(config);
    }

    public List<CustomAttributesConfig> getCustomAttributes() {
        return mCustomAttributes;
    }

    public RegionConfig getRegionMapping(String regionName) {
        return mRegionMap.get(regionName);
    }

    public HTMLForm getForm(String formId) {
        return mForms.get(formId);
    }

    public void addForm(HTMLForm form) {
        // The form must be non-null, since its id is read to build the key.
        mForms.put(form.getId(), form);
    }

    public StyleLocation getStyleLocation() {
        return mStyleLocation;
    }

    public void setStyleLocation(StyleLocation value) {
        this.mStyleLocation = value;
    }

    public ProduceCssClasses getProduceCssClasses() {
        return mProduceCssClasses;
    }

    public void setProduceCssClasses(ProduceCssClasses produceCssClasses) {
        mProduceCssClasses = produceCssClasses;
    }

    public List<ExternalCSSConfig> getExternalCSS() {
        return mExternalCSS;
    }

    /**
     * Wraps the five values in one ExternalCSSConfig and appends it to the end of the external CSS
     * list.
     */
    public void addExternalCSS(CSSKey key, Pattern pattern, String uri, String content, ExternalCSSHandling handling) {
        mExternalCSS.add(new ExternalCSSConfig(key, pattern, uri, content, handling));
    }
}
