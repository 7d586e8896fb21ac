package de.dorrevia.mtext.tonic.navigation;

/**
 * Interface for components that can be initialized by the
 * de.dorrevia.mtext.tonic.navigation.FlowControl with a {@link ComponentInitContainer}.
 *
 * @param <T> The type of the {@link ComponentInitContainer} used to initialize this {@link Initializable}.
 */
public interface Initializable<T extends ComponentInitContainer> {

    /**
     * This method gets called by the {@link de.dorrevia.mtext.tonic.navigation.FlowControl}.
     * It gives the user the possibility to set {@link ComponentInitContainer}s when initializing.
     *
     * @param container A container to initialize the {@link Initializable}.
     */
    void init(T container);

}
