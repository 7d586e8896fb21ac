/*
 * Holds a tree node whose children are kept twice: in an insertion-ordered list for positional
 * access and in a map from the upper-cased name to the providers of that name. Children come from
 * explicit addSubProvider calls and from factories registered in a Registry keyed by lower-case
 * factory name. The first call to count, get, iterator or getSubProvider triggers readAll, which
 * creates one child per registered factory. Later lookups of an unknown name fall back to a
 * matching factory and add its product.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.AbstractUserDataHolder;
import de.dorrevia.mtext.api.databinding.DataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract base class of a node that contains any number of sub nodes.
 */
public abstract class ComplexDataProvider extends AbstractUserDataHolder implements DataProvider {

	private final String mName;
	/**
	 * Created lazily by getSubProviderFactories; stays null while no factory is registered, which
	 * readAll and findFactory treat as having no factories.
	 */
	private Registry<String, DataProviderFactory> mSubProviderFactories;
	/**
	 * Keys are upper-cased names from normalize; the LinkedHashMap keeps the order in which each
	 * name was first added.
	 */
	private Map<String, List<DataProvider>> mSubProviders;
	private ArrayList<DataProvider> mSubProviderList;
	/**
	 * Set once readAll has run and never reset, so factories registered afterwards are only used
	 * through getSubProvider's fallback.
	 */
	private boolean mLoaded;

	protected ComplexDataProvider(String name) {
	    this(name, true);
	}

	protected ComplexDataProvider(String name, boolean registerFactories) {
		this.mName = name;
		// This runs from the constructor, so an overriding registerSubProviderFactories runs
		// before the subclass constructor body has set its own fields.
		if (registerFactories)
		    registerSubProviderFactories();
	}
	
	/**
	 * Copies this node's sub providers into result by reference, flattening CompoundDataProvider
	 * children into their members and leaving out LocalDataProvider ones, then registers each
	 * factory of this node on result as well.
	 */
	void copyGlobals(ComplexDataProvider result) {
        if (this.mSubProviders != null)
        for (Map.Entry<String, List<DataProvider>> e : this.mSubProviders.entrySet()) {
            String name = e.getKey();
            for (DataProvider provider : e.getValue()) {
                result.addGlobalsFromCopy(name, provider);
            }
        }
        if (this.mSubProviderFactories != null) {
            Iterator<DataProviderFactory> it = this.mSubProviderFactories.iterator();
            while (it.hasNext()) {
                result.registerFactory(it.next());
            }
        }
	}

    private void addGlobalsFromCopy(String name, DataProvider provider) {
        if (provider instanceof RootDataProvider.CompoundDataProvider) {
            RootDataProvider.CompoundDataProvider compound = (RootDataProvider.CompoundDataProvider) provider;
            for (final DataProvider dataProvider : compound) {
                addGlobalsFromCopy(name, dataProvider);
            }
        } else if (!(provider instanceof LocalDataProvider)) {
            addSubProvider(name, provider);
        }
    }

	@Override
	public String getName() {
		return this.mName;
	}
	
	@Override
	public String getNodeName() {
	    return getName();
	}

	protected Registry<String, DataProviderFactory> getSubProviderFactories() {
        if (this.mSubProviderFactories == null)
            this.mSubProviderFactories = new Registry<String, DataProviderFactory>();
        return this.mSubProviderFactories;
    }

	protected void registerFactory(DataProviderFactory factory) {
        getSubProviderFactories().put(factory.getName().toLowerCase(), factory);
    }

    private Map<String, List<DataProvider>> getSubProviders() {
		if (this.mSubProviders == null)
			this.mSubProviders = new LinkedHashMap<String, List<DataProvider>>();
		return this.mSubProviders;
	}

	protected ArrayList<DataProvider> getSubProviderList() {
	    if (this.mSubProviderList == null)
	        this.mSubProviderList = new ArrayList<DataProvider>();
	    return this.mSubProviderList;
	}

	public void addSubProvider(String name, DataProvider provider) {
		name = normalize(name);
		Map<String, List<DataProvider>> map = getSubProviders();
		ArrayList<DataProvider> list = getSubProviderList();
		List<DataProvider> nameList;
		// Same-name providers accumulate: a second add under "x" makes count("X") return 2 and
		// get("x", 1) return the second one, while intGetSubProvider keeps returning the first.
		if (map.containsKey(name))
			nameList = map.get(name);
		else {
			nameList = new ArrayList<DataProvider>();
			map.put(name, nameList);
		}
		nameList.add(provider);
		list.add(provider);
	}

