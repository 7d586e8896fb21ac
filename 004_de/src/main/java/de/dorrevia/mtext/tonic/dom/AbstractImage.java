package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUriAware;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Basic implementation of the abstract image element {@link Image}.<br/>
 * Handles the properties related to the image data. Is not responsible for
 * particular features like whether images have size attributes or not.<br/>
 * Concrete implementations of this class can be specific for different formats.
 */
public abstract class AbstractImage<P extends Element, E extends ContentElement, S extends Style<E>, PC extends ContentElement>
        extends LeafContentElement<P, E, S, PC> implements ResourceKey.ResourceKeyAware<AbstractImage.ImageResourceKey>,
        DataUriAware<AbstractImage.ImageResourceKey> {

    /**
     * Type for barcode images.
     */
    public static final String BARCODE_TYPE = "de.dorrevia.mtext.tonic.barcode";

    /**
     * Type for attachment images.
     */
    public static final String ATTACHMENT_TYPE = "de.dorrevia.mtext.tonic.attachment";

    /**
     * Type for charts.
     */
    public static final String CHART_TYPE = "urn:dorrevia:mtext:tonic:charts";

    private String mUri;
    private String mType;
    private ForeignNamespaceObject mInlineImageData;
    private DataUri mDataUri;
    private String mResolvedImageUri;
    private Script mAlt;
    private InlineImageParams mInlineImageParams;

    abstract static class UndeleteImpl<T extends AbstractImage, B extends Builder> extends ContentElement.ContentElementUndeleteImpl<T, B> {

        public UndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        /**
         * The resolved image Uri is not carried over. createResourceKey recomputes it on the Uri
         * path.
         */
        @Override
        protected void initializeBuilder(T element, B builder) {
            super.initializeBuilder(element, builder);
            builder.setUri(element.getUri());
            builder.setType(element.getType());
            builder.setInlineImageData(element.getInlineImageData());
            builder.setDataUri(element.getDataUri());
            builder.setInlineImageParams(element.getInlineImageParams());
            builder.setAltScript(element.getAltScript());
        }

        @Override
        public T create(Element dom) {
            T result = super.create(dom);
            // The inline data taken over from the deleted element is reattached to the recreated
            // image via updateParent.
            if (result.getInlineImageDataObj() instanceof AbstractVisitableParent) {
                AbstractVisitableParent inline = (AbstractVisitableParent) result.getInlineImageDataObj();
                updateParent(inline, result);
            }
            return result;
        }

    }

    /**
     * Builder for {@link AbstractImage}.
     *
     */
    public static abstract class Builder<T extends AbstractImage, B extends Builder, P extends Element> extends
            ContentElement.Builder<T, B, P> {

        protected Builder(P parent) {
            super(parent);
        }

        /**
         * {@inheritDoc}<br>
         * Sets all relevant properties for images.
         */
        @Override
        @SuppressWarnings({ "unchecked" })
        public B setElement(T element) {
            B result = super.setElement(element);
            result = (B) result.setUri(element.getUri());
            result = (B) result.setDataUri(element.getDataUri());
            // getImageUri is the resolved Uri, so the copy keeps the last resolution of the
            // source.
            result = (B) result.setResolvedImageUri(element.getImageUri());
            result = (B) result.setAltScript(element.getAltScript());
            result = (B) result.setInlineImageParams(element.getInlineImageParams());
            result = (B) result.setType(element.getType());

            // Sharing the source's inline object would give two images one child tree, so it is
            // copied under the instance being built.
            if (element.getInlineImageData() != null) {
                // create a copy with new parent.
                result = setInlineImageData(new ForeignNamespaceObject(element.getInlineImageData().copyFrom((Element) getBuiltInstance())));
            }

            return result;
        }

        /**
         * Sets the image Uri.
         */
        @SuppressWarnings({ "unchecked" })
        public B setUri(String uri) {
            ((AbstractImage) getBuiltInstance()).setUri(uri);
            return (B) this;
        }

        /**
         * Sets the image type for inlined image data.
         */
        @SuppressWarnings({ "unchecked" })
        public B setType(String type) {
            ((AbstractImage) getBuiltInstance()).mType = type;
            return (B) this;
        }

        /**
         * Sets the inlined image data.
         */
        @SuppressWarnings({ "unchecked" })
        public B setInlineImageData(ForeignNamespaceObject inlineImageData) {
            ((AbstractImage) getBuiltInstance()).mInlineImageData = inlineImageData;
            return (B) this;
        }

        /**
         * Sets the first valid Uri.
         *
         * @param dataUri
         *            {@link DataUri}.
         * @return This builder.
         */
        @SuppressWarnings({ "unchecked" })
        public B setDataUri(DataUri dataUri) {
            ((AbstractImage) getBuiltInstance()).setDataUri(dataUri);
            return (B) this;
        }

        /**
         * Sets resolved image Uri.
         *
         * @param resolvedUri
         *                The resolved Uri to be handed over from another image element.
         * @return This builder.
         */
        @SuppressWarnings({ "unchecked" })
        public Builder<T, B, P> setResolvedImageUri(String resolvedUri) {
            ((AbstractImage) getBuiltInstance()).mResolvedImageUri = resolvedUri;
            // This returns Builder rather than B, so chains that continue after it lose the
            // concrete builder type.
            return this;
        }

        /**
         * Sets the alternative text.
         */
        @SuppressWarnings({ "unchecked" })
        public B setAlt(String alt) {
            ((AbstractImage) getBuiltInstance()).mAlt = Script.fromString(alt);
            return (B) this;
        }

        /**
         * Sets the alternative text.
         *
         * @param alt Alternative text.
         * @return This builder.
         */
        @SuppressWarnings({ "unchecked" })
        public B setAltScript(Script alt) {
            ((AbstractImage) getBuiltInstance()).mAlt = alt;
            return (B) this;
        }

        /**
         * Sets the params for inline image.
         *
         * @param params Inline image params.
         * @return This builder.
         */
        @SuppressWarnings({ "unchecked" })
        public B setInlineImageParams(InlineImageParams params) {
            ((AbstractImage) getBuiltInstance()).mInlineImageParams = params;
            return (B) this;
        }
    }

    protected AbstractImage(P parent) {
        super(parent);
    }

    @Override
    public int getChildElementIndex(Element child) {
        // The inline data object is the only child, always at index 0. Any other element gets -1.
        return child == getInlineImageDataObj() ? 0 : -1;
    }

    @Override
    public Element resolveChildElement(int index) {
        // Index 0 resolves only when the inline value is an Element. Plain string data throws just
        // like any other index.
        if (index == 0) {
            Object inline = getInlineImageDataObj();
            if (inline instanceof Element) {
                return (Element) inline;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Gets the image Uri (the url of the image, that is no data Uri).
     *
     */
    public String getUri() {
        return mUri;
    }

    /**
     * Sets the image Uri.
     *
     */
    private void setUri(String uri) {
        mUri = uri;
    }

    /**
     * Resolves Uri expression and returns the resolved Uri.
     *
     * @param instance
     *                Expression context, if missing the unresolved data Uri is returned.
     * @param language
     *                If not null language specific expressions are supported, use null if language is irrelevant.
     * @return Resolved Uri. If the uri attribute is missing, the regular url is returned.
     */
    public String resolveDataUri(AbstractPartInstance instance, Language language) {
        // A data Uri takes precedence over mUri. Without an instance, the unevaluated expression
        // text is returned.
        String dataUri = (mDataUri != null) ? mDataUri.getUri() : null;
        if (dataUri == null) {
            return mUri;
        }
        if (instance == null) {
            return dataUri;
        }
        // language may be null when the expression is not language-specific.
        return instance.getExpressionFormattedValue(dataUri, language, this);
    }


    /**
     * <inheritDoc>
     *
     * The inline data is not part of the parent implementation in order to make it
     * independent from elements that implement {@link Parent}.
     *
     * @param force
     *                If {@code force} is {@code true} also child elements of the current element are resolved, if {@code force} is {@code false}
     *                only setting the styleRef and resolving grant is performed.
     */
    @Override
    public void resolveStyleReferences(boolean force) {
        // Inline data is not reached through the parent implementation, so its styles are resolved
        // explicitly here.
        super.resolveStyleReferences(force);
        Object inlineData = getInlineImageDataObj();
        if (inlineData instanceof ContentElement) {
            ((ContentElement) inlineData).resolveStyleReferences(force);
        }
    }

    /**
     * Gets the Uri expression.
     */
    @Override
    public DataUri getDataUri() {
        return mDataUri;
    }

    /**
     * Sets Uri expression.
     *
     * @param dataUri
     *            {@link DataUri}.
     */
    private void setDataUri(DataUri dataUri) {
        mDataUri = dataUri;
    }

    /**
     * Gets the alternative text.
     */
    public String getAlt() {
        // A missing alt script yields null rather than an empty string.
        return (mAlt == null) ? null : mAlt.getScript();
    }

    /**
     * Gets the alternative text.
     *
     * @return The alternative text.
     */
    public Script getAltScript() {
        return mAlt;
    }

    /**
     * Gets the resolved image Uri.
     */
    public String getImageUri() {
        return mResolvedImageUri;
    }

    /**
     * Gets the image type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets the inline image data.
     */
    public ForeignNamespaceObject getInlineImageData() {
        return mInlineImageData;
    }

    /**
     * Gets inline image data as object.
     *
     * @return inline image data as object.
     */
    public Object getInlineImageDataObj() {
        return mInlineImageData == null ? null : mInlineImageData.getValue();
    }

    /**
     * Gets the inline image params.
     *
     * @return {@link InlineImageParams}
     */
    public InlineImageParams getInlineImageParams() {
        return mInlineImageParams;
    }

    /**
     * Returns an operation that sets the image Uri (the url of the image, that
     * is no data Uri).
     *
     * @param uri
     *                The uri to set.
     */
    public Operation setImageUri(String uri) {
        // The current data Uri and its setter travel with the new Uri, so the operation holds both
        // members of the pair.
        return new AbstractElement.SetUriOrDataUriPropertyOperation<>(new TreePosition(this), mUri, uri, // Uri.
                URI_SETTER, mDataUri, DATA_URI_SETTER);
    }

    /**
     * Returns an operation that sets the Uri expression.
     *
     * @param dataUri
     *                          Data Uri
     * @return Resulting operation.
     */
    public Operation setImageDataUri(DataUri dataUri) {
        // This mirrors setImageUri with the roles swapped: the data Uri is the target and the
        // plain Uri is the companion.
        return new AbstractElement.SetUriOrDataUriPropertyOperation<>(new TreePosition(this), mDataUri, dataUri, // Data Uri.
                DATA_URI_SETTER, mUri, URI_SETTER);
    }

    /**
     * Returns an operation that sets the inline image data.
     *
     * @param data
     *                The inline image data to set.
     */
    public Operation setImageInlineData(String data) {
        // A null string clears the inline data. Any other string is wrapped in a new
        // ForeignNamespaceObject.
        return new AbstractElement.SetPropertyOperation<AbstractImage, ForeignNamespaceObject>(new TreePosition(this), //
                mInlineImageData, (data != null ? new ForeignNamespaceObject(data) : null), //
                INLINE_DATA_SETTER);
    }

    /**
     * Returns an operation that sets the image type for inlined image data.
     *
     * @param type
     *                The image type to set.
     */
    public Operation setType(String type) {
        return new AbstractElement.SetPropertyOperation<AbstractImage, String>(new TreePosition(this), //
                mType, type, IMAGE_TYPE_SETTER);
    }

    /**
     * Returns an operation that sets the alternative text.
     *
     * @param alt       Alternative text to set.
     * @return Operation that sets the alternative text.
     */
    public Operation setAlt(String alt) {
        // Going through Script.fromString makes both overloads produce the same kind of operation.
        return setAlt(Script.fromString(alt));
    }

    /**
     * Returns an operation that sets the alternative text.
     *
     * @param script    Alternative text script to set.
     * @return Operation that sets the alternative text.
     */
    public Operation setAlt(Script script) {
        return new AbstractElement.SetPropertyOperation<AbstractImage, Script>(new TreePosition(this), //
                mAlt, script, ALT_SETTER);
    }

    /**
     * Returns an operation that sets the inline image params.
     *
     * @param params    Inline image params to set.
     * @return Operation that sets the inline image params.
     */
    public Operation setInlineImageParams(InlineImageParams params) {
        return new AbstractElement.SetPropertyOperation<AbstractImage, InlineImageParams>(new TreePosition(this), //
                mInlineImageParams, params, INLINE_PARAMS_SETTER);
    }

    /**
     * Returns an operation to modify the inline data.
     *
     * @param inlineOperation
     *                The operation performed on the inline data.
     */
    public Operation modifyInlineData(Operation inlineOperation) {
        // Only the tree position of this image is stored, so the operation is resolved against
        // whatever dom it is applied to.
        return new ModifyInlineDataOperation(new TreePosition(this), inlineOperation);
    }

    /**
     * Key that is used to cache image data. Caching considers url and base.
     */
    public static class ImageResourceKey implements ResourceKey {
        /**
         * Base folder of image.
         */
        private final FolderName mBase;

        /**
         * Url of image.
         */
        private final String mURL;

        /**
         * mThrowError set if an exception should be thrown from the data source.
         */
        private final boolean mThrowError;


        /**
         * This is mutable and deliberately outside equals and hashCode.
         */
        private Throwable mException;

        /**
         * Creates an new resource key for the given URL and base.
         *
         */
        public static ImageResourceKey create(FolderName base, String url) {
            // Keys made through this factory never ask for an error.
            return new ImageResourceKey(base, url, false);
        }

        /**
         * Creates a resource key for the given URL and base.
         */
        protected ImageResourceKey(FolderName base, String url) {
            this(base, url, false);
        }

        /**
         * Should not be used directly by application, use {@link #create(FolderName, String)} instead.
         *
         */
        protected ImageResourceKey(FolderName base, String url, boolean throwError) {
            mBase = base;
            mURL = url;
            mThrowError = throwError;
        }


        public String getURL() {
            return mURL;
        }

        public FolderName getBase() {
            return mBase;
        }

        @Override
        public boolean isThrowError() {
            return mThrowError;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mBase == null) ? 0 : mBase.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (mThrowError ? 1231 : 1237);
            result = prime * result + ((mURL == null) ? 0 : mURL.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison keeps an ImageResourceKey from ever equalling an
            // InlineImageDataResourceKey.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ImageResourceKey other = (ImageResourceKey) obj;
            if (mBase == null) {
                if (other.mBase != null) {
                    return false;
                }
            } else if (!mBase.equals(other.mBase)) {
                return false;
            }
            if (mThrowError != other.mThrowError) {
                return false;
            }
            if (mURL == null) {
                if (other.mURL != null) {
                    return false;
                }
            } else if (!mURL.equals(other.mURL)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // The throw-error flag is not printed, so keys differing only in it look identical
            // here.
            return "ImageResourceKey [mBase=" + mBase + ", mURL=" + mURL + "]";
        }

        public void setException(Throwable throwable) {
            mException = throwable;
        }

        public Throwable getException() {
            return mException;
        }
    }

    /**
     * <p>
     * Key that is used to cache image data based on inline data for the image.
     * Data is defined by type and data string.
     */
    public static class InlineImageDataResourceKey extends ImageResourceKey {

        /**
         * Type of image.
         */
        private final String mType;

        /**
         * Image data itself.
         */
        private final String mData;

        /**
         * Resolved params grouped by name.
         */
        private final Map<String, String> mParams; 

        /**
         * Creates an new resource key for the given image data.
         *
         */
        public static InlineImageDataResourceKey create(String type, String data, Map<String, String> params) {
            return new InlineImageDataResourceKey(type, data, params);
        }

        /**
         * Should not be used directly by application, use {@link #create(String, String, Map)} instead.
         *
         */
        protected InlineImageDataResourceKey(String type, String data, Map<String, String> params) {
            // Base and URL are always null and the throw-error flag false, so equality rests on
            // type, data and params alone.
            super(null, null);
            mType = type;
            mData = data;
            mParams = params;
        }

        public String getType() {
            return mType;
        }

        public String getData() {
            return mData;
        }

        public Map<String, String> getParams() {
            return mParams;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mType == null) ? 0 : mType.hashCode());
            result = prime * result + ((mData == null) ? 0 : mData.hashCode());
            result = prime * result + ((mParams == null) ? 0 : mParams.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            InlineImageDataResourceKey other = (InlineImageDataResourceKey) obj;
            if (mType == null) {
                if (other.mType != null) {
                    return false;
                }
            } else if (!mType.equals(other.mType)) {
                return false;
            }
            if (mData == null) {
                if (other.mData != null) {
                    return false;
                }
            } else if (!mData.equals(other.mData)) {
                return false;
            }
            if (mParams == null) {
                if (other.mParams != null) {
                    return false;
                }
            } else if (!mParams.equals(other.mParams)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // Each param is followed by ", ", so a non-empty map prints a trailing separator
            // before the closing bracket.
            result.append("InlineImageDataResourceKey [mType=" + mType + ", mData=" + mData + ", mParams=");
            if (mParams != null) {
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
                    result.append("[name=" + name + " value=" + value + "], ");
                }
            }
            result.append("]");
            return result.toString();
        }
    }

    @Override
    protected void doResetChildElementStyleProperties() {
        super.doResetChildElementStyleProperties();
        // Inline data is outside the regular child handling and must be reset separately.
        if (mInlineImageData != null) {
            mInlineImageData.resetChildElementStylePropertiesLocal();
        }
    }

    @Override
    public void resetChildElementStylePropertiesLocal() {
        super.resetChildElementStylePropertiesLocal();
        // The same explicit reset as in doResetChildElementStyleProperties, for the local variant.
        if (mInlineImageData != null) {
            mInlineImageData.resetChildElementStylePropertiesLocal();
        }
    }

    /**
     * Three cases are checked in order: scriptable inline data keyed by its computed XML, typed
     * inline data keyed by its text and resolved params, and otherwise a key on the resolved Uri.
     */
    @Override
    public ImageResourceKey createResourceKey(AbstractPartInstance instance, Language language) {
        Object inlineData = getInlineImageDataObj();
        if (inlineData instanceof ScriptableData) {
            Object obj = ((ScriptableData) inlineData).getComputed(instance);
            String xml = ToStringHelper.toXMLString(obj);
            return new InlineImageDataResourceKey(mType, xml, null);
        }

        // Inline data without a type falls through to the Uri-based key.
        if (mType != null && inlineData != null) {
            Map<String, String> paramMap = null;
            if (mInlineImageParams != null) {
                paramMap = new HashMap<String, String>();
                Iterable<InlineImageParam> params = mInlineImageParams.getParams();
                for (InlineImageParam param : params) {
                    String resolvedValue = ExpressionUtil.execute(new Expression<>(param.getExpression(), String.class),
                            InlineImageParam.getExpressionContext(instance, this), null);
                    // Params resolving to null are left out. A params object whose values all
                    // resolve to null yields an empty map, and that key does not equal one built
                    // with a null map.
                    if (resolvedValue != null) {
                        paramMap.put(param.getName(), resolvedValue);
                    }
                }
            }
            return new InlineImageDataResourceKey(mType, inlineData.toString(), paramMap);
        }

        FolderName baseFolder = BaseContext.checkBase(null);
        // This writes mResolvedImageUri as a side effect, so getImageUri reflects the last key
        // created.
        mResolvedImageUri = resolveDataUri(instance, language);
        boolean dataUriSet = DataUri.hasUriSet(mDataUri);

        // Reduces to !dataUriSet || needThrowError: a plain Uri always asks for an error, while a
        // data Uri asks only when it says so.
        return new ImageResourceKey(baseFolder, mResolvedImageUri, (!dataUriSet) ||
                (dataUriSet && DataUri.needThrowError(mDataUri)));
    }

    @Override
    public ImageResourceKey createDataUriAlternativeResourceKey(AbstractPartInstance instance, Language language) {
        FolderName baseFolder = BaseContext.checkBase(null);
        // Requires a data Uri to be set. It also overwrites mResolvedImageUri, and the alternative
        // key never asks for an error.
        mResolvedImageUri = getDataUri().getAlternativeUri();
        return new ImageResourceKey(baseFolder, mResolvedImageUri, false);
    }

    /**
     * Returns an non dynamic copy of the current image. If the uri is already static
     * the same element is returned, if the uri contains variables a copy is returned.
     *
     * @return Non dynamic copy of the current image.
     */
    public abstract AbstractImage getStaticUriCopy();

    /**
     * These setters write fields directly, bypassing operations. They are only handed to the
     * property operations created above.
     */
    private static final AbstractElement.PropertySetter<AbstractImage, String> URI_SETTER =
            new AbstractElement.PropertySetter<AbstractImage, String>() {

                @Override
                public void setProperty(AbstractImage element, String value) {
                    element.mUri = value;
                }

                @Override
                public String getPropertyName() {
                    return URI_PROPERTY;
                }
            };

    /**
     * Constant for Uri property.
     */
    public static final String URI_PROPERTY = "AbstractImage.Uri";

    /**
     * Constant for DataUri property.
     */
    public static final String DATA_URI_PROPERTY = "AbstractImage.DataUri";

    private static final AbstractElement.PropertySetter<AbstractImage, DataUri> DATA_URI_SETTER =
            new AbstractElement.PropertySetter<AbstractImage, DataUri>() {

                @Override
                public void setProperty(AbstractImage element, DataUri value) {
                    // This goes through the private setter, which has the same effect as a direct
                    // field write.
                    element.setDataUri(value);
                }

                @Override
                public String getPropertyName() {
                    return DATA_URI_PROPERTY;
                }
            };

    /**
     * Constant for inline data property.
     */
    public static final String INLINE_DATA_PROPERTY = "AbstractImage.InlineData";

    private static final AbstractElement.PropertySetter<AbstractImage, ForeignNamespaceObject> INLINE_DATA_SETTER =
            new AbstractElement.PropertySetter<AbstractImage, ForeignNamespaceObject>() {

                @Override
                public void setProperty(AbstractImage element, ForeignNamespaceObject value) {
                    element.mInlineImageData = value;
                }

                @Override
                public String getPropertyName() {
                    return INLINE_DATA_PROPERTY;
                }
            };

    /**
     * Constant for image type property.
     */
    public static final String IMAGE_TYPE_PROPERTY = "AbstractImage.Type";

    private static final AbstractElement.PropertySetter<AbstractImage, String> IMAGE_TYPE_SETTER =
            new AbstractElement.PropertySetter<AbstractImage, String>() {

                @Override
                public void setProperty(AbstractImage element, String value) {
                    element.mType = value;
                }

                @Override
                public String getPropertyName() {
                    return IMAGE_TYPE_PROPERTY;
                }
            };

    /**
     * Constant for alternative text property.
     */
    public static final String ALT_PROPERTY = "AbstractImage.Alt";

    private static final AbstractElement.PropertySetter<AbstractImage, Script> ALT_SETTER =
            new AbstractElement.PropertySetter<AbstractImage, Script>() {

                @Override
                public void setProperty(AbstractImage element, Script value) {
                    element.mAlt = value;
                }

                @Override
                public String getPropertyName() {
                    return ALT_PROPERTY;
                }
            };

    /**
     * Constant for inline image params property.
     */
    public static final String INLINE_PARAMS_PROPERTY = "AbstractImage.InlineParams";

    private static final AbstractElement.PropertySetter<AbstractImage, InlineImageParams> INLINE_PARAMS_SETTER =
            new AbstractElement.PropertySetter<AbstractImage, InlineImageParams>() {

                @Override
                public void setProperty(AbstractImage element, InlineImageParams value) {
                    element.mInlineImageParams = value;
                }

                @Override
                public String getPropertyName() {
                    return INLINE_PARAMS_PROPERTY;
                }
            };

    /**
     * Runs a wrapped operation with the image resolved from its position as that operation's root.
     * Execute, undo and redo each re-resolve the position.
     */
    static class ModifyInlineDataOperation extends AbstractOperation {

        private final Operation mInlineOperation;

        protected ModifyInlineDataOperation(TreePosition position, Operation inlineOperation) {
            super(false, position);
            mInlineOperation = inlineOperation;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            // The resolution of the position is done at the dom of this operation.
            AbstractImage image = (AbstractImage) position.resolve(dom);

            mInlineOperation.undo(image);
            return position;
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            // The resolution of the position is done at the dom of this operation.
            AbstractImage image = (AbstractImage) position.resolve(dom);

            mInlineOperation.redo(image);
            return position;
        }

        @Override
        protected TreePosition doExecute(Element dom) throws OperationFailedException {
            TreePosition position = getPosition();
            // The resolution of the position is done at the dom of this operation.
            AbstractImage image = (AbstractImage) position.resolve(dom);

            mInlineOperation.execute(image);
            return position;
        }

    }

    @Override
    protected boolean isInstantiateOnInsert() {
        Object inlineData = getInlineImageDataObj();
        // Only inline data that still needs its script run forces instantiation on insert.
        if (inlineData instanceof ScriptableData && ((ScriptableData) inlineData).needsExecuteScript()) {
            return true;
        }
        return false;
    }

}
