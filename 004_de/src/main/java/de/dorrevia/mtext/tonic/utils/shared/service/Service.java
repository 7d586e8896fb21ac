package de.dorrevia.mtext.tonic.utils.shared.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to declare that this type is a service interface implementation.<br>
 * Annotated implementations are registered with the {@link ServiceRegistry} through the generated
 * {@link ServiceRegistry.ServiceDiscovery} implementation.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@Documented
public @interface Service
{
  /**
   * The default of platform() names both values, so an annotated implementation is offered on the
   * JVM and on the GWT client unless its annotation narrows this list.
   */
  public static enum Platform
  {
    /** Java VM */
    JVM,

    /** GWT Client side because it must support javascript */
    GWT
  }

  /** Class to which this implementation can be cast. It is used by the {@link ServiceRegistry}
   * for example to obtain the services. */
  Class<?> value() default DefaultServiceIfc.class;

  /** Platforms for which this service is available */
  Platform[] platform() default {Platform.JVM, Platform.GWT};

  /** Default class used if no value is defined. */
  public static class DefaultServiceIfc {}
}
