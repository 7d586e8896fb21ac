package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

/**
 * Listener for the active server descriptor, notified after it is replaced or updated.
 */
public interface IActiveServerDescriptorListener {
  /**
   * Triggered after the active descriptor changed.
   *
   * @param newDefaultDescriptor the new active descriptor
   */
  void activeDescriptorChanged(IServerDescriptor newDefaultDescriptor);

  /**
   * Triggered after an update happened on the active descriptor.
   *
   * @param defaultDescriptor the active descriptor
   */
  void activeDescriptorUpdated(IServerDescriptor defaultDescriptor);

  /**
   * Returns whether a change to the given descriptor is allowed.
   */
  boolean allowDescriptorChange(IServerDescriptor descriptor, boolean showPrompt);
}
