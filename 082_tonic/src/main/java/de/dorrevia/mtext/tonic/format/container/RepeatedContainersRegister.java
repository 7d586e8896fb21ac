/*
 * Narrower register contract for repeated static containers only; its nested RepeatedContainerInfo
 * is a type of its own, separate from ContainersRegister.RepeatedContainerInfo, though it holds
 * the same container and path backup.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Iterator;

public interface RepeatedContainersRegister
{

    public void registerRepeatedContainer(StaticContainer container, PartInstancePath instancePath);
    public Iterator<RepeatedContainerInfo> getRepeatedContainers();

    public static class RepeatedContainerInfo
    {
        private final StaticContainer mContainer;
        private final PartInstancePath.Backup mInstancePathBackup;

        public RepeatedContainerInfo(final StaticContainer container, final PartInstancePath instancePath)
        {
            mContainer = container;
            // The path backup is made at construction, so a null instancePath fails here.
            mInstancePathBackup = instancePath.backup();
        }

        public StaticContainer getContainer()
        {
            return mContainer;
        }

        public PartInstancePath.Backup getInstancePathBackup()
        {
            return mInstancePathBackup;
        }
    }
}
