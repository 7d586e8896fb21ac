/*
 * Maps structured field type IDs to an abbreviation, a full name and an optional short hint, held
 * in a static table that is filled once when the class loads. The static lookups fall back to the
 * entry stored under 0x000000 when an ID is not in the table, so they get an entry even for
 * unlisted IDs. An instance holds one type ID and, in createProperties, adds leaf properties for
 * the hex ID, abbreviation, name and category, reusing those same static lookups.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf;

import de.dorrevia.mtext.afpbox.sf.raw.SFTypeCategories;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.AdapterWithProperties;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.util.HashMap;
import java.util.Map;

public class SFTypeAdapter extends AdapterWithProperties {

	/**
	 * Holds one table entry; the third value, passed to addSF as humanHint, is what getDescription
	 * returns.
	 */
	private static class SFInfo {

		public final String mAbbrevation;
		public final String mName;
		public String mDescription;

		public SFInfo(String abbrevation, String name, String description) {
			this.mAbbrevation = abbrevation;
			this.mName = name;
			this.mDescription = description;
		}
	}

	/**
	 * Keyed by type ID; calling addSF again with an ID already present overwrites the earlier
	 * entry.
	 */
	private final static Map<Integer, SFInfo> SF_TYPE_INFO = new HashMap<Integer, SFInfo>();

	static {

		// This entry must stay in the table. getSFInfo returns it for every unlisted ID, and
		// without it the lookups would dereference null and throw a NullPointerException.
		addSF(0x000000, "Unknown" ,"Unknown", null);

		// Begin entries carry a hint naming the object they open. The matching End entries further
		// down use 0xA9 instead of 0xA8 as the middle byte, with the same last byte, e.g. BPG
		// 0xd3a8af and EPG 0xd3a9af.
		addSF(0xd3a8c9, "BAG", "Begin Active Environment Group", "Active Env. Group");
		addSF(0xd3a8eb, "BBC", "Begin Bar Code Object", "Bar Code Object (BCOCA)");
		addSF(0xd3a877, "BCA", "Begin Color Attribute Table", "Color Attribute Table");
		addSF(0xd3a88a, "BCF", "Begin Coded Font", "Coded Font");
		addSF(0xd3a887, "BCP", "Begin Code Page", "Code Page");
		addSF(0xd3eeeb, "BDA", "Bar Code Data", null);
		addSF(0xd3a6eb, "BDD", "Bar Code Data Descriptor", null);
		addSF(0xd3a8c4, "BDG", "Begin Document Environment Group", "Document Env. Group");
		addSF(0xd3a8a7, "BDI", "Begin Document Index", "Document Index");
		addSF(0xd3a8ca, "BDM", "Begin Data Map", "Data Map");
		addSF(0xd3a8a8, "BDT", "Begin Document", "Document");
		addSF(0xd3a8e3, "BDX", "Begin Data Map Transmission Subcase", "Data Map Transmission Subcase");
		addSF(0xd3a8c5, "BFG", "Begin Form Environment Group", "Form Env. Group");
		addSF(0xd3a8cd, "BFM", "Begin Form Map","Form Map");
		addSF(0xd3a889, "BFN", "Begin Font", "Font Character Set");
		addSF(0xd3a8bb, "BGR", "Begin Graphics Object", "Graphics Object (GOCA)");
		addSF(0xd3a87b, "BII", "Begin IM Image", "IM Image");
		addSF(0xd3a8fb, "BIM", "Begin Image Object", "Image Object (IOCA)");
		addSF(0xd3a8cc, "BMM", "Begin Medium Map", "Medium Map");
		addSF(0xd3a8df, "BMO", "Begin Overlay", "Overlay");
		addSF(0xd3a8ad, "BNG", "Begin Named Page Group", "Named Page Group");
		addSF(0xd3a892, "BOC", "Begin Object Container", "Object Container");
		addSF(0xd3a8c7, "BOG", "Begin Object Environment Group", "Object Env. Group");
		addSF(0xd3a8af, "BPG", "Begin Page", "Page");
		addSF(0xd3a8cb, "BPM", "Begin Page Map", "Page Map");
		addSF(0xd3a85f, "BPS", "Begin Page Segment", "Page Segment");
		addSF(0xd3a89b, "BPT", "Begin Presentation Text Object", "Presentation Text (PTOCA)");
		addSF(0xd3a8c6, "BRG", "Begin Resource Group", "Resource Group");
		addSF(0xd3a8ce, "BRS", "Begin Resource", "Resource");
		addSF(0xd3a8d9, "BSG", "Begin Resource Environment Group", "Resource Env. Group");

		addSF(0xd3b077, "CAT", "Color Attribute Table", null);
		addSF(0xd3a7ca, "CCP", "Conditional Processing Control", null);
		addSF(0xd3a692, "CDD", "Container Data Descriptor", null);
		addSF(0xd3a78a, "CFC", "Coded Font Control", null);
		addSF(0xd38c8a, "CFI", "Coded Font Index", null);
		addSF(0xd3a787, "CPC", "Code Page Control", null);
		addSF(0xd3a687, "CPD", "Code Page Descriptor", null);
		addSF(0xd38c87, "CPI", "Code Page Index", null);
		addSF(0xd3a79b, "CTC", "Composed Text Control", null);

		addSF(0xd3a6e3, "DXD", "Data Map Trans. Subcase Descriptor", null);

		// Every End entry has a null hint, so getDescription returns null for each of them.
		addSF(0xd3a9c9, "EAG", "End Active Environment Group", null);
		addSF(0xd3a9eb, "EBC", "End Bar Code Object", null);
		addSF(0xd3a977, "ECA", "End Color Attribute Table", null);
		addSF(0xd3a98a, "ECF", "End Coded Font", null);
		addSF(0xd3a987, "ECP", "End Code Page", null);
		addSF(0xd3a9c4, "EDG", "End Document Environment Group", null);
		addSF(0xd3a9a7, "EDI", "End Document Index", null);
		addSF(0xd3a9ca, "EDM", "End Data Map", null);
		addSF(0xd3a9a8, "EDT", "End Document", null);
		addSF(0xd3a9e3, "EDX", "End Data Map Transmission Subcase", null);
		addSF(0xd3a9c5, "EFG", "End Form Environment Group", null);
		addSF(0xd3a9cd, "EFM", "End Form Map", null);
		addSF(0xd3a989, "EFN", "End Font", null);
		addSF(0xd3a9bb, "EGR", "End Graphics Object", null);
		addSF(0xd3a97b, "EII", "End IM Image", null);
		addSF(0xd3a9fb, "EIM", "End Image Object", null);
		addSF(0xd3a9cc, "EMM", "End Medium Map", null);
		addSF(0xd3a9df, "EMO", "End Overlay", null);
		addSF(0xd3a9ad, "ENG", "End Named Page Group", null);
		addSF(0xd3a992, "EOC", "End Object Container", null);
		addSF(0xd3a9c7, "EOG", "End Object Environment Group", null);
		addSF(0xd3a9af, "EPG", "End Page", null);
		addSF(0xd3a9cb, "EPM", "End Page Map", null);
		addSF(0xd3a95f, "EPS", "End Page Segment", null);
		addSF(0xd3a99b, "EPT", "End Presentation Text Object", null);
		addSF(0xd3a9c6, "ERG", "End Resource Group", null);
		addSF(0xd3a9ce, "ERS", "End Resource", null);
		addSF(0xd3a9d9, "ESG", "End Resource Environment Group", null);

		addSF(0xd3aaec, "FDS", "Fixed Data Size", null);
		addSF(0xd3eeec, "FDX", "Fixed Data Text", null);
		addSF(0xd3a6c5, "FGD", "Form Env. Group Descriptor", null);
		addSF(0xd3a789, "FNC", "Font Control", null);
		addSF(0xd3a689, "FND", "Font Descriptor", null);
		addSF(0xd3ee89, "FNG", "Font Patterns", null);
		addSF(0xd38c89, "FNI", "Font Index", null);
		addSF(0xd3a289, "FNM", "Font Patterns Map", null);
		addSF(0xd3ab89, "FNN", "Font Name Map", null);
		addSF(0xd3ae89, "FNO", "Font Orientation", null);
		addSF(0xd3ac89, "FNP", "Font Position", null);

		addSF(0xd3eebb, "GAD", "Graphics Data", null);
		addSF(0xd3a6bb, "GDD", "Graphics Data Descriptor", null);

		addSF(0xd3ac7b, "ICP", "IM Image Cell Position", null);
		addSF(0xd3a6fb, "IDD", "Image Data Descriptor", null);
		addSF(0xd3abca, "IDM", "Invoke Data Map", null);
		addSF(0xd3b2a7, "IEL", "Index Element", null);
		addSF(0xd3a67b, "IID", "IM Image Input Descriptor", null);
		addSF(0xd3abcc, "IMM", "Invoke Medium Map", null);
		addSF(0xd3afc3, "IOB", "Include Object", null);
		addSF(0xd3a77b, "IOC", "IM Image Output Control", null);
		addSF(0xd3eefb, "IPD", "Image Picture Data", null);
		addSF(0xd3afaf, "IPG", "Include Page", null);
		addSF(0xd3afd8, "IPO", "Include Page Overlay", null);
		addSF(0xd3af5f, "IPS", "Include Page Segment", null);
		addSF(0xd3ee7b, "IRD", "IM Image Raster Data", null);

		addSF(0xd3b490, "LLE", "Link Logical Element", null);
		addSF(0xd3aae7, "LNC", "Line Descriptor Count", null);
		addSF(0xd3a6e7, "LND", "Line Descriptor", null);

		addSF(0xd3abeb, "MBC", "Map Bar Code Object", null);
		addSF(0xd3ab77, "MCA", "Map Color Attribute Table", null);
		addSF(0xd3a288, "MCC", "Medium Copy Count", null);
		addSF(0xd3ab92, "MCD", "Map Container Data", null);
		// The two formats have different IDs and so are separate keys; the suffix on the
		// abbreviation keeps them apart when displayed.
		addSF(0xd3ab8a, "MCF-2", "Map Coded Font Format-2", null);
		addSF(0xd3b18a, "MCF-1", "Map Coded Font Format-1", null);
		addSF(0xd3a688, "MDD", "Medium Descriptor", null);
		addSF(0xd3abc3, "MDR", "Map Data Resource", null);
		addSF(0xd3a088, "MFC", "Medium Finishing Control", null);
		addSF(0xd3abbb, "MGO", "Map Graphics Object", null);
		addSF(0xd3abfb, "MIO", "Map Image Object", null);
		addSF(0xd3a788, "MMC", "Medium Modification Control", null);
		addSF(0xd3b1df, "MMO", "Map Medium Overlay", null);
		addSF(0xd3ab88, "MMT", "Map Media Type", null);
		addSF(0xd3abaf, "MPG", "Map Page", null);
		addSF(0xd3abd8, "MPO", "Map Page Overlay", null);
		addSF(0xd3b15f, "MPS", "Map Page Segment", null);
		addSF(0xd3abea, "MSU", "Map Suppression", null);

		addSF(0xd3eeee, "NOP", "No Operation", null);

		addSF(0xd3a66b, "OBD", "Object Area Descriptor", null);
		addSF(0xd3ac6b, "OBP", "Object Area Position", null);
		addSF(0xd3ee92, "OCD", "Object Container Data", null);

		addSF(0xd3a7a8, "PEC", "Presentation Environment Control", null);
		addSF(0xd3b288, "PFC", "Presentation Fidelity Control", null);
		addSF(0xd3a6af, "PGD", "Page Descriptor", null);
		addSF(0xd3b1af, "PGP-2", "Page Position Format-2", null);
		addSF(0xd3acaf, "PGP-1", "Page Position Format-1", null);
		addSF(0xd3a7af, "PMC", "Page Modification Control", null);
		addSF(0xd3adc3, "PPO", "Preprocess Presentation Object", null);
		addSF(0xd3b19b, "PTD-2", "Presentation Text Data Descrip. Fmt-2", null);
		addSF(0xd3a69b, "PTD-1", "Presentation Text Data Descrip. Fmt-1", null);
		addSF(0xd3ee9b, "PTX", "Presentation Text Data", null);

		addSF(0xd3a68d, "RCD", "Record Descriptor", null);

		addSF(0xd3a090, "TLE", "Tag Logical Element", null);

		addSF(0xd3a68e, "XMD", "XML Descriptor", null);
	}


	private final int mTypeID;

	/**
	 * Any int is accepted; an ID missing from the table still shows its own hex value, but the
	 * other lookups report the Unknown entry.
	 */
	public SFTypeAdapter(int typeID) {

		mTypeID = typeID;
	}

	/**
	 * Public and static, so entries can also be added or replaced after the class has loaded; the
	 * int IDs used in the static block are boxed to Integer keys, and the lookups box the same
	 * way.
	 */
	public static void addSF(Integer id, String abbrevation, String name, String humanHint) {
		SF_TYPE_INFO.put(id, new SFInfo(abbrevation, name, humanHint));
	}

	/**
	 * Delegates to the afpbox type-ID helpers rather than this class's table, so a category is
	 * produced even for IDs that are not listed here.
	 */
	public static String formatTypeCategoryValue(int typeID) {
		return SFTypeCategories.toString(SFTypeIDs.getTypeCategory(typeID));
	}

	public static String getAbbrev(int typeID) {
		return getSFInfo(typeID).mAbbrevation;
	}

	/**
	 * Returns the stored hint, which is null for the Unknown entry and for every entry added with
	 * a null hint.
	 */
	public static String getDescription(int typeID) {
		return getSFInfo(typeID).mDescription;
	}

	/**
	 * Example: 0xd3a8af returns the BPG entry, while 0x123456, which is not in the table, returns
	 * the Unknown entry stored under 0x000000.
	 */
	public static SFInfo getSFInfo(int typeID) {
		if (SF_TYPE_INFO.containsKey(typeID)) {
			return SF_TYPE_INFO.get(typeID);
		} else {

			// return generic unknown SF info
			return SF_TYPE_INFO.get(0x000000);
		}
	}

	public static String getTypeIDName(int typeID) {
		return getSFInfo(typeID).mName;
	}

	@Override
	public String getPropertyName() {
		return Messages.getXDomCustomString("sfType.title");
	}

	@Override
	public String getPropertyValue() {
		// The value repeats the localized title, so the name and the value of this node are the
		// same text.
		return getPropertyName();
	}

	@Override
	public boolean addPropertiesToParent() {
		return false;
	}

	@Override
	public void createProperties() {

		// Four leaves are added in this order: hex ID, abbreviation, name, category. For an
		// unlisted ID, the abbreviation and name both read Unknown.
		mBuilder.add(new LeafProperty("sfType.typeid.hex", StringUtils.formatHexID(mTypeID)));

		mBuilder.add(new LeafProperty("sfType.typeid.abbrevation", getAbbrev(mTypeID)));

		mBuilder.add(new LeafProperty("sfType.typeid.name", getTypeIDName(mTypeID)));

		mBuilder.add(new LeafProperty("sfType.typeid.category", formatTypeCategoryValue(mTypeID)));
	}

}
