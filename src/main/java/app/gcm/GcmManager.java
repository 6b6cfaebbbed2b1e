/*
 * Gets a Firebase Cloud Messaging token, registers it with the server through GcmRepository and
 * caches it in a private preferences file named "c", tied to the app's version code. register
 * first checks for Play Services, then either reuses a cached id or calls requestToken. The token
 * listener stores the token in registrationId and calls sendTokenToServer, and the id is written
 * to preferences only after the server call succeeds. The RegistrationCallback hears success or
 * error for the token itself; the upload's result does not reach it. Upload subscriptions are held
 * in subscriptions.
 */
package app.gcm;

import either.EitherKt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.ext.ActivityExtensionsKt;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.injection.Installation;

import uk.co.valroro.disciple.core.repository.gcm.GcmRepository;

public class GcmManager {

    public final Context context;
    public final GcmRepository gcmRepository;
    public final Installation appIdProvider;
    /**
     * Shared by register, onTokenTask and the upload; saveAfterSend saves whatever value the field
     * holds when the server replies.
     */
    public String registrationId;

    public final CompositeDisposable subscriptions = new CompositeDisposable();

    public GcmManager(
            Application context,
            GcmRepository gcmRepository,
            Installation appIdProvider
    ) {
        this.context = context;
        this.gcmRepository = gcmRepository;
        this.appIdProvider = appIdProvider;
    }

    /**
     * A non-empty cached id counts as success without contacting Firebase or the server. An
     * exception thrown while starting the request is caught and reported as an error; later
     * failures come through the task listeners.
     */
    public void register(RegistrationCallback callback) {
        if (isPlayServicesAvailable()) {
            registrationId = getStoredRegistrationId(context);

            if (registrationId.isEmpty()) {
                try {
                    this.requestToken(callback);
                } catch (Throwable ex) {
                    Log.e("GcmManager", "Firebase registration failed ", ex);

                    if (callback != null) {
                        callback.onError();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        } else {
            if (callback != null) {
                callback.onError();
            }
        }
    }

    public final boolean isPlayServicesAvailable() {
        // 0 is the "success" result of the availability check
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * The version is read as an int first. saveRegistrationId stores it as a long, so getInt
     * throws ClassCastException and the long is read instead: a stored 42L gives 42. With no
     * stored value, the int read returns Integer.MIN_VALUE.
     */
    public final long getStoredAppVersion(SharedPreferences preferences) {
        long storedVersionCode;
        try {
            storedVersionCode = preferences.getInt("appVersion", Integer.MIN_VALUE);
        } catch (ClassCastException ex) {
            // The value was stored as a long; re-read it as one.
            storedVersionCode = preferences.getLong("appVersion", Long.MIN_VALUE);
        }
        return storedVersionCode;
    }

    public final String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("fcm_registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // A stored id only counts for the app version it was saved with
        long storedAppVersion = getStoredAppVersion(prefs);
        long currentVersionCode = ActivityExtensionsKt.getVersionCode(context);
        // Example: an id saved at version 41 with the app now at 42 returns "", so register
        // requests a new token.
        if (storedAppVersion != currentVersionCode) {
            return "";
        }
        return registrationId;
    }

    /**
     * initializeApp runs before getInstance so that the default Firebase app exists. On failure
     * both listeners fire: onTokenFailure reports the error, and onTokenTask only logs, so the
     * callback hears the error once.
     */
    public final void requestToken(RegistrationCallback callback) {
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnFailureListener(ex -> onTokenFailure(callback, ex))
                .addOnCompleteListener(task -> onTokenTask(callback, task));
    }

    public static void onTokenFailure(RegistrationCallback callback, Exception ex) {
        if (callback != null) {
            callback.onError();
        }
    }

    private void onTokenTask(RegistrationCallback callback, Task<String> task) {
        if (!task.isSuccessful()) {
            Log.e("GcmManager", "Fetching FCM registration token failed", task.getException());
            return;
        }
        registrationId = task.getResult();
        // Any successful task uploads its result here, before the null-or-empty check that chooses
        // which callback to call.
        sendTokenToServer();
        if (registrationId == null || registrationId.isEmpty()) {
            if (callback != null) {
                callback.onError();
            }
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Nothing is sent when the app id is null. getOrThrow unwraps the Either, so a failed result
     * becomes an error, goes to onSendError, and the id is not saved.
     */
    public final void sendTokenToServer() {
        String appId = appIdProvider.getAppId();
        if (appId == null) {
            return;
        }
        final Disposable disposable = gcmRepository.registerForPush(
                appId,
                "community_fcm",
                registrationId
        )
                .map(EitherKt::getOrThrow)
                .subscribe(
                        this::saveAfterSend,
                        GcmManager::onSendError
                );
        subscriptions.add(disposable);
    }

    public static SharedPreferences getPreferences(Context context) {
        // Private "c" file holding fcm_registration_id and appVersion.
        return context.getSharedPreferences("c", Context.MODE_PRIVATE);
    }

    private void saveAfterSend(Object ignored) throws Exception {
        saveRegistrationId(context, registrationId);
    }

    public static void onSendError(Throwable e) throws Exception {
        Log.e("GcmManager", "Sending FCM token failed", e);
    }

    public static void saveRegistrationId(Context context, String registrationId) {
        final SharedPreferences prefs = getPreferences(context);
        long appVersion = ActivityExtensionsKt.getVersionCode(context);
        new StringBuilder().append("Saving regId=" + registrationId + " on app version=" + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_registration_id", registrationId);
        editor.putLong("appVersion", appVersion);
        // commit writes synchronously, unlike the apply in clearRegistration.
        editor.commit();
    }

    /**
     * Empties the whole "c" file, removing both the id and its version, so the next register call
     * asks Firebase for a new token.
     */
    public void clearRegistration() {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().clear().apply();
    }

    public interface RegistrationCallback {
        void onSuccess();
        void onError();
    }
}
