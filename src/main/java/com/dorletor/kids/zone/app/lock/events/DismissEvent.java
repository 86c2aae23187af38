/*
 * Fieldless marker class whose instances carry no data beyond their type.
 */
package com.dorletor.kids.zone.app.lock.events;

public class DismissEvent {
}
