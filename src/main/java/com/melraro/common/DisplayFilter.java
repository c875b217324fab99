/*
 * Maps numeric result codes to fixed English messages; the context argument plays no part.
 */
package com.melraro.common;

import android.content.Context;

/**
 * Turns the result codes of the platform, the data channel and the app into readable text.
 */
public class DisplayFilter {

    public static String translate(Context context, int code) {
        switch (code) {
            case 0:
                return "Done";
            case 101:
                return "No network connection";
            case 2001:
                return "Login refused: wrong user or password";
            case 2004:
                return "Unknown camera or resource";
            case 3001:
                return "Still logging in";
            case 4001:
                return "Nothing ready yet, still connecting";
            case 4002:
                return "Buffer too small";
            case 4003:
                return "End of stream";
            default:
                // The six codes -4010 through -4005 share one message carrying the number, e.g.
                // -4007 gives "Data channel failure (-4007)".
                if (code >= -4010 && code <= -4005) {
                    return String.format("Data channel failure (%d)", code);
                }
                // Any other code, e.g. 1234, comes back as its digits.
                return String.valueOf(code);
        }
    }
}
