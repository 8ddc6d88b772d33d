import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest {
    @Test
    public void aReleasedPlayerStoppingLateLeavesTheNewSoundFirst() {
        Phone.start();
        Phone.freeze();
        // headless there is no MIDI device, so the players are made here
        for (int i = 0; i < 3; i++) {
            Phone.screen.players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class<?>[] {Player.class}, (p, m, a) -> null);
        }
        Phone.screen.playSound(1);
        Phone.screen.playSound(2);
        // the released player's stop event comes after the new sound has started
        Phone.screen.playerUpdate(Phone.screen.players[1], PlayerListener.STOPPED, null);
        Phone.screen.playSound(0);
        assertEquals("sound 0 cut in", 2, Phone.screen.currentPlayer);
    }
}
