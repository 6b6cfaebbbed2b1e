/*
 * Opens a music album in the user's preferred streaming service and asks for a service through a
 * chooser dialog when none usable is stored. openAlbum reads the stored choice. Any choice other
 * than OTHER goes straight to openAlbumOrPrompt. Otherwise the chooser's pick is saved first and
 * then forwarded. Choices are stored as MusicService ordinals under "PREFERRED" in the "fq.t"
 * preferences. A link opens through an ACTION_VIEW intent, and the service's market page is the
 * fallback when no installed app handles it.
 */
package app.platform;

import app.callback.Callback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.fragment.BaseDialogFragment;
import app.fragment.MusicServiceChooserFragment;
import app.fragment.MusicServiceInfoFragment;

import app.music.MusicServiceLink;

import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum;
import uk.co.valroro.model.MusicService;

public class MusicLinkHelper {
    public final FragmentActivity activity;

    public MusicLinkHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Saves a non-null choice first, so getPreferredService already returns it inside the callback.
     */
    private void invokeWithService(Callback callback, MusicService service) {
        // A null pick is not saved here, so the stored value stays as it was until
        // openAlbumOrPrompt records OTHER.
        if (service != null) {
            savePreferredService(service);
        }
        callback.call(service);
    }

    private void openAlbumOrPrompt(MusicAlbum album, MusicService service) {
        // A null choice is stored as OTHER and explained in an info dialog. Because
        // withPreferredService treats OTHER like no choice, the next openAlbum prompts again.
        if (service == null) {
            savePreferredService(MusicService.OTHER);
            MusicServiceInfoFragment.newInstance().show(activity);
            return;
        }
        openAlbumUrl(toServiceType(service), album);
    }

    public final void openAlbumUrl(MusicServiceLink service, MusicAlbum album) {
        String url = album.getServiceUrl(service);
        // If the album has no URL for this service, the call ends with nothing shown.
        if (url == null) {
            return;
        }
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            String str = "You must first install ";
            Toast.makeText(activity, str + service.getServiceName(), 1).show();
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(service.getMarketUrl())));
        }
    }

    public void withPreferredService(Callback<MusicService> callback) {
        MusicService preferred = getPreferredService();
        // Example: a stored SPOTIFY is passed straight to the callback, while a stored OTHER or no
        // stored value opens the chooser.
        if (preferred == null || preferred == MusicService.OTHER) {
            chooseService(callback);
        } else {
            callback.call(preferred);
        }
    }

    public final MusicService getPreferredService() {
        int value = getActivityPreferences().getInt("PREFERRED", -1);
        // A value of -1 is the unset default. Any other value is used as an ordinal, so reordering
        // MusicService constants changes what saved choices mean, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return value == -1 ? null : MusicService.values()[value];
    }

    public final MusicServiceLink toServiceType(MusicService service) {
        switch (service) {
            case OTHER:
                return MusicServiceLink.OTHER;
            case SPOTIFY:
                return MusicServiceLink.SPOTIFY;
            case APPLE_MUSIC:
                return MusicServiceLink.APPLE_MUSIC;
            // Any MusicService constant without its own case here maps to null.
            default:
                return null;
        }
    }

    public final void chooseService(Callback<MusicService> callback) {
        BaseDialogFragment chooser = MusicServiceChooserFragment.newInstance();
        // The chooser's result goes through invokeWithService, which saves it before the caller's
        // callback runs.
        chooser.setCallback((Callback<MusicService>) service -> {
            invokeWithService(callback, service);
        });
        chooser.show(activity);
    }

    public static SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("fq.t", 0);
    }

    public final SharedPreferences getActivityPreferences() {
        return getPreferences(activity);
    }

    public void savePreferredService(MusicService service) {
        // commit writes synchronously, so getPreferredService already sees the new value when
        // invokeWithService calls back.
        getActivityPreferences()
                .edit()
                .putInt("PREFERRED", service.ordinal())
                .commit();
    }

    public void openAlbum(MusicAlbum album) {
        // The full path is: resolve or choose a service, then open the album or show the info
        // dialog.
        withPreferredService(service -> openAlbumOrPrompt(album, service));
    }
}
