/*
 * Turns spell-checker Settings into a JSON string and back by going through the flat
 * SimplifiedSettings AutoBean form, relying on SimplifiedSettingsConverter for the field mapping
 * and for the shared bean factory.
 */
package de.dorrevia.mtext.tonic.spell.io;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;
import com.google.web.bindery.autobean.shared.AutoBeanUtils;

import de.dorrevia.mtext.tonic.spell.Settings;

public class SettingsIO {

    public static String serializeToJson(Settings settings) {
        SimplifiedSettings simplifiedSettings = SimplifiedSettingsConverter.convert(settings);
        AutoBean<SimplifiedSettings> autoBean = AutoBeanUtils.getAutoBean(simplifiedSettings);
        return AutoBeanCodex.encode(autoBean).getPayload();
    }

    /**
     * Properties missing from the JSON stay at the SettingsImpl defaults.
     */
    public static Settings deserializeFromJson(String json) {
        AutoBean<SimplifiedSettings> bean
                = AutoBeanCodex.decode(SimplifiedSettingsConverter.FACTORY, SimplifiedSettings.class, json);

        return SimplifiedSettingsConverter.convert(bean.as());
    }

}
