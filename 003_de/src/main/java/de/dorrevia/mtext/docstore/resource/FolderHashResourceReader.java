/*
 * Collects the resource and folder entries that the base reader reports into the given
 * FolderHashResource, starting the base reader at the folder name taken from that result's own
 * name.
 */
package de.dorrevia.mtext.docstore.resource;

import de.dorrevia.mtext.resource.AbstractFolderHashResourceReader;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.ResourceInfo;

public class FolderHashResourceReader extends AbstractFolderHashResourceReader {
    private final FolderHashResource mResult;

    public FolderHashResourceReader(FolderHashResource result) {
        super(result.getName().getFolderName());
        this.mResult = result;
    }

    @Override
    public void addResource(ResourceInfo resourceInfo) {
        mResult.add(resourceInfo);
    }

    @Override
    public void addFolder(FolderInfo info) {
        mResult.add(info);
    }
}
