/*
 * A reference from a parent element to output settings stored elsewhere under a URI, with named
 * parameters and settings that are loaded only when needed. Instances are made through the nested
 * Builder, which fills one private instance; cloning and undelete both go through it. A URI change
 * is expressed as an operation whose setter also drops the loaded settings, so the next
 * loadReferencedOutputSettings call fetches them again. Loading pushes a referenced-resource
 * context and a parent context onto the shared ContextRegistry and pops each in a finally block.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.EmptyItemList;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.ReferencedResourceContext;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Iterator;

public class OutputSettingsRef implements Undeletable<OutputSettingsRef> {

    /**
     * Holds a builder prefilled with the URI, settings, parent and the same parameter list object
     * of the deleted reference, so create can rebuild an equivalent reference; the dom argument is
     * not used.
     */
    static class UndeleteImpl implements Undelete<OutputSettingsRef> {

        private Builder mBuilder;

        public UndeleteImpl(OutputSettingsRef outputSettingsRef) {
            mBuilder = OutputSettingsRef.builder(outputSettingsRef.getParent());
            initializeBuilder(outputSettingsRef);
        }

        private void initializeBuilder(OutputSettingsRef outputSettingsRef) {
            mBuilder.setUri(outputSettingsRef.getUri());
            mBuilder.setOutputSettings(outputSettingsRef.getOutputSettings());
            mBuilder.setParent(outputSettingsRef.getParent());
            mBuilder.setParameters(outputSettingsRef.getParameters());
        }

        @Override
        public OutputSettingsRef create(Element dom) {
            OutputSettingsRef result = mBuilder.build();
            return result;
        }
    }

    /**
     * Addresses the reference by its parent's tree position rather than by the reference object,
     * and resolveObject finds it again through that position.
     */
    public static class SetOutputSettingsRefUriPropertyOperation<V> extends AbstractElement.SetPropertyOperation<OutputSettingsRef, V> {

        public SetOutputSettingsRefUriPropertyOperation(OutputSettingsRef outputSettingsRef, V originalValue, V value) {
            super(new TreePosition(outputSettingsRef.getParent()), originalValue, value, URI_SETTER);
            setInstantiate(true);
        }

        protected OutputSettingsRef resolveObject(Element dom, TreePosition position) {
            Element element = position.resolve(dom);
            // Precondition: the element at the position must implement OutputSettingsHolder,
            // otherwise the cast throws ClassCastException.
            return ((OutputSettingsHolder)element).getOutputSettingsRef();
        }
    }

    /**
     * Fills the instance obtained from createInstance, and initialize reapplies the parent that
     * was given to the constructor.
     */
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<OutputSettingsRef> {

        private Element mParent;

        protected Builder(Element parent) {
            this.getBuiltInstance().setParent(parent);
            this.mParent = parent;
        }

        public OutputSettingsRef.Builder setUri(String uri) {
            this.getBuiltInstance().mUri = uri;
            return this;
        }

        public OutputSettingsRef.Builder addParameter(Param parameter) {
            this.getBuiltInstance().addParameter(parameter);
            return this;
        }

        public OutputSettingsRef.Builder setParameters(ItemList<Param> parameters) {
            this.getBuiltInstance().mParameters = parameters;
            return this;
        }

        public OutputSettingsRef.Builder setParent(Element parent) {
            this.getBuiltInstance().mParent = parent;
            return this;
        }

        public Builder setOutputSettings(OutputSettings outputSettings) {
            this.getBuiltInstance().mOutputSettings = outputSettings;
            return this;
        }

        /**
         * Adds each parameter through addParameter, so the copy gets its own DefaultItemList
         * holding the same Param objects; a source with no parameters leaves the shared empty list
         * in place, and the parent is not copied.
         */
        public OutputSettingsRef.Builder copyFrom(OutputSettingsRef instanceToCopy) {
            this.setOutputSettings(instanceToCopy.mOutputSettings);
            this.getBuiltInstance().mUri = instanceToCopy.mUri;
            for (Param parameter: instanceToCopy.mParameters) {
                addParameter(parameter);
            }
            return this;
        }

        @Override
        protected void initialize(OutputSettingsRef builtInstance) {
            super.initialize(builtInstance);
            builtInstance.setParent(mParent);
        }

        @Override
        protected OutputSettingsRef createInstance() {
            return new OutputSettingsRef(null);
        }
    }

    private String mUri;
    /**
     * Starts as the shared empty list, so a reference without parameters allocates no list of its
     * own; addParameter swaps in a DefaultItemList on the first add.
     */
    private ItemList<Param> mParameters = EmptyItemList.getInstance();
    private OutputSettings mOutputSettings;
    private Element mParent;


    private OutputSettingsRef(String uri) {
        this.mUri = uri;
    }

    public String getUri() {
        return mUri;
    }

    /**
     * Leaves mUri unchanged and returns an operation that captures the current and the new URI and
     * applies the new one through URI_SETTER.
     */
    public Operation setUri(String uri) {
        return new SetOutputSettingsRefUriPropertyOperation<>(this, mUri, uri);
    }

    public Element getParent() {
        return mParent;
    }

    public void setParent(Element parent) {
        this.mParent = parent;
    }

    public ItemList<Param> getParameters() {
        return mParameters;
    }

    /**
     * Returns the value expression of the first parameter whose name equals paramName, or null if
     * none matches; paramName must not be null because equals is called on it.
     */
    public String getParamValueByName(String paramName) {
        for(Param param: mParameters) {
            if (paramName.equals(param.getName())) {
                return param.getValueExpression();
            }
        }
        return null;
    }

    /**
     * Appends without checking for duplicates.
     */
    private void addParameter(Param parameter) {
        if (mParameters instanceof EmptyItemList) {
            mParameters = new DefaultItemList<Param>();
        }
        ((DefaultItemList<Param>)this.mParameters).add(parameter);
    }

    public OutputSettings getOutputSettings() {
        return this.mOutputSettings;
    }

    /**
     * Keeps the index of the replaced parameter: with [a, b, c], replacing b by d gives [a, d, c];
     * if oldParam is not found, newParam is appended instead.
     */
    public void replaceParam(Param oldParam, Param newParam) {
        int oldParamI = this.mParameters.indexOf(oldParam);
        if (oldParamI != -1) {
            ((DefaultItemList<Param>)this.mParameters).remove(oldParamI);
            ((DefaultItemList<Param>)this.mParameters).add(oldParamI, newParam);
        } else {
            this.addParameter(newParam);
        }
    }

    /**
     * Same first-match lookup as getParamValueByName, but returns the Param itself.
     */
    public Param getParam(String paramName) {
        for(Param param: mParameters) {
            if (paramName.equals(param.getName())) {
                return param;
            }
        }
        return null;
    }
    /**
     * Loads only when forced or when nothing is loaded yet; the URI is turned into a document name
     * and loaded through the ResourceLoaderContext in the registry.
     */
    public void loadReferencedOutputSettings(boolean forceLoad) {
        if (forceLoad || (this.mOutputSettings == null)) {
            // Pushed before anything that can throw and popped in the outer finally, so the
            // registry stays balanced on success, on a loader failure and on any other exception.
            ContextRegistry.getInstance().push(ReferencedResourceContext.class, new ReferencedResourceContext(this.mUri));
            try {
                DocumentName docName = DocumentName.fromResourceName(this.mUri);
                ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
                Resource resource = resourceLoader.loadResource(null, docName);
                ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(mParent));
                try {
                    // The parent context is pushed only around reading the representation, which
                    // must be an OutputSettings under OUTPUT_SETTINGS_KEY, or the cast fails.
                    this.mOutputSettings = (OutputSettings) resource.getRepresentation(OutputSettings.OUTPUT_SETTINGS_KEY);
                } finally {
                    ContextRegistry.getInstance().pop(ParentContext.class);
                }
            } catch (ResourceLoaderException e) {
                // A loader failure is passed to the global handler, and mOutputSettings keeps its
                // previous value.
                ResourceLoaderException.globalHandler(e, false);
            } finally {
                ContextRegistry.getInstance().pop(ReferencedResourceContext.class);
            }
        }
    }

    /**
     * The copy is attached to the given parent and shares the settings object and Param objects
     * with this reference, but has its own parameter list.
     */
    public OutputSettingsRef cloneOutputSettingsRef(Element parent) {
        return OutputSettingsRef.builder(parent)
                .copyFrom(this)
                .build();
    }

    public static Builder builder(Element parent) {
        return new OutputSettingsRef.Builder(parent);
    }

    public Undelete<OutputSettingsRef> createUndelete() {
        return new UndeleteImpl(this);
    }

    /**
     * Property name that URI_SETTER reports for URI changes.
     */
    public final static String URI_PROPERTY = "OutputSettingsRef.Uri";

    /**
     * After this setter clears the settings, the next loadReferencedOutputSettings call loads from
     * the new URI even when it is not forced.
     */
    private final static AbstractElement.PropertySetter URI_SETTER = new AbstractElement.PropertySetter<OutputSettingsRef, String>() {
        public void setProperty(OutputSettingsRef element, String value) {
            element.mUri = value;
            // the loaded settings belong to the old URI
            element.mOutputSettings = null;
        }

        public String getPropertyName() {
            return URI_PROPERTY;
        }
    };
}
