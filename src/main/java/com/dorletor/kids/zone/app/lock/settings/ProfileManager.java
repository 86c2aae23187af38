package com.dorletor.kids.zone.app.lock.settings;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the profile key-to-name map and the spinner option list. The list holds the profile names,
 * then "create" and "delete" as its last two entries.
 */
public class ProfileManager {
    private String subtitle;
    /**
     * Read once when the object is built. Only addProfile and deleteSelected refresh it.
     */
    public Map<String, String> profiles = App.settings.getProfiles();
    private List<String> options = new ArrayList();
    private String selectedKey = null;

    public int getCreateProfileIndex() {
        return this.options.indexOf(App.getContext().getString(R.string.spinner_option_create_profile));
    }

    public String getOptionAt(int position) {
        return this.options.get(position);
    }

    public String addProfile(String name) {
        // The key is "profile" plus the current time in milliseconds, so getProfiles finds it by
        // prefix.
        String key = "profile" + System.currentTimeMillis();
        this.profiles = App.settings.saveProfile(key, name);
        return key;
    }

    public void refreshOptions(ArrayAdapter arrayAdapter) {
        this.options.clear();
        // Names follow the map's iteration order, not the order they were added.
        this.options.addAll(this.profiles.values());
        this.options.add(App.getContext().getString(R.string.spinner_option_create_profile));
        this.options.add(App.getContext().getString(R.string.spinner_option_delete_profile));
        arrayAdapter.notifyDataSetChanged();
    }

    public void selectCurrentInSpinner(Spinner spinner) {
        spinner.setSelection(getSelectedIndex());
    }

    public int getDeleteProfileIndex() {
        return this.options.indexOf(App.getContext().getString(R.string.spinner_option_delete_profile));
    }

    /**
     * Returns the key of the first matching name, so with duplicate names either key may come
     * back. Returns null when no name matches.
     */
    public String findKeyByValue(String name) {
        for (Map.Entry<String, String> entry : this.profiles.entrySet()) {
            if (name.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Gives -1 when the selected name is not in the options.
     */
    public int getSelectedIndex() {
        return this.options.indexOf(getSelectedValue());
    }

    public void setSelectedKey(String key) {
        if (this.selectedKey == null || !this.selectedKey.equals(key)) {
            this.selectedKey = key;
        }
    }

    public String getValueForKey(String key) {
        for (Map.Entry<String, String> entry : this.profiles.entrySet()) {
            if (key.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public List<String> getOptions() {
        return this.options;
    }

    public boolean hasProfiles() {
        return this.profiles.size() > 0;
    }

    public String getSelectedValue() {
        return getValueForKey(this.selectedKey);
    }

    public void deleteSelected() {
        this.profiles = App.settings.removeProfile(this.selectedKey);
        this.selectedKey = null;
    }

    /**
     * Uses the saved key if that profile still exists, otherwise falls back to the first key.
     * Returns null when there are no profiles.
     */
    public String getActiveProfileKey() {
        if (this.profiles.size() > 0) {
            String lastProfileKey = App.settings.getLastProfileKey();
            if (lastProfileKey == null || !this.profiles.containsKey(lastProfileKey)) {
                return getFirstProfileKey();
            }
            return lastProfileKey;
        }
        return null;
    }

    /**
     * "First" means first in map iteration order. The map must be non-empty, or the array index
     * throws.
     */
    public String getFirstProfileKey() {
        return this.profiles.keySet().toArray()[0].toString();
    }

    public String getSelectedKey() {
        return this.selectedKey;
    }

    public void updateSubtitle() {
        this.subtitle = String.format(App.getContext().getString(R.string.activity_subtitle_profile), getSelectedValue());
    }

    public String getSubtitle() {
        return this.subtitle;
    }
}
