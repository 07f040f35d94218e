package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.igexin.sdk.GTIntentService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import welvitra.mmgg.fun.service.SolrinexIntentService;

public class PushTest extends AppTestBase {

    @Before
    @Override
    public void startApp() {
        resetApp(); // MainActivity starts in the tests themselves
    }

    private void deliver(String payload) {
        Intent message = new Intent(app, SolrinexIntentService.class)
                .putExtra(GTIntentService.KIND, "payload")
                .putExtra(GTIntentService.DATA, payload);
        Robolectric.buildService(SolrinexIntentService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aPassThroughPayloadReachesJsAsAnEvent() throws Exception {
        launchMain();
        deliver("{\"order\":1}");
        deliver("second");
        List<JSONArray> pushed = events(mainJs(), "pushResult");
        assertEquals(2, pushed.size());
        assertEquals("{\"order\":1}", pushed.get(0).getString(1));
        assertEquals("second", pushed.get(1).getString(1));
    }

    @Test
    public void aPayloadBeforeTYManagerExistsIsDropped() throws Exception {
        deliver("early");
        launchMain();
        assertEquals(0, events(mainJs(), "pushResult").size());
    }
}
