/*
 * Checks under Robolectric that the running ChairControlApplication has built its graph in
 * onCreate, and that the graph's application() returns that same Application instance.
 */
package com.selrolio.chaircontrol;

import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationComponentTest {

    @Test
    public void runningAppBuildsTheGraphThatHandsItBack() {
        final Application app = RuntimeEnvironment.getApplication();
        assertSame(app, ((ChairControlApplication) app).getApplicationComponent().application());
    }
}
