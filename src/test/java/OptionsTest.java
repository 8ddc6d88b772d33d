/*
 * Toggles the first option in the options menu, then quits so the MIDlet saves its options to the
 * file record store. It then runs FreshMidlet in a second JVM on the same home folder. That JVM's
 * printed flags show whether the saved state is loaded again.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest {
    @Test
    public void optionsToggleAndANewMidletReadsThemFromTheStore() throws Exception {
        // the file record store lives under user.home, here a fresh folder
        File home = Files.createTempDirectory("billy-home").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        Phone.toMenu();
        MenuScreen m = GameScreen.menu;
        // Each options line ends with a space and the yes or no string, taken from strings 4 and
        // 5.
        String yes = " " + GameScreen.strings[4], no = " " + GameScreen.strings[5];
        Phone.choose(3, () -> m.menuId == 1);
        assertTrue(m.lines[1].endsWith(yes));
        assertTrue(m.lines[2].endsWith(yes));
        // select toggles the entry under the cursor and keeps the cursor
        Phone.key(Phone.SELECT, () -> !GameScreen.flags[0]);
        assertTrue(m.lines[1], m.lines[1].endsWith(no));
        Phone.key(Phone.SELECT, () -> GameScreen.flags[0]);
        assertTrue(m.lines[1].endsWith(yes));
        Phone.key(Phone.SELECT, () -> !GameScreen.flags[0]);
        assertEquals(0, m.selected);
        assertTrue(GameScreen.flags[1]);
        assertTrue(m.lines[2].endsWith(yes));
        Phone.key(Phone.SOFT_RIGHT, () -> m.menuId == 0);

        // quitting saves: sound off in the low nibble, option 2 on in the high one
        Phone.choose(6, () -> GameScreen.state == 2);
        Phone.waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Billy));
        assertEquals(0x10, Phone.savedRecord()[0]);

        // The child JVM reuses the test class path, taken from Surefire's property when it is set,
        // so FreshMidlet and the emulator load there as well.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child's standard error is discarded, so only its printed lines are read.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-cp", cp, "FreshMidlet")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = "", line;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            while ((line = r.readLine()) != null) {
                out += line + "\n";
            }
        }
        // FreshMidlet calls System.exit after printing, so the process should end within 60
        // seconds.
        assertTrue("the new MIDlet ended", p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out, out.contains("flags=false,true"));
        Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
}
