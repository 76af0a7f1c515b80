/*
 * Shows the welcome layout and fades in its three language flag images each time the fragment
 * starts.
 */
package veltato.bashgid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class WelcomeFragment extends Fragment {

    View rootView;
    public WelcomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fragment_welcome, container, false);

        return rootView;
    }


    /**
     * The animation runs here rather than in onCreateView, so it replays whenever the fragment
     * becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();

        ImageView flagChinaImageView = (ImageView)rootView.findViewById(R.id.image_flag_china);
        ImageView flagRussianImageView = (ImageView)rootView.findViewById(R.id.image_flag_russia);
        ImageView flagUsImageView = (ImageView)rootView.findViewById(R.id.image_flag_usa);

        // One Animation instance is shared by all three flags, so they fade in together.
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.language_flag_in);
        flagChinaImageView.startAnimation(fadeInAnim);
        flagRussianImageView.startAnimation(fadeInAnim);
        flagUsImageView.startAnimation(fadeInAnim);


    }
}
