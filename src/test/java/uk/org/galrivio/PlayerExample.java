package uk.org.galrivio;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the Player under Robolectric, as the README says: each system property "player.KEY" is
 * seeded as the setting KEY (true/false as a flag, a whole number as a number), the player runs
 * for -Dseconds on its clock with the host doing Android's part (PlayerTestSupport.host), and its
 * log lines are printed. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        SharedPreferences.Editor settings = PlayerTestSupport.settings();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("player."))
                continue;
            String key = name.substring("player.".length());
            String value = System.getProperty(name);
            if (value.equals("true") || value.equals("false"))
                settings.putBoolean(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+"))
                settings.putInt(key, Integer.parseInt(value));
            else
                settings.putString(key, value);
        }
        settings.commit();

        PlayerTestSupport.host(Double.parseDouble(System.getProperty("seconds", "60")));
    }
}
