/*
 * Builds one sync adapter when the service starts and returns that same adapter's binder to every
 * bind request from the sync framework.
 */
package unique.packagename.events.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the binder of the events sync adapter.
 */
public class EventsSyncService extends Service {

    private EventsSyncAdapter mAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = new EventsSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAdapter.getSyncAdapterBinder();
    }
}
