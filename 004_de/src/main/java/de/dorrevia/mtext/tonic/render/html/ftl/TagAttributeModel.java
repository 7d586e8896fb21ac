/*
 * Exposes one HTML tag attribute to FreeMarker templates both as a hash with the keys "name" and
 * "value" and as a string that yields the value; "@@markup" additionally returns the attribute's
 * full string form as markup.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.render.html.HTMLBuilder;

import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Model for a TagAttribute.
 */
public class TagAttributeModel implements TemplateHashModelEx2, TemplateScalarModel {

	/**
	 * Order matters: values() and keyValuePairIterator() list name before value so entries pair up
	 * with these keys.
	 */
	private final String[] KEYS = { "name", "value" };

	private final HTMLBuilder.TagAttribute mAttribute;

	public TagAttributeModel(HTMLBuilder.TagAttribute attribute) {
		mAttribute = attribute;
	}

	@Override
	public int size() throws TemplateModelException {
		return KEYS.length;
	}

	@Override
	public TemplateCollectionModel keys() throws TemplateModelException {
		return new SimpleCollection(Arrays.asList(KEYS), TagAttributeListModel.WRAPPER);
	}

	@Override
	public TemplateCollectionModel values() throws TemplateModelException {
		return new SimpleCollection(Arrays.asList(mAttribute.getName(), mAttribute.getValue()), TagAttributeListModel.WRAPPER);
	}

	@Override
	public TemplateModel get(String key) throws TemplateModelException {
		if ("name".equals(key)) {
			return new SimpleScalar(mAttribute.getName());
		} else if ("value".equals(key)) {
			return new SimpleScalar(mAttribute.getValue());
		} else if ("@@markup".equals(key)) {
			// "@@markup" is answered here but not listed in KEYS, so size(), keys() and iteration
			// never expose it.
			return FreemarkerContextUtil.fromMarkup(mAttribute.getAsString());
		} else {
			// Returning null tells FreeMarker the key is missing.
			return null;
		}
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		// Always false, since size() is always two.
		return false;
	}

	@Override
	public KeyValuePairIterator keyValuePairIterator() throws TemplateModelException {
		// LinkedHashMap keeps name before value, matching keys().
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		result.put("name", mAttribute.getName());
		result.put("value", mAttribute.getValue());
		return new MapKeyValuePairIterator(result, TagAttributeListModel.WRAPPER);
	}

	@Override
	public String getAsString() throws TemplateModelException {
		// Used as a plain string, ${attr} prints only the value, not the name.
		return mAttribute.getValue();
	}

	public HTMLBuilder.TagAttribute getAttribute() {
		return mAttribute;
	}
}
