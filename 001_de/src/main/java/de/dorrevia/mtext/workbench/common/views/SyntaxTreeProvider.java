/*
 * Keeps one syntax root element, listens for property changes on that element's root, and passes
 * root, property, location and selection events on to registered provider listeners.
 * setRootElement moves the change listener from the old root to the new one and, for a
 * registry-aware instance, updates the static root-to-provider map; dispose undoes both for the
 * current root. Property changes that arrive while an element is loading, or from a source other
 * than the property source, are collected and later fired together as one array. getPropertySource
 * asks the subclass's element part first and otherwise wraps an AbstractSyntaxElement in a
 * DefaultPropertySource.
 */
package de.dorrevia.mtext.workbench.common.views;

import de.dorrevia.mtext.util.source.AbstractSyntaxElement;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Holds a syntax root element and provides property sources for its elements so that views such as {@link SyntaxTreeView} can
 * handle arbitrary model object hierarchies. If the provider is registry aware, a registry maps the root to the provider.
 */
public abstract class SyntaxTreeProvider
    implements ISyntaxTreeProvider, IPropertyDescriptorFactory.IModelProvider
{
    private ISyntaxElement               mRootElement;
    private ResourceProperties           mModelProperties;
    private final ArrayList<ISyntaxProviderListener> mListeners = new ArrayList<ISyntaxProviderListener>();
    private final ISyntaxPropertyChangeListener mSyntaxListener;
    private final boolean                mRegistryAware;
    /**
     * Static and shared by all instances, keyed by the IRootSyntaxElement from getRoot() rather
     * than by the element given to setRootElement, so getSyntaxTreeProvider finds a provider only
     * when passed that root.
     */
    private final static HashMap<ISyntaxElement, SyntaxTreeProvider> REGISTRY = new HashMap<ISyntaxElement, SyntaxTreeProvider>();

    public SyntaxTreeProvider(ISyntaxElement rootElement, ModelProperties modelProperties, boolean registryAware)
    {
        // Both fields must be set before setRootElement: it registers mSyntaxListener on the new
        // root and reads mRegistryAware, which would still be null and false if these lines came
        // after it.
        mSyntaxListener = createSyntaxListener();
        mRegistryAware = registryAware;
        // mRootElement starts as null, so a non-null root always counts as a change here; the
        // root-changed event still reaches no one because mListeners is empty at this point.
        setRootElement(rootElement, modelProperties);
    }

    public static SyntaxTreeProvider getSyntaxTreeProvider(ISyntaxElement root)
    {
        if (root == null)
        {
            return null;
        }

        return REGISTRY.get(root);
    }

    private ISyntaxPropertyChangeListener createSyntaxListener()
    {
        return new ISyntaxPropertyChangeListener()
        {
            // Elements whose change notifications are held back until an event arrives for an
            // element that is not loading.
            private HashSet<ISyntaxElement> mDelayed = new HashSet<ISyntaxElement>();

            public void propertyChanged(SyntaxPropertyChangeEvent event)
            {
                final Object source = event.getSource();
                final ISyntaxElement propertySource = event.getPropertySource();

                // A change reported by a source other than its property source also records that
                // source, so it is refreshed in the next batch.
                if (source != event.getPropertySource())
                {
                    if (source instanceof ISyntaxElement)
                    {
                        mDelayed.add((ISyntaxElement) source);
                    }
                }

                // While the property source is loading, events are only recorded and nothing is
                // fired.
                if (propertySource.isLoading())
                {
                    mDelayed.add(propertySource);
                }
                else
                {
                    // Example: an event for A while A is loading stores A; a later event for B,
                    // not loading, fires the array {A, B} once and clears the set. With nothing
                    // stored, the single-element overload is used.
                    if (mDelayed.isEmpty())
                    {
                        firePropertiesChanged(propertySource);
                    }
                    else
                    {
                        mDelayed.add(propertySource);

                        firePropertiesChanged(mDelayed.toArray(new ISyntaxElement[mDelayed.size()]));

                        mDelayed.clear();
                    }
                }
            }
        };
    }

    public ISyntaxElement getRootElement()
    {
        return mRootElement;
    }

    public ResourceProperties getModelProperties()
    {
        return mModelProperties;
    }

    public void setRootElement(ISyntaxElement rootElement, ResourceProperties modelProperties)
    {
        mModelProperties = modelProperties;

        // Passing the current root again only replaces the model properties, with no listener
        // change and no event.
        if (mRootElement != rootElement)
        {
            if (mRootElement != null)
            {
                final IRootSyntaxElement root = mRootElement.getRoot();

                if (root != null)
                {
                    root.removePropertyChangeListener(mSyntaxListener);
                }

                // Removes under the same root key that put used, and runs even when getRoot()
                // returned null.
                if (mRegistryAware)
                {
                    REGISTRY.remove(root);
                }
            }

            mRootElement = rootElement;

            if (mRootElement != null)
            {
                final IRootSyntaxElement root = mRootElement.getRoot();

                if (root != null)
                {
                    root.addPropertyChangeListener(mSyntaxListener);

                    if (mRegistryAware)
                    {
                        REGISTRY.put(root, this);
                    }
                }
            }

            // Fired after the listener and registry entry are in place, so listeners that query
            // the provider see the new root.
            fireSyntaxRootChanged();
        }
    }

    /**
     * Detaches from the current root and the registry, but leaves mRootElement and mListeners as
     * they are.
     */
    public void dispose()
    {
        if (mRootElement != null)
        {
            final IRootSyntaxElement root = mRootElement.getRoot();

            if (root != null)
            {
                root.removePropertyChangeListener(mSyntaxListener);
            }

            if (mRegistryAware)
            {
                REGISTRY.remove(root);
            }
        }
    }

    private void fireSyntaxRootChanged()
    {
        // Listeners must not add or remove provider listeners from inside a callback, since the
        // ArrayList iterator would then throw ConcurrentModificationException.
        for (ISyntaxProviderListener listener : mListeners)
        {
            listener.syntaxTreeRootChanged(this, mRootElement);
        }
    }

    public void firePropertiesChanged(ISyntaxElement element)
    {
        for (ISyntaxProviderListener listener : mListeners)
        {
            listener.syntaxPropertiesChanged(this, element);
        }
    }

    public void firePropertiesChanged(ISyntaxElement[] element)
    {
        for (ISyntaxProviderListener listener : mListeners)
        {
            listener.syntaxPropertiesChanged(this, element);
        }
    }

    public void addSyntaxProviderListener(ISyntaxProviderListener listener)
    {
        // Duplicates are kept: a listener added twice gets each event twice, and one remove call
        // takes away only one entry.
        mListeners.add(listener);
    }

    public void removeSyntaxProviderListener(ISyntaxProviderListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Subclass hook; returning null makes getPropertySource fall back to a default property
     * source.
     */
    public abstract IAdaptable getElementPart(ISyntaxElement element);

    public IAdaptable getPropertySource(ISyntaxElement element)
    {
        IAdaptable result = getElementPart(element);

        if (result != null)
        {
            return result;
        }

        if (element instanceof AbstractSyntaxElement)
        {
            return new DefaultPropertySource(this, (AbstractSyntaxElement) element);
        }

        // Elements that have no element part and are not AbstractSyntaxElement get no property
        // source.
        return null;
    }

    /**
     * Informs listeners that an element of the syntax tree has been located.
     */
    public void fireElementLocated(ISyntaxElement selectedElement)
    {
        for (ISyntaxProviderListener listener : mListeners)
        {
            listener.syntaxElementLocated(this, selectedElement);
        }
    }

    /**
     * Informs listeners that elements of the syntax tree have been selected.
     */
    public void fireElementsSelected(ISyntaxElement[] selectedElements)
    {
        for (ISyntaxProviderListener listener : mListeners)
        {
            listener.syntaxElementsSelected(this, selectedElements);
        }
    }

}
