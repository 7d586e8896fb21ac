/*
 * Contract for collecting repeated StaticContainer and OptionalContainer instances together with a
 * backup of the instance path taken when each is registered; the getters expose the collected
 * entries as iterators over info objects that pair a container with its backup.
 */
package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Iterator;

/**
 * Register für wiederholte und optionale Container samt Sicherung ihres Instanzpfads.
 */
public interface ContainersRegister
{
    void registerRepeatedContainer(final StaticContainer container, final PartInstancePath instancePath);
    void registerOptionalContainer(final OptionalContainer container, final PartInstancePath instancePath);

    Iterator<RepeatedContainerInfo> getRepeatedContainers();
    Iterator<OptionalContainerInfo> getOptionalContainers();

    /**
     * Both subclasses only fix the container type; all state lives in RegisteredContainerInfo.
     */
    public static class RepeatedContainerInfo extends RegisteredContainerInfo<StaticContainer>
    {
        public RepeatedContainerInfo(final StaticContainer container, final PartInstancePath instancePath)
        {
            super(container, instancePath);
        }
    }

    public static class OptionalContainerInfo extends RegisteredContainerInfo<OptionalContainer>
    {
        public OptionalContainerInfo(final OptionalContainer container, final PartInstancePath instancePath)
        {
            super(container, instancePath);
        }
    }

    public static class RegisteredContainerInfo<T extends AbstractContainer>
    {
        private final T mContainer;
        private final PartInstancePath.Backup mInstancePathBackup;

        public RegisteredContainerInfo(final T container, final PartInstancePath instancePath)
        {
            mContainer = container;
            // The backup is made in the constructor, at the moment of registration, so
            // instancePath must not be null here.
            mInstancePathBackup = instancePath.backup();
        }

        public T getContainer()
        {
            return mContainer;
        }

        public PartInstancePath.Backup getInstancePathBackup()
        {
            return mInstancePathBackup;
        }
    }
}
