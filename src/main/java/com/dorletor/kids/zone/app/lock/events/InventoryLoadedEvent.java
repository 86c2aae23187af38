/*
 * Empty marker event that InventoryStateFragment posts after mapping a purchase list.
 */
package com.dorletor.kids.zone.app.lock.events;

public class InventoryLoadedEvent {
}
