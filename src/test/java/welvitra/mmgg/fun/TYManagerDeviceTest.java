/*
 * Exercises TYManager's Bluetooth device flow against TuyaStandIn: scanning for devices in range,
 * binding them to the signed-in user's home, connecting, sending commands, timed disconnects and
 * removal. DeviceManager is the shared record of connected devices, so most tests check its keys
 * as well as the events reaching JS. signIn runs before each test and keeps the home id, and bind
 * and connect build the scan, activeBLE and connectDevice chain on top of it. The last test
 * repeats the connection through the TYManager of an opened plugin's own JS context.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.CatalystInstance;
import com.mmgg.solrinex.PluginParamsBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.TuyaStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

import solrinex.mmgg.basemodule.CareerPenCommon;
import welvitra.mmgg.fun.module.DeviceManager;
import welvitra.mmgg.fun.module.TYManager;
import welvitra.mmgg.fun.utils.ScriptLoadUtil;

public class TYManagerDeviceTest extends AppTestBase {
    private TYManager tyManager;
    private String homeId;

    @Before
    public void signIn() {
        tyManager = module("TYManager");
        tyManager.login("86", "u1", "secret", new Answers());
        Answers home = new Answers();
        tyManager.getCurHome(home);
        idle();
        // The home id is the second argument of getCurHome's answer.
        homeId = (String) home.last()[1];
    }

    // Scans for the device put in range and binds it to the home, as JS does; answers its devId.
    private String bind(String uuid) throws Exception {
        TuyaStandIn.putInRange(uuid, "Lamp", "lamp1", "1.0.0");
        // The listener runs just long enough for one idle to report the device, then it is
        // stopped.
        tyManager.startListener();
        idle();
        tyManager.stopListener();
        List<JSONArray> found = events(mainJs(), "discoverDevice");
        // The newest discoverDevice event carries the scanned device as JSON, and activeBLE takes
        // that same text.
        String scanned = found.get(found.size() - 1).getString(1);
        assertEquals(uuid, new JSONObject(scanned).getString("uuid"));
        Answers answers = new Answers();
        tyManager.activeBLE(scanned, homeId, answers);
        idle();
        // A successful bind answers "1" together with JSON holding the new devId.
        assertEquals("1", answers.last()[0]);
        return new JSONObject((String) answers.last()[1]).getString("devId");
    }

    private String connect(String uuid) throws Exception {
        String devId = bind(uuid);
        tyManager.connectDevice(devId);
        idle();
        return devId;
    }

    @Test
    public void getBLEStateAnswersWhetherThePhoneHasBluetooth() {
        Answers answers = new Answers();
        // The answer is "1" with a Bluetooth adapter and "-1" when the shadow reports none;
        // support is switched back on afterwards for the following tests.
        tyManager.getBLEState(answers);
        assertEquals("1", answers.last()[0]);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        tyManager.getBLEState(answers);
        assertEquals("-1", answers.last()[0]);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void theListenerReportsDevicesInRangeUntilItStops() throws Exception {
        TuyaStandIn.putInRange("uuid-a", "Lamp", "lamp1", "1.0.0");
        tyManager.startListener();
        idle();
        // uuid-b arrives while the listener runs and is reported. uuid-c comes after stopListener
        // and is not, which gives two events.
        TuyaStandIn.putInRange("uuid-b", "Lamp", "lamp1", "1.0.0");
        idle();
        tyManager.stopListener();
        TuyaStandIn.putInRange("uuid-c", "Lamp", "lamp1", "1.0.0");
        idle();
        List<JSONArray> found = events(mainJs(), "discoverDevice");
        assertEquals(2, found.size());
        assertEquals("uuid-a", new JSONObject(found.get(0).getString(1)).getString("uuid"));
        assertEquals("uuid-b", new JSONObject(found.get(1).getString(1)).getString("uuid"));
    }

    @Test
    public void activeBLEBindsAScannedDeviceAndFailsAfterRetriesOutOfRange() throws Exception {
        String devId = bind("uuid-a");
        // A bound device's ownerId is the id of the home it was activated in.
        assertEquals(homeId, TuyaHomeSdk.getDataInstance().getDeviceBean(devId).ownerId);

        Answers answers = new Answers();
        // An unknown uuid never binds, and the callback is invoked exactly once, with "0".
        tyManager.activeBLE("{\"uuid\":\"uuid-gone\"}", homeId, answers);
        idle();
        assertEquals(1, answers.calls.size());
        assertEquals("0", answers.last()[0]);
    }

    @Test
    public void aConnectedDeviceIsKeptTakesCommandsAndIsDroppedWhenItGoesOffline() throws Exception {
        String devId = connect("uuid-a");
        // Connecting adds the device to DeviceManager and emits a connectDevice event with "1".
        assertTrue(DeviceManager.getInstance().isContainsKey(devId));
        assertEquals("1", events(mainJs(), "connectDevice").get(0).getString(1));
        tyManager.connectDevice(devId); // kept: answered at once
        // The second event arrives with no looper run in between.
        assertEquals(2, events(mainJs(), "connectDevice").size());

        Answers connected = new Answers();
        tyManager.getConnectedDevices(connected);
        // getConnectedDevices answers a JSON array of devIds as its only argument.
        assertEquals("[\"" + devId + "\"]", connected.last()[0]);

        Answers published = new Answers();
        // A command is answered "1" and echoed as a dpsUpdate event carrying the devId and the
        // same data-point JSON.
        tyManager.publishCommand(devId, "{\"1\":true}", published);
        idle();
        assertEquals("1", published.last()[0]);
        JSONArray update = events(mainJs(), "dpsUpdate").get(0);
        assertEquals(devId, update.getString(1));
        assertEquals("{\"1\":true}", update.getString(2));

        // Going out of range drops the device from DeviceManager and emits connectState "0", after
        // which commands answer "0".
        TuyaStandIn.takeOutOfRange("uuid-a");
        idle();
        assertFalse(DeviceManager.getInstance().isContainsKey(devId));
        List<JSONArray> states = events(mainJs(), "connectState");
        assertEquals("0", states.get(states.size() - 1).getString(1));
        tyManager.publishCommand(devId, "{\"1\":false}", published);
        idle();
        assertEquals("0", published.last()[0]);
    }

    @Test
    public void waitSecondsDropsTheDeviceUnlessCleared() throws Exception {
        String devId = connect("uuid-a");
        // The wait is cleared before its 1 second passes, so the device is still kept after 1.3 s.
        tyManager.blueToothDisconnectWaitSeconds(devId, 1);
        tyManager.clearBlueToothDisconnectWaitSeconds(devId);
        // The waits follow the real clock, hence Thread.sleep rather than idleFor.
        Thread.sleep(1300);
        assertTrue(DeviceManager.getInstance().isContainsKey(devId));
        tyManager.blueToothDisconnectWaitSeconds(devId, 1);
        tyManager.blueToothDisconnectWaitSeconds(devId, 2); // the later wait replaces the earlier one
        Thread.sleep(1300);
        assertTrue(DeviceManager.getInstance().isContainsKey(devId));
        // At about 2.3 s (1.3 + 1.0) the 2-second wait has passed. After idle, the device is gone
        // from DeviceManager and its bean is marked offline.
        Thread.sleep(1000);
        idle();
        assertFalse(DeviceManager.getInstance().isContainsKey(devId));
        assertFalse(TuyaHomeSdk.getDataInstance().getDeviceBean(devId).isOnline);
    }

    @Test
    public void disConnectDropsTheDeviceAndStopsTheScan() throws Exception {
        String devId = connect("uuid-a");
        tyManager.startListener();
        idle();
        // disConnect also ends the scan started above, so uuid-b, put in range afterwards, is
        // never reported.
        tyManager.disConnect(devId);
        TuyaStandIn.putInRange("uuid-b", "Lamp", "lamp1", "1.0.0");
        idle();
        assertFalse(DeviceManager.getInstance().isContainsKey(devId));
        assertTrue(events(mainJs(), "discoverDevice").toString().indexOf("uuid-b") < 0);
    }

    @Test
    public void removeDeviceUnbindsItAndAnswersOneEvenForAnUnknownDevice() throws Exception {
        String devId = connect("uuid-a");
        Answers answers = new Answers();
        // Removal unbinds the device, so the SDK no longer returns its bean, and it also drops the
        // device from DeviceManager.
        tyManager.removeDevice(devId, answers);
        idle();
        assertEquals("1", answers.last()[0]);
        assertFalse(DeviceManager.getInstance().isContainsKey(devId));
        assertNull(TuyaHomeSdk.getDataInstance().getDeviceBean(devId));
        // An unknown devId is still answered "1", immediately and with no idle.
        tyManager.removeDevice("never-connected", answers);
        assertEquals(2, answers.calls.size());
        assertEquals("1", answers.last()[0]);
    }

    @Test
    public void withAPluginOpenTheDeviceIsConnectedOverBleAndThePluginHearsIt() throws Exception {
        String devId = bind("uuid-a");
        // uuid-far is bound while in range and then taken out, which gives a known device that
        // cannot be reached.
        String farId = bind("uuid-far");
        TuyaStandIn.takeOutOfRange("uuid-far");
        PluginParamsBean open = new PluginParamsBean();
        open.setType(0);
        open.setPluginComponentName("lamp");
        open.setPluginJsBundleName("lamp");
        open.setPluginProtocol("lamp://open");
        CareerPenCommon.getInstance().getCareerPenMeetingCallback().onItemMeetingClick(main.get(), open);
        // The plugin host's context is created directly here, without starting PluginActivity.
        MainApplication.PluginReactNativeHost.getReactInstanceManager().createReactContextInBackground();
        idle();
        CatalystInstance pluginJs = ScriptLoadUtil.getCatalystInstance(MainApplication.PluginReactNativeHost);
        // This TYManager is taken from the plugin context, so its events are read from the plugin
        // JS.
        TYManager pluginTyManager = (TYManager) pluginJs.getNativeModule("TYManager");

        pluginTyManager.connectDevice(devId);
        idle();
        assertEquals("1", events(pluginJs, "connectState").get(0).getString(1));
        assertTrue(DeviceManager.getInstance().isContainsKey(devId));

        pluginTyManager.connectDevice(farId); // out of range: tried again three times, then given up
        idle();
        // Stopping ends any further attempts before the failure is read: a single connectDevice
        // event with "0" and the far devId.
        pluginTyManager.stopConnectDevice();
        JSONArray failed = events(pluginJs, "connectDevice").get(0);
        assertEquals("0", failed.getString(1));
        assertEquals(farId, failed.getString(2));
    }
}
