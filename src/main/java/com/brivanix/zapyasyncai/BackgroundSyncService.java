/*
 * A foreground service that uploads a stored batch of selected files to a paired desktop computer
 * on a worker thread. onStartCommand starts that worker or records a pause or cancel. runBatch
 * reads the batch manifest from BackgroundBatchStore and finds the computer's address through
 * resolveHost. It then walks the items from nextIndex, preparing the following item while the
 * current one uploads, and writes each item's outcome and the new index back to the manifest.
 * upload registers each file with a JSON POST and, unless the desktop already has it, streams the
 * bytes with a PUT. The volatile flags and activeConnection are shared between the main thread and
 * the worker so that a stop request can end the worker between items or abort an upload in flight.
 */
package com.brivanix.zapyasyncai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundSyncService extends Service {
	private static final String TAG = "BackgroundSync";
	static final String HOST_PREFS = "background_sync_hosts";
	static final String ACTION_START = "com.brivanix.zapyasyncai.BACKGROUND_START";
	static final String ACTION_PAUSE = "com.brivanix.zapyasyncai.BACKGROUND_PAUSE";
	static final String ACTION_CANCEL = "com.brivanix.zapyasyncai.BACKGROUND_CANCEL";
	private static final String CHANNEL = "background_sync_transfer";
	private static final int NOTIFICATION_ID = 7826;
	/**
	 * True while a worker thread is alive; onStartCommand starts a new worker only when this is
	 * false.
	 */
	private volatile boolean running;
	/**
	 * Set by pause or cancel on the main thread and polled by the worker between items and before
	 * retries.
	 */
	private volatile boolean stopRequested;
	/**
	 * Set when a start arrives while a stopping worker is still winding down, so that worker's
	 * finally block launches a fresh worker instead of stopping the service.
	 */
	private volatile boolean restartRequested;
	/**
	 * The PUT currently streaming, published so onStartCommand can disconnect it and make the
	 * worker's write or read fail at once.
	 */
	private volatile HttpURLConnection activeConnection;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as delivered when the system restarts a sticky service, is treated as a
		// start.
		String action = intent == null ? ACTION_START : intent.getAction();
		if (ACTION_PAUSE.equals(action) || ACTION_CANCEL.equals(action)) {
			stopRequested = true;
			try {
				BackgroundBatchStore store = new BackgroundBatchStore(this);
				// The same lock is taken by writeKeepingStop, so this state change and the
				// worker's progress write cannot interleave.
				synchronized (BackgroundBatchStore.lockFor(store.manifestFile())) {
					JSONObject batch = store.read();
					if (batch != null) {
						batch.put("state", ACTION_CANCEL.equals(action) ? "cancelled" : "paused");
						store.write(batch);
					}
				}
			} catch (Exception error) {
				Log.e(TAG, "Cannot record stop request", error);
			}
			// Copied to a local because the worker clears the field in its own finally block.
			HttpURLConnection connection = activeConnection;
			if (connection != null) connection.disconnect();
			// With no worker running, nothing else would call stopSelf, so the service stops here.
			if (!running) stopSelf();
			return START_NOT_STICKY;
		}
		// Runs on every start command, including when a worker already exists, so the service
		// calls startForeground promptly each time it is started.
		showNotification("Preparing background sync", 0, 0);
		if (!running) {
			stopRequested = false;
			running = true;
			new Thread(this::runBatch, "zapya-background-batch").start();
		} else if (stopRequested) {
			restartRequested = true;
		}
		return START_STICKY;
	}

	/**
	 * Creating a channel that already exists does not add another, so rebuilding the notification
	 * on each progress update is harmless.
	 */
	private Notification notification(String text, int progress, int total) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					"Background sync", NotificationManager.IMPORTANCE_LOW));
		}
		// FLAG_IMMUTABLE is added only from API 23, the level where the constant exists.
		int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent content = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), intentFlags);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle("Zapya Sync AI")
				.setContentText(text)
				.setContentIntent(content)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		// A total of zero leaves out the progress bar, as with the initial "Preparing" call that
		// passes 0 and 0.
		if (total > 0) builder.setProgress(total, progress, false);
		return builder.build();
	}

	private void showNotification(String text, int progress, int total) {
		Notification notification = notification(text, progress, total);
		// From API 29 the foreground start also declares the data-sync service type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Runs on the worker thread. Every exit, whether a return or an exception, passes through the
	 * finally block, which deletes staged files and either relaunches the worker or stops the
	 * service.
	 */
	private void runBatch() {
		BackgroundBatchStore store = new BackgroundBatchStore(this);
		Prepared current = null;
		Prepared next = null;
		try {
			JSONObject batch = store.read();
			// A missing manifest, or one already cancelled or complete, ends the run without
			// touching state; other states such as paused or partial resume from nextIndex.
			if (batch == null) return;
			if ("cancelled".equals(batch.optString("state"))) return;
			if ("complete".equals(batch.optString("state"))) return;
			String computerId = batch.getString("computerId");
			String token = new BackgroundTokenStore(this).get(computerId);
			// Missing credential or host is thrown so the outer catch records the batch as paused
			// with lastError.
			if (token == null) throw new IllegalStateException("Background credential is missing");
			JSONArray items = batch.getJSONArray("items");
			// Items before nextIndex were already handled on an earlier run and are skipped.
			int index = batch.optInt("nextIndex", 0);
			String host = resolveHost(computerId);
			if (host == null) throw new IllegalStateException("Paired computer is unavailable");
			current = index < items.length()
					? prepareSafely(items.getJSONObject(index),
							batch.optString("heicSyncMode", "off"))
					: null;
			// The following item is prepared ahead while the current one uploads.
			next = index + 1 < items.length()
					? prepareSafely(items.getJSONObject(index + 1),
							batch.optString("heicSyncMode", "off")) : null;
			// A pause or cancel recorded while the first items were prepared stays recorded.
			if (stopRequested) return;
			// Marking the batch ready also clears any error left by an earlier failed run.
			batch.put("state", "ready");
			batch.remove("lastError");
			store.write(batch);
			showNotification("Ready to continue in background", index, items.length());
			while (index < items.length()) {
				if (stopRequested) return;
				// The manifest is read again for each item, because a pause or cancel is recorded
				// there by onStartCommand and not in this thread's copy.
				JSONObject latest = store.read();
				if (latest == null || "paused".equals(latest.optString("state"))
						|| "cancelled".equals(latest.optString("state"))) return;
				JSONObject item = items.getJSONObject(index);
				// Prepares on demand when nothing was prepared ahead for this index.
				if (current == null) {
					current = prepareSafely(item, batch.optString("heicSyncMode", "off"));
				}
				// A preparation failure marks only this item failed and moves on without retrying;
				// hadFailures later turns the final state into partial.
				if (current.error != null) {
					item.put("state", "failed");
					item.put("error", current.error);
					batch.put("hadFailures", true);
					current.close();
					index++;
					// The ready-made next item becomes current, and the index is saved before the
					// following item is prepared, so a slow HEIC conversion cannot lose recorded
					// progress.
					current = next;
					next = null;
					batch.put("nextIndex", index);
					writeKeepingStop(store, batch);
					next = index + 1 < items.length()
							? prepareSafely(items.getJSONObject(index + 1),
									batch.optString("heicSyncMode", "off"))
							: null;
					continue;
				}
				showNotification("Syncing " + (index + 1) + " of " + items.length(), index, items.length());
				try {
					// Returns true when the desktop reports it already had the file.
					boolean duplicate = upload(host, token, batch.getString("batchId"), item,
							current, index, items);
					item.put("state", "confirmed");
					if (duplicate) item.put("alreadyPresent", true);
					current.close();
					index++;
					current = next;
					next = null;
					batch.put("nextIndex", index);
					writeKeepingStop(store, batch);
					next = index + 1 < items.length()
							? prepareSafely(items.getJSONObject(index + 1),
									batch.optString("heicSyncMode", "off")) : null;
				} catch (Exception error) {
					// Retries reuse the same prepared item and index. For example, on the first
					// failure retryCount becomes 1, the batch shows waiting_for_computer, the host
					// is rediscovered, and after 3 seconds the same item is tried again; the third
					// failure pauses the batch.
					Log.w(TAG, "File failed, keeping batch recoverable: " + item.optString("filename"), error);
					// When the failure came from onStartCommand disconnecting the upload, the
					// stored state is paused or cancelled, and the worker leaves without counting
					// a retry.
					JSONObject controls = store.read();
					if (controls != null && ("paused".equals(controls.optString("state"))
							|| "cancelled".equals(controls.optString("state")))) return;
					int retries = item.optInt("retryCount", 0) + 1;
					item.put("retryCount", retries);
					if (retries >= 3) {
						batch.put("state", "paused");
						batch.put("lastError", error.getMessage());
						store.write(batch);
						return;
					}
					batch.put("state", "waiting_for_computer");
					batch.put("lastError", error.getMessage());
					store.write(batch);
					// Rediscovery can block for up to 8 seconds of network service discovery.
					host = resolveHost(computerId);
					if (host == null || stopRequested) return;
					batch.put("state", "ready");
					batch.remove("lastError");
					store.write(batch);
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			// The batch ends as partial if any item was marked failed, otherwise complete.
			batch.put("state", batch.optBoolean("hadFailures") ? "partial" : "complete");
			store.write(batch);
			showNotification(batch.optBoolean("hadFailures")
					? "Sync needs attention" : "Sync complete", items.length(), items.length());
		} catch (Exception error) {
			Log.e(TAG, "Background batch stopped", error);
			try {
				JSONObject batch = store.read();
				// Unexpected errors leave the batch paused, with nextIndex intact so a later start
				// resumes there, but never overwrite a cancel.
				if (batch != null && !"cancelled".equals(batch.optString("state"))) {
					batch.put("state", "paused");
					batch.put("lastError", error.getMessage());
					store.write(batch);
				}
			} catch (Exception recordError) {
				Log.e(TAG, "Cannot record background failure", recordError);
			}
		} finally {
			// Closing deletes any staged JPEG that was prepared but not uploaded.
			if (current != null) current.close();
			if (next != null) next.close();
			running = false;
			// A start that arrived during shutdown is honoured here by clearing both flags and
			// launching a new worker.
			if (restartRequested) {
				restartRequested = false;
				stopRequested = false;
				running = true;
				new Thread(this::runBatch, "zapya-background-batch").start();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					stopForeground(STOP_FOREGROUND_REMOVE);
				} else {
					stopForeground(true);
				}
				stopSelf();
			}
		}
	}

	/**
	 * Records the item that finished. A pause or cancel recorded while it was on its way keeps its
	 * state over the worker's copy, which still says ready.
	 */
	private void writeKeepingStop(BackgroundBatchStore store, JSONObject batch) throws Exception {
		synchronized (BackgroundBatchStore.lockFor(store.manifestFile())) {
			// The stored state is consulted only after a stop request; otherwise the worker's
			// copy, saying ready, is written as is.
			JSONObject stored = stopRequested ? store.read() : null;
			if (stored != null) batch.put("state", stored.optString("state"));
			store.write(batch);
		}
	}

	/**
	 * One item ready to send: the source uri or a staged converted file, with the name, type and
	 * size to register. When error is set, there is no uri and no staged file, and the size is
	 * zero.
	 */
	private static final class Prepared {
		final Uri uri;
		final File staged;
		final String filename;
		final String mime;
		final long size;
		final String error;

		Prepared(Uri uri, File staged, String filename, String mime, long size) {
			this(uri, staged, filename, mime, size, null);
		}

		Prepared(Uri uri, File staged, String filename, String mime, long size, String error) {
			this.uri = uri;
			this.staged = staged;
			this.filename = filename;
			this.mime = mime;
			this.size = size;
			this.error = error;
		}

		/**
		 * Deletes the staged temporary file, if any; a failed delete is only logged.
		 */
		void close() {
			if (staged != null && !staged.delete()) {
				Log.w(TAG, "Cannot remove staged file: " + staged);
			}
		}
	}

	/**
	 * Rejects items with a missing or zero size. When the HEIC policy applies, it converts into
	 * the cache and replaces the name, type and size with those of the JPEG; otherwise it confirms
	 * the source can be read.
	 */
	private Prepared prepare(JSONObject item, String heicMode) throws Exception {
		Uri uri = Uri.parse(item.getString("uri"));
		String mime = item.optString("mimeType", "application/octet-stream");
		String filename = item.getString("filename");
		long size = item.optLong("sizeBytes", 0L);
		if (size <= 0) throw new IllegalStateException("Selected item has no local bytes");
		File staged = null;
		if (HeicConversionGate.shouldConvert(heicMode, mime, Build.VERSION.SDK_INT)) {
			long available = new StatFs(getCacheDir().getAbsolutePath()).getAvailableBytes();
			if (!BackgroundBatchPolicy.canStageNext(0, available, size)) {
				throw new IllegalStateException("Not enough space to stage HEIC result");
			}
			try {
				staged = MediaStorePlugin.convertHeicToJpeg(this, uri);
				// The size becomes the converted file's length, so the PUT's fixed length matches
				// the bytes actually sent.
				size = staged.length();
				// Strips the last extension, whatever its case, and appends .jpg: "IMG_1.HEIC"
				// becomes "IMG_1.jpg", and "photo" with no dot becomes "photo.jpg".
				filename = filename.replaceFirst("(?i)\\.[^.]+$", "") + ".jpg";
				mime = "image/jpeg";
				available = new StatFs(getCacheDir().getAbsolutePath()).getAvailableBytes();
				// After conversion, free cache space must still be at least SPACE_RESERVE_BYTES.
				if (available < BackgroundBatchPolicy.SPACE_RESERVE_BYTES) {
					throw new IllegalStateException("Not enough space for converted HEIC result");
				}
			} catch (Exception error) {
				// The space-check throw above is also caught here, so the staged file is removed
				// on every failure path.
				if (staged != null) {
					staged.delete();
				}
				throw new IllegalStateException("HEIC conversion required by the selected policy failed", error);
			}
		}
		if (staged == null) {
			// Reading a single byte proves the uri is accessible and non-empty without reading the
			// whole file.
			try (InputStream input = getContentResolver().openInputStream(uri)) {
				if (input == null || input.read() < 0) {
					throw new IllegalStateException("Selected file cannot be read");
				}
			}
		}
		return new Prepared(uri, staged, filename, mime, size);
	}

	/**
	 * Turns any preparation exception into a Prepared carrying the message, so runBatch can mark
	 * the item failed instead of aborting the batch.
	 */
	private Prepared prepareSafely(JSONObject item, String heicMode) {
		try {
			return prepare(item, heicMode);
		} catch (Exception error) {
			Log.w(TAG, "Cannot prepare selected item", error);
			return new Prepared(null, null, item.optString("filename"),
					item.optString("mimeType"), 0L, error.getMessage());
		}
	}

	private boolean upload(
			String host, String token, String batchId, JSONObject item,
			Prepared prepared, int itemIndex, JSONArray items
	) throws Exception {
		BackgroundLiveProgress.begin(batchId, itemIndex);
		JSONObject request = new JSONObject();
		request.put("batchId", batchId);
		// Sums the declared sizes of all items, not converted sizes; for example, items of 3 MB
		// and 5 MB give a batchBytesTotal of 8 MB.
		long totalBytes = 0L;
		for (int index = 0; index < items.length(); index++) {
			totalBytes += items.getJSONObject(index).optLong("sizeBytes", 0L);
		}
		request.put("batchTotal", items.length());
		request.put("batchBytesTotal", totalBytes);
		request.put("itemIndex", itemIndex);
		request.put("clientId", item.getString("clientId"));
		request.put("filename", prepared.filename);
		request.put("sizeBytes", prepared.size);
		request.put("mimeType", prepared.mime);
		String[] carriedFields = {
				"sourcePlatform", "sourceAssetId", "sourceResourceId",
				"sourceUri", "originalFilename", "mediaStoreId",
				"bucketName", "relativePath", "mtimeMs"
		};
		// Source metadata fields are copied only when the item has them.
		for (String field : carriedFields) {
			if (item.has(field)) request.put(field, item.get(field));
		}
		HttpURLConnection register = connection(host + "/api/sync/background/v1/register", "POST", token);
		register.setDoOutput(true);
		register.setRequestProperty("Content-Type", "application/json");
		byte[] requestBody = request.toString().getBytes(StandardCharsets.UTF_8);
		// A fixed length makes the body go out in one piece rather than chunked.
		register.setFixedLengthStreamingMode(requestBody.length);
		try (OutputStream output = register.getOutputStream()) {
			output.write(requestBody);
		}
		if (register.getResponseCode() != 200) throw new IllegalStateException("Registration HTTP " + register.getResponseCode());
		JSONObject registration = readJson(register);
		register.disconnect();
		// The desktop already holds the file, so no bytes are sent, yet the whole size is still
		// credited to live progress.
		if (registration.optBoolean("complete")) {
			BackgroundLiveProgress.add(prepared.size);
			return registration.optBoolean("alreadyExists");
		}

		HttpURLConnection upload = connection(host + "/api/sync/background/v1/upload/"
				+ registration.getString("transferId"), "PUT", token);
		// Published before streaming so a pause or cancel can abort this connection.
		activeConnection = upload;
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "application/octet-stream");
		// In fixed-length mode HttpURLConnection fails the transfer if the stream yields more or
		// fewer bytes than this declared size.
		upload.setFixedLengthStreamingMode(prepared.size);
		try {
			try (InputStream input = prepared.staged != null
					? new FileInputStream(prepared.staged)
					: getContentResolver().openInputStream(prepared.uri);
				 OutputStream output = upload.getOutputStream()) {
				if (input == null) throw new IllegalStateException("Selected file cannot be read");
				byte[] buffer = new byte[256 * 1024];
				int count;
				while ((count = input.read(buffer)) >= 0) {
					if (count > 0) {
						output.write(buffer, 0, count);
						BackgroundLiveProgress.add(count);
					}
					// Checked after each chunk of up to 256 KiB, so an interrupt stops the upload
					// within one buffer.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException("Transfer interrupted");
					}
				}
			}
			if (upload.getResponseCode() != 200) {
				throw new IllegalStateException("Upload HTTP " + upload.getResponseCode());
			}
			JSONObject completion = readJson(upload);
			if (!completion.optBoolean("complete")) {
				throw new IllegalStateException("Desktop did not confirm file");
			}
			return completion.optBoolean("alreadyExists");
		} finally {
			// Cleared before disconnecting so onStartCommand never disconnects a finished
			// connection.
			activeConnection = null;
			upload.disconnect();
		}
	}

	/**
	 * Every request to the desktop carries the pairing token, with an 8-second connect timeout and
	 * a 60-second read timeout.
	 */
	private HttpURLConnection connection(String address, String method, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("X-Zapya-Token", token);
		return connection;
	}

	private JSONObject readJson(HttpURLConnection connection) throws Exception {
		try (InputStream input = connection.getInputStream()) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) >= 0) {
				// The response is capped at 64 KiB before each write; for example, 63,000 bytes
				// already read plus a 4,096-byte chunk throws.
				if (output.size() + count > 65536) throw new IllegalStateException("Desktop response too large");
				output.write(buffer, 0, count);
			}
			if (output.size() == 0) throw new IllegalStateException("Empty desktop response");
			return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Tries the cached address first, verified against /api/status, and otherwise runs service
	 * discovery for up to 8 seconds. The latch is released early when discovery fails to start or
	 * a matching computer is verified.
	 */
	private String resolveHost(String computerId) {
		SharedPreferences preferences = getSharedPreferences(HOST_PREFS, MODE_PRIVATE);
		String cached = preferences.getString(computerId, null);
		if (cached != null && isExpectedComputer(cached, computerId)) return cached;
		NsdManager manager = (NsdManager) getSystemService(NSD_SERVICE);
		if (manager == null) return null;
		CountDownLatch latch = new CountDownLatch(1);
		// A one-element array lets the callbacks hand back the found address.
		String[] found = new String[1];
		NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
			@Override public void onStartDiscoveryFailed(String serviceType, int errorCode) { latch.countDown(); }
			@Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
			@Override public void onDiscoveryStarted(String serviceType) {}
			@Override public void onDiscoveryStopped(String serviceType) {}
			@Override public void onServiceLost(NsdServiceInfo serviceInfo) {}
			@Override public void onServiceFound(NsdServiceInfo serviceInfo) {
				manager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
					@Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {}
					@Override public void onServiceResolved(NsdServiceInfo resolved) {
						byte[] advertisedId = resolved.getAttributes().get("computerId");
						// Only a service advertising the same computerId attribute, and confirmed
						// by its status endpoint, is accepted.
						if (advertisedId == null || !computerId.equals(new String(advertisedId, StandardCharsets.UTF_8))) return;
						String host = "http://" + resolved.getHost().getHostAddress() + ":" + resolved.getPort();
						if (isExpectedComputer(host, computerId)) {
							found[0] = host;
							latch.countDown();
						}
					}
				});
			}
		};
		try {
			manager.discoverServices("_zapyasyncai._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
			latch.await(8, TimeUnit.SECONDS);
			manager.stopServiceDiscovery(listener);
		} catch (Exception error) {
			Log.w(TAG, "Native rediscovery failed", error);
		}
		// A newly found address is cached so the next lookup can skip discovery.
		if (found[0] != null) preferences.edit().putString(computerId, found[0]).apply();
		return found[0];
	}

	/**
	 * Any failure, a non-200 response, or a different computerId counts as a mismatch; the
	 * 2.5-second timeouts keep each check short.
	 */
	private boolean isExpectedComputer(String host, String computerId) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(host + "/api/status").openConnection();
			connection.setConnectTimeout(2500);
			connection.setReadTimeout(2500);
			boolean matches = connection.getResponseCode() == 200
				&& computerId.equals(readJson(connection).optString("computerId"));
			connection.disconnect();
			return matches;
		} catch (Exception unavailable) {
			return false;
		}
	}
}
