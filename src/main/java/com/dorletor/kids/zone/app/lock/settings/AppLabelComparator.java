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

    public final int compareEntries(AppEntry first, AppEntry second) {
        CharSequence firstLabel = first.label;
        if (firstLabel == null) {
            firstLabel = first.packageName;
        }
        CharSequence secondLabel = second.label;
        if (secondLabel == null) {
            secondLabel = second.packageName;
        }
        // Collator orders by locale rules rather than raw char codes, so accented and mixed-case
        // labels sort the way the device language expects.
        return this.collator.compare(firstLabel.toString(), secondLabel.toString());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareEntries((AppEntry) first, (AppEntry) second);
    }
}
