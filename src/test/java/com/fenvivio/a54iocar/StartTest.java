/*
 * Checks which tab MainActivity shows first. With no current car it shows the car list and sends
 * language 3 for this phone; with a current car it opens the map tab.
 */
package com.fenvivio.a54iocar;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    /**
     * Returns the first fragment that is not hidden, or null when every fragment is hidden.
     */
    private Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void firstStartShowsTheCarListAndSendsTheLanguage() {
        MainActivity main = startMain();
        answered("carlistShow");
        assertTrue(shown(main) instanceof WusMineFragment);
        // Language 3 is the English code used by the settings tab.
        assertEquals("3", cloud.lastRequest("languageSet").get("language"));
        assertEquals(me(), cloud.lastRequest("languageSet").get("dev_uid"));
    }

    @Test
    public void aSelectedCarOpensTheMapTab() {
        // A stored current car id sends the start to the map, which asks lastpointGet for that
        // car.
        tools.setCurrentCarId(1001);
        MainActivity main = startMain();
        answered("lastpointGet");
        assertTrue(shown(main) instanceof WusMapFragment);
        assertFalse(main.isFinishing());
    }
}
