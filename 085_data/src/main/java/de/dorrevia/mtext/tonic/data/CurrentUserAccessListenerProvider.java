/*
 * Single-method interface through which an implementor hands out its
 * CurrentUserScriptableDecorator.CurrentUserAccessListener.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;

public interface CurrentUserAccessListenerProvider {
	CurrentUserScriptableDecorator.CurrentUserAccessListener getCurrentUserAcessListener();
}
