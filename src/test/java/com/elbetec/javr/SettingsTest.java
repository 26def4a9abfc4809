/*
 * Checks that the recent-ELF list puts the newest entry first, moves a repeated entry to the front
 * instead of duplicating it, and keeps ten entries. It also checks that both recent lists and the
 * default GDB path are read back by a second readSettings. user.home is pointed at a temporary
 * directory before Settings is read.
 */
package com.elbetec.javr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void recentListsKeepNewestFirstAtMostTenAndAreReadBack(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Settings settings = Settings.readSettings();
        for (int i = 0; i < 12; i++)
            settings.pushRecentELF("fw" + i + ".elf");
        settings.pushRecentELF("fw5.elf");
        settings.pushRecentProject("p.properties");

        // Twelve pushes leave fw11 down to fw2 under the cap of ten; pushing fw5 again moves it to
        // the front, so fw2 stays last and fw1 and fw0 are gone.
        List<String> expected = List.of("fw5.elf", "fw11.elf", "fw10.elf", "fw9.elf", "fw8.elf", "fw7.elf",
                "fw6.elf", "fw4.elf", "fw3.elf", "fw2.elf");
        assertEquals(expected, settings.getRecentFromSettings(Settings.ItemType.ELF));

        Settings reread = Settings.readSettings();
        assertEquals(expected, reread.getRecentFromSettings(Settings.ItemType.ELF));
        assertEquals(List.of("p.properties"), reread.getRecentFromSettings(Settings.ItemType.Project));
        assertEquals("avr-gdb", reread.getGDBPath());
    }
}
