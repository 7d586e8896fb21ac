/*
 * AutoBean factory limited to FontMetric beans, for handling font metric data alone.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;

import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;

public interface FontMetricFactory extends AutoBeanFactory
   {
   AutoBean<FontMetric> fontMetric();
   }
