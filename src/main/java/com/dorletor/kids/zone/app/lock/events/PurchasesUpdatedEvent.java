/*
 * Empty marker event that BillingStateFragment creates after a successful, non-empty product
 * details query.
 */
package com.dorletor.kids.zone.app.lock.events;

public class PurchasesUpdatedEvent {
}
