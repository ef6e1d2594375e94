/*
 * Uploads, deletes and streams the user's voicemail greeting, all at one server path that the
 * server provider turns into a full URL. sendFile and sendDeleteFile each start a new thread and
 * return at once. Upload runs UploadGreetingAsyncTask synchronously on that thread rather than
 * through an AsyncTask executor; delete sends an authenticated delete request. Each outcome is
 * reported as a Status to the single listener, on the worker thread, so a listener that touches
 * views must post to the UI thread itself.
 */
package unique.packagename.voicemail.greeting;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuthDelete;

public class GreetingManager {

	/**
	 * Relative path for upload, delete and streaming alike.
	 */
	public static final String Link = "/voicemail/greeting";
	public static final String CONTENT_TYPE = "audio/mpeg";

	private GreetingManagerListener greetingManagerListener;
	private ProgressDialog          dialog;

	public void setGreetingManagerListener(GreetingManagerListener greetingManagerListener) {
		this.greetingManagerListener = greetingManagerListener;
	}

	public void removeGreetingManagerListener() {
		this.greetingManagerListener = null;
	}

	/**
	 * Returns before the upload finishes; the result arrives only through the listener.
	 */
	public void sendFile(final File file, ProgressDialog dialog) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				sendFileThread(file, dialog);
			}
		};
		thread.start();
	}

	private void sendFileThread(File file, ProgressDialog dialog) {
		List<AvatarManager.MultiPartFile> fileList = new ArrayList<AvatarManager.MultiPartFile>(1);
		fileList.add(new AvatarManager.MultiPartFile(file.getAbsolutePath(), "audio/wav", "datafile"));
		String url = VippieApplication.getWAServersProvider().createUri(Link);
		UploadGreetingAsyncTask task = new UploadGreetingAsyncTask(file.getAbsolutePath(), url, dialog);
		// Calls onPreExecute and doInBackground directly, so onPostExecute and progress updates
		// never run.
		task.runInSyncMode();
	}

	public void sendDeleteFile() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				sendDeleteFileThread();
			}
		};
		thread.start();
	}

	private void sendDeleteFileThread() {
		// Starts from the empty response so the status check below has an object to read even if
		// the request throws.
		FastPostHttp.FullResponse response = FastPostHttp.FullResponse.getEmptyResponse();
		try {
			FastPostHttpUserAuthDelete post = new FastPostHttpUserAuthDelete();
			final String url = VippieApplication.getWAServersProvider().createUri(Link);
			response = post.requestFullResponse(null, null, url, null);
		} catch(Exception e) {
			Log.e("GreetingManager error delete  ", e);
		}
		// Only exactly 200 counts as success; 204, for example, is reported as DELETE_ERROR.
		if( response.httpResponse == 200) {
			onResponseStatus(Status.DELETE_OK);
		} else {
			onResponseStatus(Status.DELETE_ERROR);
		}
	}

	private void onResponseStatus(Status status) {
		// Reads the field once into a local so that removing the listener between the null check
		// and the call cannot cause a null dereference.
		GreetingManagerListener listener = greetingManagerListener;
		if(listener != null) {
			listener.onResponseStatus(status);
		}
	}

	/**
	 * The greeting is streamed from the same URL that upload and delete use.
	 */
	public Uri getUriToStreaming() {
		final String url = VippieApplication.getWAServersProvider().createUri(Link);
		return Uri.parse(url);
	}

	public interface GreetingManagerListener {
		void onResponseStatus(Status status);
	}

	public enum Status {
		UPLOAD_OK,
		UPLOAD_ERROR,
		DELETE_OK,
		DELETE_ERROR
	}

	public class UploadGreetingAsyncTask extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploader.Result> {

		private final ProgressDialog dialog;
		private String filePath;
		private String url;

		UploadGreetingAsyncTask(String filePath, String url, ProgressDialog dialog) {
			this.filePath = filePath;
			this.dialog = dialog;
			this.url = url;
		}

		/**
		 * Returns what doInBackground returns, which is always null.
		 */
		public AttachmentUploader.Result runInSyncMode() {
			onPreExecute();
			return doInBackground();
		}

		@Override
		protected AttachmentUploader.Result doInBackground(Void... p) {
			AttachmentUploader.Result result = null;
			try {
				// When this throws IOException, result stays null and UPLOAD_ERROR is reported.
				result = AvatarManager.uploadAttachment(filePath, "audio/wav", Link);
			} catch(IOException e) {
				e.printStackTrace();
				onResponseStatus(GreetingManager.Status.UPLOAD_ERROR);
			}
			if(result != null) {
				// The status code is compared as text, so "201" reports UPLOAD_ERROR.
				if(result.statusCode.equals("200")) {
					onResponseStatus(GreetingManager.Status.UPLOAD_OK);
				} else {
					onResponseStatus(GreetingManager.Status.UPLOAD_ERROR);
				}
			}
			// Always null; callers learn the outcome only through onResponseStatus.
			return null;
		}
	}
}
