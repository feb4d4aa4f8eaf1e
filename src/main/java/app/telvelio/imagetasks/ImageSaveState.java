/*
 * Carries what a finished ImageSaveTask's callback needs, fixed at construction: the fragment, the
 * activity, and whether to finish that activity or show a message.
 */
package app.telvelio.imagetasks;

import android.app.Activity;

import app.auth.ui.BaseFragment;

/**
 * What an ImageSaveTask reports to when its save is done: the fragment whose view was drawn over the
 * image, and whether the activity is finished with RESULT_OK instead of showing a message.
 */
public class ImageSaveState implements ImageSaveTask.ImageSaveCallback {

    public final BaseFragment<?> fragment;

    public final Activity activity;

    public final boolean finishActivity;

    public ImageSaveState(BaseFragment<?> fragment, Activity activity, boolean finishActivity) {
        this.fragment = fragment;
        this.activity = activity;
        this.finishActivity = finishActivity;
    }
}
