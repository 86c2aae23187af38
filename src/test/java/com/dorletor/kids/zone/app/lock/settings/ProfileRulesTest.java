/*
 * Checks ProfileManager's option list and key lookups against settings holding two profiles and a
 * last-profile key that names no saved profile.
 */
package com.dorletor.kids.zone.app.lock.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.TestSupport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the profile spinner rests on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void optionsListIndicesAndKeyLookup() {
        App.settings.saveProfile("profile1", "Home");
        App.settings.saveProfile("profile2", "School");
        App.settings.setLastProfileKey("profileGone");
        ProfileManager manager = new ProfileManager();
        // refreshOptions gets an adapter over the manager's own list; afterwards the list holds
        // the profile names first, in an order the test leaves open, then the two action entries.
        manager.refreshOptions(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                manager.getOptions()));

        List<String> options = manager.getOptions();
        assertEquals(new HashSet<>(Arrays.asList("Home", "School")), new HashSet<>(options.subList(0, 2)));
        assertEquals(Arrays.asList("Create new profile", "Delete current profile"), options.subList(2, 4));
        // With two profiles the action entries sit right after them, create at 2 and delete at 3.
        assertEquals(2, manager.getCreateProfileIndex());
        assertEquals(3, manager.getDeleteProfileIndex());
        // A display name maps back to its key; an unknown name gives null.
        assertEquals("profile2", manager.findKeyByValue("School"));
        assertNull(manager.findKeyByValue("Nobody"));
        // A stale last key falls back to the first profile; a live one is kept.
        assertEquals(manager.getFirstProfileKey(), manager.getActiveProfileKey());
        App.settings.setLastProfileKey("profile2");
        assertEquals("profile2", manager.getActiveProfileKey());
        manager.setSelectedKey("profile2");
        // The expected index is wherever School landed, since the order of the names is not fixed.
        assertEquals(options.indexOf("School"), manager.getSelectedIndex());
    }
}
