/*
 * Stand-in for OpenCV's Android loader: hands on to the served desktop OpenCV package, which
 * carries the native library for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
