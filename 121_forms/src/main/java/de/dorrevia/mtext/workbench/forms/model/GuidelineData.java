/*
 * Holds a guideline's type, position and attached object ids, and converts them to and from a
 * semicolon-separated string such as "VERTICAL;120;a,b". The string constructor and toString use
 * the same field order, so a parsed value can be written back.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GuidelineData extends AbstractGuidelineData {

	private List<String> mAttachedIds = new ArrayList<String>();

	public GuidelineData(String guidelineParams) {
		// An empty string leaves every field unset. Otherwise the fields are filled in order, so
		// "HORIZONTAL;40" sets type and position but no ids. An unknown type name or a non-numeric
		// position throws.
		String[] params = StringUtilities.isEmpty(guidelineParams) ? null : guidelineParams.split(";");
		if (params != null) {
			if (params.length > 0)
				mType = GuidelineType.valueOf(params[0]);
			if (params.length > 1)
				mPosition = Integer.valueOf(params[1]);
			if (params.length > 2)
				mAttachedIds.addAll(Arrays.asList(params[2].split(",")));
		}
	}

	public GuidelineData(GuidelineData guidelineData) {
		this(guidelineData.mPosition, guidelineData.mType);
		// Copies the id list so the copy and the source can change their attachments separately.
		mAttachedIds = new ArrayList<String>(guidelineData.mAttachedIds);
	}

	public GuidelineData(int position, GuidelineType type) {
		mPosition = position;
		mType = type;
	}

	public List<String> getAttachedIds() {
		// Returns the live list, so callers change the attachments directly.
		return mAttachedIds;
	}

	@Override
	public String toString() {
		String ids = "";
		// Empty ids are skipped, and the id part is left out when none remain; ids ["a", "", "b"]
		// give "...;a,b".
		for (String id : mAttachedIds) {
			if (!StringUtilities.isEmpty(id)) {
				if (ids.length() > 0)
					ids += ",";

				ids += id;
			}
		}

		String result = mType.name() + ";" + mPosition;
		if (ids.length() > 0)
			result = result + ";" + ids;

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only if super.equals holds and both id lists match element by element, in order.
		if (obj instanceof GuidelineData && super.equals(obj))
			return mAttachedIds.equals(((GuidelineData) obj).mAttachedIds);

		return false;
	}

}