	protected void registerSubProviderFactories() {}

	DataProvider intGetSubProvider(String name) {
	    DataProvider result = null;
		name = normalize(name);
		if (this.mSubProviders != null) {
			List<DataProvider> list = this.mSubProviders.get(name);
			if (list != null) {
				result = list.get(0);
			}
		}
		return result;
	}

	@Override
	public DataProvider getSubProvider(String name) {
	    return getSubProvider(name, false);
	}

	/**
	 * Return sub provider producing a new sub provider if no provider with given name exists.
	 * @param name the name of the provider to look up.
	 * @param exact if true, the name of the requested subprovider must match exactly to an existing
	 * factory name
	 * @return null if no factories exist to create a sub provider
	 */
	public DataProvider getSubProvider(String name, boolean exact) {
        readAll();
		DataProvider result = intGetSubProvider(name);
		if (result == null) {
			// Factory keys are lower-case while the name map is upper-case, so a provider created
			// here is found again by intGetSubProvider under any casing of the name.
			DataProviderFactory factory = findFactory(name.toLowerCase(), exact);
			if (factory != null) {
				result = factory.createDataProvider();
				addSubProvider(name, result);
			}
		}
		return result;
	}

	String normalize(String name) {
		return name.toUpperCase();
	}

	protected  DataProviderFactory findFactory(String name, boolean exact) {
	    // The exact flag is ignored here; subclasses may override this method to use it.
	    return findFactory(name);
	}

	protected DataProviderFactory findFactory(String name) {
		DataProviderFactory factory = null;
		if (this.mSubProviderFactories != null) {
			factory = this.mSubProviderFactories.get(name);
		}
		return factory;
	}

    @Override
    public int count() {
        readAll();
        return this.mSubProviderList == null ? 0 : this.mSubProviderList.size();
    }

    @Override
    public DataProvider get(int index) throws IndexOutOfBoundsException {
        readAll();
        if (this.mSubProviderList == null) throw new IndexOutOfBoundsException();
        return this.mSubProviderList.get(index);
    }

    @Override
    public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
        readAll();
        if (this.mSubProviders == null) throw new IndexOutOfBoundsException();
        List<DataProvider> list = this.mSubProviders.get(normalize(name));
        if (list == null) throw new IndexOutOfBoundsException();
        return list.get(index);
    }

	// Creates one sub provider per registered factory on first access.
	private void readAll() {
        if (this.mLoaded) return;
        // Set before the factories run so that a factory or provider calling back into this node
        // during creation does not start the load again.
        this.mLoaded = true;
        Iterator<DataProviderFactory> factoryIterator = this.mSubProviderFactories != null ?
                this.mSubProviderFactories.iterator() : null;
        if (factoryIterator != null)
        while (factoryIterator.hasNext()) {
            final DataProviderFactory factory = factoryIterator.next();
            // Added under the factory's own name, so a later getSubProvider for that name finds
            // this child instead of asking the factory again.
            addSubProvider(factory.getName(), factory.createDataProvider());
        }
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public Iterator<DataProvider> iterator() {
        readAll();
        return this.mSubProviderList == null ? Collections.EMPTY_LIST.iterator() :
                this.mSubProviderList.iterator();
    }

    /**
     * Children of this node apply at every document position, in header or body.
     */
    public boolean isValidAt(int documentPosition, boolean inHeader) {
        return true;
    }

    public int getValidFrom() {
        return -1;
    }

    void remove(DataProvider provider) {
        if (this.mSubProviderList != null)
            this.mSubProviderList.remove(provider);
        if (this.mSubProviders != null) {
            // The name-map entry is looked up by the provider's own name; an emptied name list is
            // dropped so count(name) returns 0 and intGetSubProvider returns null for it.
            String key = normalize(provider.getName());
            List<DataProvider> nameList = this.mSubProviders.get(key);
            if (nameList != null) {
                nameList.remove(provider);
                if (nameList.isEmpty())
                    this.mSubProviders.remove(key);
            }
        }
    }

    @Override
    public int count(String name) {
        readAll();
        if (this.mSubProviders == null) return 0;
        List<DataProvider> list = this.mSubProviders.get(normalize(name));
        if (list == null) return 0;
        return list.size();
    }
}
