/*
 * Turns raw data-point frames from mesh sub-devices into a JSON map keyed by dp id. Only EB
 * control frames are parsed, and only for nodes that the mesh repository knows. The parsed values
 * are merged into the cached sub-device's dps, passed to DpReporter and returned. The other plugin
 * hooks return empty strings, empty arrays or lists, or null.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.tuya.crypto.Opcode;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubDevDpParser extends DevicePluginBase  {

    @Override
    public String getDpsJson(String meshId) {
        return "";
    }

    @Override
    public String buildDps(String meshId, DpCommandType type, DeviceBean bean) {
        return "";
    }

    @Override
    public String[] getSupportedKeys() {
        return new String[0];
    }

    @Override
    public String onDataReceived(String meshId, byte cmdGroupCode, byte[] data,String tag) {
        if(cmdGroupCode== Opcode.BLE_GATT_OP_CTRL_EB.getValue()){
            return parseSubDevDps(meshId, data,tag);
        }
        return "";
    }

    /**
     * Each record is read as an id byte, a type byte and a length byte, followed by the value.
     */
    private String parseSubDevDps(String meshId, byte[] bytes,String tag) {
        MeshDeviceRepo repo = new MeshDeviceRepo(meshId);
        if(repo.getMeshSubDevBeanByNodeId(tag) == null){
            return "";
        }

        int index = 0;
        int dpsId;
        int dpsType;
        byte dpsLen;
        Map<String,Object> map = new HashMap<>();
        // A new record starts only while the offset is below 10, so any later bytes are ignored.
        while (bytes != null && index < 10 && index < bytes.length){
            dpsId = bytes[index++] & 0xff;
            // An id of 0 ends the record list.
            if(dpsId<=0)break;
            if(index + 2 > bytes.length)break;
            dpsType = bytes[index++] & 0xff;
            dpsLen = bytes[index++];
            // Example: bytes 01 01 01 01 00 give id 1, type 1 and value 01, which becomes true.
            // The padding byte is then skipped, leaving index at 5.
            if(dpsType==1){
                if(index + 1 > bytes.length)break;
                boolean d = (bytes[index++] & 0xff)==1;
                map.put(String.valueOf(dpsId), d);
                // a boolean value occupies two bytes
                index++;
            }else if(dpsType==2){
                if(index + 2 > bytes.length)break;
                // Two-byte big-endian value. For example, 02 02 02 01 2C gives id 2 with the value
                // 0x012C, which is 300.
                int d = ((bytes[index++] & 0xff)<<8) +(bytes[index++] & 0xff);
                map.put(String.valueOf(dpsId), d);
            }else{
                // other types are skipped by their length
                index += dpsLen & 0xff;
            }
        }

        // Merging into the cache lets later reads see the new values; a sub-device that is not
        // cached is only reported.
        DeviceRespBean subDev = PluginManager.service(ITuyaDevicePlugin.class).getDevListCacheManager().getSubDev(meshId, tag);
        if(subDev!=null){
            subDev.getDps().putAll(map);
        }
        // If no record parsed, this is "{}", and that empty map is still reported.
        String data = JSONObject.toJSONString(map);
        DpReporter.reportDps(meshId, tag, null,-2, data);
        return data;
    }

    @Override
    public List<DpsParseBean> getDpsParseBeans() {
        return new ArrayList<>();
    }

    @Override
    public DpsParseBean parseDpsBean(String s) {
        return null;
    }

    @Override
    public DpsParseBean queryDpsBean(String s) {
        return null;
    }
}
