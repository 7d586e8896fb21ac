/*
 * Maps each licensable item to a fixed display name and to one ProductGroup, and turns display
 * names back into constants. Every constant overrides both abstract methods, so each name and
 * group sits beside its constant rather than in a separate table. fromReadableString compares
 * names after normalizeName strips spaces, tabs, slashes, hyphens and dots and lowercases the
 * rest, so spelling variants of a name reach the same constant. An input that matches no name
 * falls back to LANGUAGE_PACKAGE when its key starts with that constant's key, and otherwise to
 * UNKNOWN, so the lookup never returns null for a non-null argument.
 */
package de.dorrevia.license;

/**
 * Constants here carry their own method bodies, so each is an instance of its own anonymous
 * subclass; compare constants by identity, and use getDeclaringClass() rather than getClass() when
 * the enum type itself is needed.
 */
public enum ProductType {
	/**
	 * Constants from here through UNKNOWN all report ProductGroup.MAIN. Grouping by position in
	 * this list is only a convention, because getGroup alone decides membership.
	 */
	WORKBENCH {
		public String toReadableString() {
			return "M/Workbench";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_SERVER {
		public String toReadableString() {
			return "M/TEXT Server";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_TONIC_SERVER {
		public String toReadableString() {
			return "M/TEXT TONIC Server";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CLASSIC_SERVER {
		public String toReadableString() {
			return "M/TEXT Classic Server";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_SERVER {
		public String toReadableString() {
			return "M/OMS Server";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_TONIC_CLIENT {
		public String toReadableString() {
			return "M/TEXT TONIC Client";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CLASSIC_CLIENT {
		public String toReadableString() {
			return "M/TEXT Classic Client";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	INTEGRATIONADAPTER {
		public String toReadableString() {
			return "Integrationadapter";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_TONIC_DAEMON_CLIENT {
		public String toReadableString() {
			return "M/TEXT TONIC Daemon Client";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CLASSIC_DAEMON_CLIENT {
		public String toReadableString() {
			return "M/TEXT Classic Daemon Client";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_TONIC_CONTENT_HUB {
		public String toReadableString() {
			return "M/TEXT TONIC Content Hub";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_OM_SERVER {
		public String toReadableString() {
			return "M/TEXT OM Server";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	/**
	 * Readable names in this run share a long common prefix and differ only in their last words,
	 * which normalizeName keeps, so their keys stay distinct.
	 */
	MOMS_DO_POSTAGE {
		public String toReadableString() {
			return "M/OMS DO Postage Optimization";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_DO_FRANKING {
		public String toReadableString() {
			return "M/OMS DO Electronic Franking";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_DO_DISPATCH {
		public String toReadableString() {
			return "M/OMS DO Dispatch Optimization";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_DO_PREMIUMADDRESS {
		public String toReadableString() {
			return "M/OMS DO Premiumaddress";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	/**
	 * Its readable name holds both a hyphen and a slash, which normalizeName drops, so an input
	 * written without them, or with spaces in their place, still resolves here.
	 */
	MOMS_MULTICHANNEL {
		public String toReadableString() {
			return "M/OMS Multi-channel Processing/Channel Sort";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_CLOSED_LOOP {
		public String toReadableString() {
			return "M/OMS Closed Loop";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_WEIGHTCALC {
		public String toReadableString() {
			return "M/OMS WeightCalc";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_OFFLINE {
		public String toReadableString() {
			return "M/TEXT Offline - Client Synchronization";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MDIS {
		public String toReadableString() {
			return "M/DIS";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MDBCONNECT {
		public String toReadableString() {
			return "M/DBConnect";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_ATTACHMENT_COMPOSER {
		public String toReadableString() {
			return "M/TEXT Attachment Composer";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CLASSIC_OFFLINE_CLIENT {
		public String toReadableString() {
			return "M/TEXT Classic Offline Client";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CLASSIC_HTML_CLIENT {
		public String toReadableString() {
			return "M/TEXT Classic HTML Client";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CLIENT_UPDATER {
		public String toReadableString() {
			return "M/TEXT Client Updater";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MUSER_LDAP_SYNC {
		public String toReadableString() {
			return "M/User/LDAP Synchronization";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_CALL_EXTENSION {
		public String toReadableString() {
			return "M/TEXT Call Extension";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_INPUT_X {
		public String toReadableString() {
			return "M/OMS Input X";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_INPUT_AFP {
		public String toReadableString() {
			return "M/OMS Input AFP";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_INPUT_PCL {
		public String toReadableString() {
			return "M/OMS Input PCL";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_INPUT_PDF {
		public String toReadableString() {
			return "M/OMS Input PDF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_INPUT_SAPGOF {
		public String toReadableString() {
			return "M/OMS Input SAPGOF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF {
		public String toReadableString() {
			return "M/OMS XF Basic Module";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_INPUT_AFP {
		public String toReadableString() {
			return "M/OMS XF Input Filter AFP";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_INPUT_EPS {
		public String toReadableString() {
			return "M/OMS XF Input Filter EPS";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_INPUT_PCL {
		public String toReadableString() {
			return "M/OMS XF Input Filter PCL";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_INPUT_PDF {
		public String toReadableString() {
			return "M/OMS XF Input Filter PDF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_INPUT_SAPGOF {
		public String toReadableString() {
			return "M/OMS XF Input Filter SAPGOF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_INPUT_TIFF {
		public String toReadableString() {
			return "M/OMS XF Input Filter TIFF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_OUTPUT_EPS {
		public String toReadableString() {
			return "M/OMS XF Output filter EPS";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_OUTPUT_PCL {
		public String toReadableString() {
			return "M/OMS XF Output Filter PCL";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_OUTPUT_PDF {
		public String toReadableString() {
			return "M/OMS XF Output Filter PDF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MOMS_XF_OUTPUT_TIFF {
		public String toReadableString() {
			return "M/OMS XF Output Filter TIFF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_OUTPUT_FILTER_PCL {
		public String toReadableString() {
			return "M/TEXT Output Filter PCL";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	MTEXT_OUTPUT_FILTER_PDF {
		public String toReadableString() {
			return "M/TEXT Output Filter PDF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	/**
	 * The dot in this readable name is removed during normalization, so the same name written
	 * without the dot, or with a space instead, still matches.
	 */
	INPUT_FILTER_PRINTLST {
		public String toReadableString() {
			return "Input Filter PRINT.LST";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},

	/**
	 * Besides an exact match, fromReadableString returns this constant for longer names, e.g.
	 * "Language package (German)" normalizes to "languagepackage(german)", fails the exact loop
	 * and lands here through the prefix check.
	 */
	LANGUAGE_PACKAGE {
		public String toReadableString() {
			return "Language package";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	CUSTOM_SERVER_MODULE {
		public String toReadableString() {
			return "Customer Specific Server Module";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	CUSTOM_CLIENT_MODULE {
		public String toReadableString() {
			return "Customer Specific Client Module";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},


	/**
	 * UNKNOWN is both the fallback of fromReadableString and an ordinary constant, so the input
	 * "Unknown" matches it inside the loop; its group is MAIN, not a group of its own.
	 */
	UNKNOWN {
		public String toReadableString() {
			return "Unknown";
		}

		public ProductGroup getGroup() {
			return ProductGroup.MAIN;
		}
	},
	/**
	 * From here through MTXM every constant reports ProductGroup.RENDERER, and each readable name
	 * begins with "Output Format".
	 */
	AFP {
		public String toReadableString() {
			return "Output Format AFP";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	HTML {
		public String toReadableString() {
			return "Output Format HTML";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	PAGEDHTML {
		public String toReadableString() {
			return "Output Format Paged HTML";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	PCL {
		public String toReadableString() {
			return "Output Format PCL";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	PDF {
		public String toReadableString() {
			return "Output Format PDF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	/**
	 * The slash is dropped, so "Output Format PDF/A" becomes "outputformatpdfa", distinct from
	 * PDF's "outputformatpdf"; lookup uses whole-string equality, so neither key can match the
	 * other.
	 */
	PDFA {
		public String toReadableString() {
			return "Output Format PDF/A";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	POSTSCRIPT {
		public String toReadableString() {
			return "Output Format PostScript";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	TIFF {
		public String toReadableString() {
			return "Output Format TIFF";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	TONIC_HTML {
		public String toReadableString() {
			return "Output Format TONIC HTML";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	TONIC_SCRIPTABLE {
		public String toReadableString() {
			return "Output Format TONIC Scriptable";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	PNG {
		public String toReadableString() {
			return "Output Format PNG";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	SVG {
		public String toReadableString() {
			return "Output Format SVG";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	TXT {
		public String toReadableString() {
			return "Output Format Plain Text";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	MTXM {
		public String toReadableString() {
			return "Output Format MTXM Forms";
		}

		public ProductGroup getGroup() {
			return ProductGroup.RENDERER;
		}
	},

	/**
	 * The last four constants, from here to the end of the list, report
	 * ProductGroup.OUTPUT_CHANNEL.
	 */
	ARCHIVE {
		public String toReadableString() {
			return "Output Channel Archive";
		}

		public ProductGroup getGroup() {
			return ProductGroup.OUTPUT_CHANNEL;
		}
	},

	MAIL {
		public String toReadableString() {
			return "Output Channel Email/Fax";
		}

		public ProductGroup getGroup() {
			return ProductGroup.OUTPUT_CHANNEL;
		}
	},

	DEMAIL {
		public String toReadableString() {
			return "Output Channel De-Mail/E-Postbrief";
		}

		public ProductGroup getGroup() {
			return ProductGroup.OUTPUT_CHANNEL;
		}
	},

	/**
	 * normalizeName drops the dots and the slash in this name but keeps the parentheses, so an
	 * input must carry the parentheses in the same places to match.
	 */
	MESSAGES {
		public String toReadableString() {
			return "Output Channel Messages (SMS/WhatsApp...)";
		}

		public ProductGroup getGroup() {
			return ProductGroup.OUTPUT_CHANNEL;
		}
	};

	/**
	 * Display name used both for showing the product and, once normalized, as the key
	 * fromReadableString matches against; editing a text changes which inputs resolve to that
	 * constant.
	 */
	public abstract String toReadableString();

	/**
	 * Fixed per constant; every constant returns one of MAIN, RENDERER or OUTPUT_CHANNEL, never
	 * null.
	 */
	public abstract ProductGroup getGroup();

	/**
	 * Builds a lookup key by skipping five separator characters and lowercasing the rest, e.g.
	 * "Output Format PDF/A" becomes "outputformatpdfa". A null value throws NullPointerException
	 * at value.length(), and an empty string yields an empty key.
	 */
	private static String normalizeName(String value) {
		StringBuilder result = new StringBuilder();
		char c;

		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);
			// Only these five characters are skipped; other whitespace such as newlines or
			// non-breaking spaces, and other punctuation such as parentheses or underscores, stay
			// in the key and must match exactly.
			if (c == ' ' || c == '\t' || c == '/' || c == '-' || c == '.')
				continue;

			// Character.toLowerCase maps each char by Unicode rules without consulting the default
			// locale, so the key is the same on every JVM locale setting.
			result.append(Character.toLowerCase(c));
		}

		return result.toString();
	}

	/**
	 * Returns the constant whose key equals the key of the input, scanning in declaration order so
	 * the first match would win if two names ever produced the same key; e.g. "output-format
	 * pdf/a" gives "outputformatpdfa" and returns PDFA. A null input throws NullPointerException
	 * inside normalizeName.
	 */
	public static ProductType fromReadableString(String value) {
		// The argument is normalized once here, so inside the loop only each constant's own name
		// needs normalizing.
		value = normalizeName(value);
		for (ProductType pt : ProductType.values()) {
			// Each constant's key is recomputed on every call, so one lookup runs normalizeName
			// once per constant it visits until a match is found.
			if (value.equals(normalizeName(pt.toReadableString())))
				return pt;
		}

		// any name beginning with "Language package" counts as a language package
		if (value.startsWith("languagepackage"))
			return LANGUAGE_PACKAGE;

		// Also reached for empty or separator-only input, whose empty key equals no constant's key
		// and does not start with the language prefix.
		return UNKNOWN;
	}
}
