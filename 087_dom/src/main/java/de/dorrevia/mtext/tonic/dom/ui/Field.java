/*
 * Input-area field bound to a data node script, with an optional spellchecking flag.
 * resolveDataNode turns the script into a DataNode by asking the part instance's data container,
 * keyed by a script ID generated from that instance's part. The data node and spellchecking change
 * later only through Operations from setDataNode and setSpellchecking, whose static setters write
 * the fields. equals adds these two fields to the inherited check, and hashCode is built from them
 * alone.
 */
package de.dorrevia.mtext.tonic.dom.ui;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.List;

public class Field extends InputAreaContribution {

	public Field(Script dataNodeScript, Boolean spellchecking,
				 Localizable title, Localizable hint, Script visibleIfScript,
				 String parentId) {
		super(title, hint, visibleIfScript, parentId);
		mDataNode = dataNodeScript;
		mSpellchecking = spellchecking;
	}

	public Field(String dataNode, Boolean spellchecking, Localizable title,
				 Localizable hint, String visibleIf, String parentId) {
		this(Script.fromString(dataNode), spellchecking, title, hint, Script
				.fromString(visibleIf), parentId);
	}

	private Script mDataNode;
	/**
	 * May be null; it is stored exactly as given, with no default applied.
	 */
	private Boolean mSpellchecking;

	/** This is the script for marking the data node this view field belongs to */
	public String getDataNode() {
		return (mDataNode == null) ? null : mDataNode.getScript();
	}

	public Script getDataNodeScript() {
		return mDataNode;
	}

	@Attribute
	public Boolean isSpellchecking() {
		return mSpellchecking;
	}

	/**
	 * Returns the data node for a specific AbstractPartInstance.<br>
	 * This view field instance is resolved with the data node
	 * instantiation script and the data container.
	 *
	 * @param currentInstance
	 * @return the data node for an AbstractPartInstance or null if not present
	 */
	public DataNode resolveDataNode(AbstractPartInstance currentInstance) {
		// Needs both a script and an instance; if either is missing the result is null.
		if (mDataNode == null) {
			return null;
		}
		if (currentInstance != null) {
			AbstractPart part = currentInstance.getPart();
			// The data container resolves the script text and script type in the context of the
			// part and this generated script ID.
			final String scriptID = AbstractElement.generateScriptID(part);
			return currentInstance.getDataContainer().resolveDataNodeReference(
					mDataNode.getScript(), part, scriptID, mDataNode.getType());
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The inherited comparison runs first; only after it passes is the type checked and the
		// object cast.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof Field)) {
			return false;
		}
		final Field other = (Field) obj;
		if (mDataNode == null) {
			if (other.mDataNode != null) {
				return false;
			}
		} else if (!mDataNode.equals(other.mDataNode)) {
			return false;
		}
		if (mSpellchecking != other.mSpellchecking) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based hash over the two fields, with null counting as 0. Fields that are
		// equal share both of these fields, so their hashes agree.
		result = prime * result
				+ (mDataNode == null ? 0 : mDataNode.hashCode());
		result = prime * result
				+ (mSpellchecking == null ? 0 : mSpellchecking.hashCode());
		return result;
	}

	/**
	 * The old value is script text, and DATA_NODE_SETTER parses the new text with
	 * Script.fromString.
	 */
	public Operation setDataNode(Part part, String dataNode) {
		return setInputAreaContributionProperty(part, getDataNode(), dataNode,
				DATA_NODE_SETTER);
	}

	private static final AbstractElement.PropertySetter DATA_NODE_SETTER = new AbstractElement.PropertySetter<Field, String>() {
		@Override
		public void setProperty(Field element, String dataNode) {
			element.mDataNode = Script.fromString(dataNode);
		}

		@Override
		public String getPropertyName() {
			return DATA_NODE_PROPERTY;
		}
	};

	public static final String DATA_NODE_PROPERTY = "Field.DataNode";

	/**
	 * Hands the current Boolean and the new one to the operation; SPELLCHECKING_SETTER is what
	 * writes mSpellchecking.
	 */
	public Operation setSpellchecking(Part part, Boolean spellchecking) {
		return setInputAreaContributionProperty(part, mSpellchecking,
				spellchecking, SPELLCHECKING_SETTER);
	}

	private static final AbstractElement.PropertySetter SPELLCHECKING_SETTER = new AbstractElement.PropertySetter<Field, Boolean>() {
		@Override
		public void setProperty(Field element, Boolean spellchecking) {
			element.mSpellchecking = spellchecking;
		}

		@Override
		public String getPropertyName() {
			return SPELLCHECKING_PROPERTY;
		}
	};

	public static final String SPELLCHECKING_PROPERTY = "Field.Spellchecking";

	/**
	 * Copies the data node script, spellchecking flag, title, hint, visibleIf script and parent ID
	 * into a new Field.
	 */
	@Override
	public InputAreaContribution create(List<InputAreaContribution> items) {
		return new Field(getDataNodeScript(), isSpellchecking(),
				getTitle(), getHint(), getVisibleIfScript(), getParentId());
	}

}
