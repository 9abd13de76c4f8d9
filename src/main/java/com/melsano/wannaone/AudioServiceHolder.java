package com.melsano.wannaone;

/**
 * Marks a service that clients reach through a {@link ServiceBinder}.
 */
public interface AudioServiceHolder {
}
