/*
 * AutoBean factory from which GWT generates creators for FontMetric, FontSet and FontInfo beans,
 * one accessor per bean type.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanFactory;

import de.dorrevia.mtext.tonic.utils.shared.font.FontInfo;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;
import de.dorrevia.mtext.tonic.utils.shared.font.FontSet;

public interface FontInfoFactory extends AutoBeanFactory
   {
   AutoBean<FontMetric> fontMetric();

   AutoBean<FontSet> fontSet();

   AutoBean<FontInfo> fontInfo();
   }
