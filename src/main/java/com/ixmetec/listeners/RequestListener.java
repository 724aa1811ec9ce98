/*
 * Callback interface with a single method, onFinished, that takes no arguments and returns
 * nothing.
 */
package com.ixmetec.listeners;

public interface RequestListener {
    public void onFinished();
}
