/*
 * Keeps the user's preferences and the server-provided application settings in one shared object
 * that extends LannoraNxt2meSettings. load reads the device id and the stored preferences from
 * private SharedPreferences, then registers with ServerManager and asks the server for application
 * settings. RequestReturned copies the server's answer over the inherited fields and unregisters.
 * save writes the same keys back, so load and save must keep key names and types in step. load
 * runs at most once per instance, and later calls keep whatever is in memory.
 */
package com.lannora.businesslogic.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lannora.baseobjects.LannoraNxt2meSettings;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;

public class SettingsManager extends LannoraNxt2meSettings implements ServerListener{

    /**
     * Preferences file name that load and save both use; the same key names in both methods read
     * and write one shared set of values.
     */
    public static final String PREFS_NAME = "LannoraPrefsFile";
    public static final String CACHE_DIR = "/data/com.lannora.nxt2me/";

    /** Holds shared settings object*/
    private static SettingsManager _instance;

    /** Current users email address */
    public String email = "";

    /** Current users password */
    public String password = "";

    /** Current devices unique id */
    public String udId = "";

    /** Application id*/
    public String appId = "YOUR-APP-ID";

    /** Bundle of the current app */
    public String bundle = "LannoraShared";

    /** Testing mode flag */
    public boolean isTesting = true;

    /** User audio preference */
    public boolean audioOn = false;

    /** User vibrate preference */
    public boolean vibrateOn = false;

    /** Whether or not to keep the backlight on user preference */
    public boolean keepBacklightOn = false;

    /** Set to run as background service, user preference */
    public boolean backgroundService = true;

    /** Use the compass while moving, user preference */
    public boolean useCompass = true;

    /**
     * Records if the settings have been loaded.
     * To prevent loading the settings twice.
     * */
    private boolean isLoaded = false;

    /** Shows on top an Ticker when tracking user location in App.*/
    public boolean showTicker = true;

    //region Singleton
    /**
     * The get shared instance method returns this class singleton object.
     * @return This object.
     */
    public static SettingsManager getSharedObject()
    {
        // The object is created on the first call, and every caller afterwards shares the same
        // fields, so a preference changed in one place is seen everywhere.
        if(_instance == null)
            _instance = new SettingsManager();
        return _instance;
    }
    /**
     * Loads the settings from the application.
     * @param context current application context.
     */
    public void load(Context context){
        //We only want to ever load the settings once.
        if(this.isLoaded)
            return;

        // A null context returns before isLoaded is set, so a later call that has a context still
        // loads.
        if(context == null)
            return;

        // The device id comes from the platform's secure settings, not from preferences, and save
        // never writes it.
        udId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Keys never saved fall back to these defaults: backlight off, and background service,
        // audio, vibrate, compass and ticker on. After load with nothing stored, audioOn and
        // vibrateOn are therefore true even though the fields start false.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        email = settings.getString("email", "");
        password = settings.getString("password", "");
        keepBacklightOn = settings.getBoolean("keepBacklightOn", false);
        backgroundService = settings.getBoolean("backgroundService", true);
        audioOn = settings.getBoolean("audioOn", true);
        vibrateOn = settings.getBoolean("vibrateOn", true);
        useCompass = settings.getBoolean("useCompass", true);
        showTicker = settings.getBoolean("showTicker", true);
        // A stored address is used in place of the built-in default, and a later server reply can
        // still replace it in OverWriteDefaultSettings.
        ServerAddress = settings.getString("ServerAddress", "http://service3.example"); //Saved address, the given one until one is stored
        // Registration comes before the request on the next line, so that request's reply reaches
        // this object.
        ServerManager.getSharedObject().listeners.add(this);
        this.getSettingsForApplication();
        // This is set only after the request is issued; both early returns leave it false.
        this.isLoaded = true;
    }

    /**
     * Saves the shared settings to local file so they can be reloaded again.
     * @param context
     */
    public void save(Context context){

        if(context == null)
            return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("email", email);
        editor.putString("password", password);
        editor.putBoolean("keepBacklightOn", keepBacklightOn);
        editor.putBoolean("backgroundService", backgroundService);
        editor.putBoolean("audioOn", audioOn);
        editor.putBoolean("vibrateOn", vibrateOn);
        editor.putBoolean("useCompass", useCompass);
        editor.putBoolean("showTicker", showTicker);
        editor.putString("ServerAddress", ServerAddress);
        // commit writes to storage on the calling thread before save returns.
        editor.commit();
    }

    //endregion

    @Override
    public void RequestLoading() {
    }

    @Override
    public void RequestReturned(ServerRequest request) {
        // Only the application-settings request is handled here. The listener is removed after the
        // first matching reply, so later server traffic is no longer inspected.
        if (request.objectName == "FloqrNxt2meSettings" && request.methodName == "getSettingsForApplication")
        {
            // The cast checks only that the result is an ArrayList; the element types are checked
            // when OverWriteDefaultSettings reads them.
            final ArrayList<LannoraNxt2meSettings> lannoraSetting = (ArrayList<LannoraNxt2meSettings>)request.result;
            OverWriteDefaultSettings(lannoraSetting);
            ServerManager.getSharedObject().listeners.remove(this);
        }
    }

    /**
     * Each entry in turn overwrites the inherited fields, so with several entries the last one
     * wins, and an empty list changes nothing. None of these values is stored here, but
     * ServerAddress is written by the next save.
     */
    private void OverWriteDefaultSettings(ArrayList<LannoraNxt2meSettings> results)
    {
        for (LannoraNxt2meSettings settings : results
                ) {
            ServerAddress = settings.ServerAddress;
            ImageRepository = settings.ImageRepository;
            IntervalSendLogFileInSeconds = settings.IntervalSendLogFileInSeconds;
            TrackLogTypeId = settings.TrackLogTypeId;
            TrackLogTag = settings.TrackLogTag;
            TrackLogDescription = settings.TrackLogDescription;
            UnitTypeId = settings.UnitTypeId;
            MinimumDistanceBeforeSendingLog = settings.MinimumDistanceBeforeSendingLog;
            TermsOfUseUrl = settings.TermsOfUseUrl;
        }
    }

    @Override
    public void RequestFailed(ServerRequest request) {
        // A failed settings request also unregisters the listener, so the stored or default values
        // stay in use and no retry starts from this class.
        if (request.objectName == "FloqrNxt2meSettings" && request.methodName == "getSettingsForApplication")
        {

            ServerManager.getSharedObject().listeners.remove(this);
        }
    }
}
