/*
 * A Dagger module that supplies the single Application given to its constructor.
 * ChairControlApplication passes itself, so the graph's Application is the running app.
 */
package com.selrolio.chaircontrol.injection.module;

import android.app.Application;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Provides the Application that the graph is built with.
 */
@Module
public class ApplicationModule
{
    private final Application mApplication;

    public ApplicationModule(Application application)
    {
        mApplication = application;
    }

    @Provides
    @Singleton
    Application provideApplication()
    {
        return mApplication;
    }
}
