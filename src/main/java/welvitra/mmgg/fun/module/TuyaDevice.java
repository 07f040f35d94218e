/*
 * Wraps one device id with its ITuyaDevice and a one-shot expiry timer that reports the id to the
 * DeviceListener when it fires. Scheduling again replaces a pending expiry. cancelTask stops the
 * timer thread, and the next timerTask creates a new one.
 */
package welvitra.mmgg.fun.module;

import com.tuya.smart.sdk.api.ITuyaDevice;

import java.util.Timer;
import java.util.TimerTask;

// 设备信息
class TuyaDevice {
    private String devId;
    private DeviceListener deviceListener;
    private Timer timer;
    //延时任务
    private TimerTask task;

    private ITuyaDevice iTuyaDevice;

    TuyaDevice(String devId, DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
        this.devId = devId;
        timer = new Timer();
    }

    public String getDevId() {
        return devId;
    }

    // 设置操作设备
    public void setITuyaDevice(ITuyaDevice iTuyaDevice) {
        this.iTuyaDevice = iTuyaDevice;
    }

    // 获取操作设备
    public ITuyaDevice getITuyaDevice() {
        return iTuyaDevice;
    }

    // 定时任务接口
    public void timerTask(int interval) {
        // 新的延时取代未到时的旧任务
        if (task != null) {
            task.cancel();
        }
        if (timer == null) {
            timer = new Timer();
        }
        // Removes cancelled tasks from the queue so repeated rescheduling does not pile them up.
        timer.purge();
        task = new TimerTask() {
            @Override
            public void run() {
                if (deviceListener != null) {
                    deviceListener.deviceFinish(devId);
                }
            }
        };
        // Fires once, after interval milliseconds, on the Timer's background thread.
        timer.schedule(task, interval);
    }

    // 取消任务
    public void cancelTask() {
        if (task != null) {
            task.cancel();
        }
        // 停掉计时线程，再次定时时重建
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the field is nulled to force timerTask
            // to create a new one.
            timer.cancel();
            timer = null;
        }
    }

}
