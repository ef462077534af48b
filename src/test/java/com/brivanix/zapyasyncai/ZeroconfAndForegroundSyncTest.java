/*
 * Robolectric tests drive the app through AppDriver: each test launches its own instance, invokes
 * named methods with call, feeds scripted input with run, and then checks the recorded hostFound
 * events, the NsdManager shadow or the window flags. Two tests cover finding desktops, one from
 * scripted NSD services and one from UDP-style beacons. The third covers keeping the screen on. No
 * state carries over between tests, because each starts from a fresh launch.
 */
package com.brivanix.zapyasyncai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.view.WindowManager;

import com.brivanix.zapyasyncai.start.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZeroconfAndForegroundSyncTest {
    /**
     * The service type under which the NsdManager shadow is asked for its discovery listeners
     * below.
     */
    private static final String TYPE = "_zapyasyncai._tcp.";

    @Test
    public void findsDesktopsOverMdnsWithTxtOverridesAndRetriesABusyResolve() throws Exception {
        AppDriver app = AppDriver.launch(null);
        assertTrue(app.call("Zeroconf", "startDiscover", new JSONObject()).getBoolean("success"));
        // zapya-a is marked busy, with a count of 2 given to the driver, and must still be found;
        // its TXT values should win over what the resolve gives, while zapya-b has no TXT record
        // at all.
        app.run(new JSONObject("{\"nsd\":["
                + "{\"name\":\"zapya-a\",\"host\":\"10.1.1.1\",\"port\":53317,\"busy\":2,"
                + "\"txt\":{\"host\":\"Desk-A\",\"ip\":\"10.9.9.9\",\"computerId\":\"c1\"}},"
                + "{\"name\":\"zapya-b\",\"host\":\"10.1.1.2\",\"port\":53318}]}"));
        List<JSONObject> found = app.events("hostFound");
        assertEquals(2, found.size());
        JSONObject a = found.get(0);
        assertEquals("zapya-a", a.getString("name"));
        assertEquals("10.9.9.9", a.getString("host"));
        assertEquals("Desk-A", a.getString("hostname"));
        assertEquals("c1", a.getString("computerId"));
        assertEquals("mdns", a.getString("source"));
        JSONObject b = found.get(1);
        assertEquals("10.1.1.2", b.getString("host"));
        // With no TXT record, the hostname falls back to the service name, and host and port come
        // straight from the resolve.
        assertEquals("zapya-b", b.getString("hostname"));
        assertEquals(53318, b.getInt("port"));
        assertFalse(b.has("computerId"));
    }

    @Test
    public void beaconsGiveHostsOnlyForTheirServiceAndStopFreesThePort() throws Exception {
        AppDriver app = AppDriver.launch(null);
        app.call("Zeroconf", "startDiscover", new JSONObject());
        // A second start must not add a second listener; the count of 1 below checks this.
        app.call("Zeroconf", "startDiscover", new JSONObject());
        NsdManager nsd = (NsdManager) app.activity.getSystemService(Context.NSD_SERVICE);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners(TYPE).size());
        String[] ignored = {
            "{\"service\":\"other\",\"version\":1,\"port\":53317,\"name\":\"X\"}",
            "{\"service\":\"zapyasyncai\",\"version\":2,\"port\":53317,\"name\":\"X\"}",
            "{\"service\":\"zapyasyncai\",\"version\":1,\"port\":0,\"name\":\"X\"}",
        };
        // Each of these breaks one rule of a valid beacon (the service name, version 1 or a
        // nonzero port), and none of them may produce a host.
        for (String beacon : ignored) app.run(new JSONObject().put("beacon", new JSONObject(beacon)));
        // A beacon that is not JSON at all must be dropped without a host and without failing the
        // run.
        app.run(new JSONObject().put("beacon", "not json"));
        // The only beacon that matches the service, version 1 and a nonzero port, so exactly one
        // host is expected.
        app.run(new JSONObject().put("beacon", new JSONObject(
                "{\"service\":\"zapyasyncai\",\"version\":1,\"port\":53317,\"name\":\"Desk\",\"computerId\":\"c1\"}"))
                .put("waitMs", 500));
        List<JSONObject> found = app.events("hostFound");
        assertEquals(1, found.size());
        assertEquals("beacon", found.get(0).getString("source"));
        // The beacon JSON has no host field, yet the found host is the loopback address.
        assertEquals("127.0.0.1", found.get(0).getString("host"));
        assertEquals("Desk", found.get(0).getString("name"));
        assertEquals("c1", found.get(0).getString("computerId"));

        app.call("Zeroconf", "stopDiscover", new JSONObject());
        assertTrue(shadowOf(nsd).getDiscoveryListeners(TYPE) == null
                || shadowOf(nsd).getDiscoveryListeners(TYPE).isEmpty());
        // Binding throws if any socket still holds port 7699, so the test fails unless
        // stopDiscover let go of that port.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.bind(new InetSocketAddress(7699));
        }
    }

    @Test
    public void keepsTheScreenOnBetweenAcquireAndRelease() throws Exception {
        AppDriver app = AppDriver.launch(null);
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Releasing before any acquire must still report success.
        assertTrue(app.call("ForegroundSync", "release", new JSONObject()).getBoolean("success"));
        app.call("ForegroundSync", "acquire", new JSONObject());
        // Masking with the flag isolates FLAG_KEEP_SCREEN_ON from any other window flags that are
        // set.
        assertEquals(flag, app.activity.getWindow().getAttributes().flags & flag);
        app.call("ForegroundSync", "release", new JSONObject());
        assertEquals(0, app.activity.getWindow().getAttributes().flags & flag);
    }
}
