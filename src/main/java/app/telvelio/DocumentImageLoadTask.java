/*
 * Loads a document image into an ImageView in two stages. First, doInBackground builds the
 * document source off the main thread. Then onPostExecute, on the main thread, starts a Glide
 * request into the view. The request only starts when a source was built and the context, if it is
 * an Activity, has not been destroyed; otherwise a warning is logged.
 */
package app.telvelio;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import app.telvelio.document.Document;
import app.log.AppLogger;
import app.util.CommonUtils;

import app.auth.ui.BaseApplication;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class DocumentImageLoadTask extends AsyncTask<Void, Void, Document> {

	public final BaseApplication application;

	public final String documentId;

	public final Context context;

	public final ImageView imageView;

	public DocumentImageLoadTask(BaseApplication application, String documentId, Context context, ImageView imageView) {
		this.application = application;
		this.documentId = documentId;
		this.context = context;
		this.imageView = imageView;
	}

	@Override
	public Document doInBackground(Void... voids) {
		// Runs on a background thread; a null return marks a failed lookup, which onPostExecute
		// handles.
		return CommonUtils.createImageSource(application, documentId);
	}

	@Override
	public void onPostExecute(Document document) {
		boolean isImageLoadSuccess = true;

		if(document == null) {
			AppLogger.error("ImageLoadingHelper", "Invalid documentImageUrl");
			isImageLoadSuccess = false;
		}

		// a destroyed activity cannot host the image load
		boolean isContextAlive = !(context instanceof Activity) || !((Activity) context).isDestroyed();

		if(isContextAlive && isImageLoadSuccess) {
			DrawableRequestBuilder<Document> request = CommonUtils.createGlideRequest(context, Document.class);
			// ALL keeps both the fetched source data and the transformed result in Glide's disk
			// cache.
			request.diskCacheStrategy(DiskCacheStrategy.ALL);
			request.load(document);
			request.into(imageView);
		} else {
			// This branch is also taken when the document is null, after the error above has been
			// logged.
			AppLogger.warn("ImageLoadingHelper", "Not alive activity context");
		}
	}

}
