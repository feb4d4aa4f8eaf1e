package app.blanket.orders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import app.util.AppHelpers;

/**
 * A retained fragment that registers a receiver for the given uri and refreshes its listener
 * once the fetch is reported.
 */
public class ImageFetchFragment extends Fragment implements FetchListener {
    /**
     * Listener refreshed when the fetch is reported
     */
    public FetchCallback listener;

    /**
     * fetched survives saved state. restored is true only when the fragment was re-created from
     * saved state.
     */
    public boolean fetched;
    public boolean restored;

    /**
     * Marks the fetch as done and refreshes the listener's list
     */
    public BroadcastReceiver fetchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetched = true;
            // listener must be a MaterialRequisitionsFragment, otherwise this cast throws. The
            // empty state is shown only once a load result exists.
            MaterialRequisitionsFragment fragment = (MaterialRequisitionsFragment) listener;
            if (fragment.loadResult != null) {
                fragment.stateView.setEmpty(fragment.loadResult.empty);
            }
        }
    };

    public static FetchListener attach(FragmentManager fragmentManager, String tag, Uri uri) {
        // An existing fragment under the tag is reused, so repeated calls never add a second
        // receiver for that tag.
        ImageFetchFragment fetchFragment = (ImageFetchFragment) fragmentManager.findFragmentByTag(tag);
        if (fetchFragment == null) {
            fetchFragment = new ImageFetchFragment();
            Bundle args = new Bundle();
            args.putParcelable("uri", uri);
            fetchFragment.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(fetchFragment, tag);
            transaction.commit();
        }
        return fetchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes. The receiver registered here is unregistered in
        // onDestroy.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            fetched = savedInstanceState.getBoolean("fetched");
            restored = true;
        }

        Uri uri = getArguments().getParcelable("uri");
        AppHelpers.registerDataChangeReceiver(getContext(), fetchReceiver, uri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fetched", fetched);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelpers.unregisterDataChangeReceiver(getContext(), fetchReceiver);
    }
}
