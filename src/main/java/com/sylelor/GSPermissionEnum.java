/*
 * Permission request codes are these ordinals. valueOf maps an int back and falls back to NONE
 * when the index is out of range; for example 7 gives WRITE_EXTERNAL_STORAGE, while 42 or -1 gives
 * NONE.
 */
package com.sylelor;

public enum GSPermissionEnum {
    NONE,
    RECORD_AUDIO,
    RECORD_AUDIO_FOR_VOICE,
    SMS_ASK,
    SMS_SDK_MIMOPAY,
    SMS_SDK_CODAPAY,
    READ_PHONE_STATE,
    WRITE_EXTERNAL_STORAGE,
    WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum;

    public static GSPermissionEnum valueOf(int value) {
        GSPermissionEnum ret;
        try {
            ret = values()[value];
        } catch (ArrayIndexOutOfBoundsException e) {
            ret = NONE;
        }
        return ret;
    }
}
