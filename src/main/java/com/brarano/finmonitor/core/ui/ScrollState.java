package com.brarano.finmonitor.core.ui;

/**
 * Scroll Event Types
 *
 */
public enum ScrollState {
    /**
     * STOP marks no movement; UP and DOWN give the scroll direction.
     */
    STOP,
    UP,
    DOWN
}
