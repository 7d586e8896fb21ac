package de.dorrevia.mtext.tonic.spell.io;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;

/**
 * {@link AutoBeanFactory} for {@link SimplifiedSettings}, used to encode and decode
 * the settings as JSON on both the client and the server.
 */
public interface CustomAutoBeanFactory extends AutoBeanFactory {

    /**
     * Each call returns a new, empty settings bean whose unset properties read as null.
     */
    AutoBean<SimplifiedSettings> settings();

}
