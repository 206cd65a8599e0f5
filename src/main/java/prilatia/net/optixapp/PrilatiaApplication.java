package prilatia.net.optixapp;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.Fragment;

import prilatia.net.optixapp.di.AppComponent;
import prilatia.net.optixapp.di.DaggerAppComponent;
import prilatia.net.optixapp.utilities.ImageLoader;

/**
 * The app's Application: it holds the Dagger component that the screens, services and view
 * models inject themselves from.
 */
public class PrilatiaApplication extends Application {
    private static PrilatiaApplication instance;

    private AppComponent component;
    private final ImageLoader imageLoader = new ImageLoader();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        component = DaggerAppComponent.factory().create(this);
    }

    public static PrilatiaApplication instance(Context context) {
        return (PrilatiaApplication) context.getApplicationContext();
    }

    public static AppComponent appComponent(Context context) {
        return instance(context).component;
    }

    public static AppComponent appComponent(Fragment fragment) {
        return appComponent(fragment.requireContext());
    }

    /** Downloads images for code that waits for them (off the main thread). */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static Context getAppContext() {
        return instance;
    }
}
