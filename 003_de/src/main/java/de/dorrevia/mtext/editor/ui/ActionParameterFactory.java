/*
 * Turns text identifiers of the form "Classname.memberConstant" into the constant objects they
 * name, so that an action parameter given as a string can be resolved to a real value. A static
 * initializer fills one private map once, when the class is loaded, and nothing in this class
 * changes it afterwards. getParameter reads that map only. It returns the stored object or null,
 * and it logs a debug message when a given identifier is not registered. Only the entries put into
 * the map below can be resolved; there is no reflection fallback.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.HashMap;

/**
 * Factory class for action parameters. 
 */
public class ActionParameterFactory {

    /**
     * Hashmap with Strings as keys and Object as values.
     */
    private static final HashMap<String, Object> mParameters;
    
    /**
     * Class initializer.
     */
    static {
        // Each key must be spelled exactly as callers will pass it, because lookup is a plain
        // string match. A new constant becomes resolvable only by adding a put here. Putting the
        // same key twice would let the later value silently replace the earlier one.
        mParameters = new HashMap<String, Object>();
        mParameters.put("ElementType.PARAGRAPH", ElementType.PARAGRAPH);
        mParameters.put("ElementType.IMAGE", ElementType.IMAGE);
        mParameters.put("ElementType.MODEL_MARK", ElementType.MODEL_MARK);
        mParameters.put("ElementType.VARIABLE", ElementType.VARIABLE);
        // The bullet styles are stored under their enum-style names, so for example
        // "BulletType.ROMAN" resolves to BulletType.ROMAN.
        mParameters.put("BulletType.BULLET", BulletType.BULLET);
        mParameters.put("BulletType.LETTER", BulletType.LETTER);
        mParameters.put("BulletType.NUMBER", BulletType.NUMBER);
        mParameters.put("BulletType.ROMAN", BulletType.ROMAN);
        mParameters.put("BulletType.MULTILEVEL", BulletType.MULTILEVEL);
        // The Boolean entries let a string such as "Boolean.TRUE" resolve to the boxed Boolean
        // constant rather than a String.
        mParameters.put("Boolean.TRUE", Boolean.TRUE);
        mParameters.put("Boolean.FALSE", Boolean.FALSE);
        // The keys in this group differ only by their trailing digit, 1 to 9, and each one maps to
        // the field of the same name.
        mParameters.put("DefaultProcedureActionData.BTAPP1", DefaultProcedureActionData.BTAPP1);
        mParameters.put("DefaultProcedureActionData.BTAPP2", DefaultProcedureActionData.BTAPP2);
        mParameters.put("DefaultProcedureActionData.BTAPP3", DefaultProcedureActionData.BTAPP3);
        mParameters.put("DefaultProcedureActionData.BTAPP4", DefaultProcedureActionData.BTAPP4);
        mParameters.put("DefaultProcedureActionData.BTAPP5", DefaultProcedureActionData.BTAPP5);
        mParameters.put("DefaultProcedureActionData.BTAPP6", DefaultProcedureActionData.BTAPP6);
        mParameters.put("DefaultProcedureActionData.BTAPP7", DefaultProcedureActionData.BTAPP7);
        mParameters.put("DefaultProcedureActionData.BTAPP8", DefaultProcedureActionData.BTAPP8);
        mParameters.put("DefaultProcedureActionData.BTAPP9", DefaultProcedureActionData.BTAPP9);
        // Both hyphenation keys resolve to whatever values Constants holds, so the parameter
        // follows any change made there.
        mParameters.put("Constants.NO_HYPHENATION_LOCALE", Constants.NO_HYPHENATION_LOCALE);
        mParameters.put("Constants.DEFAULT_HYPHENATION_LOCALE", Constants.DEFAULT_HYPHENATION_LOCALE);
        // The APP1 to APP9 keys are a second run of nine entries that sit beside the BTAPP ones;
        // each key still names its own field.
        mParameters.put("DefaultProcedureActionData.APP1", DefaultProcedureActionData.APP1);
        mParameters.put("DefaultProcedureActionData.APP2", DefaultProcedureActionData.APP2);
        mParameters.put("DefaultProcedureActionData.APP3", DefaultProcedureActionData.APP3);
        mParameters.put("DefaultProcedureActionData.APP4", DefaultProcedureActionData.APP4);
        mParameters.put("DefaultProcedureActionData.APP5", DefaultProcedureActionData.APP5);
        mParameters.put("DefaultProcedureActionData.APP6", DefaultProcedureActionData.APP6);
        mParameters.put("DefaultProcedureActionData.APP7", DefaultProcedureActionData.APP7);
        mParameters.put("DefaultProcedureActionData.APP8", DefaultProcedureActionData.APP8);
        mParameters.put("DefaultProcedureActionData.APP9", DefaultProcedureActionData.APP9);
        
        // The NEW_ entries each map a key to the DefaultProcedureActionData field with the
        // identical name.
        mParameters.put("DefaultProcedureActionData.NEW_LETTER", DefaultProcedureActionData.NEW_LETTER);
        mParameters.put("DefaultProcedureActionData.NEW_SERIAL_LETTER", DefaultProcedureActionData.NEW_SERIAL_LETTER);
        mParameters.put("DefaultProcedureActionData.NEW_PROTOCOL1", DefaultProcedureActionData.NEW_PROTOCOL1);
        mParameters.put("DefaultProcedureActionData.NEW_PROTOCOL2", DefaultProcedureActionData.NEW_PROTOCOL2);
        mParameters.put("DefaultProcedureActionData.NEW_PROTOCOL3", DefaultProcedureActionData.NEW_PROTOCOL3);
        mParameters.put("DefaultProcedureActionData.NEW_PROTOCOL4", DefaultProcedureActionData.NEW_PROTOCOL4);
        mParameters.put("DefaultProcedureActionData.NEW_PROTOCOL5", DefaultProcedureActionData.NEW_PROTOCOL5);
        mParameters.put("DefaultProcedureActionData.NEW_NOTE", DefaultProcedureActionData.NEW_NOTE);
        mParameters.put("DefaultProcedureActionData.NEW_REPORT1", DefaultProcedureActionData.NEW_REPORT1);
        mParameters.put("DefaultProcedureActionData.NEW_REPORT2", DefaultProcedureActionData.NEW_REPORT2);
        mParameters.put("DefaultProcedureActionData.NEW_REPORT3", DefaultProcedureActionData.NEW_REPORT3);
        mParameters.put("DefaultProcedureActionData.NEW_REPORT4", DefaultProcedureActionData.NEW_REPORT4);
        mParameters.put("DefaultProcedureActionData.NEW_REPORT5", DefaultProcedureActionData.NEW_REPORT5);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GA", DefaultProcedureActionData.NEW_APPLICATION_GA);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GB", DefaultProcedureActionData.NEW_APPLICATION_GB);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GC", DefaultProcedureActionData.NEW_APPLICATION_GC);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GD", DefaultProcedureActionData.NEW_APPLICATION_GD);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GE", DefaultProcedureActionData.NEW_APPLICATION_GE);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KA", DefaultProcedureActionData.NEW_APPLICATION_KA);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KB", DefaultProcedureActionData.NEW_APPLICATION_KB);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KC", DefaultProcedureActionData.NEW_APPLICATION_KC);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KD", DefaultProcedureActionData.NEW_APPLICATION_KD);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KE", DefaultProcedureActionData.NEW_APPLICATION_KE);
        
        // These entries continue the NEW_APPLICATION_ series; their position in the initializer
        // does not matter, because a HashMap keeps no order.
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GF", DefaultProcedureActionData.NEW_APPLICATION_GF);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GG", DefaultProcedureActionData.NEW_APPLICATION_GG);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GH", DefaultProcedureActionData.NEW_APPLICATION_GH);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_GI", DefaultProcedureActionData.NEW_APPLICATION_GI);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KF", DefaultProcedureActionData.NEW_APPLICATION_KF);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KG", DefaultProcedureActionData.NEW_APPLICATION_KG);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KH", DefaultProcedureActionData.NEW_APPLICATION_KH);
        mParameters.put("DefaultProcedureActionData.NEW_APPLICATION_KI", DefaultProcedureActionData.NEW_APPLICATION_KI);
    }

    /**
     * Returns the parameter associated with the given id.
     * 
     * @param parameterId    identifier of the parameter. Should be in the
     *                       following format: "Classname.memberConstant"
     * @return  the configured parameter; or null, if not found in the parameter factory
     */
    public static Object getParameter(final String parameterId) {
        // No key stored here is null, so a null parameterId simply yields null from the map.
        Object parameter = mParameters.get(parameterId);
        // The null check keeps a null id from being logged. A registered id returns its object
        // with no message. An unregistered id such as "Boolean.MAYBE" logs a message at debug
        // level 3 and then falls through to return null.
        if (parameterId != null && parameter == null) {
        	Debug.message("Editor action paramater \"" + parameterId + "\" not found in the parameter factory.", 
                                                        3);
        }
        // Every call for the same id hands back the same shared constant object that the
        // initializer stored.
        return parameter;
    }
}
