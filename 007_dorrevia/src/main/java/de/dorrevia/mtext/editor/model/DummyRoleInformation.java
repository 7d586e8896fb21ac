/*
 * Supplies a placeholder role whose full name and short name are the same string, "dummyRole"
 * unless another name is passed, and which has no users and no attributes.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Collections;
import java.util.ListIterator;

/**
 * Dummy {@link DocumentRoleInformation} implementation.
 */
public class DummyRoleInformation implements DocumentRoleInformation
{
    private final String mFullName;
    
    public DummyRoleInformation()
    {
        this("dummyRole");
    }
    
    public DummyRoleInformation(String name)
    {
        mFullName = name;
    }
    
    @Override
    public String getFullName()
    {
        return mFullName;
    }

    @Override
    public String getName()
    {
        return mFullName;
    }

    @Override
    public ListIterator<ExtendedDocumentUserInformation> listUsers()
    {
        // Both list methods iterate over the shared empty list, so hasNext is false from the
        // start.
        return Collections.EMPTY_LIST.listIterator();
    }

    @Override
    public ListIterator<ExtendedDocumentUserInformation.Attribute> listAttributes()
    {
        return Collections.EMPTY_LIST.listIterator();
    }
}
