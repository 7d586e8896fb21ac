/*
 * Presents a map of named data entries to FreeMarker as the root of the data tree. It answers the
 * same "@@" keys as a node, under the fixed name "data", and exposes the entries both as a hash
 * and as a flat sequence. Hash lookups go straight to the map and pass values through the wrapper
 * given to the superclass. Sequence access and nested markup use a flattened list built lazily on
 * first need. That list is cached and never rebuilt, so later changes to the map are not seen by
 * size, index access or markup.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.DataNode;

import freemarker.ext.util.WrapperTemplateModel;
import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;
import freemarker.template.WrappingTemplateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataNodeRootModel extends WrappingTemplateModel
		implements TemplateHashModelEx2, WrapperTemplateModel, TemplateSequenceModel {
	private final Map<String, Object> mData;
	/**
	 * This field is null until buildList runs.
	 */
	private List<Object> mValues;

	public DataNodeRootModel(Map<String, Object> data) {
		super(DataNodeListModel.NODE_WRAPPER);
		this.mData = data;
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if (key.startsWith("@@")) {
			switch (key) {
			case "@@qname":
			case "@@local_name":
				// The root has the fixed name "data" and no value of its own, so every value key
				// gives "".
				return new SimpleScalar("data");
			case "@@value":
			case "@@text":
			case "@@own_text":
				return new SimpleScalar("");
			case "@@markup": {
				StringBuilder markup = new StringBuilder();
				markup.append("<data>");
				formatNestedMarkup(markup);
				// This newline is written whether or not pretty printing is on.
				markup.append("\n</data>");
				return FreemarkerContextUtil.fromMarkup(markup.toString());
			}
			case "@@nested_markup": {
				StringBuilder markup = new StringBuilder();
				formatNestedMarkup(markup);
				return FreemarkerContextUtil.fromMarkup(markup.toString());
			}
			case "@@start_tag": {
				return FreemarkerContextUtil.fromMarkup("<data>");
			}
			case "@@end_tag": {
				return FreemarkerContextUtil.fromMarkup("</data>");
			}
			default: {
				throw new TemplateModelException("Unknown @@ key '" + key + "'");
			}
			}
		}
		return wrap(mData.get(key));
	}

	/**
	 * Format the nested markup to the result and add data values.
	 * 
	 * @param result the container to add the formatting result to.
	 */
	public void formatNestedMarkup(StringBuilder result) {
		buildList();
		for (Object o : mValues) {
			// An entry may be a raw node or an already wrapped model. Values of any other kind are
			// left out of the markup.
			if (o instanceof DataNode) {
				DataNodeModel.formatMarkup((DataNode) o, result);
			} else if (o instanceof DataNodeModel) {
				DataNodeModel.formatMarkup(((DataNodeModel) o).getNode(), result);
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is checked on the map, while size counts the flattened list. A map holding one
		// empty list is therefore not empty, yet its size is 0.
		return mData.isEmpty();
	}

	@Override
	public int size() {
		buildList();
		return mValues.size();
	}

	@Override
	public TemplateCollectionModel keys() {
		return new SimpleCollection(mData.keySet(), getObjectWrapper());
	}

	@Override
	public TemplateCollectionModel values() {
		return new SimpleCollection(mData.values(), getObjectWrapper());
	}

	@Override
	public TemplateHashModelEx2.KeyValuePairIterator keyValuePairIterator() {
		return new MapKeyValuePairIterator(mData, getObjectWrapper());
	}

	@Override
	public Object getWrappedObject() {
		return mData;
	}

	@Override
	public TemplateModel get(int index) throws TemplateModelException {
		buildList();
		// An index outside the flattened list throws from ArrayList, unlike the single-node model,
		// which returns null.
		return wrap(mValues.get(index));
	}

	/**
	 * Build an index list from our data if necessary.
	 */
	private void buildList() {
		if (mValues == null) {
			mValues = new ArrayList<>();
			for (Object o : mData.values()) {
				// Only one level is flattened, in the map's iteration order. For example, {a: n1,
				// b: [n2, n3]} becomes n1, n2, n3.
				if (o instanceof List) {
					mValues.addAll(((List<?>) o));
				} else {
					mValues.add(o);
				}
			}
		}
	}
}
