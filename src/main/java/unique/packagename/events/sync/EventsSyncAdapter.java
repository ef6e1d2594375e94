/*
 * Runs a two-way sync of call and message events and their conversation threads for an account.
 * Local rows flagged for deletion, for a star change or for a thread archive change are gathered
 * and sent in one upload. Events changed since the stored Last-Modified date are then downloaded,
 * either in one response or in pages of 500 taken from the newest range backward, and written into
 * the events provider. Commands carried inside downloaded events are held back and run only after
 * every page succeeds, and new incoming non-conference events are reported to the server as read.
 * Thread metadata is fetched separately, and only when the server's thread timestamp differs from
 * the stored one, while broadcasts and AccountManager user data flags record progress and outcome.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String                     TAG                               = "EventsSyncAdapter";
	public static final  String                     EVENTS_SYNC_ACTION                = "com.voip.afrimobile.EVENTS_SYNC";
	public static final  String                     EVENTS_SYNC_CUSTOM                = "com.voip.afrimobile.EVENTS_SYNC_CUSTOM";
	public static final  String                     EVENTS_SYNC_STARTED               = "com.voip.afrimobile.EVENTS_SYNC_STARTED";
	public static final  String                     EVENTS_SYNC_FINISHED              = "com.voip.afrimobile.EVENTS_SYNC_FINISHED";
	public static final  String                     EVENTS_SYNC_FAILED                = "com.voip.afrimobile.EVENTS_SYNC_FAILED";
	public static final  String                     EVENTS_SYNC_LAST_DATE             = "com.voip.afrimobile.EVENTS_SYNC_LAST_DATE";
	public static final  String                     EVENTS_FIRST_TIME_SYNC_FINISHED   = "com.voip.afrimobile.EVENTS_FIRST_TIME_SYNC_FINISHED";
	/**
	 * Size of the first download range (0 to 500) and of every backward page that follows it.
	 */
	private static final int                        EVENTS_PER_REQUEST                = 500;
	private static final String                     SYNC_THREAD_LAST_DATE             = "event_sync_thread_last_date";
	/**
	 * AccountManager key holding the last Last-Modified header, which is sent back on the next
	 * download so only newer events are returned.
	 */
	static final         String                     SYNC_LAST_DATE                    = "event_sync_last_date";
	/**
	 * Number of consecutive failed page requests allowed before the paged download gives up.
	 */
	private static final int                        FAIL_RETRY_CONNECTION_COUNT       = 3;

	public EventsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
		AccountManager accountManager = AccountManager.get(getContext());
		if(account != null) {
			// Listeners get a started broadcast, and the STARTED flag stays "true" until the
			// finished broadcast has been sent.
			Intent sync = new Intent(EVENTS_SYNC_ACTION);
			sync.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
			getContext().sendBroadcast(sync);
			accountManager.setUserData(account, EVENTS_SYNC_STARTED, "true");

			// The upload runs before the download, so processEvents may then update rows the
			// upload has just handled.
			final EventsIdCollector eventsToUpload = new EventsIdCollector();
			collectEventsToUpload(eventsToUpload);
			collectThreadsToUpload(eventsToUpload);

			if (!eventsToUpload.isEmpty()) {
				uploadEventsAndThreads(eventsToUpload);
			}

			// The returned value is the X-Threads-Last-Modified header, or null when the first
			// request failed or the header was absent.
			String lastModThreadDate = downloadEvents(account, syncResult);

			if (!TextUtils.isEmpty(lastModThreadDate)) {
				downloadThreadsIfNeeded(account, lastModThreadDate);
			}

			// Only downloadEvents sets an error, by counting an IO exception. A failed upload
			// leaves the local sync flags set, so those rows are collected again next time without
			// marking this sync as failed.
			if (!syncResult.hasError()) {
				if (TextUtils.isEmpty(accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED))) {
					accountManager.setUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
				}
				accountManager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
				accountManager.setUserData(account, EVENTS_SYNC_FAILED, "false");
			} else {
				accountManager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
				accountManager.setUserData(account, EVENTS_SYNC_FAILED, "true");
			}
			Intent syncFinished = new Intent(EVENTS_SYNC_ACTION);
			syncFinished.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
			getContext().sendBroadcast(syncFinished);
			accountManager.setUserData(account, EVENTS_SYNC_STARTED, "false");
		}
	}

	private void collectEventsToUpload(EventsIdCollector eventsToUpload) {
		// AND binds tighter than OR, so the selection is (source_id>=0 AND sync>=1) OR deleted>=1.
		// Deleted rows match even with source id -1, which is why the check below is needed.
		final Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id >=0 AND sync>=1 OR deleted>=1", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long sourceId = cursor.getLong(1);
				// Columns are read by their position in PROJECTION. A positive value at position
				// 20 sends the row to deletion; otherwise, when position 15 is positive, position
				// 19 decides between starred and unstarred.
				if (cursor.getInt(20) > 0) {
					// A row never synced (source id -1) has nothing to delete on the server.
					if (sourceId >= 0) {
						eventsToUpload.idsToDelete.add(sourceId);
					}
				} else {
					if (cursor.getInt(15) > 0) {
						if (cursor.getInt(19) > 0) {
							eventsToUpload.idsToStarred.add(sourceId);
						} else {
							eventsToUpload.idsToUnStarred.add(sourceId);
						}
					}
				}
			}
			cursor.close();
		}
	}

	private void collectThreadsToUpload(EventsIdCollector eventsToUpload) {
		final Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_sync>=1", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// 1 = archive, 2 = unarchive
				int state = (cursor.getInt(4) > 0) ? 1 : 2;
				// Each Item takes the integer at position 2, the archive state and the string at
				// position 1.
				eventsToUpload.thItems.add(new EventsIdCollector.Item(cursor.getInt(2), state, cursor.getString(1)));
			}
			cursor.close();
		}
	}

	private void uploadEventsAndThreads(EventsIdCollector eventsToUpload) {
		EventsUploadHttpAction action = new EventsUploadHttpAction(eventsToUpload);
		HttpActionResponse httpActionResponse = HttpRequestTask.execute(getContext(), action);
		// On any status other than OK no local row changes, so the same deletions and flags are
		// collected and sent again on the next sync.
		if (httpActionResponse.getStatus() == HttpActionResponse.Status.OK) {
			if (!eventsToUpload.idsToDelete.isEmpty()) {
				deleteEvents(eventsToUpload.idsToDelete);
			}

			final List<Long> starredEvents = eventsToUpload.getMarkAsSyncedEvents();
			if (!starredEvents.isEmpty()) {
				markEventsAsSynced(starredEvents);
			}

			List<String> markAsSyncedThreads = eventsToUpload.getMarkAsSyncedThreads();
			if (!markAsSyncedThreads.isEmpty()) {
				markThreadsAsSynced(markAsSyncedThreads);
			}
		}
	}

	private void deleteEvents(List<Long> idsToDelete) {
		// Source ids are numbers and are joined straight into the IN list. The caller only calls
		// this with a non-empty list.
		getContext().getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI, "source_id in (" + TextUtils.join(",", idsToDelete) + ")", null);
	}

	private void markEventsAsSynced(List<Long> eventsSourceId) {
		ContentValues values = new ContentValues();
		values.put("sync", 0);
		getContext().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, "source_id in (" + TextUtils.join(",", eventsSourceId) + ")", null);
	}

	private void markThreadsAsSynced(List<String> numbers) {
		ContentValues values = new ContentValues();
		values.put("th_sync", 0);
		List<String> quotedNumbers = new ArrayList<>();
		for (String number : numbers) {
			// Each number becomes an escaped SQL string literal, because th_number is compared as
			// text. String.valueOf turns a null entry into the text "null".
			quotedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
		}
		getContext().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, values, "th_number in (" + TextUtils.join(",", quotedNumbers) + ")", null);
	}

	private String downloadEvents(Account account, SyncResult syncResult) {
		final AccountManager accountManager = AccountManager.get(getContext());
		// Null on the first sync, in which case no date is set and the server is asked for
		// everything.
		String lastModDate = accountManager.getUserData(account, SYNC_LAST_DATE);
		String lastModThreadDate = null;

		boolean isFirstTimeSyncDone = "true".equals(accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED));
		boolean isError = false;
		// The flag passed is true until a sync has finished without error at least once.
		final EventsDownloadHttpAction eventsDownloadHttpAction = new EventsDownloadHttpAction(getContext(), !isFirstTimeSyncDone);
		eventsDownloadHttpAction.setRange(0, EVENTS_PER_REQUEST);
		if (!TextUtils.isEmpty(lastModDate)) {
			eventsDownloadHttpAction.setLastModDate(lastModDate);
		}

		final List<EventData> commandsToProcess = new ArrayList<EventData>();
		final List<EventData> eventsToMarkAsRead = new ArrayList<EventData>();

		// The first response's results[0] carries the total event count, which decides whether
		// paging is needed.
		HttpActionResponse httpActionResponse = HttpRequestTask.execute(getContext(), eventsDownloadHttpAction);
		if (httpActionResponse.getStatus() == HttpActionResponse.Status.OK) {
			Map<String, String> responseHeaders = httpActionResponse.getHeaders();
			if (responseHeaders != null) {
				lastModDate = responseHeaders.get("Last-Modified");
				lastModThreadDate = responseHeaders.get("X-Threads-Last-Modified");
			}

			int eventsCount = parseEventCount(httpActionResponse.getResults());
			Log.e("TESTY", "evencount " + eventsCount);

			if (eventsCount == -1) {
				if (!VippieApplication.isApplicationInForeground() && !VippieApplication.isApplicationOnScreen()) {
					System.exit(0);
				}
				// Returning here skips saving Last-Modified and running commands, so the next sync
				// asks again from the old date.
				return lastModThreadDate;
			}

			// Example with a count of 1200: the pages are 700 to 1200, 200 to 700 and 0 to 200,
			// after which eventsCount is 0. With a count of exactly 500, the single range 0 to 500
			// is requested a second time. Below 500, the first response already holds every event.
			if (eventsCount >= EVENTS_PER_REQUEST) {
				// each range is retried up to FAIL_RETRY_CONNECTION_COUNT times, the counter resets after a success
				int failCount = 0;
				while (eventsCount > 0 && failCount < FAIL_RETRY_CONNECTION_COUNT) {
					int from = Math.max(0, eventsCount - EVENTS_PER_REQUEST);
					eventsDownloadHttpAction.setRange(from, eventsCount);
					final HttpActionResponse pageResponse = HttpRequestTask.execute(getContext(), eventsDownloadHttpAction);
					if (pageResponse.getStatus() == HttpActionResponse.Status.OK) {
						failCount = 0;
						final EventDataMap eventDataMap = (EventDataMap)pageResponse.getObj();
						commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
						eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(eventDataMap));
						eventsCount = from;
						processEvents(eventDataMap);
					} else {
						// A failed page keeps the same range, and eventsCount stays above zero
						// when three failures in a row end the loop.
						failCount++;
					}
				}
				// Pages already written by processEvents stay in the database, but the date is not
				// saved and the collected commands are dropped.
				isError = failCount >= FAIL_RETRY_CONNECTION_COUNT;
			} else {
				final EventDataMap eventDataMap = (EventDataMap)httpActionResponse.getObj();
				commandsToProcess.addAll(collectCommandsToProcess(eventDataMap));
				eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(eventDataMap));
				processEvents(eventDataMap);
			}
		} else if (httpActionResponse.getStatusCode() != 304) {
			isError = true;
		}

		if (!isError) {
			if (!TextUtils.isEmpty(lastModDate)) {
				accountManager.setUserData(account, SYNC_LAST_DATE, lastModDate);
			}
			// Commands and read receipts from all pages are handled together, and only after the
			// whole download has succeeded.
			processCommands(commandsToProcess);
			processServerEvents(eventsToMarkAsRead);
			removeUnsyncedEvents();

		} else {
			syncResult.stats.numIoExceptions++;
		}
		return lastModThreadDate;
	}

	private List<EventData> collectCommandsToProcess(EventDataMap eventDataMap) {
		// The copy is iterated in ascending source id order, so deleting commands from
		// eventDataMap does not disturb the loop. Removing them means processEvents never stores
		// them as events.
		final Set<Map.Entry<Integer, EventData>> eventSet = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap()).entrySet();
		List<EventData> commandsToProcess = new ArrayList<EventData>();
		for (Map.Entry<Integer, EventData> eventEntry: eventSet) {
			EventData eventData = eventEntry.getValue();
			if (eventData.isCommand()) {
				commandsToProcess.add(eventData);
				eventDataMap.delete(eventData);
			}
		}
		return commandsToProcess;
	}

	private List<EventData> collectEventsToMarkAsRead(EventDataMap eventDataMap) {
		final List<EventData> eventsToMarkAsRead = new ArrayList<EventData>();

		final Collection<EventData> eventSet = eventDataMap.getSourceIdMap().values();
		for (EventData eventEntry: eventSet) {
			// Only incoming, new events without a conference id are later reported as read.
			if (TextUtils.isEmpty(eventEntry.getConfId()) && eventEntry.isIncoming() && eventEntry.isNew()) {
				eventsToMarkAsRead.add(eventEntry);
			}
		}
		return eventsToMarkAsRead;
	}

	private int parseEventCount(String[] results) {
		if (results != null && results.length > 0) {
			try {
				return Integer.parseInt(results[0]);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Cannot parse range count", e);
			}
		}
		// -1 means the count was missing or not a number, and downloadEvents stops on it.
		return -1;
	}

	private String parseLastModDate(String[] results) {
		if (results != null && results.length > 1) {
			return results[1];
		}
		return "";
	}

	/**
	 * translates and adds to database parsed events according to it's type and direction
	 */
	private void processEvents(EventDataMap eventDataMap) {
		// Working copy in source id order; entries are removed as they match local rows, so what
		// remains at the end is unmatched. The processors below get eventDataMap itself, and
		// changes they make to that map's membership do not reach this copy.
		TreeMap<Integer, EventData> events = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap());

		if (events.isEmpty()) {
			return;
		}

		List<IEventProcessor> processorList = EventProcessorProvider.getProcessorList();
		for (IEventProcessor processor: processorList) {
			processor.process(getContext(), eventDataMap);
		}

		final Set<Integer> keySet = events.keySet();
		// Source ids are integers, so they go straight into the IN list; an empty map has already
		// returned above.
		final Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", keySet) + ")", null, null);
		final List<EventData> matchedSet = new ArrayList<EventData>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The values at positions 6 and 7 select the factory, and rows with no factory are
				// skipped.
				IEventFactory factory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
				if (factory != null) {
					EventData event = factory.newData(cursor);
					// updateSync merges the server copy into the local row, which is then removed
					// from events so it is not written a second time as unmatched.
					EventData eventData = events.get(event.getSourceId());
					if (eventData != null) {
						event.updateSync(eventData);
						matchedSet.add(event);
						events.remove(event.getSourceId());
					} else {
						Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + event.getSourceId() + " event:" + event);
					}
				}
			}
			cursor.close();
		}


		// Second pass for events whose source id has no row: factory.findMatched looks for local
		// rows another way. Every match is updated, and more than one is logged.
		final Iterator<EventData> iterator = events.values().iterator();
		while (iterator.hasNext()) {
			EventData eventData = iterator.next();
			IEventFactory factory = EventFactoryProvider.getFactoryByType(eventData.getType(), eventData.getSubtype());
			if (factory != null) {
				final List<EventData> matchedList = factory.findMatched(getContext().getContentResolver(), eventData);
				if (matchedList != null && !matchedList.isEmpty()) {
					if (matchedList.size() > 1) {
						Log.e(TAG, "found " + matchedList.size() + " events matched to " + eventData + ". Please report this and fixme me!!");
					}
					for (EventData data: matchedList) {
						data.updateSync(eventData);
						matchedSet.add(data);
					}
					iterator.remove();
				}
			}
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (EventData entry: matchedSet) {
			ops.add(entry.getContentProviderOperation());
		}

		// Threads are keyed by number and type. A later thread replaces an earlier one only if the
		// earlier one has no name; for example an unnamed thread followed by one named "Ann" keeps
		// "Ann".
		Map<String, ThreadData> threads = new HashMap<String, ThreadData>();
		for (EventData value: events.values()) {
			if (!value.isDeleted()) {
				ThreadData thread = value.getThread();
				if (thread != null) {
					if (threads.containsKey(value.getNumber() + ":" + value.getType())) {
						ThreadData threadData = threads.get(value.getNumber() + ":" + value.getType());
						if (TextUtils.isEmpty(threadData.getName())) {
							threads.put(value.getNumber() + ":" + value.getType(), thread);
						} else {
							threads.put(value.getNumber() + ":" + value.getType(), threadData);
						}
					} else {
						threads.put(value.getNumber() + ":" + value.getType(), thread);
					}
				}
				// Server events that are marked deleted and have no local match get no operation
				// at all.
				ops.add(value.getContentProviderOperation());
			}
		}
		try {
			// A failed batch is only logged; it does not reach syncResult, so the sync can still
			// report success.
			getContext().getContentResolver().applyBatch("com.voip.afrimobile.db.provider", ops);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}

		// Thread operations are built in a second batch, after the events batch has been applied.
		ops.clear();
		Collection<ThreadData> threadDatas = threads.values();
		for (ThreadData threadData: threadDatas) {
			ThreadData matchedThread = findMatchedThread(threadData.getNumber(), threadData.getType());
			// No local thread means an insert. A different local thread is updated when
			// INSERT_OR_UPDATE is allowed, or otherwise only to fill in a missing name. An equal
			// thread is left alone.
			if (matchedThread == null) {
				ops.add(threadData.getInsertOperation());
			} else if (!matchedThread.equals(threadData)) {
				if (ThreadData.Operation.INSERT_OR_UPDATE.equals(threadData.getAllowedOperation())) {
					threadData.setId(matchedThread.getId());
					ops.add(threadData.getUpdateOperation());
				} else if (TextUtils.isEmpty(matchedThread.getName()) && !TextUtils.isEmpty(threadData.getName())){
					threadData.setId(matchedThread.getId());
					ops.add(threadData.getUpdateOperation());
				}
			}
		}
		try {
			getContext().getContentResolver().applyBatch("com.voip.afrimobile.db.provider", ops);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}
	}

	/**
	 * Returns the first row with this number and type, or null when none exists or the query
	 * returns no cursor.
	 */
	private ThreadData findMatchedThread(String number, int type) {
		final Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number=? AND th_type=?", new String[] {number, Integer.toString(type)}, null);

		ThreadData threadData = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				threadData = new ThreadData(cursor);
			}
			cursor.close();
		}
		return threadData;
	}

	private void removeUnsyncedEvents() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
		// Deletes type 1 rows with source id -1, that is rows that never received a server id;
		// this runs after each successful download.
		builder.withSelection("source_id is -1 AND type = 1", null);
		ops.add(builder.build());
		try {
			getContext().getContentResolver().applyBatch("com.voip.afrimobile.db.provider", ops);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}
	}

	private void downloadThreadsIfNeeded(Account account, @NonNull String threadDate) {
		AccountManager accountManager = AccountManager.get(getContext());
		String lastModDate = accountManager.getUserData(account, SYNC_THREAD_LAST_DATE);
		// The caller guarantees threadDate is not empty. The request carries the old stored date,
		// which is null on the first run.
		if (!threadDate.equals(lastModDate)) {
			ThreadsDownloadHttpAction action = new ThreadsDownloadHttpAction(lastModDate);
			HttpActionResponse httpActionResponse = HttpRequestTask.execute(getContext(), action);
			if (httpActionResponse.getStatus() == HttpActionResponse.Status.OK) {
				Map<String, ThreadData> results = (Map<String, ThreadData>)httpActionResponse.getObj();
				if (results != null && !results.isEmpty()) {
					processThreads(results);
				}
				// The new thread date is stored only after an OK response, so a failed fetch is
				// retried on the next sync.
				accountManager.setUserData(account, SYNC_THREAD_LAST_DATE, threadDate);
			}
		}
	}

	private void processThreads(Map<String, ThreadData> results) {
		List<String> quotedNumbers = new ArrayList<>();
		for (String number : results.keySet()) {
			quotedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
		}
		final Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number in (" + TextUtils.join(",", quotedNumbers) + ")", null, null);
		if (cursor != null) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ThreadToUpdateComparator threadToUpdateComparator = new ThreadToUpdateComparator();
			while (cursor.moveToNext()) {
				ThreadData data = new ThreadData(cursor);
				ThreadData threadData = results.get(data.getNumber());
				// Only local threads of the same type whose archived flag differs are updated.
				// Threads in the response with no local row are not inserted here.
				if (threadData != null && threadData.getType() == data.getType() && threadToUpdateComparator.compare(data, threadData) != 0) {
					data.updateTo(threadData);
					ops.add(data.getInsertOrUpdateOperation());
				}
			}
			cursor.close();
			if (!ops.isEmpty()) {
				try {
					getContext().getContentResolver().applyBatch("com.voip.afrimobile.db.provider", ops);
				} catch (RemoteException | OperationApplicationException e) {
					Log.e(TAG, "Cannot apply batch changes for ", e);
				}
			}
		}
	}

	private void processCommands(List<EventData> commandsToProcess) {
		final Map<String, EventData> blockUnblockCommands = new TreeMap<>();
		for(EventData event: commandsToProcess) {
			String data = event.getData("data1");
			// Commands whose data1 contains "phones" run at once. Block and unblock commands are
			// first reduced to one command per key.
			if (data.contains("phones")) {
				processCommand(event);
			} else if (data.contains("blocked") || data.contains("unblocked")) {
				try {
					String key = null;
					// The JSON is taken from the text after the first colon in data1.
					final String json = data.substring(data.indexOf(":") + 1);
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.has("blocked")) {
						key = jsonObject.getString("blocked");
					}
					// When both keys are present, the unblocked value wins.
					if (jsonObject.has("unblocked")) {
						key = jsonObject.getString("unblocked");
					}
					// A later command for the same key replaces an earlier one, so only the last
					// command per number runs, and the TreeMap runs them in key order.
					blockUnblockCommands.put(key, event);
				} catch (JSONException e) {
					Log.e(TAG, "Error during processing command", e);
				}
			}
		}
		for (Map.Entry<String, EventData> entry: blockUnblockCommands.entrySet()) {
			processCommand(entry.getValue());
		}
	}

	private void processCommand(EventData eventData) {
		// Each command goes to the SERVER_COMMAND handler with the event's number and its data1;
		// if no handler exists, nothing happens.
		ICommand command = CommandProvider.getCommand(CommandProvider.SERVER_COMMAND);
		if (command != null) {
			command.processCommand(getContext(), eventData.getNumber(), eventData.getData("data1"));
		}
	}

	private void processServerEvents(List<EventData> eventsToMarkAsRead) {
		if (!eventsToMarkAsRead.isEmpty()) {
			try {
				List<Integer> events = new ArrayList<>();
				for(EventData eventData: eventsToMarkAsRead) {
					events.add(eventData.getSourceId());
				}
				JSONObject param = new JSONObject();
				// Ids are joined into JSON array text and parsed; for example, source ids 12 and
				// 15 give [12,15].
				param.put("id", new JSONArray("["+ TextUtils.join("," ,events)  + "]"));
				EventsHttpAction eventsHttpAction = new EventsHttpAction("setRead", param);
				HttpActionResponse httpActionResponse = HttpRequestTask.execute(getContext(), eventsHttpAction);
				if (httpActionResponse.getStatus() == HttpActionResponse.Status.OK) {
					for(EventData eventData: eventsToMarkAsRead) {
						// The state is set only on these in-memory objects after an OK response;
						// nothing here writes it to the database.
						eventData.setState(2);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns 0 when both threads have the same archived flag and 1 otherwise. It serves only as a
	 * change test in processThreads and not as a sort order.
	 */
	static class ThreadToUpdateComparator implements Comparator<ThreadData> {

		/**
		 * The private constructor limits creation to this adapter.
		 */
		private ThreadToUpdateComparator() {}

		@Override
		public int compare(ThreadData lhs, ThreadData rhs) {
			if (lhs.isArchived() == rhs.isArchived()) {
				return 0;
			}
			return 1;
		}
	}
}
