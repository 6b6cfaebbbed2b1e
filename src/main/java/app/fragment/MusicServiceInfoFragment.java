/*
 * Information dialog with a single close button that dismisses it. It uses the base class's
 * inflation and never calls notifyResult.
 */
package app.fragment;

import android.os.Bundle;
import android.view.View;

import uk.co.valroro.lippert.R;
import uk.co.valroro.model.MusicService;

public class MusicServiceInfoFragment extends BaseDialogFragment<MusicService> {


    public static MusicServiceInfoFragment newInstance() {
        return new MusicServiceInfoFragment();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_music_service_info;
    }

    private void onCloseClick(View v) {
        this.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       // Without a close view the dialog can still be left with the back button, which the base
       // class sets to dismiss.
       View close = view.findViewById(R.id.close);
       if (close != null) {
           close.setOnClickListener(this::onCloseClick);
       }

    }

}
