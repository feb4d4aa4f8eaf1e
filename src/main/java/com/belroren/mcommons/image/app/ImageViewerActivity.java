/*
 * Displays a single image in an ImageView, and onCreate decides how. A local path is shown at
 * once. A remote document is first written to a cache file by an ImageDownloadFragment. imagePath
 * is shared state: it is always set before the fragment is added or showImage runs. The fragment
 * calls onImageDownloaded when the file is ready, which removes the fragment and shows the image.
 */
package com.belroren.mcommons.image.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import app.auth.ui.BaseActivity;
import app.auth.ui.BaseApplication;
import app.telvelio.imagetasks.ImageDownloadFragment;
import app.util.ApplicationModel;
import app.util.CommonUtils;
import app.util.ConfigResult;

import com.coinsglobal.poreceipts.R;

import java.io.File;

/**
 * Shows one image full screen: a local photo file, or a document image of the back end, which an
 * ImageDownloadFragment first copies into the cache folder.
 */
public class ImageViewerActivity<T extends ApplicationModel<?>, U extends BaseApplication<?>> extends BaseActivity<T, U> {
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_REMOTE = "remote";
    public static final String TAG_DOWNLOAD = "ImageDownloadFragment";

    public ImageView imageView;
    /**
     * The local file shown: the photo itself, or the download destination of a document.
     */
    public String imagePath;

    /**
     * @param path   a local file path, or the document id when remote
     * @param remote whether the image is a document to download from the back end
     */
    public static Intent createIntent(Context context, String path, boolean remote) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_REMOTE, remote);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcm_image_viewer);
        imageView = findViewById(R.id.mcm_image_viewer_image);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        // A missing remote extra counts as false, so an intent without it shows path as a local
        // file.
        if (!getIntent().getBooleanExtra(EXTRA_REMOTE, false)) {
            imagePath = path;
            showImage();
            return;
        }
        File folder = new File(getCacheDir(), "documents");
        folder.mkdirs();
        // The cache file name is the document id's hash in hex (a hash of -1 gives "ffffffff"), so
        // the same id maps to the same file every time the activity is created, including after
        // recreation.
        imagePath = new File(folder, Integer.toHexString(path.hashCode())).getPath();
        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores a fragment that is still present, and adding it again would start a second
        // download.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mcm_image_viewer_container, ImageDownloadFragment.newInstance(path, imagePath), TAG_DOWNLOAD)
                    .commit();
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_DOWNLOAD) == null) {
            // the download finished before the activity was recreated
            showImage();
        }
    }

    /**
     * Called by the ImageDownloadFragment once the document is in imagePath.
     */
    public void onImageDownloaded() {
        ImageDownloadFragment fragment = (ImageDownloadFragment) getSupportFragmentManager().findFragmentByTag(TAG_DOWNLOAD);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved, where commit would throw; the removal is what lets a recreated
            // activity show the image instead of waiting.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        showImage();
    }

    public void showImage() {
        CommonUtils.loadImage(this, imagePath, imageView);
    }

    /**
     * The viewer supports no operations or events: both operation methods hand their arguments to
     * the base's unsupportedOperation, and handleEvent always returns false.
     */
    @Override
    public ConfigResult executeOperation(Object... args) {
        return unsupportedOperation(args);
    }

    @Override
    public void submit(Object... args) {
        unsupportedOperation(args);
    }

    @Override
    public boolean handleEvent(int type, int key, Object data) {
        return false;
    }
}
