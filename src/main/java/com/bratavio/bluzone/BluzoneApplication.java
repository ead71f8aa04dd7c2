package com.bratavio.bluzone;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;

/**
 * Keeps the application context for code that has no context of its own (BaseFragment's
 * getSafeString) and starts Sugar ORM, whose tables the SDK uses.
 */
public class BluzoneApplication extends Application {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
