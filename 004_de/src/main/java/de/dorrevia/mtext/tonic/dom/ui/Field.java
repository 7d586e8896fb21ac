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

    /**
     * the data node script for the data field. May be null for empty fields.
     */
    private Script mDataNode;

    private Boolean mSpellchecking;

    public Field(Script dataNodeScript, Boolean spellchecking, Localizable title,
                    Localizable hint, Script visibleIfScript, String parentId) {
        super(title, hint, visibleIfScript, parentId);
        mDataNode = dataNodeScript;
        mSpellchecking = spellchecking;
    }

    /**
     * Both strings go through Script.fromString before the Script-based constructor is called.
     */
    public Field(String dataNode, Boolean spellchecking,
                    Localizable title, Localizable hint, String visibleIf, String parentId) {
        this(Script.fromString(dataNode), spellchecking, title, hint,
            Script.fromString(visibleIf), parentId);
    }

    @Override
    public InputAreaContribution create(List<InputAreaContribution> items) {
        return new Field(getDataNodeScript(), isSpellchecking(), getTitle(), getHint(),
            getVisibleIfScript(), getParentId());
    }

    /**
     * Return the script for constructing the data node for the field. May be null for
     * none given.
     */
    public String getDataNode() {
        return mDataNode == null ? null : mDataNode.getScript();
    }
    
    /**
     * Return the script for constructing the data node for the field as Script.
     */
    public Script getDataNodeScript() {
        return mDataNode;
    }

    /**
     * Return the value of spellchecking for this field. May be null if not given.
     */
    @Attribute
    public Boolean isSpellchecking() {
        return mSpellchecking;
    }

    /**
     * Resolves the data node to be used by the field. The current part instance has to be
     * given for resolving appropriate data nodes. May return null, if there is no
     * currentPartInstance or the data node script is null.
     * 
     * @param currentPartInstance the current part instance
     * @return the resolved data node or null
     */
    public DataNode resolveDataNode(AbstractPartInstance currentPartInstance) {
        // Without a data node script the result is null, even when a part instance is given.
        if (mDataNode == null) {
            return null;
        } else if (currentPartInstance != null) {
            AbstractPart part = currentPartInstance.getPart();
            String scriptID = AbstractElement.generateScriptID(part);
            // The script is resolved against the part's data container, using a script ID
            // generated from the part and the Script's type.
            return currentPartInstance.getDataContainer().resolveDataNodeReference(
                mDataNode.getScript(), part, scriptID, mDataNode.getType());
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Field)) {
            return false;
        }
        Field other = (Field) obj;
        if (mDataNode == null) {
            if (other.mDataNode != null)
                return false;
        } else if (!mDataNode.equals(other.mDataNode))
            return false;
        if (mSpellchecking != other.mSpellchecking)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mDataNode == null) ? 0 : mDataNode.hashCode());
        result = prime * result + ((mSpellchecking == null) ? 0 : mSpellchecking.hashCode());
        return result;
    }
    
    public static final String DATA_NODE_PROPERTY = "Field.DataNode";

    /**
     * This does not call the setter. The current value and the new string go to the returned
     * operation.
     */
    public Operation setDataNode(Part part, String dataNode) {
        return setInputAreaContributionProperty(part, getDataNode(), dataNode, DATA_NODE_SETTER);
    }
    
    private static final AbstractElement.PropertySetter DATA_NODE_SETTER = new AbstractElement.PropertySetter<Field, String>() {

        @Override
        public void setProperty(Field element, String value) {
            // The string is stored as a Script, so a null string is passed to Script.fromString as
            // well.
            element.mDataNode = Script.fromString(value);
        }

        @Override
        public String getPropertyName() {
            return DATA_NODE_PROPERTY;
        }
    };
    
    public static final String SPELLCHECKING_PROPERTY = "Field.Spellchecking";

    public Operation setSpellchecking(Part part, Boolean spellchecking) {
        return setInputAreaContributionProperty(part, mSpellchecking, spellchecking,
            SPELLCHECKING_SETTER);
    }

    private static final AbstractElement.PropertySetter SPELLCHECKING_SETTER = new AbstractElement.PropertySetter<Field, Boolean>() {
        @Override
        public void setProperty(Field element, Boolean value) {
            element.mSpellchecking = value;
        }

        @Override
        public String getPropertyName() {
            return SPELLCHECKING_PROPERTY;
        }
    };

}
