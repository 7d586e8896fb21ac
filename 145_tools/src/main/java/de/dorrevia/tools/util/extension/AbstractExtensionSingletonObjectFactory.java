package de.dorrevia.tools.util.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Eine Fabrik um Objekte für Eclipse-Extension-Points zu erzeugen. Es wird genau ein Objekt pro übergebenem key erzeugt.
 * Wird das Objekt nicht aufgelöst, so wird ein default erzeugt.
 *  
 *
 * OUTPUT Typ des zu liefernden Objektes
 */
public abstract class AbstractExtensionSingletonObjectFactory<OUTPUT> extends AbstractExtensionObjectFactory<OUTPUT> {

	/**
	 * Map von der ID auf das bereits gelieferte Objekt.
	 */
	private Map<String, OUTPUT> mSingletonMap = new HashMap<String, OUTPUT>();
	
	/**
	 * Liefert für eine Objekt-Input-ID das zugehörige Objekt; pro ID
	 * wird immer dasselbe Objekt geliefert.
	 * 
	 * @param id Input-Objekt-ID
	 * 
	 * @return Objekt oder <code>null</code>
	 */
	@Override
	public OUTPUT getObject(String id) {
		// containsKey rather than a null check, so a cached null result is also returned without
		// resolving again. A null id is a valid key here.
		if (mSingletonMap.containsKey(id)) {
			OUTPUT result = mSingletonMap.get(id);
			return result;
		}
		
		OUTPUT result = super.getObject(id);
		// Every result, including null, is stored, so each id goes through super.getObject at most
		// once.
		mSingletonMap.put(id, result);
		return result;
	}
	
}
