package de.dorrevia.mtext.tonic.dom.additional;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

/**
 * During template processing embeddable resources are resolved using the implementation of this interface.
 */
public interface ResourceKey {
  /**
   * True, when an error should be thrown if there is no matching resource for the key
   */
  boolean isThrowError();

  /**
   * Interface for part params, that support this feature
   */
  interface ResourceKeyAware<T extends ResourceKey> {
    /**
     * Builds the key used to resolve a resource for this part instance and language.
     */
    T createResourceKey(AbstractPartInstance partInstance, Language language);
  }

}
