package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.AbstractFolderHashResourceReader;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.ResourceInfo;

/**
 * Fills the given FolderHashResource, which serves as the root, with the folders and resources
 * read by the base reader. The base reader is given the root's folder name.
 */
public class FolderHashResourceReader extends AbstractFolderHashResourceReader
{
    private final FolderHashResource mResult;

    public FolderHashResourceReader( FolderHashResource result )
    {
        // Das übergebene Result-Objekt stellt den Wurzelknoten dar. Es ist also
        // möglich, Teilbäume aus Dateien zu laden
        super( result.getName().getFolderName() );

        mResult = result;
    }

    @Override
    public void addResource( ResourceInfo resourceInfo )
    {
        mResult.add( resourceInfo );
    }

    @Override
    public void addFolder( FolderInfo info )
    {
        mResult.add( info );
    }
}
