/*
 * Empty marker event that ProfileFragment posts once the profile's app list has loaded.
 */
package com.dorletor.kids.zone.app.lock.events;

public class ProfileLoadedEvent {
}
