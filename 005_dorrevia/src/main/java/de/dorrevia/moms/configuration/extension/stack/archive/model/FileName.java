/*
 * Describes a file name as two ordered lists: parts taken from parameters and default parts.
 * getListOfAllRequestedMomsParameter derives the parameter names from the first list. Both lists
 * start empty rather than null.
 */
package de.dorrevia.moms.configuration.extension.stack.archive.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileName extends Node implements Serializable
{

    private static final long serialVersionUID = 1L;

    private List<PartOfFileNameDefault> partOfFileNameDefault = new ArrayList<>();

    private List<PartOfFileName> partOfFileName = new ArrayList<>();

    /**
     * Builds a new list in the order of partOfFileName, one entry per part, keeping duplicates and
     * null names. For example, parts named A, B, A give [A, B, A]. It throws NullPointerException
     * if the setter stored null.
     */
    public List<String> getListOfAllRequestedMomsParameter()
    {
        List<String> listOfAllRequestedMomsParameter = new ArrayList<>();
        for (int i = 0; i < partOfFileName.size(); i++)
        {
            listOfAllRequestedMomsParameter.add(partOfFileName.get(i).getNameOfParameter());
        }
        return listOfAllRequestedMomsParameter;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through the getter, and null
     * replaces the empty default.
     */
    public void setPartOfFileNameDefault(List<PartOfFileNameDefault> _partOfFileNameDefault)
    {
        this.partOfFileNameDefault = _partOfFileNameDefault;
    }

    public List<PartOfFileNameDefault> getPartOfFileNameDefault()
    {
        return partOfFileNameDefault;
    }

    public void setPartOfFileName(List<PartOfFileName> _partOfFileName)
    {
        this.partOfFileName = _partOfFileName;
    }

    public List<PartOfFileName> getPartOfFileName()
    {
        return partOfFileName;
    }

}
