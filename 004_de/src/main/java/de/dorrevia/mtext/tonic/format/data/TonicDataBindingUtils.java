package de.dorrevia.mtext.tonic.format.data;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

import java.util.Iterator;

/**
 * Util-Class for static methods used by tags and sub-objects of data binding implementations.
 */
public class TonicDataBindingUtils {
	
	private TonicDataBindingUtils() {
	}
	
	/**
	 * Checks whether a param-definition exists which has a source reference to the given source-name and
	 * is mandatory.
	 * 
	 * @param sourceName expected source-name
	 * @param rootPart used root-part definition 
	 * @return true, if a mandatory param exists which has a source reference to the given source-name.
	 */
	public static boolean hasMandatoryParamDef(String sourceName, RootPart rootPart) {
		Iterator<?> nodeDefIterator = rootPart.getDataDefinition().iterator();
		while (nodeDefIterator.hasNext()) {
			// Every entry of the data definition is cast to AbstractDataNodeDef, so any other
			// element type throws ClassCastException here.
			AbstractDataNodeDef dataNodeDef = (AbstractDataNodeDef) nodeDefIterator.next();
			if (dataNodeDef instanceof ParamDef) {
				ParamDef paramDef = (ParamDef) dataNodeDef;
				// A param counts as mandatory when getOptionalEffectiveValue(true) is false. The
				// scan stops at the first match, and sourceName must be non-null because equals is
				// called on it.
				if (!paramDef.getOptionalEffectiveValue(true) && sourceName.equals(paramDef.getEffectiveDataSourceName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the internally used data-binding-definition if the given data-binding-instance is implemented by using
	 * a data-binding-definition.
	 * 
	 * @param dataBinding used data-binding by a document instance
	 * @return definition instance or null, if no definition instance exists 
	 */
	public static TonicDataBindingDefinition getDataBindingDef(DocumentDataBinding dataBinding) {
		if (dataBinding instanceof DocumentDataBindingImpl) {
			DataBindingDefinition defInstance = ((DocumentDataBindingImpl) dataBinding).getDefinition();
			if (defInstance instanceof TonicDataBindingDefinition) {
				return (TonicDataBindingDefinition) defInstance; 
			}
		}
		// Also reached when the binding is a DocumentDataBindingImpl whose definition is not a
		// TonicDataBindingDefinition.
		return null;
	}
}
