package com.dornenor.novel.utils;

import callbacks.IntCallback;

public final class ByteHexFormatter implements IntCallback {
    @Override
    public Object invoke(Object o) {
        Byte bt = (Byte) o;
        // Two uppercase hex digits per byte. Negative bytes print their unsigned value, so -1
        // gives "FF" and 10 gives "0A".
        return String.format("%02X", new Byte[]{Byte.valueOf(bt.byteValue())});
    }
}
