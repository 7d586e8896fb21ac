/*
 * Holds the data that is saved for one guideline: its position, its type, and the ids of the
 * regions attached to it. The id list reports itself as null-like while it is empty. toString and
 * equals both take the attached ids into account.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.editor.guidelines.AbstractGuidelineData;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent Guideline Data
 * 
 *
 */
public class GuidelineData extends AbstractGuidelineData
{
    /**
     * Uses the Nullable list type, so an empty id list reports isNull as true.
     */
    private List<AttachedId> mAttachedIds = new AttachedIdsList<>();

    public GuidelineData(int position, GuidelineType type) {
        mPosition = position;
        mType = type;
    }

    public List<AttachedId> getAttachedIds() {
        return mAttachedIds;
    }

    @Override
    public String toString() {
        // Joins the ids with commas and no trailing separator, using each AttachedId's own
        // toString.
        String ids = ""; //$NON-NLS-1$
        for (AttachedId id : mAttachedIds) {
            if (!StringUtilities.isEmpty(Integer.toString(id.getId()))) {
                if (ids.length() > 0) {
                    ids += ","; //$NON-NLS-1$
                }
                ids += id;
            }
        }
        // Produces type;position and appends ;ids only when there are any, so a VERTICAL guideline
        // at 500 with no ids gives VERTICAL;500.
        String result = mType.name() + ";" + mPosition; //$NON-NLS-1$
        if (ids.length() > 0) {
            result += ";" + ids; //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Needs both the superclass equality and equal id lists; list equality depends on order, so
     * the same ids in another order do not match.
     */
    public boolean equals(Object obj)
    {
        if ((obj instanceof GuidelineData) && super.equals(obj)) {
            return mAttachedIds.equals(((GuidelineData)obj).mAttachedIds);
        }
        return false;
    }

    /**
     * An ArrayList whose isNull is true exactly when it holds no elements.
     */
    private class AttachedIdsList<E> extends ArrayList<E> implements Nullable
    {
        public AttachedIdsList() {
            super();
        }

        @Override
        public boolean isNull() {
            return this.isEmpty();
        }
    }
}
