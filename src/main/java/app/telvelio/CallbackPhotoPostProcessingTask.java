/*
 * Runs the shared photo post-processing and, on the main thread, passes its result to the listener
 * that the delegate fragment holds at that moment.
 */
package app.telvelio;

import android.content.Context;

public class CallbackPhotoPostProcessingTask extends TelveLioDelegate.PhotoPostProcessingTask {

    public final TelveLioDelegate.TelveLioFragment fragment;

    public CallbackPhotoPostProcessingTask(TelveLioDelegate.TelveLioFragment fragment, Context context, PhotoOptions options) {

        super(context, options);
        this.fragment = fragment;
    }

    @Override
    public void onPostExecute(TelveLioDelegate.PhotoResult result) {

        // The listener is held weakly and is cleared on detach, so it can be null here; the result
        // is then dropped.
        TelveLioDelegate.PhotoResultListener listener = fragment.listener.get();
        if (listener != null) {
            listener.onPhotoResult(result);
        }
    }

}
