/*
 * Gives every test class one reset step that uses reflection to clear static state: the default
 * EventBus, every public boolean flag in Entitlements, and the billing client's test purchase and
 * product lists.
 */
package com.dorletor.kids.zone.app.lock;

import com.android.billingclient.api.BillingClient;

import common.services.billing.Entitlements;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * Static state outlives a Robolectric test: the default EventBus (with the subscribers of earlier
 * tests), the purchase flags and what a test gave the billing stand-in. Each test class calls
 * reset() before every test.
 */
public final class TestSupport {
    private TestSupport() {}

    public static void reset() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // A null defaultInstance makes the next EventBus.getDefault() build a new bus that has
        // none of the earlier subscribers.
        bus.set(null, null);
        for (Field flag : Entitlements.class.getFields()) {
            if (flag.getType() == boolean.class) {
                // setBoolean with a null target works only on static fields; getFields covers
                // public fields only.
                flag.setBoolean(null, false);
            }
        }
        BillingClient.setOwnedPurchasesForTest(null);
        BillingClient.setListedProductsForTest(null);
    }
}
