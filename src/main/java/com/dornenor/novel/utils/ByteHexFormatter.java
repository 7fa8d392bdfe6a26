/*
 * Formats one boxed byte as two uppercase hex digits, so 10 becomes 0A and -1 becomes FF.
 */
package com.dornenor.novel.utils;

import kotlin.jvm.functions.Function1;

public final class ByteHexFormatter implements Function1<Object, Object> {
    @Override
    public Object invoke(Object o) {
        Byte bt = (Byte) o;
        return String.format("%02X", new Byte[]{Byte.valueOf(bt.byteValue())});
    }
}
