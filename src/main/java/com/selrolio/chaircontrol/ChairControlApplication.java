/*
 * Creates the app's Dagger graph in onCreate from an ApplicationModule that wraps this
 * Application, and hands that graph to the rest of the app through getApplicationComponent.
 */
package com.selrolio.chaircontrol;

import android.app.Application;

import com.selrolio.chaircontrol.injection.component.ApplicationComponent;
import com.selrolio.chaircontrol.injection.component.DaggerApplicationComponent;
import com.selrolio.chaircontrol.injection.module.ApplicationModule;

/**
 * Builds the Dagger graph once, when the app starts, and hands it to dependents.
 */
public class ChairControlApplication extends Application
{
    private ApplicationComponent mApplicationComponent;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mApplicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
    }

    /**
     * Returns null if called before onCreate has run, because the field is only set there.
     */
    public ApplicationComponent getApplicationComponent()
    {
        return mApplicationComponent;
    }
}
