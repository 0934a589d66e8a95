package com.dalvato.sync.encoder.pim;

import com.dalvato.sync.BSyncDBLogger;

import java.io.ByteArrayOutputStream;

/**
 * Quoted printable encoding and decoding.
 */
public class BQPEncoder {
    /** A string which contains all hexadecimal digits in upper case. */
    private static final String _codes = "0123456789ABCDEF";

    /**
     * Encode to quoted-printable.<br/>
     * <br/>
     * This method takes as input upper or lower case strings <br/>
     * as well as strings that are a mixture of upper and lower case <br/>
     * and returns an ascii-encoded string. <br/>
     * Bytes that are not printable and <br/>
     * bytes that are the "=" sign are translated into "=" and <br/>
     * then are replaced by their ascii values.
     * 
     * @param a_Bytes Bytes to encode.
     * @return the quoted printable string.
     */
    public String encodeQP(byte[] a_Bytes) {
        // Null or empty input gives null, not "".
        if (a_Bytes == null || a_Bytes.length <= 0) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        int c = 0;

        for (int i = 0; i < a_Bytes.length; i++) {
            c = a_Bytes[i];
            // Java bytes are signed, so bytes 0x80 and above arrive negative and are caught by c <
            // 32. (c >> 4) & 0xf still yields the right digit: 0xE9 (-23) gives "=E9", and '='
            // gives "=3D".
            if (c < 32 || c > 127 || c == '=') {
                result.append('=');
                result.append(_codes.charAt((c >> 4) & 0xf));
                result.append(_codes.charAt(c & 0xf));
            } else {
                result.append((char) c);
            }
        }
        BSyncDBLogger.debug("encodeQP() - encoded: " + result.toString());
        return result.toString();
    }

    /**
     * Decode a quoted printable String.
     * 
     * @param a_Encoded The encoded string.
     * @return Returns the byte array decoded.
     */
    public byte[] decodeQP(String a_Encoded) {
        // getBytes uses the platform default charset.
        byte[] data = a_Encoded.getBytes();
        return decode(data, 0, data.length);
    }

    /**
     * Decode the data quoted printed.
     * 
     * @param a_Data The data to decode
     * @param a_Start The start index
     * @param a_End The end index
     * @return The decoded data as a byte array
     */
    public byte[] decode(byte a_Data[], int a_Start, int a_End) {
        if (a_Data == null || a_End <= a_Start) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte high;

        for (int i = a_Start; i < a_End; i++) {

            if (a_Data[i] == '=') {
                // An escape needs two bytes after '='; a truncated one is logged and skipped. For
                // "=\r" the jump also drops the byte after CR, normally LF.
                if (i + 2 < a_End) {
                    // "=\r" is a soft line break and is skipped
                    if (a_Data[i + 1] != 13) {
                        // high is a byte, so for the digits 8 to F it wraps negative, and the
                        // final cast still gives the right byte. For example, "E9": 14 << 4 = 224
                        // wraps to -32, and -32 plus 9 is -23, which is 0xE9.
                        high = (byte) (decodeChar(a_Data[i + 1]) << 4);
                        int value = decodeChar(a_Data[i + 2]) + high;
                        out.write((byte) value);
                    }
                } else {
                    BSyncDBLogger.debug("Error in QP format!!! => Throws exception TODO");
                }
                i += 2;
            } else {
                out.write(a_Data[i]);
            }
        }

        return out.toByteArray();
    }

    /**
     * Decode the char encoded into quoted printable
     * @param a_Char The char to decode
     * @return The decoded char
     */
    private byte decodeChar(byte a_Char) {
        byte byteChar = 0;
        if (a_Char >= '0' && a_Char <= '9') {
            byteChar = (byte) (a_Char - 48);
        } else if (a_Char >= 'a' && a_Char <= 'f') {
            byteChar = (byte) ((a_Char - 97) + 10);
        } else if (a_Char >= 'A' && a_Char <= 'F') {
            byteChar = (byte) ((a_Char - 65) + 10);
        }
        // Characters outside 0-9, a-f and A-F decode as 0.
        return byteChar;
    }
}
