/*
 * Models an attachment section: a document element that points to an external file through either
 * a plain URL or a data URI expression, together with a page range and an optional PDF form field
 * mapping. Every one of these values lives in a single AttachmentKeyData object, which the
 * builder, the undelete support, the static PropertySetter objects and the permission-checked
 * Operation factories all write into. When a part instance is computed, AttachmentKeyData.compute
 * resolves the URI, the page range and the form field values, then stores an AttachmentResourceKey
 * in that instance. Later, getComputed reads the stored key back and refreshes a stale page range,
 * or, when nothing needs computing, builds a plain key from the raw URL.
 */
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
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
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
 * Contains all valid contents of an attachment section
 */
public class AttachmentSection 
	extends AbstractSection<AttachmentSectionChild,AttachmentSection, AttachmentSectionStyle> implements ResourceKey.ResourceKeyAware<AttachmentSection.AttachmentResourceKey>, DataUriAware
{
	/**
	 * Holds every attachment property. The same object is also the key under which compute stores
	 * its result in a part instance, so it must stay the same object for the section's lifetime.
	 */
	private final AttachmentKeyData mAttachmentKeyData = new AttachmentKeyData();
	
	protected AttachmentSection(DocumentElement parent) {
		super(parent);
	}

	@Override
	public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
		return visitor.visitAttachmentSectionStart(this, userData);
	}

	@Override
	public DOMVisitorResult doEndVisit(DOMVisitor visitor,
                                       DOMVisitorResult currentResult) throws DOMVisitorException {
		return visitor.visitAttachmentSectionEnd(this, currentResult);
	}

	@Override
	protected AttachmentSectionStyle createEmptyStyle() {
		// The builder is given this section, so the empty style starts out bound to it.
		return (AttachmentSectionStyle) AttachmentSectionStyle.builder().setElement(this).build();
	}

	@Override
	public Class<AttachmentSectionStyle> getStyleType() {
		return AttachmentSectionStyle.class;
	}

	@Attribute(name="url")
	public String getURL() {
		return mAttachmentKeyData.mURL;
	}

	/**
	 * @return filled in when additional pdf form fields are required
	 */
	public PDFFormFieldMapping getPDFFormFieldMapping() {
		return mAttachmentKeyData.mPDFFormFieldMapping;
	}

	/**
	 * A non-blank URL discards the data URI, but a null or blank URL leaves it unchanged. For
	 * example, setURL("  ") keeps an existing data URI, so the two values exclude each other only
	 * when the incoming one is filled in.
	 */
	private void setURL(String url) {
		mAttachmentKeyData.mURL = url;
		if (url != null && !Utils.isEmpty(url.trim())) {
			mAttachmentKeyData.mDataUri = null;
		}
	}

	@Override
	public DataUri getDataUri() {
		return mAttachmentKeyData.mDataUri;
	}

	/**
	 * @return true if neither url nor dataUri are filled in
	 */
	public boolean isEmpty() {
		return mAttachmentKeyData.mDataUri == null && Utils.isEmpty(mAttachmentKeyData.mURL);
	}

	/**
	 * The stored URL is cleared only when DataUri.hasUriSet accepts the new value. Otherwise the
	 * URL survives next to the new data URI.
	 */
	private void setDataUri(DataUri dataUri) {
		mAttachmentKeyData.mDataUri = dataUri;
		if (DataUri.hasUriSet(dataUri)) {
			mAttachmentKeyData.mURL = null;
		}
	}

	/**
	 * Computes the resolved page url for the specified instance
	 * 
	 * @param instance
	 * @param attachmentPage
	 * @return the resolved page url or null if no url can be resolved
	 */
	public String getResovedPageURL(AbstractPartInstance instance, int attachmentPage)
	{
		// The key comes from getComputed, so a computed data URI is preferred and the raw URL is
		// the fallback. The page parameter is joined with "&" if the URL already has a query and
		// with "?" otherwise: "a.pdf" with page 3 gives "a.pdf?page=3", and "a.pdf?v=1" gives
		// "a.pdf?v=1&page=3".
		AttachmentResourceKey key = mAttachmentKeyData.getComputed(instance);
		String url = key.getURL();
		if (Utils.isEmpty(url))
			return null;
		StringBuilder sb = new StringBuilder(url);
		if (url.contains("?"))
			sb.append("&");
		else
			sb.append("?");
		sb.append("page=" + attachmentPage);
		return sb.toString();
	}

	@Attribute
	public String getPageRange() {
		return mAttachmentKeyData.mPageRange;
	}

	@Override
	public Builder getBuilder(DocumentElement parent) {
		return builder(parent);
	}

	public static Builder builder(DocumentElement parent) {
		return new AttachmentSection.Builder(parent);
	}

	public static class Builder 
		extends AbstractSection.Builder<AttachmentSection, Builder>
	{
		private Builder(DocumentElement parent) {
			super(parent);
		}

		@Override
		protected AttachmentSection createInstance() {
			return new AttachmentSection((DocumentElement) mParent);
		}
		
		/**
		 * The attachment values are copied after the base element state. setDataUri runs after
		 * setURL, so a data URI that has its URI set still clears the URL in the copy.
		 */
		@Override
		public AttachmentSection.Builder setElement(AttachmentSection element) {
			return super.setElement(element)
				.setURL(element.mAttachmentKeyData.mURL)
				.setPageRange(element.mAttachmentKeyData.mPageRange)
				.setDataUri(element.mAttachmentKeyData.mDataUri)
				.setPDFFormFieldMapping(element.mAttachmentKeyData.mPDFFormFieldMapping);
		}

		/**
		 * Each setter writes into the instance the builder is building and returns the builder so
		 * calls can be chained. setURL and setDataUri go through the section's private setters, so
		 * their mutual clearing applies here as well.
		 */
		public Builder setURL(String url) {
			((AttachmentSection) getBuiltInstance()).setURL(url);
			return this;
		}

		public AttachmentSection.Builder setPageRange(String pageRange) {
			((AttachmentSection) getBuiltInstance()).mAttachmentKeyData.mPageRange =  pageRange;
			return this;
		}

		public AttachmentSection.Builder setDataUri(DataUri dataUri) {
			((AttachmentSection) getBuiltInstance()).setDataUri(dataUri);
			return this;
		}

		/**
		 * Defines how pdf form fields for an attachment are defined
		 */
		public AttachmentSection.Builder setPDFFormFieldMapping(
			PDFFormFieldMapping value)
		{
			((AttachmentSection) getBuiltInstance()).mAttachmentKeyData.mPDFFormFieldMapping =  value;
			return this;
		}
	}
	
	@Override
	public Undelete<AttachmentSection> createUndelete() {
		return new UndeleteImpl(this, getParent());
	}

	/**
	 * Rebuilds a deleted attachment section from its saved element state through a fresh Builder.
	 */
	private static class UndeleteImpl extends AbstractSection.AbstractSectionUndeleteImpl<AttachmentSection, Builder>
	{
		protected UndeleteImpl(AttachmentSection element, Element parent) {
			super(element, parent);
		}


		@Override
		protected Builder createBuilder() {
			// No parent is passed here, so the builder is created without one.
			return AttachmentSection.builder(null);
		}
		
		@Override
		protected void initializeBuilder(AttachmentSection element,
				Builder builder) 
		{
			// Page range, URL and data URI are copied on top of the base section state in that
			// order. The data URI therefore goes last and can clear the URL it follows.
			super.initializeBuilder(element, builder);
			builder.setPageRange(element.getPageRange());
			builder.setURL(element.getURL());
			builder.setDataUri(element.getDataUri());
		}
	}

	/**
	 * Specific resource identifier for attachments. Files may contain more than one
	 * page that have to be addressed separately.
	 */
	public static class AttachmentResourceKey extends AbstractImage.ImageResourceKey 
	{
		/**
		 * Extends the image resource key with a raw and a resolved page range, the PDF form field
		 * values, and a section id. Equality and hashing include the form fields and both page
		 * ranges but not the section id.
		 */
		private final String mPageRange;
		private final String mResolvedPageRange;
		/**
		 * Stays null until the first addFormField call. equals treats a null list as different
		 * from an empty one, while hasFormFields treats both as having no fields.
		 */
		private ArrayList<PDFFormField> mFormFields;
		/**
		 * Identifies the section instance the form field values belong to.
		 */
		private String mSectionId;

		/**
		 * Constructs a resource key
		 * @param url
		 * @param pageRange
		 * @return the key
		 */
		public static AttachmentResourceKey create(FolderName base, String url, String pageRange,
			String resolvedPageRange)
		{
			return new AttachmentResourceKey(base, url, false, pageRange, resolvedPageRange);
		}

		/**
		 * Constructs a resource key
		 * @param base
		 * @param url
		 * @param throwError indicates that in case of any error an exception should be thrown
		 * @param pageRange
		 * @return the key
		 */
		public static AttachmentResourceKey create(FolderName base, String url, boolean throwError,
			String pageRange, String resolvedPageRange)
		{
			return new AttachmentResourceKey(base, url, throwError, pageRange, resolvedPageRange);
		}

		private AttachmentResourceKey(FolderName base, String url, String pageRange, String resolvedPageRange)
		{
			this(base, url, false, pageRange, resolvedPageRange);
		}

		private AttachmentResourceKey(FolderName base, String url, boolean throwError,
			String pageRange, String resolvedPageRange)
		{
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
		 * Constructs a equal instance with a page range.
		 * @param pageRange
		 * @param resolvedPageRange 
		 * @return a equal instance with the specified page range.
		 */
		public AttachmentResourceKey changePageRange(String pageRange, String resolvedPageRange)
		{
			// Base, URL and throwError carry over unchanged. The form field list is copied into a
			// new ArrayList that shares the same PDFFormField objects, and the section id is
			// carried over only when that list exists.
			AttachmentResourceKey result = new AttachmentResourceKey(getBase(), getURL(), isThrowError(),
				pageRange, resolvedPageRange);
			if (mFormFields != null) {
				result.mFormFields = new ArrayList<PDFFormField>();
				// TODO clone?
				result.mFormFields.addAll(mFormFields);
				result.mSectionId = getSectionId();
			}
			return result;
		}

		/**
		 * Returns a copy of the key without form fields.
		 */
		public AttachmentResourceKey removeFormFields() {
			AttachmentResourceKey result = new AttachmentResourceKey(getBase(),
				getURL(), isThrowError(), mPageRange, mResolvedPageRange);
			// The section id is kept even though the fields that needed it are dropped.
			result.mSectionId = getSectionId();
			return result;
		}

		/**
		 * @return true if any pdf form field was added
		 */
		public boolean hasFormFields() {
			// Returns false both for a list that was never created and for an empty one.
			return (mFormFields != null && !mFormFields.isEmpty());
		}

		public void addFormField(PDFFormField value) {
			if (mFormFields == null)
				mFormFields = new ArrayList<PDFFormField>();
			mFormFields.add(value);
		}

		public Iterable<PDFFormField> getFormFields() {
			// Callers get the live internal list when fields exist, otherwise an immutable empty
			// list.
			return mFormFields == null ? Collections.<PDFFormField>emptyList() : mFormFields;
		}

		public String getSectionId() {
			return mSectionId;
		}

		public void setSectionId(String sectionId) {
			mSectionId = sectionId;
		}

		/**
		 * Leaves out mSectionId so that it stays consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ ((mFormFields == null) ? 0 : mFormFields.hashCode());
			result = prime * result
					+ ((mPageRange == null) ? 0 : mPageRange.hashCode());
			result = prime * result
					+ ((mResolvedPageRange == null) ? 0 : mResolvedPageRange.hashCode());
			return result;
		}

		/**
		 * The exact class comparison means a subclass instance never equals an
		 * AttachmentResourceKey. Two keys that differ only in section id compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			AttachmentResourceKey other = (AttachmentResourceKey) obj;
			if (mFormFields == null) {
				if (other.mFormFields != null)
					return false;
			} else if (!mFormFields.equals(other.mFormFields))
				return false;
			if (mPageRange == null) {
				if (other.mPageRange != null)
					return false;
			} else if (!mPageRange.equals(other.mPageRange))
				return false;
			if (mResolvedPageRange == null) {
				if (other.mResolvedPageRange != null)
					return false;
			} else if (!mResolvedPageRange.equals(other.mResolvedPageRange))
				return false;
			return true;
		}

		@Override
		public String toString() {
			// Shows only the URL, the base and the raw page range; the resolved range and the form
			// fields are left out.
			return "AttachmentResourceKey [getURL()=" + getURL() + ", getBase()="
				+ getBase() + ", mPageRange=" + mPageRange + "]";
		}
	}
	
	/**
	 * The language argument is not used; the key depends only on the part instance through
	 * getComputed.
	 */
	@Override
	public AttachmentResourceKey createResourceKey(AbstractPartInstance instance, Language language) {
		return getAttachmentKeyData().getComputed(instance);
	}

	@Override
	public AttachmentResourceKey createDataUriAlternativeResourceKey(
		AbstractPartInstance instance, Language language)
	{
		// Calls getAlternativeUri on the data URI, so a data URI must be set before this is
		// called.
		return getAttachmentKeyData().getDataUriAlternative();
	}

	AttachmentKeyData getAttachmentKeyData() {
		return mAttachmentKeyData;
	}

	/**
	 * Stores the attachment data and computes lazily
	 */
	private class AttachmentKeyData implements ScriptableData<AttachmentResourceKey>
	{
		/**
		 * Each field is written either by a builder or by a PropertySetter. mResolvedPageRange is
		 * also overwritten by compute and getComputed, so it holds the range resolved for the most
		 * recently processed instance.
		 */
		private String mURL;
		private String mPageRange;
		private String mResolvedPageRange;
		private DataUri mDataUri;
		private PDFFormFieldMapping mPDFFormFieldMapping;

		AttachmentKeyData()
		{
		}

		/**
		 * Builds the key from the data URI's alternative URI with the default base folder. It
		 * never sets throwError and never adds form fields.
		 */
		public AttachmentResourceKey getDataUriAlternative()
		{
			return new AttachmentResourceKey(BaseContext.checkBase(null),
					getDataUri().getAlternativeUri(), false, mPageRange, mResolvedPageRange);
		}

		/**
		 * Resolves the URI, then the page range, then every mapped form field expression against
		 * the given context. The resulting key is stored in the instance under this object, which
		 * is where getComputed looks for it.
		 */
		@Override
		public void compute(ExpressionContext expressionContext, AbstractPartInstance instance)
			throws AbstractExpressionExecutorException, UserLoadPendingException
		{
			FolderName baseFolder = BaseContext.checkBase(null);
			Language language = LanguageContext.get();
			String uri = resolveDataUri(instance, language);
			boolean throwError = DataUri.needThrowError(mDataUri);
			// The resolved range is written into the shared field as well as into the key, so a
			// later getComputed can compare a cached key against it.
			mResolvedPageRange = instance.resolveDataNodeExpressions(mPageRange, language,
				instance.getPart());
			AttachmentResourceKey result =
				new AttachmentResourceKey(baseFolder, uri, throwError, mPageRange, mResolvedPageRange);
			// Each mapping field's value expression is evaluated to a string and wrapped with
			// Script.fromString. The key thus carries concrete values under the original field
			// names.
			if (mPDFFormFieldMapping != null) {
				for (PDFFormField field: mPDFFormFieldMapping.getFields()) {
					String value = ExpressionUtil.executeStringExpresion(
						field.getValue(), expressionContext);
					result.addFormField(new PDFFormField(field.getName(),
						Script.fromString(value)));
				}
			}
			// Form field values differ per instance, so the section id combines the section's
			// generated id with the instance's id.
			if (result.hasFormFields()) {
				// need a section id to identify assigned field values
				result.setSectionId(createSectionId(instance));
			}
			instance.setComputedValue(this, result);
		}

		/**
		 * Helper implementation for uri computation.
		 * @param instance
		 * @param language
		 * @return computed uri
		 */
		private String resolveDataUri(AbstractPartInstance instance, Language language)
		{
			// There are three cases: with no data URI the raw URL is returned; with no instance
			// the unevaluated data URI is returned; otherwise the data URI expression is evaluated
			// for the instance. Design mode is the exception, where the placeholder image's
			// absolute URI is used instead.
			if (mDataUri == null)
				return mURL;
			else if (instance == null) {
				return mDataUri.getUri();
			}
			else {
				DesignerContext designModeContext = (DesignerContext)
					ContextRegistry.getInstance().get(DesignerContext.class);
				// When the designer context reports design mode for this section, the data
				// expression is not evaluated and a placeholder image is shown in its place.
				if (mDataUri != null && designModeContext != null
					&& designModeContext.isDesignModeEnabled(AttachmentSection.this))
				{
					ImageMetadata dataImagePlaceholderMetadata =
						designModeContext.getDataImagePlaceholderMetadata();
					return dataImagePlaceholderMetadata.getAbsoluteURI();
				}
				else {
					return instance.getExpressionFormattedValue(mDataUri.getUri(),
							language, instance.getPart());
				}
			}
		}

		@Override
		public boolean needsExecuteScript() {
			// The page range condition compares references, not contents. It is false only when
			// both fields are the same object, for example both null. A resolved range that is
			// equal in content but a distinct String still counts as needing execution.
			return (mDataUri != null || mPDFFormFieldMapping != null
				|| mPageRange != mResolvedPageRange);
		}

		@Override
		public AttachmentResourceKey getComputed(AbstractPartInstance instanceParent) {
			AttachmentResourceKey result = null;
			if (needsExecuteScript()) {
				// The cached key is looked up by this object. If its page ranges no longer match
				// the current fields, for example after setPageRange, the range is resolved again
				// and a copy that keeps the URL and form fields replaces the cached key.
				result = (AttachmentResourceKey) instanceParent.getComputedValue(this);
				if (result != null && (
						!Objects.equals(result.mPageRange, mPageRange) ||
						!Objects.equals(result.mResolvedPageRange, mResolvedPageRange))) {
					// page range must always be resolved!
					Language language = LanguageContext.get();
					mResolvedPageRange = instanceParent.resolveDataNodeExpressions(
						mPageRange, language, instanceParent.getPart());
					result = result.changePageRange(mPageRange, mResolvedPageRange);
					instanceParent.setComputedValue(this, result);
				}
			}
			// The fallback key is built from the raw URL, even when a data URI exists, and it
			// carries no form fields and no section id.
			boolean throwError = DataUri.needThrowError(mDataUri);
			return (result == null) ? new AttachmentResourceKey(BaseContext.checkBase(null), mURL,
				throwError, mPageRange, mResolvedPageRange) : result;
		}

		@Override
		public void removeComputed(AbstractPartInstance instance) {
			// Drops the key cached in the instance under this object, so the next getComputed
			// either computes again or falls back.
			instance.removeComputedValue(this);
		}

		@Override
		public void prepareExecution() {
		}
	}
	
	/**
	 * Rejects callers without edit rights using the access-denied message. It does not write the
	 * field here; it returns an operation that carries the current value, the new value and
	 * PAGE_RANGE_SETTER.
	 */
	public Operation setPageRange(String pageRange, String[] userRoles)
	throws OperationFailedException
	{
		if (!canBeEdited(userRoles))
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		return
			new AbstractElement.SetPropertyOperation<String>(new TreePosition(this),
				mAttachmentKeyData.mPageRange, pageRange, PAGE_RANGE_SETTER);
	}

	/**
	 * The operation carries the stored resolved range as its old value, which compute and
	 * getComputed may already have overwritten.
	 */
	public Operation setResolvedPageRange(String pageRange, String[] userRoles) 
	throws OperationFailedException
	{
		if (!canBeEdited(userRoles))
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		return
			new AbstractElement.SetPropertyOperation<String>(new TreePosition(this),
				mAttachmentKeyData.mResolvedPageRange,
				pageRange, RESOLVED_PAGE_RANGE_SETTER);
	}

	public Operation setURL(String url, String[] userRoles) 
	throws OperationFailedException
	{
		if (!canBeEdited(userRoles))
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		// The operation also carries the current data URI and its setter, because setting a
		// non-blank URL discards the data URI.
		return
			new AbstractElement.SetUriOrDataUriPropertyOperation<String>(new TreePosition(this),
				mAttachmentKeyData.mURL, url, URL_SETTER,
				mAttachmentKeyData.mDataUri, DATA_URI_SETTER);
	}

	public Operation setDataUri(DataUri dataUri, String[] userRoles) 
	throws OperationFailedException
	{
		if (!canBeEdited(userRoles))
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		// Mirrors setURL: the current URL and URL_SETTER travel with the operation, because a data
		// URI with its URI set clears the URL.
		return new AbstractElement.SetUriOrDataUriPropertyOperation<DataUri>(new TreePosition(this), 
			mAttachmentKeyData.mDataUri, dataUri, DATA_URI_SETTER,
			mAttachmentKeyData.mURL, URL_SETTER);
	}

	public Operation setPDFFormFieldMapping(PDFFormFieldMapping mapping, String[] userRoles) 
	throws OperationFailedException
	{
		if (!canBeEdited(userRoles))
			throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
		AbstractElement.SetPropertyOperation<PDFFormFieldMapping> result = 
			new AbstractElement.SetPropertyOperation<PDFFormFieldMapping>(new TreePosition(this),
				mAttachmentKeyData.mPDFFormFieldMapping,
				mapping, PDF_FIELDS_SETTER);
		// The operation is flagged to instantiate, since a new mapping changes the form fields
		// that compute produces.
		result.setInstantiate(true);
		return result;
	}

	public static final String URL_PROPERTY = "AttachmentSection.Url";
	/**
	 * Goes through the private setURL so that the data URI clearing rule still applies.
	 */
	private static final AbstractElement.PropertySetter URL_SETTER = new AbstractElement.PropertySetter<AttachmentSection, String>()
	{
		@Override
		public void setProperty(AttachmentSection element, String value) {
			element.setURL(value);
		}

		@Override
		public String getPropertyName() {
			return URL_PROPERTY;
		}
	};

	public static final String DATA_URI_PROPERTY = "AttachmentSection.DataUri";
	/**
	 * Goes through the private setDataUri so that the URL clearing rule still applies.
	 */
	private static final AbstractElement.PropertySetter DATA_URI_SETTER = new AbstractElement.PropertySetter<AttachmentSection, DataUri>()
	{
		@Override
		public void setProperty(AttachmentSection element, DataUri value) {
			element.setDataUri(value);
		}

		@Override
		public String getPropertyName() {
			return DATA_URI_PROPERTY;
		}
	};

	public static final String PAGE_RANGE_PROPERTY = "AttachmentSection.PageRange";
	/**
	 * Writes the field directly, so a later getComputed sees the new raw range and resolves it
	 * again.
	 */
	private static final AbstractElement.PropertySetter PAGE_RANGE_SETTER = new AbstractElement.PropertySetter<AttachmentSection, String>()
	{
		@Override
		public void setProperty(AttachmentSection element, String value) {
			element.mAttachmentKeyData.mPageRange =  value;
		}

		@Override
		public String getPropertyName() {
			return PAGE_RANGE_PROPERTY;
		}
	};

	public static final String RESOLVED_PAGE_RANGE_PROPERTY = "AttachmentSection.ResolvedPageRange";
	/**
	 * Writes the stored resolved range directly, bypassing resolution.
	 */
	private static final AbstractElement.PropertySetter RESOLVED_PAGE_RANGE_SETTER = new AbstractElement.PropertySetter<AttachmentSection, String>()
	{
		@Override
		public void setProperty(AttachmentSection element, String value) {
			element.mAttachmentKeyData.mResolvedPageRange = value;
		}

		@Override
		public String getPropertyName() {
			return RESOLVED_PAGE_RANGE_PROPERTY;
		}
	};

	public static final String PDF_FIELDS_PROPERTY = "AttachmentSection.PDFFields";
	/**
	 * Writes the mapping directly; compute reads it when building form field values.
	 */
	private static final AbstractElement.PropertySetter PDF_FIELDS_SETTER 
		= new AbstractElement.PropertySetter<AttachmentSection, PDFFormFieldMapping>()
	{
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

	/**
	 * When this element is inserted into the document it should
	 * be integrated into the computation context immediately
	 */
	@Override
	protected boolean isInstantiateOnInsert() {
		// Returning true means an inserted attachment section takes part in computation right
		// away.
		return true;
	}

	/**
	 * With section id 12 and instance id 7 the result is "12.7"; without an instance it is "12". A
	 * null generated id is appended as the text "null".
	 */
	private String createSectionId(AbstractPartInstance instance) {
		Long generatedId = getGeneratedId();
		StringBuilder sectionId = new StringBuilder();
		sectionId.append(generatedId);
		if (instance != null) {
			Long instanceId = instance.getGeneratedId();
			sectionId.append(".");
			sectionId.append(instanceId);
		}
		return sectionId.toString();
	}
}
