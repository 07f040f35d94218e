/*
 * Parses a file-transfer reply of at least 26 bytes: file type, a two-byte file id, a status byte
 * matching the STATUS_ constants, a two-byte maximum package size, a four-byte saved length, then
 * a 16-byte MD5 that bpbqbbq.pbddddb turns into md5. Null or shorter input only sets success to
 * false.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.bpbqbbq;

import java.nio.ByteBuffer;

/**
 * @Description 文件传输响应
 */
public class FileTransferInfoRep extends FileTransferBaseRep {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NO_FILE = 1;
    public static final int STATUS_VERSION_LOWER = 2;
    public static final int STATUS_FILE_IS_TOO_BIG = 3;
    public static final int STATUS_OTHER = 4;

    public int status;
    public int packageMaxSize;
    public int saveFileLength;
    public String md5;

    @Override
    public void parseRep(byte[] value) {

        if (null == value || value.length < 26) {
            success = false;
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(value);
        fileType = buffer.get();
        fileId = buffer.getShort();
        status = buffer.get();
        // The short is signed, so sizes above 32767 come out negative.
        packageMaxSize = (int) (buffer.getShort());
        saveFileLength = buffer.getInt();
        byte[] mb = new byte[16];
        if (buffer.hasRemaining() && (buffer.remaining() < 16)) {
            success = false;
        } else {
            buffer.get(mb);
            md5 = bpbqbbq.pbddddb(mb);
            success = true;
        }
    }
}
