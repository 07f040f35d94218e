/*
 * Maps numeric Bluetooth function codes to readable names for logging. The constants are plain
 * ints, so getFunctionName can switch on them directly. Several codes share a value
 * (DEVICE_INFO_ALT with SPARE_0, DPS_ALT with DPS), and codes without a case fall through to a
 * generic string.
 */
package com.tuya.sdk.bluetooth;

public class BleFunctionCode {
    /**
     * Values at 0x8000 and above form a separate range from the small codes. SPARE_ names carry
     * their decimal value, for example SPARE_32769 is 0x8001 and SPARE_37 is 0x25. Because switch
     * labels must be unique, only one name per shared value can appear as a case.
     */
    public static final int SPARE_0 = 0,PAIR=1, DPS=2,
    DEVICE_STATUS=3,RECEIVE_STATUS_DP=0x8004,RECEIVE_TIME_DP=0x8003,RECEIVE_STATUS_TIME_DP=0x8005,
    RECEIVE_DP2 = 0x8006, DEVICE_INFO_ALT = 0, DPS_ALT = 2,UNBIND=0x05, DEVICE_RESET =6, BIG_DATA_SUMMARY =7,
    BIG_DATA_BULK_SUMMARY=8,BIG_DATA_BULK_DATA=9,BIG_DATA_CLEAR=0x0A,RECEIVE_BIG_DATA_SYNC=0x0B,OTA_START=0x0C,
    OTA_FILE=0x0D,OTA_OFFSET=0x0E,OTA_UPGRADE=0x0F,OTA_OVER=0x10,FORCE_UNBIND=0x14,RECEIVE_NET_STATUS=30,
    RECEIVE_TIME1_REQ = 0x8011, RECEIVE_TIME2_REQ=0x8012,RECEIVE_LOCAL_TIME = 0x8013, RECEIVE_SUMMER_TIME = 0x8014,
    RECEIVE_WEATHER_REQ = 0x8015, SENDER_WEATHER = 0x8016, RECEIVED_WEATHER_SPECIFIED_LOCATION = 0x8017,
    SEND_WEATHER_SPECIFIED_LOCATION = 0x8018,
    RECEIVE_IOT_DATA_REQ = 0x8019,RECEIVE_CONFIG_RESULT=0x22,DATA_TRANSFER=0x23,SPARE_37=0x25, SPARE_39=0x27,SPARE_23=0x17,
    SPARE_21=0x15,SPARE_22=0x16,SPARE_32769=0x8001,SPARE_32775=0x8007,SPARE_32794=0x801A,SPARE_32796=0x801C,
    APP_DATA=0x801B,WIFI_DEV_INFO=0x1A,AUDIO_CONTROL=0x30,RECEIVE_AUDIO_DATA=0x31,
    AUDIO_RECOGNITION_RESULT=0x32,SPARE_51=0x33,SPARE_52=0x34, SPARE_53 =0x35,SPARE_54 =0x36, SPARE_55 =0x37,
    SPARE_96=0x60,
    ZIG_BEE_ACTIVATE_INFO=0x40,
    ZIG_BEE_OLD_ACTIVATE=0x41,
    DEVICE_ACTIVATE_INFO=0x1B,WIFI_INFO_2=0x1C,WIFI_INFO=0x21;




