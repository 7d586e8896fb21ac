/*
 * Extends the match expression so that it also covers a page reference suffix. Unless the
 * expression already mentions "#page", it is wrapped as "(?:expr)#page=(\d*)". Names are tested
 * after "#page=" and the page number are appended, when a page number is given.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

public abstract class AbstractResourceSetupWithPageRef extends AbstractResourceSetup {
    public AbstractResourceSetupWithPageRef( Configuration item, String typeId ) throws ConfigurationException {
        super( item, typeId );
    }

    protected void createMatch( Configuration item, String typeId ) throws ConfigurationException {
        super.createMatch( item, typeId );
        if ( mMatchRegular.indexOf( "#page" ) < 0 ) {
            mMatchRegular = "(?:" + mMatchRegular + ")#page=(\\d*)";
        }
    }

    protected String formatPageref( String name, Integer page ) {
        return page == null ? name : name + "#page=" + page;
    }

    public boolean matches( String name, Integer page ) {
        return super.matches( formatPageref( name, page ) );
    }
}
