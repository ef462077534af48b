/*
 * Finds hosts on the local network in two ways and reports each one to JavaScript as a "hostFound"
 * event. One way is DNS-SD discovery of `SERVICE_TYPE`, where found services are queued and
 * resolved one at a time. The other is a background thread that reads JSON beacons sent over UDP
 * to `BEACON_PORT`. Both events carry name, host, port and hostname, plus computerId when it is
 * known and a `source` of "mdns" or "beacon". `startDiscover` tears down any earlier session
 * first, and `stopDiscover` and plugin destruction stop both ways through `stopDiscovery`.
 */
package com.brivanix.zapyasyncai;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Zeroconf")
public class ZeroconfPlugin extends Plugin {
    private static final String TAG = "ZeroconfPlugin";
    private static final String SERVICE_TYPE = "_zapyasyncai._tcp.";
    /**
     * The port is bound on the wildcard address, so beacons sent to any local interface are
     * received.
     */
    private static final int BEACON_PORT = 7699;

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * The queue and `resolving` are shared between NSD callbacks and `resolveNext`, and are always
     * changed while holding the queue's lock. `resolving` is true while one resolve is in flight.
     */
    private final Queue<NsdServiceInfo> resolveQueue = new LinkedList<>();
    private boolean resolving = false;
    /**
     * The socket is kept in a field so `stopBeaconReceiver` can close it, which is what unblocks
     * the receiver thread.
     */
    private DatagramSocket beaconSocket;
    private Thread beaconThread;

    @PluginMethod
    public void startDiscover(PluginCall call) {
        // This stops the old listener and beacon thread, so repeated starts don't leave a second
        // receiver or a stale queue running.
        stopDiscovery(); // clean up any previous session
        resolveQueue.clear();
        resolving = false;

        nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            call.reject("NSD not available on this device");
            return;
        }

        // A new listener is created for each session, because `stopDiscovery` clears the previous
        // one.
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A start failure is only logged; the JavaScript call is still resolved below, so
                // JavaScript simply sees no mDNS hosts.
                Log.e(TAG, "Discovery start failed: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery stop failed: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started for " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
                // Adding and checking under the lock means only the first service found starts a
                // resolve chain. Later ones wait in the queue, and each finished resolve pulls the
                // next one.
                synchronized (resolveQueue) {
                    resolveQueue.add(serviceInfo);
                    if (!resolving) {
                        resolveNext();
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service lost: " + serviceInfo.getServiceName());
            }
        };

        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        startBeaconReceiver();
        // The call resolves at once; hosts arrive later as "hostFound" events.
        call.resolve();
    }

    @PluginMethod
    public void stopDiscover(PluginCall call) {
        stopDiscovery();
        call.resolve();
    }

    /**
     * Sequential NSD resolve queue: found services are resolved one at a time.
     */
    private void resolveNext() {
        NsdServiceInfo serviceInfo;
        synchronized (resolveQueue) {
            // An empty poll clears `resolving`, which ends the chain, so the next service found
            // starts a new one.
            serviceInfo = resolveQueue.poll();
            if (serviceInfo == null) {
                resolving = false;
                return;
            }
            resolving = true;
        }

        if (nsdManager == null) return;

        // Each service starts with a retry count of 0.
        resolveWithRetry(serviceInfo, 0);
    }

