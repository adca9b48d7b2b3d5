package com.aldalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startKeepsTheSystemLanguageAndBecomesUnitysActivity() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(Locale.getDefault().getLanguage(),
                activity.getSharedPreferences("com.aldalin.plugin.v2.playerprefs", 0).getString("system_lang", null));
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
