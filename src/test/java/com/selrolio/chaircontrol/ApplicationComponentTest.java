package com.selrolio.chaircontrol;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.selrolio.chaircontrol.injection.component.DaggerApplicationComponent;
import com.selrolio.chaircontrol.injection.module.ApplicationModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationComponentTest {

    @Test
    public void componentHandsBackTheApplication() {
        final Application app = RuntimeEnvironment.getApplication();
        assertSame(app, DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(app))
                .build()
                .application());
    }
}
