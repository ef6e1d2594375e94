/*
 * Displays contact or group photos through the global Universal Image Loader instance, which this
 * class initializes once with the default configuration. It also chooses the one placeholder that
 * is shown while loading, for an empty url and on failure.
 */
package unique.packagename.util.imageloader;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unique.packagename.R;
import unique.packagename.VippieApplication;

/**
 * Shows people's photos with Universal Image Loader, and a person or group placeholder while
 * loading, without a url or when the photo cannot be had.
 */
public class AppImageLoader {

    private static AppImageLoader sInstance;

    /**
     * Creates the instance lazily. The method is synchronized, so two threads calling it first
     * cannot both construct it.
     */
    public static synchronized AppImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new AppImageLoader();
        }
        return sInstance;
    }

    private AppImageLoader() {
        // The library's loader is global, so it is initialized only when nothing else has done so
        // yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(VippieApplication.getContext()));
        }
    }

    /**
     * @param name         whose photo it is
     * @param singlePerson false for a group's photo
     */
    public void displayPhoto(String url, ImageView imageView, String name, boolean singlePerson) {
        int placeholder = singlePerson ? R.drawable.ic_person : R.drawable.ic_group;
        // The description is set before loading starts, so the view carries the name even while it
        // shows the placeholder.
        imageView.setContentDescription(name);
        ImageLoader.getInstance().displayImage(url, imageView, new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .build());
    }
}
