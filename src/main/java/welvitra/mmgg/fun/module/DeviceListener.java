package welvitra.mmgg.fun.module;

// 设备的监听方法
interface DeviceListener {
    // 完成设备操作
    void deviceFinish(String deviceId);
}
