/*
 * Application settings: bundled defaults from the classpath, overlaid by the user's
 * ~/.javr/settings.properties, which is created empty if absent. Two most-recently-used lists, ELF
 * files and projects, are kept as numbered keys such as recent.ELF.0 to recent.ELF.9. Each push
 * reorders its list, rewrites those keys and saves the whole merged property set to the user file.
 * Debugger paths are read from the merged properties.
 */
package com.elbetec.javr;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Settings {

    public enum ItemType {
        ELF,
        Project
    }

    private final Properties settings;
    private final Path userSettingsPath;

    private static final int maxRecentItems = 10;
    private static final String RECENT_ITEM_STRING = "recent";

    private Settings() throws IOException {
        Properties defaults = new Properties();
        try (InputStream stream = Javr.class.getResourceAsStream("/settings.properties")) {
            defaults.load(stream);
        }

        userSettingsPath = Paths.get(System.getProperty("user.home")).resolve(".javr/settings.properties");
        File file = userSettingsPath.toFile();

        // Errors creating the file are swallowed; the load below then fails as well and is ignored
        // too, leaving just the bundled defaults.
        if (!file.isFile()) {
            try {
                Files.createParentDirs(file);
                Files.touch(file);
            } catch (Exception ignored) {}
        }

        // User settings override the bundled defaults
        try (FileInputStream fileStream = new FileInputStream(file)) {
            Properties user = new Properties();
            user.load(fileStream);
            // Each user key replaces the default with the same name; default keys the user file
            // lacks stay in place.
            user.entrySet().forEach(entry -> defaults.put(entry.getKey(), entry.getValue()));
        } catch (IOException ignored) {
        }

        settings = defaults;
    }

    public static Settings readSettings() throws IOException {
        return new Settings();
    }

    public void pushRecentProject(String projectPath) {
        push(projectPath, ItemType.Project);
    }

    public void pushRecentELF(String elfPath) {
        push(elfPath, ItemType.ELF);
    }

    private void push(String item, ItemType itemType) {
        List<String> items = getRecentFromSettings(itemType);

        // Removing first moves an existing entry to the front instead of duplicating it, so [a, b,
        // c] with b pushed becomes [b, a, c].
        items.remove(item);
        items.add(0, item);

        // At most one entry can be over the limit, because the list read back holds at most 10
        // items and this push added one.
        if (items.size() > maxRecentItems) {
            items.remove(items.size() - 1);
        }

        storeToSettings(items, itemType);

    }

    public List<String> getRecentFromSettings(ItemType itemType) {
        List<String> items = new ArrayList<>();

        for (int i = 0; i < maxRecentItems; i++) {
            String val = settings.getProperty(RECENT_ITEM_STRING + "." + itemType + "." + i, "");
            // Reading stops at the first missing or empty index, so a gap hides every later entry.
            if (val.isEmpty()) break;
            items.add(val);
        }
        return items;
    }

    private void storeToSettings(List<String> items, ItemType itemType) {

        // Indices past the list's end are removed, so entries from an earlier, longer list do not
        // survive.
        for (int i = 0; i < maxRecentItems; i++) {
            if (i < items.size())
                settings.put(RECENT_ITEM_STRING + "." + itemType + "." + i, items.get(i));
            else
                settings.remove(RECENT_ITEM_STRING + "." + itemType + "." + i);
        }

        persistSettings();
    }

    private void persistSettings() {
        // Writes the entire merged set, bundled defaults included, into the user file; a write
        // error is only printed.
        try (final FileOutputStream fileStream = new FileOutputStream(userSettingsPath.toFile())) {
            settings.store(fileStream, "User settings for JAVR");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Returns null when neither the defaults nor the user file define the key.
     */
    public String getGDBPath() {
        return settings.getProperty("debug.gdb.path");
    }

    public String getGUIDebuggerPath() {
        return settings.getProperty("debug.nemiver.path");
    }
}
