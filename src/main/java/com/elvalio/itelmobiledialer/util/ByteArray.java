/*
 * Byte buffer whose live data is a window over arr. SIPProvider builds frames by prepending
 * headers and length fields. Receivers move offset and length rather than copying.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * A byte buffer with a window: the data are the length bytes of arr that start at offset.
 */
public final class ByteArray
{
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray(int size)
    {
        // A new buffer has offset 0 and length 0, so callers set length after filling, as wrap and
        // prependHeader do.
        this.arr = new byte[size];
    }

    public final void reset()
    {
        // The array is kept; only the window is emptied.
        this.offset = 0;
        this.length = 0;
    }

    /**
     * Puts the bytes of paramByteArray in front of these: {3, 4} prepended with {1, 2} gives
     * {1, 2, 3, 4}.
     */
    public final void prepend(ByteArray paramByteArray)
    {
        // Always allocates a new array of exactly both windows. Bytes outside them are dropped,
        // offset returns to 0, and other holders of the old arr still see the old content.
        byte[] arrayOfByte = new byte[paramByteArray.length + this.length];
        System.arraycopy(paramByteArray.arr, paramByteArray.offset, arrayOfByte, 0, paramByteArray.length);
        System.arraycopy(this.arr, this.offset, arrayOfByte, paramByteArray.length, this.length);
        this.arr = arrayOfByte;
        this.offset = 0;
        this.length = arrayOfByte.length;
    }
}
