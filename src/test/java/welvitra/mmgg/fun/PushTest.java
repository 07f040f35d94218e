/*
 * Follows a push payload from the push SDK's service to JS. GTPushService receives the message and
 * names SolrinexIntentService, which turns the payload into a pushResult event in the main JS. A
 * payload delivered before MainActivity has started reaches no JS.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.igexin.sdk.GTIntentService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import welvitra.mmgg.fun.service.GTPushService;
import welvitra.mmgg.fun.service.SolrinexIntentService;

public class PushTest extends AppTestBase {
    private Intent pushService; // what the app's start asked Android to start

    @Before
    @Override
    public void startApp() {
        resetApp(); // MainActivity starts in the tests themselves
        // The application's start asks Android to start the push service, and that intent is kept
        // so each delivery targets the same component.
        pushService = shadowOf(app).getNextStartedService();
    }

    // The push server reaches the push service that the app started; Android then starts the one it names.
    private void deliver(String payload) {
        // The KIND and DATA extras mark the message as a payload and carry its text.
        Intent message = new Intent(pushService)
                .putExtra(GTIntentService.KIND, "payload")
                .putExtra(GTIntentService.DATA, payload);
        Robolectric.buildService(GTPushService.class, message).create().startCommand(0, 1);
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(SolrinexIntentService.class.getName(), handedOn.getComponent().getClassName());
        Robolectric.buildService(SolrinexIntentService.class, handedOn).create().startCommand(0, 1);
    }

    @Test
    public void aPassThroughPayloadReachesJsAsAnEvent() throws Exception {
        assertEquals(GTPushService.class.getName(), pushService.getComponent().getClassName());
        launchMain();
        deliver("{\"order\":1}");
        // A payload that is not JSON is still passed through unchanged, as text.
        deliver("second");
        List<JSONArray> pushed = events(mainJs(), "pushResult");
        assertEquals(2, pushed.size());
        assertEquals("{\"order\":1}", pushed.get(0).getString(1));
        assertEquals("second", pushed.get(1).getString(1));
    }

    @Test
    public void aPayloadBeforeTYManagerExistsIsDropped() throws Exception {
        // Delivered while no TYManager exists, the payload is not kept for later: launching
        // afterwards shows no event.
        deliver("early");
        launchMain();
        assertEquals(0, events(mainJs(), "pushResult").size());
    }
}
