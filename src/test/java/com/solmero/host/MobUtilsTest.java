/*
 * Checks MobUtils under Robolectric. getCurrentActivity must be null before any activity exists
 * and then return the very GameActivity just set up, and getSDKVersion must return 1 on this test
 * classpath.
 */
package com.solmero.host;

import android.app.Activity;

import com.example.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MobUtilsTest {

    @Test
    public void currentActivityIsTheOpenOneOrNull() {
        // This must run before the build below, while no activity has been created in this test.
        assertNull(MobUtils.getCurrentActivity());

        Activity open = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertSame(open, MobUtils.getCurrentActivity());
    }

    @Test
    public void sdkVersionIsOneWithoutEitherSdk() {
        assertEquals(1, MobUtils.getSDKVersion());
    }
}
