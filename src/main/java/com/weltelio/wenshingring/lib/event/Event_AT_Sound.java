/*
 * Empty class with no fields, so only its type carries meaning.
 */
package com.weltelio.wenshingring.lib.event;

public class Event_AT_Sound {
}
