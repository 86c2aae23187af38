/*
 * Empty marker event that AppListFragment posts when its background app scan ends.
 */
package com.dorletor.kids.zone.app.lock.events;

public class ScanFinishedEvent {
}
