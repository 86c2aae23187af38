/*
 * Empty marker event that ProfileFragment posts whenever the device_locked preference changes.
 */
package com.dorletor.kids.zone.app.lock.events;

public class DeviceLockedEvent {
}