    private void resolveWithRetry(final NsdServiceInfo serviceInfo, final int retryCount) {
        if (nsdManager == null) return;
        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                // ErrorCode 3 (FAILURE_ALREADY_ACTIVE) — retry after a brief delay, up to 3 times.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && retryCount < 3) {
                    Log.w(TAG, "Resolve busy for " + info.getServiceName()
                            + " — retrying in 500ms (attempt " + (retryCount + 1) + ")");
                    // The retry is posted on the main looper after 500 ms. Counts 0, 1 and 2
                    // retry, so a service gets at most four resolve attempts. When the count
                    // reaches 3, it falls through to the failure path.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> resolveWithRetry(serviceInfo, retryCount + 1), 500);
                    return;
                }
                Log.e(TAG, "Resolve failed for " + info.getServiceName() + ": " + errorCode);
                // On a final failure the queue still advances, so one bad service cannot stall the
                // others.
                resolveNext();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                InetAddress address = info.getHost();
                int port = info.getPort();
                // When the host is null, the IP stays "" unless a TXT "ip" value replaces it.
                String ip = address != null ? address.getHostAddress() : "";
                String serviceName = info.getServiceName();
                String txtComputerId = "";

                // Try to get human-readable PC name and real IP from TXT records
                Map<String, byte[]> attrs = info.getAttributes();
                if (attrs != null) {
                    byte[] hostBytes = attrs.get("host");
                    if (hostBytes != null && hostBytes.length > 0) {
                        // The TXT "host" value only changes the reported hostname; "name" below
                        // keeps the raw NSD service name. The bytes are decoded with the platform
                        // default charset.
                        serviceName = new String(hostBytes);
                    }
                    // Use the real IP from TXT "ip" field instead of mDNS's resolved address.
                    byte[] ipBytes = attrs.get("ip");
                    if (ipBytes != null && ipBytes.length > 0) {
                        String txtIp = new String(ipBytes).trim();
                        if (!txtIp.isEmpty()) {
                            Log.d(TAG, "TXT ip=" + txtIp + " (NSD resolved=" + ip + ")");
                            // The TXT IP wins only if it is non-blank after trimming; otherwise
                            // the resolved address is kept.
                            ip = txtIp;
                        }
                    }
                    // Read computerId; defaults to empty string when absent.
                    byte[] cidBytes = attrs.get("computerId");
                    if (cidBytes != null && cidBytes.length > 0) {
                        txtComputerId = new String(cidBytes).trim();
                    }
                }

                Log.d(TAG, "[mDNS] Resolved: " + serviceName + " @ " + ip + ":" + port);

                JSObject resp = new JSObject();
                resp.put("name", info.getServiceName());
                resp.put("host", ip);
                resp.put("port", port);
                resp.put("hostname", serviceName);
                // The computerId key is left out entirely when it is empty, rather than sent as
                // "".
                if (!txtComputerId.isEmpty()) {
                    resp.put("computerId", txtComputerId);
                }
                // Source discriminator for the JS side.
                resp.put("source", "mdns");
                notifyListeners("hostFound", resp);

