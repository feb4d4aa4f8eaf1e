/*
 * Checks the image viewer and DocumentImageLoadTask against the BackendServer after a sign-in as
 * JSMITH. Setup writes a 40 by 30 PNG into the app's files directory and uploads it under FILE_ID
 * through an M1xDocuments Streaming/UploadFile request, so each test can fetch that document by
 * id. Teardown stops the server and resets the runner. A real image counts as shown once its view
 * holds a GlideBitmapDrawable. Placeholder and error images are told apart by the resource id the
 * Robolectric shadow records for a drawable.
 */
package com.belroren.mcommons.image.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.coinsglobal.poreceipts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.AppRunner;
import app.auth.ui.BaseApplication;
import app.auth.ui.SignInTest;
import app.network.ApiRequest;
import app.telvelio.DocumentImageLoadTask;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    /**
     * Upload and download only need to agree on this id; the id missing is never uploaded, so
     * fetching it fails.
     */
    private static final String FILE_ID = "0123456789abcdef0123456789abcdef";
    private BackendServer server;
    private Activity main;
    private File photo;

    @Before
    public void signInAndUploadADocument() throws Exception {
        server = AppRunner.startServer();
        main = SignInTest.signInToMain("JSMITH", "Receive2024");
        photo = new File(main.getFilesDir(), "photo.png");
        // Pixel content does not matter, since the download is compared with this file byte for
        // byte.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        ApiRequest upload = new ApiRequest(((BaseApplication<?>) main.getApplication()).communicationHelper.newRequestId(),
                "M1xDocuments", "Streaming/UploadFile");
        upload.transferMode = 1;
        upload.fileId = FILE_ID;
        upload.fileExtension = "png";
        upload.filePaths.add(photo.getPath());
        // Setup stops here if the upload gives no answer.
        assertNotNull(upload.execute());
    }

    @After
    public void stopServer() {
        server.stop();
        AppRunner.reset();
    }

    private static void waitForImage(ImageViewerActivity<?, ?> viewer) throws Exception {
        // Only a decoded bitmap set by Glide ends the wait; a placeholder or error image does not.
        AppRunner.waitFor(() -> viewer.imageView.getDrawable() instanceof GlideBitmapDrawable);
    }

    private static int resourceOf(Drawable drawable) {
        // Gives 0 for no drawable, so callers compare without a null check; otherwise gives the
        // resource id the shadow recorded when the drawable was made.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void theViewerShowsALocalPhotoAndADocumentItDownloads() throws Exception {
        ImageViewerActivity<?, ?> local = (ImageViewerActivity<?, ?>) AppRunner.start(
                ImageViewerActivity.createIntent(main, photo.getPath(), false));
        waitForImage(local);

        ImageViewerActivity<?, ?> remote = (ImageViewerActivity<?, ?>) AppRunner.start(
                ImageViewerActivity.createIntent(main, FILE_ID, true));
        waitForImage(remote);
        // Byte-for-byte equality with the uploaded photo proves the viewer fetched FILE_ID and
        // saved it at imagePath.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(remote.imagePath).toPath()));
        // When the download is done, its fragment is gone from the viewer.
        assertNull(remote.getSupportFragmentManager().findFragmentByTag(ImageViewerActivity.TAG_DOWNLOAD));

        // A document loaded straight into a view: the placeholder first, then the image. The view
        // keeps what it is given, since the image can follow the placeholder within one looper run.
        ImageViewerActivity<?, ?> viewer = (ImageViewerActivity<?, ?>) AppRunner.start(
                ImageViewerActivity.createIntent(main, photo.getPath(), false));
        List<Drawable> shown = new ArrayList<>();
        ImageView view = new ImageView(viewer) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                shown.add(drawable);
            }
        };
        // The view is never attached or laid out, so these fixed params give Glide a target size.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 30));
        new DocumentImageLoadTask((BaseApplication<?>) main.getApplication(), FILE_ID, viewer, view).execute();
        AppRunner.waitFor(() -> view.getDrawable() instanceof GlideBitmapDrawable);
        assertEquals(R.drawable.mcm_ic_image_placeholder, resourceOf(shown.get(0)));
    }

    @Test
    public void aDocumentThatCannotBeFetchedShowsTheErrorToastOrImage() throws Exception {
        ImageViewerActivity<?, ?> viewer = (ImageViewerActivity<?, ?>) AppRunner.start(
                ImageViewerActivity.createIntent(main, "missing", true));
        // A document that cannot be fetched finishes the viewer rather than leaving it empty.
        AppRunner.waitFor(viewer::isFinishing);
        assertEquals(main.getString(R.string.mcm_error_image_downloading_message), ShadowToast.getTextOfLatestToast());

        ImageViewerActivity<?, ?> local = (ImageViewerActivity<?, ?>) AppRunner.start(
                ImageViewerActivity.createIntent(main, photo.getPath(), false));
        waitForImage(local);
        // Loading the missing document into an open viewer's view instead shows the error image
        // there and leaves the viewer open.
        new DocumentImageLoadTask((BaseApplication<?>) main.getApplication(), "missing", local, local.imageView).execute();
        AppRunner.waitFor(() -> resourceOf(local.imageView.getDrawable()) == R.drawable.mcm_ic_image_error);
        assertFalse(local.isFinishing());
    }
}
