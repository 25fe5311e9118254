/*
 * Checks APIConfig's URL, header and form builders, and Configuration.downloadApk against the
 * portal server. The URL tests compare suffixes or fragments, so the host part does not matter.
 * They fix the order of parameters, require that keyword, category and token are appended only
 * when set, and require form-encoding of keywords.
 */
package vn.tordarix.vgame.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import vn.tordarix.vgame.Portal;

@RunWith(RobolectricTestRunner.class)
public class APIConfigTest {

    @Test
    public void listUrlAddsKeywordCategoryAndTokenOnlyWhenSet() {
        // With category 0 and an empty keyword and token, the URL ends right after type.
        String bare = APIConfig.getListContentUrl(0, 2, 2, "", 1, "");
        assertTrue(bare.endsWith("api?r=content/contents&platform=1&per-page=10&page=2&filter=1&type=2"));

        String full = APIConfig.getListContentUrl(7, 1, 2, "kw", 1, "tok");
        assertTrue(full.endsWith("&type=2&keyword=kw&category=7&access-token=tok"));

        // A null token leaves out access-token, just as an empty one does.
        assertFalse(APIConfig.getContentInfoUrl(3, null).contains("access-token"));
        assertTrue(APIConfig.getContentInfoUrl(3, "tok").endsWith("&expand=categories&access-token=tok"));
    }

    @Test
    public void searchKeywordIsTrimmedAndUrlEncoded() {
        // Spaces at the ends are trimmed, inner spaces become "+", and "&" becomes %26, so "  war
        // & peace " yields war+%26+peace.
        String url = APIConfig.getSearchContentUrl("  war & peace ", 1, "");
        assertTrue(url, url.contains("&keyword=war+%26+peace&page=1&per-page=10"));
        assertFalse(url.contains("access-token"));
    }

    @Test
    public void listFavouriteAndFriendKeywordsAreUrlEncoded() {
        assertTrue(APIConfig.getListContentUrl(0, 1, 2, "war & peace", 1, "").endsWith("&keyword=war+%26+peace"));
        // The accented letter is UTF-8 encoded as two percent-escaped bytes.
        assertTrue(APIConfig.getFavoriteListUrl("Bình", 1, "").endsWith("&keyword=B%C3%ACnh"));
        // The friend search trims and encodes the username in the same way.
        assertTrue(APIConfig.getFindFriend(" a&b ", 1, 10).contains("&username=a%26b&page=1"));
    }

    @Test
    public void downloadedApkStaysInTheAppsOwnFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The download URL comes from the API host with "/v2/" replaced by the file path. The file
        // must land under the app's external downloads folder and be exactly the server's file
        // size.
        String path = Configuration.downloadApk(app, Portal.restart().apiHost().replace("/v2/", "/download/1.apk"));
        assertTrue(path, path.startsWith(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath()));
        assertEquals(Portal.server().contents.get(1).file_size, new File(path).length());
    }

    @Test
    public void bearerHeaderOnlyWithToken() {
        // Empty and null tokens both give no headers at all.
        assertTrue(APIConfig.getCommonHeader("").isEmpty());
        assertTrue(APIConfig.getCommonHeader(null).isEmpty());
        ArrayList<NameValuePair> headers = APIConfig.getCommonHeader("abc");
        assertEquals("Authorization", headers.get(0).getName());
        assertEquals("Bearer abc", headers.get(0).getValue());
    }

    @Test
    public void changePasswordFormSendsMd5ButPayloadPlainText() throws Exception {
        // The form lists the old password first and sends both values as fixed digests, while the
        // JSON payload below carries the plain text.
        ArrayList<NameValuePair> form = APIConfig.getChangePasswordPostParam("new", "old");
        assertEquals("old_password", form.get(0).getName());
        assertEquals("149603e6c03516362a8da23f624db945", form.get(0).getValue());
        assertEquals("22af645d1859cb5ca6da0c484f1f37ea", form.get(1).getValue());

        JSONObject json = new JSONObject(APIConfig.getChangePasswordPayload("new", "old"));
        assertEquals("old", json.getString("old_password"));
        assertEquals("new", json.getString("new_password"));
    }
}
