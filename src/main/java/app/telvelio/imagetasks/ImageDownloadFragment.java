/*
 * Downloads a document's full-size image to a file path while an image viewer shows a download
 * layout, then tells the viewer to continue or closes it. newInstance stores the document id and
 * destination as arguments. onCreate checks them and starts an ImageDownloadTask, which builds the
 * document source, asks Glide for the original file, copies it to the destination and reports back
 * on the main thread. Retaining the fragment keeps onCreate from running again on a configuration
 * change, so the download is not restarted; destroying the fragment cancels it.
 */
package app.telvelio.imagetasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import android.support.annotation.Nullable;

import com.coinsglobal.poreceipts.R;
import app.auth.ui.BaseApplication;
import app.auth.ui.BaseFragment;
import app.telvelio.document.Document;
import app.log.AppLogger;
import app.util.CommonUtils;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.belroren.mcommons.image.app.ImageViewerActivity;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ImageDownloadFragment extends BaseFragment<ImageViewerActivity<?, ?>> {

	public ImageDownloadTask downloadTask;

	public static ImageDownloadFragment newInstance(String documentId, String imagePath) {

		Bundle arguments = new Bundle();
		// These keys must match the ones read in onCreate.
		arguments.putString("dmPagelistRowid", documentId);
		arguments.putString("destination", imagePath);

		ImageDownloadFragment imageDownloadFragment = new ImageDownloadFragment();
		imageDownloadFragment.setArguments(arguments);

		return imageDownloadFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);

		Bundle arguments = getArguments();
		String documentId = arguments.getString("dmPagelistRowid");
		String imagePath = arguments.getString("destination");

		// Both arguments are required; a missing or empty one fails in onCreate before any task
		// starts.
		if(documentId == null || documentId.length() == 0) {
			throw new IllegalArgumentException("The value cannot be null or empty");
		}

		if(imagePath == null || imagePath.length() == 0) {
			throw new IllegalArgumentException("The value cannot be null or empty");
		}

		File destination = new File(imagePath);

		downloadTask = new ImageDownloadTask(getContext(), documentId, destination);
		// THREAD_POOL_EXECUTOR lets this download run alongside tasks queued on AsyncTask's
		// default serial executor.
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    @Override
	public boolean handleEvent(int type, int id, Object data) {
		return false; // result was not handled
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mcm_image_download, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) interrupts the background thread, so a blocked fileFuture.get() throws
		// InterruptedException; a cancelled AsyncTask calls onCancelled instead of onPostExecute.
		downloadTask.cancel(true);
	}

	public class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {

		public final Context context;

		public final String documentId;

		public final File destination;

		public ImageDownloadTask(Context context, String documentId, File destination) {
			this.context = context;
			this.documentId = documentId;
			this.destination = destination;
		}

		@Override
		public Boolean doInBackground(Void... voids) {

			// The application context keeps the Glide request independent of the fragment's
			// lifecycle.
			BaseApplication application = (BaseApplication) context.getApplicationContext();

			Document document = CommonUtils.createImageSource(application, documentId);

			boolean result = false;

			if(document != null) {
				// build a download-only request for the original image file
				DrawableTypeRequest<Document> documentRequest = Glide.with(application).from(Document.class);
				documentRequest.load(document);
				// SIZE_ORIGINAL in both dimensions fetches the unscaled source file rather than a
				// resized one.
				FutureTarget<File> fileFuture = documentRequest.downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

				try {
					// get() blocks this background thread until Glide has the file or fails.
					File original = fileFuture.get();
					if(original != null) {
						// result stays false when Glide returns no file.
						CommonUtils.copyFile(original, destination);
						result = true;
					}

				} catch (InterruptedException | ExecutionException ie) {
					AppLogger.warn("ImageLoadingHelper", "Fail to cache image");

				} finally {
					// Runs on every path, so Glide's request is released after success and failure
					// alike.
					Glide.clear(fileFuture);
				}
			}

			return result;
		}

		@Override
		public void onPostExecute(Boolean success) {

			ImageViewerActivity<?, ?> viewer = host;
			// doInBackground always returns a plain true or false, so unboxing here never meets
			// null.
			if(success) {
				viewer.onImageDownloaded();
			} else {
				// On failure the user sees a short toast and the viewer closes.
				Toast.makeText(viewer, R.string.mcm_error_image_downloading_message, Toast.LENGTH_SHORT).show();
				viewer.finish(); // close current activity
			}

		}

	}

}
