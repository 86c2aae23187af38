package com.dorletor.kids.zone.app.lock.settings;

import java.text.Collator;
import java.util.Comparator;

import com.dorletor.kids.zone.app.lock.fragments.AppEntry;

/**
 * Orders AppEntry items by display label using the default locale's collation. An entry with no
 * label sorts by its package name instead.
 */
public class AppLabelComparator implements Comparator {
    private final Collator collator = Collator.getInstance();

    public final int compareEntries(AppEntry appEntry, AppEntry appEntry2) {
        CharSequence charSequence = appEntry.label;
        if (charSequence == null) {
            charSequence = appEntry.packageName;
        }
        CharSequence charSequence2 = appEntry2.label;
        if (charSequence2 == null) {
            charSequence2 = appEntry2.packageName;
        }
        // Collator orders by locale rules rather than raw char codes, so accented and mixed-case
        // labels sort the way the device language expects.
        return this.collator.compare(charSequence.toString(), charSequence2.toString());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareEntries((AppEntry) obj, (AppEntry) obj2);
    }
}
