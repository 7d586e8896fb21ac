package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.additional.ImageMetadata;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUriAware;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * A section that refers to a file by a given uri (e.g. relative or absolute URL) OR data:uri.
 * Its page range expression is resolved per abstractPartInstance, as an attachmentSection
 * can have different pages based on the part instance.
 */

public class AttachmentSection extends AbstractSection<AttachmentSectionChild, AttachmentSection, AttachmentSectionStyle>
        implements ResourceKey.ResourceKeyAware<AttachmentSection.AttachmentResourceKey> , DataUriAware {

    private static class UndeleteImpl extends AbstractSectionUndeleteImpl<AttachmentSection, Builder> {
        protected UndeleteImpl(AttachmentSection element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder() {
            // Created without a parent element.
            return AttachmentSection.builder(null);
        }

        @Override
        protected void initializeBuilder(AttachmentSection element, Builder builder) {
            super.initializeBuilder(element, builder);
            builder.setPageRange(element.getPageRange());
            builder.setURL(element.getURL());
            builder.setDataUri(element.getDataUri());
        }
    }

    public static class Builder extends AbstractSection.Builder<AttachmentSection, Builder> {
        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected AttachmentSection createInstance() {
            return new AttachmentSection(mParent);
        }

        /**
         * Order matters here: setURL and setDataUri can each clear the other value, so the data
         * URI is applied after the URL.
         */
        @Override
        public Builder setElement(AttachmentSection element) {
            return super.setElement(element)
                    .setURL(element.mAttachmentKeyData.mURL)
                    .setPageRange(element.mAttachmentKeyData.mPageRange)
                    .setDataUri(element.mAttachmentKeyData.mDataUri)
                    .setPDFFormFieldMapping(element.mAttachmentKeyData.mPDFFormFieldMapping);
        }

        public Builder setURL(String url) {
            getBuiltInstance().setURL(url);
            return this;
        }

        public Builder setPageRange(String pageRange) {
            // Writes the expression directly. Unlike URL and data URI, it clears no other value.
            getBuiltInstance().mAttachmentKeyData.mPageRange = pageRange;
            return this;
        }

        public Builder setDataUri(DataUri dataUri) {
            getBuiltInstance().setDataUri(dataUri);
            return this;
        }

        public Builder setPDFFormFieldMapping(PDFFormFieldMapping value) {
            getBuiltInstance().mAttachmentKeyData.mPDFFormFieldMapping = value;
            return this;
        }

    }

    /**
     * Holds the section's source (URL or data URI), the page range expression, its last resolved
     * value and the form field mapping. Computed keys are stored on the part instance, not here.
     */
    class AttachmentKeyData implements ScriptableData<AttachmentResourceKey> {

        private String mURL;

        private String mPageRange;

        private String mResolvedPageRange;

        private DataUri mDataUri;

        private PDFFormFieldMapping mPDFFormFieldMapping;

        /**
         * Create the dataUri alternative (URL) resourceKey.
         * Dataflavor expressions won't be executed again.
         */
        public AttachmentResourceKey getDataUriAlternative() {
            // Requires a data URI to be set. The alternative key never throws on load errors and
            // reuses the page range last resolved by compute or getComputed, whatever instance
            // that was for.
            return new AttachmentResourceKey(BaseContext.checkBase(null), getDataUri().getAlternativeUri(), false, mPageRange, mResolvedPageRange);
        }

        @Override
        public void compute(ExpressionContext expressionContext, final AbstractPartInstance instance)
                throws AbstractExpressionExecutorException, UserLoadPendingException {
            final FolderName baseFolder = BaseContext.checkBase(null);
            final Language language = LanguageContext.get();
            final String uri = resolveDataUri(instance, language);
            // With a plain URL the data URI is null, and the error behaviour is derived from that
            // null.
            final boolean throwError = DataUri.needThrowError(mDataUri);
            // The page range is resolved before the key is created because the key's page range
            // fields are final. The unresolved expression is kept in the key so getComputed can
            // detect a later change of the expression.
            mResolvedPageRange = instance.resolveDataNodeExpressions(mPageRange, language, instance.getPart());
            final AttachmentResourceKey result = new AttachmentResourceKey(baseFolder, uri, throwError, mPageRange, mResolvedPageRange);

            if (mPDFFormFieldMapping != null) {
                for (PDFFormField field : mPDFFormFieldMapping.getFields()) {
                    // Each field's value expression is evaluated now, so the key carries the
                    // resulting text, wrapped as a script, under the unchanged field name.
                    final String value = ExpressionUtil.executeStringExpresion(field.getValue(), expressionContext);
                    result.addFormField(new PDFFormField(field.getName(), Script.fromString(value)));
                }
            }

            // Only a key with at least one evaluated form field gets a section id. A mapping with
            // no fields leaves the id null.
            if (result.hasFormFields()) {
                result.setSectionId(createSectionId(instance));
            }

            // The result is stored per part instance, so the same section can yield different
            // keys, and different pages, in different instances.
            instance.setComputedValue(this, result);
        }

        /**
         * Resolution order: no data URI gives the plain URL. No instance gives the raw data URI
         * string without expression resolution. Design mode gives the placeholder image URI.
         * Otherwise the data URI's expressions are resolved for the instance.
         */
        private String resolveDataUri(final AbstractPartInstance instance, final Language language) {
            if (mDataUri == null) {
                return mURL;
            }
            if (instance == null) {
                return mDataUri.getUri();
            }
            final DesignerContext designModeContext = ContextRegistry.getInstance().get(DesignerContext.class);
            if (mDataUri != null
                    && designModeContext != null
                    && designModeContext.isDesignModeEnabled(AttachmentSection.this)) {
                // If in Designmode, return the Image Placeholder URL
                ImageMetadata dataImagePlaceholderMetadata = designModeContext.getDataImagePlaceholderMetadata();
                return dataImagePlaceholderMetadata.getAbsoluteURI();
            } else {
                // if there are dataFlavor expressions, resolve them and return the URI string
                return instance.getExpressionFormattedValue(mDataUri.getUri(), language, instance.getPart());
            }

        }

        /**
         * A data URI or a form field mapping makes the key depend on the part instance, so
         * getComputed must look up the value stored by compute instead of building a key from the
         * plain URL.
         */
        @Override
        public boolean needsExecuteScript() {
            if (mDataUri != null || mPDFFormFieldMapping != null
                    || mPageRange != mResolvedPageRange) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public AttachmentResourceKey getComputed(AbstractPartInstance instanceParent) {
            AttachmentResourceKey result = null;
            if (needsExecuteScript()) {
                result = (AttachmentResourceKey) instanceParent.getComputedValue(this);
                // re-execute page range if necessary
                if (result != null && (!Objects.equals(result.mPageRange, mPageRange) || !Objects.equals(result.mResolvedPageRange, mResolvedPageRange))) {
                    final Language language = LanguageContext.get();
                    mResolvedPageRange = instanceParent.resolveDataNodeExpressions(mPageRange, language, instanceParent.getPart());
                    result = result.changePageRange(mPageRange, mResolvedPageRange);
                    instanceParent.setComputedValue(this, result);
                }
            }
            final boolean throwError = DataUri.needThrowError(mDataUri);
            // Without a stored value (nothing computed yet, or per-instance computation not
            // needed), a fresh key is built from the plain URL and the page range fields as they
            // are now. Nothing is stored for the instance in that case.
            return result == null ? new AttachmentResourceKey(BaseContext.checkBase(null), mURL, throwError, mPageRange, mResolvedPageRange):result ;
        }

        @Override
        public void removeComputed(AbstractPartInstance instance) {
            instance.removeComputedValue(this);
        }

        @Override
        public void prepareExecution() {

        }
    }

    /**
     * The elementKeyData used to store computed data
     */
    private final AttachmentKeyData mAttachmentKeyData;

    /**
     * Property name when changing the attachment section's URL.
     */
    public static final String URL_PROPERTY = "AttachmentSection.Url";

    /**
     * Constructor used internally only.
     * To create this element you have to use the static {@link #builder(DocumentElement)} method.
     *
     * @param parent the parent of the created element
     */
    protected AttachmentSection(DocumentElement parent) {
        super(parent);
        mAttachmentKeyData = new AttachmentKeyData();
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitAttachmentSectionStart(this, userData);
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        return visitor.visitAttachmentSectionEnd(this, currentResult);
    }

    @Override
    protected AttachmentSectionStyle createEmptyStyle() {
        return AttachmentSectionStyle.builder().setElement(this).build();
    }

    @Override
    public Class<AttachmentSectionStyle> getStyleType() {
        return AttachmentSectionStyle.class;
    }

    @Attribute(name = "url")
    public String getURL() {
        return mAttachmentKeyData.mURL;
    }

    /**
     * Returns the pdf form field mapping object that contains the form field names and expression
     * scripts for the pdf form fields.
     */
    public PDFFormFieldMapping getPDFFormFieldMapping() {
        return mAttachmentKeyData.mPDFFormFieldMapping;
    }

    /**
     * Sets the URL string for this part. A non-blank URL clears the data URI.
     *
     * @param url the part url
     */
    private void setURL(String url) {
        mAttachmentKeyData.mURL = url;
        if (url != null && !Utils.isEmpty(url.trim())) {
            mAttachmentKeyData.mDataUri = null;
        }
    }

    /**
     * Returns the part's data URI object.
     *
     * @return the part's data URI object.
     */
    @Override
    public DataUri getDataUri() {
        return mAttachmentKeyData.mDataUri;
    }

    /**
     * True only when neither source is set: no data URI object and an empty URL.
     */
    public boolean isEmpty() {
        if(getDataUri() == null && Utils.isEmpty(getURL())) {
            return true;
        }
        return false;
    }

    /**
     * Sets the part's data URI object. A data URI with a set uri clears the URL.
     *
     * @param dataUri the data URI object.
     */

    private void setDataUri(DataUri dataUri) {
        mAttachmentKeyData.mDataUri = dataUri;
        if (DataUri.hasUriSet(dataUri)) {
            mAttachmentKeyData.mURL = null;
        }
    }

    /**
     * Returns the computed URL of the attachment with the given page appended as query parameter,
     * or null if the URL is empty.
     *
     * @param instanceParent the part instance used to compute the resource key
     * @param attachmentPage the page to append
     */
    public String getResovedPageURL(AbstractPartInstance instanceParent, int attachmentPage) {
        AttachmentResourceKey key = mAttachmentKeyData.getComputed(instanceParent);
        String url = key.getURL();
        if (Utils.isEmpty(url)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url);
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append("page=" + attachmentPage);
        return sb.toString();
    }

    /**
     * The method returns the pageRange expression that leads to the pdf-page-selection of the attachment to be shown.
     */

    @Attribute
    public String getPageRange() {
        return mAttachmentKeyData.mPageRange;
    }


    /**
     * Returns a new builder for the given parent.
     *
     * @param parent the parent to be set for building
     * @return a new builder
     */
    @Override
    public Builder getBuilder(DocumentElement parent) {
        return AttachmentSection.builder(parent);
    }

    public static Builder builder(DocumentElement parent) {
        return new Builder(parent);
    }

    @Override
    public Undelete<AttachmentSection> createUndelete() {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Resource key for an attachment: the image key extended by the page range expression, its
     * resolved value, evaluated PDF form fields and a section id.
     */
    public static class AttachmentResourceKey extends AbstractImage.ImageResourceKey {

        private final String mPageRange;

        private final String mResolvedPageRange;

        // Form fields and section id for the pdf form field mapping.
        private ArrayList<PDFFormField> mFormFields;

        private String mSectionId;

        public static AttachmentResourceKey create(final FolderName base, final String url, final String pageRange, final String resolvedPageRange) {
            return new AttachmentResourceKey(base, url, false, pageRange, resolvedPageRange);
        }

        public static AttachmentResourceKey create(final FolderName base, final String url, final boolean throwError, final String pageRange, final String resolvedPageRange) {
            return new AttachmentResourceKey(base, url, throwError, pageRange, resolvedPageRange);
        }

        private AttachmentResourceKey(final FolderName base, final String url, final String pageRange, final String resolvedPageRange) {
            this(base, url, false, pageRange, resolvedPageRange);
        }

        private AttachmentResourceKey(final FolderName base, final String url, final boolean throwError, final String pageRange, final String resolvedPageRange) {
            super(base, url, throwError);
            mPageRange = pageRange;
            mResolvedPageRange = resolvedPageRange;

        }

        public String getPageRange() {
            return mPageRange;
        }

        public String getResolvedPageRange() {
            return mResolvedPageRange;
        }

        /**
         * The form field list is copied, so adding fields to the new key does not change this one.
         * The section id is carried over only when form fields exist.
         */
        public AttachmentResourceKey changePageRange(final String pageRange, final String resolvedPageRange) {
            final AttachmentResourceKey result = new AttachmentResourceKey(getBase(), getURL(), isThrowError(), pageRange, resolvedPageRange);
            if (mFormFields != null) {
                result.mFormFields = new ArrayList<>();
                result.mFormFields.addAll(mFormFields);
                result.mSectionId = getSectionId();
            }
            return result;
        }

        /**
         * Keeps the section id but drops all form fields. The result equals a key that never had
         * form fields.
         */
        public AttachmentResourceKey removeFormFields() {
            final AttachmentResourceKey result = new AttachmentResourceKey(getBase(), getURL(), isThrowError(), mPageRange, mResolvedPageRange);
            result.mSectionId = getSectionId();
            return result;
        }

        /**
         * A null list and an empty list both count as no form fields.
         */
        public boolean hasFormFields() {
            if (mFormFields == null || mFormFields.isEmpty()) {
                return false;
            } else  {
                return true;
            }
        }

        public void addFormField(final PDFFormField value) {
            if (mFormFields == null) {
                mFormFields = new ArrayList<>();
            }
            mFormFields.add(value);
        }

        /**
         * Never returns null. When fields exist, the key's own list is returned, not a copy.
         */
        public Iterable<PDFFormField> getFormFields() {
            return mFormFields == null ? Collections.emptyList(): mFormFields;
        }

        public String getSectionId() {
            return mSectionId;
        }

        public void setSectionId(final String sectionId) {
            mSectionId = sectionId;
        }

        /**
         * Hash and equality cover the base key, the form fields and both page ranges, but not the
         * section id. Two keys differing only in section id are equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((mFormFields == null) ? 0 : mFormFields.hashCode());
            result = prime * result + ((mPageRange == null) ? 0 : mPageRange.hashCode());
            result = prime * result + ((mResolvedPageRange == null) ? 0 : mResolvedPageRange.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AttachmentResourceKey other = (AttachmentResourceKey) obj;
            if (mFormFields == null) {
                if (other.mFormFields != null) {
                    return false;
                }
            } else if (!mFormFields.equals(other.mFormFields)) {
                return false;
            }
            if (mPageRange == null) {
                if (other.mPageRange != null) {
                    return false;
                }
            } else if (!mPageRange.equals(other.mPageRange)) {
                return false;
            }
            if (mResolvedPageRange == null) {
                if (other.mResolvedPageRange != null) {
                    return false;
                }
            } else if (!mResolvedPageRange.equals(other.mResolvedPageRange)) {
                return false;
            }
            return true;
        }

        /**
         * Leaves out the resolved page range and the form fields, so two unequal keys can print
         * the same.
         */
        @Override
        public String toString() {
            return "AttachmentResourceKey [getURL()=" + getURL() + ", getBase()=" + getBase() + ", mPageRange=" + mPageRange + "]";
        }
    }

    @Override
    public AttachmentResourceKey createResourceKey(AbstractPartInstance instanceParent, Language language) {
        return getAttachmentKeyData().getComputed(instanceParent);
    }

    @Override
    public AttachmentResourceKey createDataUriAlternativeResourceKey(AbstractPartInstance instanceParent, Language language) {
        // The instance and language are not used. The alternative key depends only on the data URI
        // and the last resolved page range.
        return getAttachmentKeyData().getDataUriAlternative();
    }

    AttachmentKeyData getAttachmentKeyData() {
        return mAttachmentKeyData;
    }

    /**
     * Sets the page range contained in the section.
     *
     * @param pageRange   the page range
     * @param userRoles   the roles that are used to check if the element can be modified
     * @return the corresponding operation
     * @throws OperationFailedException is thrown if the element cannot be modified as defined by the userRoles
     */
    public Operation setPageRange(String pageRange, String[] userRoles)
            throws OperationFailedException {
        // Access is checked before any operation is built, so a denied edit throws and leaves the
        // element unchanged.
        if (!canBeEdited(userRoles)) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }
        // The current expression is handed to the operation as the previous value. Only the
        // unresolved expression changes here. The resolved range is set separately.
        return new SetPropertyOperation<>(new TreePosition(this), mAttachmentKeyData.mPageRange, pageRange,
                PAGE_RANGE_SETTER);
    }

    public Operation setResolvedPageRange(String pageRange, String[] userRoles) throws OperationFailedException {
        if (!canBeEdited(userRoles)) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }
        return new SetPropertyOperation<>(new TreePosition(this), mAttachmentKeyData.mResolvedPageRange, pageRange,
                RESOLVED_PAGE_RANGE_SETTER);
    }


    /**
     * Sets the url of the attachment contained in the section.
     *
     * @param url       the url
     * @param userRoles the roles that are used to check if the element can be modified
     * @return the corresponding operation
     * @throws OperationFailedException is thrown if the element cannot be modified as defined by the userRoles
     */
    public Operation setURL(String url, String[] userRoles) throws OperationFailedException {
        if (!canBeEdited(userRoles)) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }
        // Both current values go into the operation, because setting the URL can clear the data
        // URI.
        return new SetUriOrDataUriPropertyOperation<>(new TreePosition(this), mAttachmentKeyData.mURL, url, URL_SETTER, mAttachmentKeyData.mDataUri, DATA_URI_SETTER);
    }

    /**
     * Sets the data URI of the attachment contained in the section.
     *
     * @param dataUri   the data URI
     * @param userRoles the roles that are used to check if the element can be modified
     * @return the corresponding operation
     * @throws OperationFailedException is thrown if the element cannot be modified as defined by the userRoles
     */
    public Operation setDataUri(DataUri dataUri, String[] userRoles) throws OperationFailedException {
        if (!canBeEdited(userRoles)) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }
        // Both current values go into the operation, because setting a data URI with a uri clears
        // the URL.
        return new SetUriOrDataUriPropertyOperation<>(new TreePosition(this), mAttachmentKeyData.mDataUri, dataUri, DATA_URI_SETTER, mAttachmentKeyData.mURL, URL_SETTER);
    }

    /**
     * Sets the PDF-fields used to define value-expressions for pdf-form-fields of the pdf being embedded.
     *
     * @param mapping   the pdf form field mapping
     * @param userRoles the roles that are used to check if the element can be modified
     * @return the corresponding operation
     * @throws OperationFailedException is thrown if the element cannot be modified as defined by the userRoles
     */
    public Operation setPDFFormFieldMapping(PDFFormFieldMapping mapping, String[] userRoles) throws OperationFailedException {
        if (!canBeEdited(userRoles)) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }
        final SetPropertyOperation result = new SetPropertyOperation<>(new TreePosition(this), mAttachmentKeyData.mPDFFormFieldMapping, mapping,
                PDF_FIELDS_SETTER);
        // The only setter operation here that is marked to instantiate.
        result.setInstantiate(true);
        return result;
    }

    /**
     * Setter used to set the URL of an attachment.
     */
    private static final PropertySetter URL_SETTER = new PropertySetter<AttachmentSection, String>() {
        @Override
        public void setProperty(AttachmentSection element, String value) {
            element.setURL(value);
        }

        @Override
        public String getPropertyName() {
            return URL_PROPERTY;
        }
    };

    /**
     * The property name when changing this attachmentSections dataUri value.
     */
    public static final String DATA_URI_PROPERTY = "AttachmentSection.DataUri";

    /**
     * Setter used to set the data URI of an attachment.
     */

    private static final PropertySetter<AttachmentSection, DataUri> DATA_URI_SETTER = new PropertySetter<AttachmentSection, DataUri>() {
        @Override
        public void setProperty(AttachmentSection element, DataUri value) {
            element.setDataUri(value);
        }

        @Override
        public String getPropertyName() {
            return DATA_URI_PROPERTY;
        }
    };

    /**
     * Property name when changing the attachment section's pageRange expression.
     */
    public static final String PAGE_RANGE_PROPERTY = "AttachmentSection.PageRange";
    /**
     * Setter used to set the PageRange of an attachment.
     */
    private static final PropertySetter PAGE_RANGE_SETTER = new PropertySetter<AttachmentSection, String>() {
        @Override
        public void setProperty(AttachmentSection element, String value) {
            element.mAttachmentKeyData.mPageRange = value;
        }

        @Override
        public String getPropertyName() {
            return PAGE_RANGE_PROPERTY;
        }
    };

    public static final String RESOLVED_PAGE_RANGE_PROPERTY = "AttachmentSection.ResolvedPageRange";

    private static final PropertySetter RESOLVED_PAGE_RANGE_SETTER = new PropertySetter<AttachmentSection, String>() {
        @Override
        public void setProperty(AttachmentSection element, String value) {
            element.mAttachmentKeyData.mResolvedPageRange = value;
        }

        @Override
        public String getPropertyName() {
            return RESOLVED_PAGE_RANGE_PROPERTY;
        }
    };


    /**
     * Property name when changing the attachment section's pdf form field mapping.
     */
    public static final String PDF_FIELDS_PROPERTY = "AttachmentSection.PDFFields";
    /**
     * Setter used to set the pdf form field mapping of an attachment.
     */
    private static final PropertySetter PDF_FIELDS_SETTER = new PropertySetter<AttachmentSection, PDFFormFieldMapping>() {
        @Override
        public void setProperty(AttachmentSection element, PDFFormFieldMapping value) {
            element.mAttachmentKeyData.mPDFFormFieldMapping = value;
        }

        @Override
        public String getPropertyName() {
            return PDF_FIELDS_PROPERTY;
        }
    };

    @Override
    protected Builder createCopyBuilder(DocumentElement parent) {
        return AttachmentSection.builder(parent);
    }

    @Override
    protected boolean isInstantiateOnInsert() {
        return true;
    }

    /**
     * Combines the element id with the instance id so that the same section in different instances
     * gets distinct ids, e.g. element 42 in instance 7 gives "42.7". Without an instance it is
     * just "42".
     */
    private String createSectionId(final AbstractPartInstance instance) {
        final Long generatedId = getGeneratedId();
        final StringBuilder sectionId = new StringBuilder();
        sectionId.append(generatedId);
        if (instance != null) {
            final Long instanceId = instance.getGeneratedId();
            sectionId.append(".");
            sectionId.append(instanceId);
        }
        return sectionId.toString();
    }
}
