/*
 * Supplies the GWT-platform PlatformProvider, registered through @Service, whose isJVMPlatform
 * check always answers false.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(value=PlatformProvider.class,
         platform=Service.Platform.GWT)
public class PlatformProviderGWT extends PlatformProvider
{

  @Override
  protected boolean isJVMPlatform()
  {
    return false;
  }

}
