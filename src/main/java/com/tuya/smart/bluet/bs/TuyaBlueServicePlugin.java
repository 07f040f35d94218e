/*
 * Exposes this plugin as the ITuyaBlueServicePlugin component. The beacon filter manager and the
 * BLE connect service each come from a static accessor on an SDK class.
 */
package com.tuya.smart.bluet.bs;

import android.app.Application;

import com.tuya.sdk.bluetooth.bddppbd;
import com.tuya.sdk.bluetooth.pbbdpdp;
import com.tuya.sdk.bluetooth.qqpqqpd;
import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.bluet.api.IBeaconFilterManager;
import com.tuya.smart.bluet.api.ITuyaBleConnectService;
import com.tuya.smart.bluet.api.ITuyaBlueServicePlugin;
import com.tuya.smart.components.annotation.TuyaComponentsService;

@TuyaComponentsService(ITuyaBlueServicePlugin.class)
public class TuyaBlueServicePlugin extends AbstractComponentService implements ITuyaBlueServicePlugin {
    @Override
    public IBeaconFilterManager getBeaconFilterManager() {
        return bddppbd.bdpdqbp();
    }

    @Override
    public void init(Application application) {
        // When getNewAutoConnect is false, init does nothing at all, and the application argument
        // is never used either way.
        if (TuyaSmartNetWork.getNewAutoConnect()) {
            pbbdpdp.pdqppqb().bdpdqbp();
        }
    }

    @Override
    public void dependencies() {

    }

    @Override
    public ITuyaBleConnectService getBleConnectService() {
        return qqpqqpd.bdpdqbp();
    }


}
