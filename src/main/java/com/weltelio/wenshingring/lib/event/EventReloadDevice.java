/*
 * Carries no data; its type alone is the device-reload signal.
 */
package com.weltelio.wenshingring.lib.event;

public class EventReloadDevice {

    public EventReloadDevice() {
    }
}
