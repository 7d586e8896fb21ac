/*
 * Exposes an object's DataUri and builds the resource key for its alternative URI from the
 * enclosing part instance and a language.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.additional.ResourceKey;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public interface DataUriAware<T extends ResourceKey> {

    DataUri getDataUri();

    T createDataUriAlternativeResourceKey(final AbstractPartInstance parentPartInstance, Language language);
}
