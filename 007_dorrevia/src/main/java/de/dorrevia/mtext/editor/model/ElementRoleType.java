/*
 * Keeps a fixed catalogue of named structure roles and, for each editor command, the subset a user
 * may pick from. The static block creates every role once through addStructureType, which
 * registers it by name, and then fills ROLE_BY_COMMANDS from the returned instances. fromString
 * hands out that one shared instance per name. getNames and getHintKeys sort the same selection by
 * role name, which keeps their arrays index-aligned. getByOrder and getOrderInDisplayList
 * translate between a 1-based position in that sorted list and a role.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ElementRoleType implements IPropertyValue, Comparable<ElementRoleType> {

	/**
	 * Filled only by addStructureType during class initialization. It is a HashMap, so values()
	 * has no stable order, and callers that need one must sort as getNames does. A repeated name
	 * would replace the earlier instance.
	 */
	public final static Map<String, ElementRoleType> STANDARD_STRUCTURE_TYPES = new HashMap<>();
	
	/**
	 * A command missing from this map yields empty arrays from getNames and getHintKeys. Only a
	 * null command gets the full catalogue.
	 */
	private final static Map<MTextCommand, List<ElementRoleType>> ROLE_BY_COMMANDS = new HashMap<>();
	
	/**
	 * Plain list of heading names kept apart from the registry; its entries match the names
	 * registered for h through h6 below.
	 */
	public final static ArrayList<String> HEADING_STRUCTURE_TYPES = new ArrayList<>(
			Arrays.asList("H", "H1", "H2", "H3", "H4", "H5", "H6"));

	static {
		
		// Generic Structure Types
		addStructureType("Document");
		addStructureType("Part");
		
		// Roles that appear in a command list keep their instance in a local. The two-argument
		// form also records a hint key, while the one-argument form stores an empty key.
		ElementRoleType art			= addStructureType("Art",   			"ElementRoleType.art.hint");
		ElementRoleType sect		= addStructureType("Sect", 				"ElementRoleType.sect.hint");
		ElementRoleType div			= addStructureType("Div", 				"ElementRoleType.div.hint");
		addStructureType("BlockQuote");
		addStructureType("Caption");
		addStructureType("TOC");
		addStructureType("TOCI");
		addStructureType("Index");
		addStructureType("NonStruct");
		addStructureType("Private");
		
		ElementRoleType h			= addStructureType("H",   				"ElementRoleType.h.hint");
		ElementRoleType h1			= addStructureType("H1", 				"ElementRoleType.h1.hint");
		ElementRoleType h2 			= addStructureType("H2", 				"ElementRoleType.h2.hint");
		ElementRoleType h3 			= addStructureType("H3", 				"ElementRoleType.h3.hint");
		ElementRoleType h4 			= addStructureType("H4", 				"ElementRoleType.h4.hint");
		ElementRoleType h5 			= addStructureType("H5", 				"ElementRoleType.h5.hint");
		ElementRoleType h6 			= addStructureType("H6", 				"ElementRoleType.h6.hint");
		
		ElementRoleType p			= addStructureType("P",   				"ElementRoleType.p.hint");
		
		addStructureType("L");
		addStructureType("LI");
		addStructureType("Lbl");
		addStructureType("LBody");
		
		ElementRoleType table		= addStructureType("Table",   			"ElementRoleType.table.hint");
		ElementRoleType tr			= addStructureType("TR",   				"ElementRoleType.tr.hint");
		addStructureType("TH");
		ElementRoleType thc			= addStructureType("THC",   			"ElementRoleType.thc.hint");
		ElementRoleType thr			= addStructureType("THR",   			"ElementRoleType.thr.hint");
		ElementRoleType thb			= addStructureType("THB",   			"ElementRoleType.thb.hint");
		ElementRoleType td			= addStructureType("TD",   				"ElementRoleType.td.hint");
		addStructureType("THead");
		addStructureType("TBody");
		addStructureType("TFoot");
		
		addStructureType("Span");
		addStructureType("Quote");
		addStructureType("Note");
		addStructureType("Reference");
		addStructureType("BibEntry");
		addStructureType("Code");
		addStructureType("Link");
		addStructureType("Annot");
		
		addStructureType("Ruby");
		addStructureType("RB");
		addStructureType("RT");
		addStructureType("RP");
		addStructureType("Warichu");
		addStructureType("WT");
		addStructureType("WP");
		
		ElementRoleType figure		= addStructureType("Figure",   			"ElementRoleType.figure.hint");
		addStructureType("Formula");
		addStructureType("Form");
		
		ElementRoleType artifact 	= addStructureType("Artifact", 			"ElementRoleType.artifact.hint");

		// Order inside these lists does not matter because getNames re-sorts them. CELL, listed as
		// THC, THR, THB, TD, is shown as TD, THB, THC, THR, since String.compareTo ranks 'D'
		// before 'H'.
		ROLE_BY_COMMANDS.put(MTextCommand.IMAGE,		Arrays.asList(				artifact, figure ));
		ROLE_BY_COMMANDS.put(MTextCommand.SECTION,		Arrays.asList(art, 			div, sect ));
		ROLE_BY_COMMANDS.put(MTextCommand.TEXTFRAME,	Arrays.asList(art, 			div, sect, artifact ));
		// PAR and STYLE offer the same roles; sorted, they read Artifact, H, H1 to H6, P, because
		// a prefix sorts before its extensions.
		ROLE_BY_COMMANDS.put(MTextCommand.PAR,			Arrays.asList(artifact, h, h1, h2, h3, h4, h5, h6, p ));
		ROLE_BY_COMMANDS.put(MTextCommand.STYLE,		Arrays.asList(artifact, h, h1, h2, h3, h4, h5, h6, p ));
		ROLE_BY_COMMANDS.put(MTextCommand.CELL,			Arrays.asList(thc, thr, thb, td ));
		ROLE_BY_COMMANDS.put(MTextCommand.TABLE,		Arrays.asList(table ));
		ROLE_BY_COMMANDS.put(MTextCommand.ROW,			Arrays.asList(tr ));
		ROLE_BY_COMMANDS.put(MTextCommand.OCL,			Arrays.asList(artifact, figure ));
	}
	
	private static ElementRoleType addStructureType(String roleName) {
		return addStructureType(roleName, "");
	}

	/**
	 * Static fields initialise in textual order, so both maps must stay declared above the static
	 * block that calls this method, or the put would run against a null map.
	 */
	private static ElementRoleType addStructureType(String roleName, String hintKey) {
		ElementRoleType elementRoleType = new ElementRoleType(roleName, hintKey);
		STANDARD_STRUCTURE_TYPES.put(roleName, elementRoleType);
		return elementRoleType;
	}

	private String mRoleName;
	private String mHintKey;
	
	private ElementRoleType(String roleName, String hintKey) {
		mRoleName = roleName;
		mHintKey = hintKey;
	}
	
	/**
	 * Returns null for any name not registered. Lookup is case-sensitive, so "td" does not find
	 * TD.
	 */
	public static ElementRoleType fromString(String roleName) {
		return STANDARD_STRUCTURE_TYPES.get(roleName);
	}

	@Override public String getAsString() {
		return mRoleName;
	}
	
	@Override public String toMTextString() {
		return mRoleName;
	}

	/**
	 * Copies either the whole catalogue (null command) or the command's list into a fresh list, so
	 * sorting never reorders the shared lists, then maps each role to its name.
	 */
	public static String[] getNames(MTextCommand targetCommand) {
		List<ElementRoleType> all = new ArrayList<>();
		if( targetCommand  == null) {
			all.addAll( STANDARD_STRUCTURE_TYPES.values() );
		} else {
			List<ElementRoleType> roleList = ROLE_BY_COMMANDS.get( targetCommand );
			if( roleList != null) {
				all.addAll( roleList );
			}
		}
		Collections.sort(all, getComparatorByName());
		List<String> names = new ArrayList<>();
		for (ElementRoleType role : all) {
			names.add(role.getAsString());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Orders by role name with case-sensitive String.compareTo and places nulls after all non-null
	 * roles. getHintKeys sorts with this same comparator, so index i in both arrays refers to the
	 * same role.
	 */
	private static Comparator< ? super ElementRoleType> getComparatorByName() {
		return new Comparator<ElementRoleType>() {
			@Override public int compare(ElementRoleType o1, ElementRoleType o2) {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 != null && o2 == null) {
					return -1;
				}
				if (o1 == null && o2 != null) {
					return 1;
				}
				return o1.getAsString().compareTo(o2.getAsString());
			}
		};
	}
	
	/* Comparable implementation, compares by role name */
	@Override public int compareTo(ElementRoleType o) {
		// Same name order as the comparator but without null handling: a null argument throws
		// NullPointerException.
		return mRoleName.compareTo(o.getAsString());
	}
	
	/**
	 * Position is 1-based. For SECTION the sorted names are Art, Div, Sect, so order 2 gives Div,
	 * while 0, negatives and values past the length give null.
	 */
	public static ElementRoleType getByOrder(MTextCommand command, int orderInDisplayList) {
		String[] array = getNames(command);
		if (array == null || array.length == 0 || orderInDisplayList < 1 || array.length < orderInDisplayList) {
			return null;
		}
		return fromString(array[orderInDisplayList - 1]);
	}

	/**
	 * Inverse of getByOrder: returns i + 1 for the first matching name, so Div under SECTION gives
	 * 2. Returns 0 when the role is absent or not offered for the command.
	 */
	public static int getOrderInDisplayList(MTextCommand command, String roleName) {
		String[] array = getNames(command);
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(roleName)) {
				return i + 1;
			}
		}
		return 0;
	}
	
	/**
	 * Roles registered without a hint contribute an empty string, so this array is as long as
	 * getNames' array for the same command.
	 */
	public static String[] getHintKeys( MTextCommand command ) {
		List<ElementRoleType> all = new ArrayList<>();
		if( command == null ) {
			all.addAll(STANDARD_STRUCTURE_TYPES.values());
		} else {
			List<ElementRoleType> roleList = ROLE_BY_COMMANDS.get(command);
			if( roleList != null ) {
				all.addAll(roleList);
			}
		}

		Collections.sort(all, getComparatorByName());
		
		List<String> hintKeys = new ArrayList<>();
		for (ElementRoleType role : all) {
			hintKeys.add(role.getHintKey());
		}
		return hintKeys.toArray(new String[hintKeys.size()]);
	}
	
	private String getHintKey() {
		return mHintKey;
	}
	
	@Override public String toString() {
		return getAsString();
	}
}
