/*
 * Base for data providers that hold named child providers, stored twice: in insertion order and
 * grouped under an upper-cased name. Children come from addSubProvider or from registered
 * DataProviderFactory objects, whose providers readAll creates on the first count, get, iterator
 * or getSubProvider call. Name lookups ignore case because the getters and addSubProvider
 * normalize names, while the factory registry is keyed by lower-cased factory names. copyGlobals
 * transfers non-local children and the factories to another provider.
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

public abstract class ComplexDataProvider extends AbstractUserDataHolder implements DataProvider {
	/**
	 * Created on demand; stays null while no factory is registered, which readAll and findFactory
	 * treat as having none.
	 */
	private Registry<String, DataProviderFactory> mSubProviderFactories;

	private Map<String, List<DataProvider>> mSubProviders;

	private ArrayList<DataProvider> mSubProviderList;
	private boolean mLoaded;
	private final String mName;

	protected ComplexDataProvider(String name) {
		this(name, true);
	}

	/**
	 * registerSubProviderFactories runs inside this constructor, so an override executes before
	 * the subclass's own field initializers and constructor body.
	 */
	protected ComplexDataProvider(String name, boolean registerFactories) {
		this.mName = name;

		if (registerFactories)
			this.registerSubProviderFactories();
	}

	/**
	 * Only children already in the map are copied, since readAll is not called here;
	 * addGlobalsFromCopy flattens compound providers and skips local ones.
	 */
	void copyGlobals(ComplexDataProvider result) {
		if (this.mSubProviders != null) {
			for (Map.Entry<String, List<DataProvider>> e : this.mSubProviders.entrySet()) {
				String name = e.getKey();
				List<DataProvider> next = e.getValue();
				for (DataProvider provider : next) {
					result.addGlobalsFromCopy(name, provider);
				}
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
			Iterator<DataProvider> iterator = ((RootDataProvider.CompoundDataProvider) provider).iterator();
			while (iterator.hasNext()) {
				this.addGlobalsFromCopy(name, iterator.next());
			}
		} else if (!(provider instanceof LocalDataProvider)) {
			this.addSubProvider(name, provider);
		}
	}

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

	/**
	 * A repeated name appends to that name's list and keeps the earlier providers; both
	 * collections receive the provider so index and name access stay aligned.
	 */
	public void addSubProvider(String name, DataProvider provider) {
		name = this.normalize(name);
		Map<String, List<DataProvider>> map = this.getSubProviders();
		ArrayList<DataProvider> list = this.getSubProviderList();
		List<DataProvider> nameList;
		if (map.containsKey(name)) {
			nameList = map.get(name);
		} else {
			nameList = new ArrayList<DataProvider>();
			map.put(name, nameList);
		}
		nameList.add(provider);
		list.add(provider);
	}

	protected void registerSubProviderFactories() {

	}

	/**
	 * Returns the first provider stored under the name, or null; no factory is consulted and
	 * nothing is loaded.
	 */
	DataProvider intGetSubProvider(String name) {
		DataProvider result = null;
		name = this.normalize(name);
		if (this.mSubProviders != null) {
			List<DataProvider> list = this.mSubProviders.get(name);
			if (list != null)
				result = list.get(0);
		}
		return result;
	}

	public DataProvider getSubProvider(String name) {
		return getSubProvider(name, false);
	}

	public DataProvider getSubProvider(String name, boolean exact) {
		readAll();

		DataProvider result = this.intGetSubProvider(name);
		// readAll has already added one provider per registered factory, so this branch only
		// creates something for names that loading did not yield, such as factories registered
		// afterwards or names an overriding findFactory resolves.
		if (result == null) {
			DataProviderFactory factory = findFactory(name.toLowerCase(), exact);
			if (factory != null) {
				result = factory.createDataProvider();
				this.addSubProvider(name, result);
			}
		}
		return result;
	}

	String normalize(String name) {
		return name.toUpperCase();
	}

	protected DataProviderFactory findFactory(String name, boolean exact) {
		return findFactory(name);
	}

	protected DataProviderFactory findFactory(String name) {
		DataProviderFactory factory = null;
		if (this.mSubProviderFactories != null)
			factory = this.mSubProviderFactories.get(name);
		return factory;
	}

	public int count() {
		readAll();
		return this.mSubProviderList == null ? 0 : this.mSubProviderList.size();
	}

	public DataProvider get(int index) throws IndexOutOfBoundsException {
		readAll();
		if (this.mSubProviderList == null)
			throw new IndexOutOfBoundsException();
		return this.mSubProviderList.get(index);
	}

	public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
		readAll();
		if (this.mSubProviders == null)
			throw new IndexOutOfBoundsException();
		List<DataProvider> list = this.mSubProviders.get(this.normalize(name));
		if (list == null)
			throw new IndexOutOfBoundsException();
		// An index past the end of that name's list also raises IndexOutOfBoundsException, from
		// the list itself.
		return list.get(index);
	}

	@SuppressWarnings("unchecked")
	private void readAll() {
		if (!this.mLoaded) {
			// Set before the loop so the factories run only once, even if a created provider calls
			// back into this one.
			this.mLoaded = true;
			if (this.mSubProviderFactories != null) {
				Iterator<DataProviderFactory> factoryIterator = this.mSubProviderFactories.iterator();
				while (factoryIterator.hasNext()) {
					DataProviderFactory factory = (factoryIterator.next());
					// Each provider is filed under its factory's name, which addSubProvider
					// upper-cases.
					this.addSubProvider(factory.getName(), factory.createDataProvider());
				}
			}
		}
	}

	public Iterator<DataProvider> iterator() {
		readAll();
		return this.mSubProviderList == null ? Collections.<DataProvider> emptyList().iterator() : this.mSubProviderList
				.iterator();

	}

	public boolean isValidAt(int documentPosition, boolean inHeader) {
		return true;
	}

	public int getValidFrom() {
		return -1;
	}

	/**
	 * Takes the provider out of the ordered list and out of its name entry in the map, which is
	 * dropped once empty.
	 */
	void remove(DataProvider provider) {
		if (this.mSubProviderList != null)
			this.mSubProviderList.remove(provider);
		if (this.mSubProviders != null) {
			String key = normalize(provider.getName());
			List<DataProvider> nameList = this.mSubProviders.get(key);
			if (nameList != null) {
				nameList.remove(provider);
				if (nameList.isEmpty())
					this.mSubProviders.remove(key);
			}
		}
	}

	public int count(String name) {
		readAll();
		if (this.mSubProviders == null)
			return 0;
		List<DataProvider> list = this.mSubProviders.get(this.normalize(name));
		if (list == null)
			return 0;
		return list.size();
	}

}
