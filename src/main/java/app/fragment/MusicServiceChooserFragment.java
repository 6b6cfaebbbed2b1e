/*
 * Dialog that lets the user pick a music service, with one button for Spotify and one for another
 * service. Each button leads to chooseSpotify or chooseOther. Both do nothing unless a callback is
 * set; otherwise they dismiss the dialog, save the choice's name to the default shared preferences
 * and pass the choice to the callback. Picking the other service also opens a
 * MusicServiceInfoFragment.
 */
package app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import uk.co.valroro.lippert.R;
import uk.co.valroro.model.MusicService;

public class MusicServiceChooserFragment extends BaseDialogFragment<MusicService> {

    public static MusicServiceChooserFragment newInstance() {
        return new MusicServiceChooserFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_music_service_chooser;
    }

    private void onSpotifyClick(View v) {
        this.chooseSpotify();
    }

    private void onOtherClick(View v) {
        this.chooseOther();
    }

    /**
     * The base class's onCreateDialog calls this with the inflated content. If a button id is
     * missing from the layout, that button simply gets no listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View spotifyButton = view.findViewById(R.id.choose_spotify);
        if (spotifyButton != null) {
            spotifyButton.setOnClickListener(this::onSpotifyClick);
        }

        View otherButton = view.findViewById(R.id.choose_other);
        if (otherButton != null) {
            otherButton.setOnClickListener(this::onOtherClick);
        }
    }

    public final void chooseOther() {
        boolean isInitialized = this.callback != null;

        // With no callback set, the click is ignored: the dialog stays open and nothing is saved.
        if (!isInitialized) return;

        this.dismiss();
        MusicService service = MusicService.OTHER;

        // Here the preference is written before the callback runs; chooseSpotify does it in the
        // opposite order.
        saveServicePreference(service);

        notifyResult(service);

        MusicServiceInfoFragment infoFragment = new MusicServiceInfoFragment();

        // The info dialog goes into the activity's fragment manager under the tag
        // music_service_info_fragment; requireActivity throws if the fragment is detached.
        this.requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(infoFragment, "music_service_info_fragment")
                .commit();
    }

    public final void chooseSpotify() {
        boolean isInitialized = this.callback != null;

        if (!isInitialized) return;

        this.dismiss();
        MusicService service = MusicService.SPOTIFY;

        this.notifyResult(service);
        this.saveServicePreference(service);
    }

    /**
     * Saves service.getName() under the key held in the prefs_streaming_service_key string
     * resource. With no activity nothing is saved, and apply writes to disk in the background.
     */
    public final void saveServicePreference(MusicService service) {

        Context context = this.getActivity();

        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {

                preferences.edit()
                        .putString(this.getString(R.string.prefs_streaming_service_key), service.getName())
                        .apply();
            }

        }
    }

}
