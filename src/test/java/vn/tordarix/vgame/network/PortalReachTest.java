package vn.tordarix.vgame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.models.GetContentResult;
import vn.tordarix.vgame.models.GetUserInfoResult;
import vn.tordarix.vgame.models.LoginFormModel;

@RunWith(RobolectricTestRunner.class)
public class PortalReachTest {

    private static PortalServer server;

    @BeforeClass
    public static void startPortal() throws Exception {
        server = Portal.restart();
    }

    private static <T> Callable<Boolean> isSet(final AtomicReference<T> ref) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        };
    }

    @Test
    public void loginThenTokenOpensUserInfoAndCacheServesLastAnswer() throws Exception {
        final AtomicReference<String> body = new AtomicReference<>();
        CUrl.post(RuntimeEnvironment.getApplication(), APIConfig.getLoginUrl(), APIConfig.getLoginPayload("0911111111", "123456"),
                String.class, new CUrl.CUrlCallback<String>() {
                    @Override
                    public void onResponse(String result) {
                        body.set(result);
                    }
                });
        Portal.waitUntil(isSet(body));
        LoginFormModel login = JsonHelper.decode(body.get(), LoginFormModel.class);
        assertTrue(login.success);
        String token = login.data.access_token;

        final AtomicReference<GetUserInfoResult> info = new AtomicReference<>();
        CUrl.get(RuntimeEnvironment.getApplication(), APIConfig.getUserInfoUrl(), APIConfig.getCommonHeader(token),
                GetUserInfoResult.class, new CUrl.CUrlCallback<GetUserInfoResult>() {
                    @Override
                    public void onResponse(GetUserInfoResult result) {
                        info.set(result);
                    }
                });
        Portal.waitUntil(isSet(info));
        assertEquals("0911111111", info.get().data.username);

        final AtomicReference<GetUserInfoResult> anonymous = new AtomicReference<>();
        CUrl.get(RuntimeEnvironment.getApplication(), APIConfig.getUserInfoUrl(), GetUserInfoResult.class,
                new CUrl.CUrlCallback<GetUserInfoResult>() {
                    @Override
                    public void onResponse(GetUserInfoResult result) {
                        anonymous.set(result);
                    }
                });
        Portal.waitUntil(isSet(anonymous));
        assertEquals(401, anonymous.get().statusCode);
    }

    @Test
    public void noAnswerGivesNullWithTheLastGoodAnswerAsCache() throws Exception {
        // A URL no screen asks for, so the app's cache, shared by the tests of one sandbox, has no answer for it yet.
        String url = APIConfig.getListContentUrl(0, 1, 2, "", 1, "") + "&probe=cache";
        GetContentResult[] first = fetch(url);
        assertNotNull(first[0]);
        assertNull(first[1]);
        assertFalse(first[0].data.items.isEmpty());

        server.stop();
        try {
            GetContentResult[] offline = fetch(url);
            assertNull(offline[0]);
            assertEquals(first[0].data.items.get(0).name, offline[1].data.items.get(0).name);
        } finally {
            server = Portal.restart();
        }
    }

    private static GetContentResult[] fetch(String url) throws Exception {
        final AtomicReference<GetContentResult[]> answer = new AtomicReference<>();
        NetworkHelpers.get(RuntimeEnvironment.getApplication(), url, GetContentResult.class,
                new NetworkHelpers.CUrlCallback<GetContentResult>() {
                    @Override
                    public boolean onResponse(GetContentResult result, GetContentResult resultCache) {
                        answer.set(new GetContentResult[]{result, resultCache});
                        return false;
                    }
                });
        Portal.waitUntil(isSet(answer));
        return answer.get();
    }
}
