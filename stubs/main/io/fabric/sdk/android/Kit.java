package io.fabric.sdk.android;

/**
 * Stand-in for Fabric (its services can't be had here): a kit that Fabric starts.
 */
public abstract class Kit {
}
