/*
 * Event holding one string, fixed at construction and returned unchanged by getValue.
 */
package com.dorletor.kids.zone.app.lock.events;

public class StringEvent {
    private String value;

    public StringEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
