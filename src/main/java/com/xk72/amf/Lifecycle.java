package com.xk72.amf;

/**
 * Marks a handler that takes part in the proxy's lifecycle.
 */
public interface Lifecycle {
}
