package welvitra.mmgg.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import welvitra.mmgg.fun.module.TYManager;

public class TYManagerLoginTest extends AppTestBase {

    /**
     * Logs in with phone code 86 and reads the answer only after idle(), so the work that login
     * queues has already run.
     */
    private Object[] login(TYManager tyManager, String uid, String pwd) {
        Answers answers = new Answers();
        tyManager.login("86", uid, pwd, answers);
        idle();
        return answers.last();
    }

    @Test
    public void loginRegistersTheUidAndFetchesItsHome() throws Exception {
        TYManager tyManager = module("TYManager");
        Object[] answer = login(tyManager, "u1", "secret");
        assertEquals("1", answer[0]);
        assertEquals("u1", new JSONObject((String) answer[1]).getString("uid"));

        Answers home = new Answers();
        tyManager.getCurHome(home);
        assertEquals("1", home.last()[0]);
        assertEquals("1000", home.last()[1]);
        assertEquals("1", login(tyManager, "u1", "secret")[0]); // a known uid signs in again
    }

    @Test
    public void aWrongOrEmptyPasswordAnswersTheError() {
        TYManager tyManager = module("TYManager");
        login(tyManager, "u1", "secret");
        assertArrayEquals(new Object[]{"0", "Wrong password"}, login(tyManager, "u1", "other"));
        assertArrayEquals(new Object[]{"0", "uid and password must not be empty"}, login(tyManager, "u2", ""));
        idleFor(10_000); // tried again a few times, then given up
        // A zero next task time means nothing is left scheduled on the main looper, so the retries
        // have stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void getCurHomeBeforeAnyLoginAnswersTheSessionError() {
        Answers answers = new Answers();
        TYManager tyManager = module("TYManager");
        tyManager.getCurHome(answers);
        idle();
        assertArrayEquals(new Object[]{"0", TuyaHomeSdk.SESSION_LOSS}, answers.last());
    }

    @Test
    public void connectDeviceWithoutTheHomeAnswersTheFailure() throws Exception {
        TYManager tyManager = module("TYManager");
        tyManager.connectDevice("vdev1");
        idle();
        JSONArray event = events(mainJs(), "connectDevice").get(0);
        assertEquals("0", event.getString(1));
        assertEquals("-1", event.getString(3));

        login(tyManager, "u1", "secret");
        // Signs a second account in through the SDK directly, not through TYManager. The second
        // connectDevice event still reports "0", but it now carries the device id.
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("86", "u2", "other", true, new IUidLoginCallback() {
            public void onSuccess(User user, long homeId) {
            }

            public void onError(String code, String error) {
            }
        }); // another account signs in: u1's home detail is refused
        idle();
        tyManager.connectDevice("vdev1");
        idle();
        event = events(mainJs(), "connectDevice").get(1);
        assertEquals("0", event.getString(1));
        assertEquals("vdev1", event.getString(2));
    }
}
