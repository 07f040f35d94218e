/*
 * Decodes a device's extended-info response: a one-byte flag, and when that flag is nonzero, an
 * emt byte, a record count and that many tag-length-value records. parseRep walks the records in
 * order and hands each value to transformData, which fills the field matching the tag; version2
 * formats the three-byte versions used by tag 6. Any parse exception is caught and printed, which
 * leaves success not set to true and keeps whatever fields were filled before the failure.
 */
package com.tuya.sdk.ble.core.packet.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.protocol.entity.OtaExtChannel;
import com.tuya.sdk.bluetooth.bpbqbbq;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ExpandDeviceInfoRep extends Reps {

    public int isActivation;
    public int mExpandStatus;
    public int[] mChannelPriority;
    public ExpandInfo mExpandInfo;
    public List<OtaExtChannel> otaChannelList;
    public int packetMaxSize;

    public int include_emt_info;
    public int emt;
    public int n_tld;

    /**
     * Reads only the first byte, as an unsigned 0–255 value; an empty array yields 0.
     */
    private int byteToInt(byte[] value) {
        if (value.length < 1) {
            return 0;
        }
        return value[0] & 0xff;
    }

    private void transformData(int tag, byte[] value) {
        switch (tag) {
            case 1:
                String json = bpbqbbq.qpppdqb(value);
                if (!TextUtils.isEmpty(json)) {
                    mExpandInfo = JSON.parseObject(json, ExpandInfo.class);
                }
                break;
            case 2:
                mExpandStatus = (value[0] & 0xFF);
                break;
            case 3:
                mChannelPriority = new int[value.length];
                for (int i = 0; i < value.length; i++) {
                    mChannelPriority[i] = value[i] & 0xff;
                }
                break;
            case 5:
                isActivation = (value[0] & 0xFF);
                break;
            case 6:
                // Tag 6 holds four-byte entries, an id byte then three version bytes; a trailing
                // remainder under four bytes makes get throw, which parseRep catches. Entries are
                // appended, so the list also keeps those from earlier parses.
                ByteBuffer buffer2 = ByteBuffer.wrap(value);
                while (buffer2.hasRemaining()) {
                    byte vlen[] = new byte[3];
                    int id = (int) (buffer2.get() & 0xff);
                    buffer2.get(vlen);
                    OtaExtChannel otaExtChannel = new OtaExtChannel();
                    otaExtChannel.id = id;
                    otaExtChannel.version = version2(vlen);
                    otaChannelList.add(otaExtChannel);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns unsigned bytes into a dotted string, for example 0x01, 0x02, 0x0A gives "1.2.10";
     * fewer than three bytes gives an empty string.
     */
    private String version2(byte[] vlen) {
        if (vlen.length >= 3) {
            return (vlen[0] & 0xFF) + "." + (vlen[1] & 0xFF) + "." + (vlen[2] & 0xFF);
        }
        return "";
    }

    public int getPacketMaxSize() {
        return packetMaxSize;
    }

    public void setPacketMaxSize(int packetMaxSize) {
        this.packetMaxSize = packetMaxSize;
    }

    @Override
    public void parseRep(byte[] data) {
        if (null == data) {
            success = false;
            return;
        }

        try {
            if (null == otaChannelList) {
                this.otaChannelList = new ArrayList<>();
            }
            byte incl[] = new byte[1];
            byte emt[] = new byte[1];
            byte n_tld[] = new byte[1];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.get(incl);
            include_emt_info = byteToInt(incl);
            // A zero flag means no records follow, and this still counts as success.
            if (include_emt_info == 0) {
                success = true;
                return;
            }
            buffer.get(emt);
            buffer.get(n_tld);
            this.emt = byteToInt(emt);
            this.n_tld = byteToInt(n_tld);

            for (int i = 0; i < this.n_tld; i++) {
                // Each record is a one-byte tag, a big-endian two-byte length and that many value
                // bytes; a buffer that runs short throws and is caught below.
                int tag = (int) (buffer.get());
                int vlen = (int) (buffer.getShort());
                byte v[] = new byte[vlen];
                buffer.get(v);
                transformData(tag, v);
            }

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
