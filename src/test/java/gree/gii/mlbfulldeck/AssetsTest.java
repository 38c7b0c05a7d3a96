/*
 * Tests the Assets plugin. Files the test server serves are downloaded into www/assets under the
 * app's external files folder, looked up with getFileURI and getFileURIs alongside the bundled
 * assets, and deleted one at a time or as a batch. downloadAce builds a temporary served folder
 * holding one card file, makes the first download and returns the path the app reports for it.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;

public class AssetsTest extends Host {

    /**
     * Small fixed content, compared byte for byte after each download.
     */
    private static final byte[] ACE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static final String ACE_URL = SERVER + "/files/cards/ace.png";

    /** The game server serves cards/ace.png; the app downloads it and answers its path. */
    private String downloadAce() throws Exception {
        Path files = Files.createTempDirectory("served");
        Files.createDirectories(files.resolve("cards"));
        Files.write(files.resolve("cards/ace.png"), ACE);
        // The server is given the temporary directory as its files folder, so ACE_URL maps to
        // cards/ace.png inside it.
        server("files_dir=" + files);
        start(true);
        JSONObject answer = call("Assets", "downloadFile", "[\"" + ACE_URL + "\", \"cards/ace.png\"]");
        assertEquals(Status.OK.ordinal(), answer.getInt("status"));
        // A successful download answers OK, with the source URL as its message.
        assertEquals(ACE_URL, answer.getString("message"));
        return call("Assets", "getFileURI", "[\"cards/ace.png\"]").getString("message");
    }

    @Test
    public void downloadsServedFilesIntoTheExternalAssetsFolder() throws Exception {
        String ace = downloadAce();
        // The relative name keeps its folders under www/assets in external storage.
        assertEquals(new File(app.getExternalFilesDir(null), "www/assets/cards/ace.png"), new File(ace));
        assertArrayEquals(ACE, Files.readAllBytes(new File(ace).toPath()));
        // Downloading the same file again still answers with the URL.
        assertEquals(ACE_URL, call("Assets", "downloadFile", "[\"" + ACE_URL + "\", \"cards/ace.png\"]").getString("message"));

        // The same file saved under a name with no folder lands directly in www/assets.
        assertEquals(ACE_URL, call("Assets", "downloadFile", "[\"" + ACE_URL + "\", \"ace.png\"]").getString("message"));
        String top = call("Assets", "getFileURI", "[\"ace.png\"]").getString("message");
        assertEquals(new File(app.getExternalFilesDir(null), "www/assets/ace.png"), new File(top));

        // A file the server does not have gives ERROR, and the message is still the URL.
        JSONObject missing = call("Assets", "downloadFile", "[\"" + SERVER + "/files/cards/joker.png\", \"cards/joker.png\"]");
        assertEquals(Status.ERROR.ordinal(), missing.getInt("status"));
        assertEquals(SERVER + "/files/cards/joker.png", missing.getString("message"));
    }

    @Test
    public void findsBundledAndDownloadedFiles() throws Exception {
        String ace = downloadAce();
        // Bundled files resolve to /android_asset paths, not to files on disk.
        assertEquals("/android_asset/www/assets/assets.json", call("Assets", "getFileURI", "[\"assets.json\"]").getString("message"));
        // A name that is neither bundled nor downloaded gets no answer at all, not an error.
        assertNoAnswer(send("Assets", "getFileURI", "[\"cards/king.png\"]"));

        JSONObject all = call("Assets", "getFileURIs", "[]").getJSONObject("message");
        assertEquals("/android_asset/www/assets/assets.json", all.getString("assets.json"));
        assertEquals(new File(ace), new File(all.getString("cards/ace.png")));
        // Exactly two entries: the bundled assets.json and the downloaded card.
        assertEquals(2, all.length());
    }

    @Test
    public void deletesDownloadedFilesButNotBundledOnes() throws Exception {
        String ace = downloadAce();
        // deleteFile answers true when it has removed the file.
        assertEquals(true, call("Assets", "deleteFile", "[\"" + ace + "\"]").get("message"));
        assertFalse(new File(ace).exists());
        // Deleting a bundled path still answers OK.
        assertEquals(Status.OK.ordinal(), call("Assets", "deleteFile", "[\"/android_asset/www/assets/assets.json\"]").getInt("status"));

        // The card is downloaded again so that the batch delete has a file to remove.
        call("Assets", "downloadFile", "[\"" + ACE_URL + "\", \"cards/ace.png\"]");
        assertTrue(new File(ace).exists());
        assertEquals(Status.OK.ordinal(), call("Assets", "deleteFiles", "[\"" + ace + "\"]").getInt("status"));
        // The existence check comes after settle, because deleteFiles finishes its work after
        // answering.
        settle();
        assertFalse(new File(ace).exists());
    }
}
