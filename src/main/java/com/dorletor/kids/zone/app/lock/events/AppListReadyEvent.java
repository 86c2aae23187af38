/*
 * Empty marker event that AppListFragment posts on EventBus once its setup finishes.
 */
package com.dorletor.kids.zone.app.lock.events;

public class AppListReadyEvent {
}
