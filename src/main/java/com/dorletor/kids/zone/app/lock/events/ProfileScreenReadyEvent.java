/*
 * Empty marker event that ProfileFragment posts at the end of its activity setup.
 */
package com.dorletor.kids.zone.app.lock.events;

public class ProfileScreenReadyEvent {
}