                // Calling this on success as well keeps the sequential chain moving.
                resolveNext(); // process next in queue
            }
        });
    }

    // ─── UDP beacon receiver ───────────────

    private void startBeaconReceiver() {
        // Any earlier socket and thread are closed first, so the port is free before it is bound
        // again.
        stopBeaconReceiver();
        final DatagramSocket socket;
        try {
            // Creating the socket unbound with `null` lets address reuse be set, which only takes
            // effect before `bind`.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(BEACON_PORT));
            beaconSocket = socket;
        } catch (Exception e) {
            // If binding fails, for example because the port is in use, only the beacon path is
            // off; mDNS discovery goes on.
            Log.w(TAG, "Beacon socket bind failed: " + e.getMessage());
            return;
        }

        beaconThread = new Thread(() -> {
            // One 1024-byte buffer is reused for every packet, and any longer datagram is cut to
            // 1024 bytes.
            byte[] buf = new byte[1024];
            while (!Thread.currentThread().isInterrupted()) {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try {
                    // This call blocks; closing the socket from `stopBeaconReceiver` makes it
                    // throw, and the `isClosed` check then ends the loop.
                    socket.receive(pkt);
                } catch (SocketException e) {
                    // Socket closed by stopBeaconReceiver() — expected during shutdown.
                    if (socket.isClosed() || Thread.currentThread().isInterrupted()) break;
                    Log.w(TAG, "Beacon receive socket error: " + e.getMessage());
                    continue;
                } catch (IOException e) {
                    // Non-socket read error: log and continue; socket stays open.
                    if (socket.isClosed() || Thread.currentThread().isInterrupted()) break;
                    Log.w(TAG, "Beacon receive error: " + e.getMessage());
                    continue;
                }

                try {
                    // Only `getLength()` bytes are decoded, so leftovers from an earlier, longer
                    // packet in the shared buffer are ignored.
                    String jsonStr = new String(pkt.getData(), 0, pkt.getLength(),
                            StandardCharsets.UTF_8);
                    JSONObject json = new JSONObject(jsonStr);
                    // A packet is dropped unless its service is "zapyasyncai", its version is 1 (a
                    // missing version counts as 1) and its port is non-zero. For example,
                    // {"service":"zapyasyncai","port":8080,"name":"PC"} passes as version 1 and is
                    // reported with no computerId.
                    String service = json.optString("service", null);
                    if (!"zapyasyncai".equals(service)) continue;
                    int version = json.optInt("version", 1);
                    if (version != 1) continue; // unknown schema
                    int port = json.optInt("port", 0);
                    String name = json.optString("name", "");
                    String sourceComputerId = json.optString("computerId", "");
                    if (port == 0) continue;

                    // Use packet source address
                    String ip = pkt.getAddress().getHostAddress();
                    // Strip IPv6 mapped prefix (e.g. ::ffff:192.168.x.x)
                    if (ip != null && ip.startsWith("::ffff:")) ip = ip.substring(7);

                    Log.d(TAG, "[Beacon] from " + ip + ":" + port + " name=" + name);

                    JSObject resp = new JSObject();
                    resp.put("name", name);
                    resp.put("host", ip);
                    resp.put("port", port);
                    // A beacon has only one name, so it fills both name and hostname.
                    resp.put("hostname", name);
                    if (!sourceComputerId.isEmpty()) {
                        resp.put("computerId", sourceComputerId);
                    }
                    // Source discriminator for the JS side.
                    resp.put("source", "beacon");
                    // This event is sent from the beacon thread, not the main thread.
                    notifyListeners("hostFound", resp);
                } catch (JSONException e) {
                    // A payload that isn't a JSON object is skipped and the loop keeps listening.
                    Log.d(TAG, "Beacon packet ignored (invalid JSON)");
                }
            }
        }, "ZeroconfBeaconReceiver");
        // As a daemon, the thread does not keep the process alive.
        beaconThread.setDaemon(true);
        beaconThread.start();
        Log.d(TAG, "UDP beacon receiver started on port " + BEACON_PORT);
    }

    private void stopBeaconReceiver() {
        // Closing comes first because a blocked `DatagramSocket.receive` does not return on
        // interrupt alone; the interrupt then covers a thread that is between receives.
        if (beaconSocket != null && !beaconSocket.isClosed()) {
            try {
                beaconSocket.close();
            } catch (Exception e) {
                Log.w(TAG, "Beacon socket close: " + e.getMessage());
            }
            beaconSocket = null;
        }
        if (beaconThread != null) {
            beaconThread.interrupt();
            beaconThread = null;
        }
    }

    private void stopDiscovery() {
        // Any exception from stopping is only logged, so cleanup continues to the queue and beacon
        // steps.
        if (nsdManager != null && discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (Exception e) {
                // Already stopped — fine
                Log.w(TAG, "Stop discovery error (may already be stopped): " + e.getMessage());
            }
            discoveryListener = null;
        }
        // A resolve already in flight still finishes; it then calls `resolveNext`, finds the queue
        // empty and ends the chain.
        synchronized (resolveQueue) {
            resolveQueue.clear();
            resolving = false;
        }
        stopBeaconReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        // Discovery and the beacon socket are released before the plugin itself is torn down.
        stopDiscovery();
        super.handleOnDestroy();
    }
}
