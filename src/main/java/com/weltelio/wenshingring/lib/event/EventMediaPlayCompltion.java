/*
 * Carries no data; its type alone signals a media-play completion.
 */
package com.weltelio.wenshingring.lib.event;

public class EventMediaPlayCompltion {

    public EventMediaPlayCompltion() {

    }
}
