package de.dorrevia.tools.util.extension;

import de.dorrevia.mtext.workbench.common.util.ExtensionPointUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Eine Fabrik um Objekte für Eclipse-Extension-Points zu erzeugen. Die beim
 * ersten Auflösen eines keys ermittelte Klasse wird gecached; bei weiteren
 * Aufrufen wird aus dieser Klasse ein neues Exemplar erzeugt.
 * 
 * Wird das Objekt nicht aufgelöst, so wird ein default erzeugt oder gesucht.
 *  
 *
 * OUTPUT Typ des zu liefernden Objektes
 */
public abstract class AbstractExtensionObjectFactory<OUTPUT> {
	
	/**
	 * Map von der ID auf die Klasse des dafür aufgelösten Objektes.
	 */
	private Map<String, Class> mClasses = new HashMap<String, Class>();
	
	/**
	 * The ID of the extension point.
	 * 
	 * @return extension id, e.g. <code>de.dorrevia.tools.xml.config.ui.nodeEditors</code>
	 */
	protected abstract String getExtensionPointID();
	
	/**
	 * Liefert die Default-Klasse für einen Input.
	 * 
	 * @return Klassenobjekt oder <code>null</code> 
	 */
	protected Class getDefaultObjectClass() {
		return null;
	}

	/**
	 * Liefert den Attribute-Key für das String-Objekt, welches als Key für die 
	 * Erzeugung der Objekte verwendet wird. (ID)
	 * 
	 * Beispiel: getAttributeKeyName() <code>id</code> im folgenden Extension Point:
	 * 
	 *  <code>
	 *    <extension
	 *       id="editor-xyz-PartDesigner01"
	 *       point="de.dorrevia.tools.xml.config.ui.nodeEditors">
	 *    <graphicalEditor
	 *          class="de.dorrevia.mtext.mti.partdesigner.geditor.MTITextPartDesignerEditor2"
	 *          id="editor-xyz-PartDesigner01"
	 *          name="XYZ Part Editor - 01"
	 *          valueProviderFactoryClass="de.dorrevia.mtext.mti.partdesigner.geditor.valueprovider.MTITextValueProviderFactory">
	 *    </extension>
	 *  </code>
	 *  
	 *  
	 * @return default <code>id</code>
	 */
	public String getAttributeKeyName() {
		return "id";
	}

	/**
	 * Liefert den Attribute-Namen des Objektes, welches als String codiert ist und als Kalssenname des Implementierungsobjektes
	 * für diese Komponente interpretiert wird.
	 * 
	 * Beispiel: <code>valueProviderFactoryClass</code> im folgenden Extension Point:
	 * 
	 *  <code>
	 *    <extension
	 *       id="editor-xyz-PartDesigner01"
	 *       point="de.dorrevia.tools.xml.config.ui.nodeEditors">
	 *    <graphicalEditor
	 *          class="de.dorrevia.mtext.mti.partdesigner.geditor.MTITextPartDesignerEditor2"
	 *          id="editor-xyz-PartDesigner01"
	 *          name="XYZ Part Editor - 01"
	 *          valueProviderFactoryClass="de.dorrevia.mtext.mti.partdesigner.geditor.valueprovider.MTITextValueProviderFactory">
	 *    </extension>
	 *  </code>
	 *  
	 * @return attribute name
	 */
	public String getAttributeClassName() {
		return "class";
	}
	
	/**
	 * Liefert für eine Objekt-Input-ID das zugehörige Objekt.
	 * 
	 * Kann kein Objekt ermittelt werden (z.B. weil die ID <code>null</code> ist),
	 * so wird das Default-Objekt geliefert.
	 * 
	 * @param id Input-Objekt-ID
	 * 
	 * @return Objekt oder <code>null</code>
	 */
	public OUTPUT getObject(String id) {
		// A null from internalGetObject is replaced by the default object, which may itself be
		// null.
		OUTPUT object = internalGetObject(id);
		if (object == null) {
			object = getDefaultObject();
		}
		return object;
	}
	

	/**
	 * Liefert für eine Objekt-Input-ID das zugehörige Objekt.
	 * @param id Input-Objekt-ID
	 * @return Objekt oder <code>null</code>
	 */
	protected OUTPUT internalGetObject(String id) {
		/*
		 * Wenn <code>null</code> wird auch <code>null</code> zurückgegeben.
		 */
		if (id == null) {
			// A null id is neither resolved nor cached; getObject then falls back to the default
			// object.
			return null;
		}
		
		/*
		 * Wenn es ein Exemplar noch nicht in der Liste gibt,
		 * wird es jetzt erzeugt bzw. gesucht.
		 */
		OUTPUT retVal = null;
		Class objectClass = null;
		// The first lookup of an id resolves through the extension point and caches the resulting
		// class, even when it is null, so a failed lookup is not repeated. Later calls build a new
		// instance from the cached class.
		if (!mClasses.containsKey(id)) {
			retVal = resolveObject(id);
			
			if (retVal == null) {
				// If the extension yields nothing, the default object stands in, and its class is
				// what gets cached for this id.
				retVal = getDefaultObject();
			}
			
			if (retVal != null) {
				objectClass = retVal.getClass();
			}
			else {
				// With neither a resolved nor a default object, the default class is cached. If it
				// is null, every later call for this id returns null without resolving again.
				objectClass = getDefaultObjectClass();
			}
			
			mClasses.put(id, objectClass);
		}
		else {
			objectClass = mClasses.get(id);
		}
		
		/*
		 * Wurde das Exemplar direkt erzeugt
		 */
		if (retVal != null) {
			// On the first call the instance already created is returned, so no second instance is
			// built.
			return retVal;
		}
		
		/*
		 * Wenn die Klasse immer noch <code>null</code> ist,
		 * konnte nicht geladen werden.
		 */
		if (objectClass == null) {
			return null;
		}
		
		/*
		 * Jetzt ist objectClass nicht null.
		 */
		try {
			// Requires an accessible no-argument constructor. Any instantiation failure is wrapped
			// in an unchecked RuntimeException. The cast is unchecked.
			retVal = (OUTPUT)objectClass.newInstance();
		}
		catch( Exception e) {
			throw new RuntimeException(e);
		}
		
		return retVal;
	}
	
	/**
	 * Löst das Objekt über die Extensionpoints auf. Der Suchbegriff wird über die Erweiterung 
	 * aufgelöst.
	 *  
	 * @param extensionAttrKeyValue Suchbegriff, mit der nach der konkrete Klasse gesucht wird.
	 * 
	 * @return Objekt oder <code>null</code>
	 */
	protected OUTPUT resolveObject(String extensionAttrKeyValue) {
		String extensionPointID = getExtensionPointID();
		String attrKeyName = getAttributeKeyName();
		String attrClassName = getAttributeClassName();
		OUTPUT findClassByElementId = (OUTPUT)ExtensionPointUtils.createObjectByElementId(extensionPointID, attrKeyName, extensionAttrKeyValue, attrClassName);
		return findClassByElementId;
	}
	
	/**
	 * Erzeugt das Default-Objekt für diese Implementation.
	 * 
	 * @return Objekt oder <code>null</code>;
	 */
	protected OUTPUT getDefaultObject() {
		return null;
	}
}
