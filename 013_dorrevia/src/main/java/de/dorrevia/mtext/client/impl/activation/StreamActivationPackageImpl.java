/*
 * Activation package whose content comes from an in-memory byte buffer handed in at construction,
 * while the date, type, dependencies, name and version label are kept by the shared base class.
 * getInputStream reads the content from that buffer.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.clientserver.updates.ProjectPackageDependencies;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

final class StreamActivationPackageImpl extends AbstractActivationPackageImpl {

    private final ByteArrayInputOutputStream mData;

    StreamActivationPackageImpl(
        Date activationDate, ActivationPackageType type, ProjectPackageDependencies dependencies, String name,
        String versionLabel, ByteArrayInputOutputStream data)
    {
        super(activationDate, type, dependencies, name, versionLabel);
        mData = data;
    }


    public InputStream getInputStream() throws IOException {
        return mData.toInputStream();
    }

}