    /**
     * Returns a name for known codes and otherwise a text holding the decimal code, so the result
     * is never null; an unlisted code such as SPARE_37 (0x25) gives "unknown code = 37".
     */
    public static String getFunctionName(int code){
        switch (code){
            case UNBIND:
                return "FUN_SENDER_UNBIND";
            case DEVICE_RESET:
                return "FUN_SENDER_DEVICE_RESET";
            // DPS and DPS_ALT are both 2, so this case also names DPS_ALT.
            case DPS:
                return "FUN_SENDER_DPS";
            case PAIR:
                return "FUN_SENDER_PAIR";
            // DEVICE_INFO_ALT is 0, the same value as SPARE_0, so code 0 is reported as device
            // info.
            case DEVICE_INFO_ALT:
                return "FUN_SENDER_DEVICE_INFO";
            case DEVICE_STATUS:
                return "FUN_SENDER_DEVICE_STATUS";
            // 0x8001 has no descriptive constant and is reached through SPARE_32769; it is
            // distinct from RECEIVE_DP2 at 0x8006.
            case SPARE_32769:
                return "FUN_RECEIVE_DP";
            case RECEIVE_DP2:
                return "FUN_RECEIVE_DP2";
            case RECEIVE_TIME1_REQ:
                return "FUN_RECEIVE_TIME1_REQ";
            case RECEIVE_TIME_DP:
                return "FUN_RECEIVE_TIME_DP";
            case RECEIVE_STATUS_DP:
                return "FUN_RECEIVE_STATUS_DP";
            case DATA_TRANSFER:
                return "FUN_SENDER_DATA_TRANSFER";
            case RECEIVE_STATUS_TIME_DP:
                return "FUN_RECEIVE_STATUS_TIME_DP";
            case SENDER_WEATHER:
                return "FUN_SENDER_WEATHER";
            case RECEIVE_TIME2_REQ:
                return "FUN_RECEIVE_TIME2_REQ";
            case RECEIVE_NET_STATUS:
                return "FUN_RECEIVE_NET_STATUS";
            case RECEIVE_WEATHER_REQ:
                return "FUN_RECEIVE_WEATHER_REQ";
            case RECEIVED_WEATHER_SPECIFIED_LOCATION:
                return "FUN_RECEIVED_WEATHER_SPECIFIED_LOCATION";
            case RECEIVE_SUMMER_TIME:
                return "FUN_RECEIVE_SUMMER_TIME";
            case RECEIVE_IOT_DATA_REQ:
                return "FUN_RECEIVE_IOT_DATA_REQ";
            case SEND_WEATHER_SPECIFIED_LOCATION:
                return "FUN_SEND_WEATHER_SPECIFIED_LOCATION";
            case RECEIVE_LOCAL_TIME:
                return "FUN_RECEIVE_LOCAL_TIME";
            case AUDIO_CONTROL:
                return "FUN_AUDIO_CONTROL";
            case RECEIVE_AUDIO_DATA:
                return "FUN_RECEIVE_AUDIO_DATA";
            case AUDIO_RECOGNITION_RESULT:
                return "FUN_SENDER_AUDIO_RECOGNITION_RESULT";
            case ZIG_BEE_ACTIVATE_INFO:
                return "FUN_SENDER_ZIG_BEE_ACTIVATE_INFO";
            case ZIG_BEE_OLD_ACTIVATE:
                return "FUN_SENDER_ZIG_BEE_OLD_ACTIVATE";
            case RECEIVE_CONFIG_RESULT:
                return "FUN_RECEIVE_CONFIG_RESULT";
            case DEVICE_ACTIVATE_INFO:
                return "FUN_SENDER_DEVICE_ACTIVATE_INFO";
            case WIFI_INFO_2:
                return "FUN_SENDER_WIFI_INFO_2";
            case WIFI_DEV_INFO:
                return "FUN_SENDER_WIFI_DEV_INFO";
            case WIFI_INFO:
                return "FUN_SENDER_WIFI_INFO";
            case APP_DATA:
                return "FUN_SENDER_APP_DATA";
            // SPARE_32796 is 0x801C, one above APP_DATA at 0x801B.
            case SPARE_32796:
                return "FUN_RECEIVE_BLE_DATA";
            case BIG_DATA_SUMMARY:
                return "FUN_SENDER_BIG_DATA_SUMMARY";
            case BIG_DATA_BULK_SUMMARY:
                return "FUN_SENDER_BIG_DATA_BULK_SUMMARY";
            case BIG_DATA_BULK_DATA:
                return "FUN_SENDER_BIG_DATA_BULK_DATA";
            case BIG_DATA_CLEAR:
                return "FUN_SENDER_BIG_DATA_CLEAR";
            case FORCE_UNBIND:
                return "FUN_SENDER_FORCE_UNBIND";
            case RECEIVE_BIG_DATA_SYNC:
                return "FUN_RECEIVE_BIG_DATA_SYNC";
            // The five OTA codes from 0x0C to 0x10 are consecutive, and each has its own name.
            case OTA_START:
                return "FUN_SENDER_OTA_START";
            case OTA_FILE:
                return "FUN_SENDER_OTA_FILE";
            case OTA_OFFSET:
                return "FUN_SENDER_OTA_OFFSET";
            case OTA_UPGRADE:
                return "FUN_SENDER_OTA_UPGRADE";
            case OTA_OVER:
                return "FUN_SENDER_OTA_OVER";
        }
        // Reached for unlisted codes, including SPARE_21, SPARE_32775, SPARE_32794 and SPARE_96
        // (0x60, shown as 96).
        return "unknown code = "+code;
    }
}
