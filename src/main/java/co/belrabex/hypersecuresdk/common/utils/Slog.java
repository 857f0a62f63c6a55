package co.belrabex.hypersecuresdk.common.utils;

import android.util.Log;

public class Slog {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
