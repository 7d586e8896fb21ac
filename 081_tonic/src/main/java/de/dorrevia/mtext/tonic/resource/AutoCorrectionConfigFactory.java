/*
 * AutoBean factory whose single method creates beans for the autocorrection settings data model.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;

/**
 *
 * AutoBeanFactory for the autocorrection settings
 *
 */
public interface AutoCorrectionConfigFactory extends AutoBeanFactory {

	AutoBean<AutoCorrectionConfigData> getAutoCorrectionConfig();
	
}
