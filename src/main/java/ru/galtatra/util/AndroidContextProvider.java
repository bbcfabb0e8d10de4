package ru.galtatra.util;

import android.content.Context;

/**
 * Контекст приложения Android для классов, которые не получают его от вызывающего
 */
public final class AndroidContextProvider {

    private static final AndroidContextProvider instance = new AndroidContextProvider();

    private volatile Context context;

    private AndroidContextProvider() {
    }

    public static AndroidContextProvider getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
