/*
 * Holds a value clamped to 0–100 at construction, so 150 becomes 100.
 */
package com.weltelio.wenshingring.lib.event;

public class EventUpdate {
    private int p = 0;

    public EventUpdate(int p) {
        if(p>100)
            p=100;
        if(p<0)
            p=0;
        this.p = p;
    }

    public int getP() {
        return p;
    }
}
