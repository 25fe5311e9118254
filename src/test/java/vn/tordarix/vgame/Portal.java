package vn.tordarix.vgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.network.NetworkHelpers;

/**
 * Test helper: a fresh stand-in portal per test class on one port, with the app pointed at it,
 * and a wait that runs the main looper while the app's requests are answered.
 */
public class Portal {
    private static PortalServer server;
    private static int port;

    /**
     * Also drops what one test JVM keeps across tests: the EventBus (activities of earlier tests
     * stay registered), FileProvider's roots (each test has its own files folder) and the answers
     * NetworkHelpers caches.
     */
    public static PortalServer restart() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (Field f : new Field[]{FileProvider.class.getDeclaredField("sCache"), NetworkHelpers.class.getDeclaredField("CACHE")}) {
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        if (server != null) {
            server.stop();
        }
        server = PortalServer.start(port);
        port = server.port();
        System.setProperty("vgame.api.host", server.apiHost());
        return server;
    }

    public static PortalServer server() {
        return server;
    }

    /**
     * Leaves the app signed in as the stand-in's user username, as a login stores it: the
     * session in "myPref" and the token in memory.
     */
    public static String signIn(String username) {
        PortalServer.User user = server.users.get(username);
        String token = "test-token-" + user.id;
        server.tokens.put(token, user.id);
        VGameApplication.sharedPreferences.edit().putString("access_token", token).putString("id", String.valueOf(user.id))
                .putString("username", user.username).putString("display_name", user.full_name)
                .putString("email", user.email).commit();
        VGameApplication.SetAccesToken();
        return token;
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
