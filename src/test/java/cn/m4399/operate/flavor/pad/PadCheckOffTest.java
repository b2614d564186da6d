package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Sdk;

/**
 * A game whose settings leave the pad purchase check off hears of the init at once, with no
 * check page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PadCheckOffTest {
    @Test
    public void aGameWithoutThePadSettingStartsWithoutTheCheck() throws Exception {
        Activity game = Sdk.start();
        assertEquals(1, Sdk.initsFinished);
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
