/*
 * Dagger component with singleton scope that builds its graph from ApplicationModule and exposes
 * the Application it provides.
 */
package com.selrolio.chaircontrol.injection.component;

import android.app.Application;

import com.selrolio.chaircontrol.injection.module.ApplicationModule;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {ApplicationModule.class})
public interface ApplicationComponent
{
    Application application();
}
