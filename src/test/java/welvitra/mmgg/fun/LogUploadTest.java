/*
 * Checks that TYManager reports Tuya steps to the backend set by setRequestParams. Each report is
 * a POST to tuya/log under the given base URL, with the token in a header and a JSON body holding
 * result, isError, params and status. With no token, nothing is sent.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import welvitra.mmgg.fun.module.TYManager;

public class LogUploadTest extends AppTestBase {
    private final MockWebServer server = new MockWebServer();
    private TYManager tyManager;

    @Before
    public void startServer() throws Exception {
        server.start();
        tyManager = module("TYManager");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void aTuyaStepIsReportedToTheBackendWithTheToken() throws Exception {
        // Two responses are queued, one for each report that the login triggers.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        tyManager.setRequestParams(server.url("/api/").toString(), "token-1");
        tyManager.login("86", "u1", "secret", new Answers());
        idle();
        for (int i = 0; i < 2; i++) { // the login and the home list, in either order
            // A timeout returns null, which makes the next line fail the test.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals("/api/tuya/log", request.getPath());
            assertEquals("token-1", request.getHeader("token"));
            JSONObject report = new JSONObject(request.getBody().readUtf8());
            // Only the login report is checked in detail. The loop returns on it, and if neither
            // request matches, the error below is thrown.
            if (report.getString("result").equals("login tuya success")) {
                assertEquals(false, report.getBoolean("isError"));
                assertEquals("u1", new JSONObject(report.getString("params")).getString("uid"));
                assertEquals(0, report.getInt("status"));
                return;
            }
        }
        throw new AssertionError("no report of the login");
    }

    @Test
    public void nothingIsSentBeforeTheBackendIsSet() throws Exception {
        tyManager.setRequestParams(server.url("/api/").toString(), null); // ignored without a token
        tyManager.login("86", "u1", "secret", new Answers());
        idle();
        // Half a second with no request received shows that no report was sent.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
