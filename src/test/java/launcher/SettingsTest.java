/*
 * Checks Settings: saved values load back from the same folder, a stored ramMb is clamped between
 * MIN_RAM and maxRamMb(), and validNick accepts 3 to 16 Latin letters, digits or underscores and
 * rejects null.
 */
package launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    @TempDir
    Path dir;

    @Test
    void savedSettingsLoadBack() throws IOException {
        Settings settings = Settings.load(dir);
        settings.nick = "Steve_1";
        settings.ramMb = Settings.MIN_RAM;
        settings.autoJoin = false;
        settings.save();

        Settings loaded = Settings.load(dir);
        assertEquals("Steve_1", loaded.nick);
        assertEquals(Settings.MIN_RAM, loaded.ramMb);
        assertFalse(loaded.autoJoin);
    }

    @Test
    void storedMemoryIsClampedToWhatTheMachineAllows() throws IOException {
        // Settings.load reads settings.properties in the given folder. 999999 is raised or cut to
        // maxRamMb(), and 100 is raised to MIN_RAM.
        Files.writeString(dir.resolve("settings.properties"), "ramMb=999999");
        assertEquals(Settings.maxRamMb(), Settings.load(dir).ramMb);
        Files.writeString(dir.resolve("settings.properties"), "ramMb=100");
        assertEquals(Settings.MIN_RAM, Settings.load(dir).ramMb);
    }

    @Test
    void nickIsThreeToSixteenLatinLettersDigitsOrUnderscores() {
        assertTrue(Settings.validNick("abc"));
        // "Steve_1234567890" is 6 + 10 = 16 characters, the upper bound; the next case is 17
        // characters.
        assertTrue(Settings.validNick("Steve_1234567890"));
        assertFalse(Settings.validNick("ab"));
        assertFalse(Settings.validNick("Steve_12345678901"));
        assertFalse(Settings.validNick("Стив"));
        assertFalse(Settings.validNick(null));
    }
}
