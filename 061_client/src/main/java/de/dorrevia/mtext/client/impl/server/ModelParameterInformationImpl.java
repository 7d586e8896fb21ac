/*
 * Describes one model parameter. Each instance starts from fixed defaults set by initInfo, and
 * fillFromTaskResult then overwrites only the fields the server result actually supplies. A null
 * allowed-value list means no restriction. getAllowedValues turns that null into a shared
 * read-only list holding a single AllValuesAllowed marker, while isAllValuesAllowed tests the null
 * directly.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.AllValuesAllowed;
import de.dorrevia.mtext.api.ModelParameterInformation;
import de.dorrevia.mtext.clientserver.TaskResultModelVarInfo;
import de.dorrevia.mtext.resource.VariableType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Parameterbeschreibungsklasse zu den Modell-Parametern.
 */
public class ModelParameterInformationImpl implements ModelParameterInformation {
    /**
     * Set once by initInfo; ModelParameterList passes i + 1, so the first parameter has index 1.
     */
    protected int mVarIndex;
    private String mName;
    protected String mComment;
    protected Class mType;
    protected List mAllowed;
    protected boolean mMandatory;
    protected int mMaxLength;
    private static final List ALL_VALUES_ALLOWED;

    public ModelParameterInformationImpl(int varIndex) {
        this.initInfo(varIndex);
    }

    /**
     * Defaults are an empty name and comment, String type, no restriction on values, not
     * mandatory, and a maximum string length of 50.
     */
    protected void initInfo(int varIndex) {
        this.mVarIndex = varIndex;
        this.mComment = "";
        this.mName = "";
        this.mType = LocalVariableType.getTypeClass(VariableType.String);
        this.mAllowed = null;
        this.mMandatory = false;
        this.mMaxLength = 50;
    }

    void setName(String name) {
        // A leading asterisk is dropped, so "*Amount" is stored as "Amount"; only the first
        // character is checked.
        if (name.startsWith("*")) {
            this.mName = name.substring(1);
        } else {
            this.mName = name;
        }

    }

    public List getAllowedValues() {
        // Never returns null: a missing list yields the shared marker list, otherwise a read-only
        // view of the stored list, so later changes to that list still show through.
        return this.mAllowed == null ? ALL_VALUES_ALLOWED : Collections.unmodifiableList(this.mAllowed);
    }

    public void setAllowedValues(List allowed) {
        this.mAllowed = allowed;
    }

    public String getComment() {
        return this.mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public boolean isMandatory() {
        return this.mMandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mMandatory = mandatory;
    }

    public String getName() {
        return this.mName;
    }

    public Class getType() {
        return this.mType;
    }

    public void setType(Class type) {
        this.mType = type;
    }

    public int getMaxStringLength() {
        return this.mMaxLength;
    }

    void setMaxStringLength(int length) {
        this.mMaxLength = length;
    }

    /**
     * A field changes only when the result carries a non-null value, so missing entries keep the
     * initInfo defaults. Allowed values are copied into a new list, with each element cast to
     * String.
     */
    protected void fillFromTaskResult(TaskResultModelVarInfo result) {
        if (result.getGlobalVarName() != null) {
            this.setName(result.getGlobalVarName());
        }

        if (result.getAllowed() != null) {
            ArrayList tmpList = new ArrayList();

            String val;
            for(Iterator it = result.getAllowed().iterator(); it.hasNext(); tmpList.add(val)) {
                val = (String)it.next();
            }

            this.setAllowedValues(tmpList);
        }

        if (result.getComment() != null) {
            this.setComment(result.getComment());
        }

        if (result.getMandatory() != null) {
            this.setMandatory(result.getMandatory());
        }

        if (result.getMaxLength() != null) {
            this.setMaxStringLength(result.getMaxLength());
        }
        
        if (result.getType() != null) {
            this.setType(LocalVariableType.getTypeClassByName(result.getType()));
        }

    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        if (this.isMandatory()) {
            text.append("Mandatory ");
        }

        // Keeps only the text after the last occurrence of the searched character; when that
        // character is missing or at index 0, the full class name stays. The result reads like
        // "Mandatory <simple name> parameter <name>".
        String cname = this.getType().getName();
        int dotIndex = cname.lastIndexOf(46);
        if (dotIndex > 0) {
            cname = cname.substring(dotIndex + 1);
        }

        text.append(cname);
        text.append(" parameter ");
        text.append(this.getName());
        return text.toString();
    }

    public boolean isAllValuesAllowed() {
        return this.mAllowed == null;
    }

    static {
        List list = new ArrayList();
        list.add(new AllValuesAllowed());
        ALL_VALUES_ALLOWED = Collections.unmodifiableList(list);
    }
}
