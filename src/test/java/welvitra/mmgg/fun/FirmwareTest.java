/*
 * Covers firmware lookup and OTA upgrade through TYManager for one connected lamp. Before each
 * test the user signs in, and a lamp on 1.0.0 is put in range with 1.1.0 published at a
 * MockWebServer URL. The lamp is then bound to the current home and connected. The tests make the
 * server either serve or refuse the firmware file, then check answers, the progress and status
 * events reaching JS, and the device's recorded version.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.TuyaStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import welvitra.mmgg.fun.module.TYManager;

public class FirmwareTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();
    private TYManager tyManager;
    private String devId;

    @Before
    public void connectALamp() throws Exception {
        // The server must start before publishing, because the published download link is built
        // from its URL.
        server.start();
        tyManager = module("TYManager");
        tyManager.login("86", "u1", "secret", new Answers());
        Answers home = new Answers();
        tyManager.getCurHome(home);
        TuyaStandIn.putInRange("uuid-a", "Lamp", "lamp1", "1.0.0");
        TuyaStandIn.publishFirmware("lamp1", "1.1.0", server.url("/fw.bin").toString(), "brighter");
        idle();
        Answers active = new Answers();
        // The home id is the second argument of getCurHome's answer, and the devId is read from
        // the JSON in the second argument of activeBLE's answer.
        tyManager.activeBLE("{\"uuid\":\"uuid-a\"}", (String) home.last()[1], active);
        idle();
        devId = new JSONObject((String) active.last()[1]).getString("devId");
        tyManager.connectDevice(devId);
        idle();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void getUpdateInfoAnswersTheNewestFirmwareForTheDevice() throws Exception {
        Answers answers = new Answers();
        tyManager.getUpdateInfo(devId, answers);
        idle();
        // Answers use string status codes: "1" with a JSON array of upgrade entries on success,
        // and "0" with an error code such as DEVICE_NOT_FOUND otherwise.
        assertEquals("1", answers.last()[0]);
        JSONObject info = new JSONArray((String) answers.last()[1]).getJSONObject(0);
        assertEquals("1.1.0", info.getString("version"));
        assertEquals("1.0.0", info.getString("currentVersion"));
        assertEquals(1, info.getInt("upgradeStatus"));
        assertEquals(0, info.getInt("type"));
        assertEquals("brighter", info.getString("desc"));
        assertEquals(server.url("/fw.bin").toString(), info.getString("url"));

        tyManager.getUpdateInfo("vdev-unknown", answers);
        idle();
        assertEquals("0", answers.last()[0]);
        assertEquals("DEVICE_NOT_FOUND", answers.last()[1]);
    }

    @Test
    public void sendOTAPackDownloadsTheFileAndUpgradesTheDevice() throws Exception {
        // A single 3000-byte body is queued for the download request.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[3000])));
        tyManager.sendOTAPack(devId, "{\"url\": \"" + server.url("/fw.bin") + "\", \"version\": \"1.1.0\"}", new Answers());
        idle();
        // The download URL gets a t query parameter appended, so the path is matched by prefix
        // only.
        assertTrue(server.takeRequest().getPath().startsWith("/fw.bin?t="));
        List<JSONArray> progress = events(mainJs(), "updateProgress");
        // Progress events carry the percentage as a string, and the last one must be "100". The
        // first status event must be "1", and the device record then reports 1.1.0.
        assertEquals("100", progress.get(progress.size() - 1).getString(1));
        assertEquals("1", events(mainJs(), "updateStatus").get(0).getString(1));
        assertEquals("1.1.0", TuyaHomeSdk.getDataInstance().getDeviceBean(devId).verSw);
    }

    @Test
    public void aFailedDownloadStartsNoUpgradeAndTellsTheFailure() throws Exception {
        // A 404 for the file ends the OTA before any upgrade: exactly one status event, "0", and
        // the device stays on 1.0.0.
        server.enqueue(new MockResponse().setResponseCode(404));
        tyManager.sendOTAPack(devId, "{\"url\": \"" + server.url("/fw.bin") + "\", \"version\": \"1.1.0\"}", new Answers());
        idle();
        List<JSONArray> status = events(mainJs(), "updateStatus");
        assertEquals(1, status.size());
        assertEquals("0", status.get(0).getString(1));
        assertEquals("1.0.0", TuyaHomeSdk.getDataInstance().getDeviceBean(devId).verSw);
    }
}
