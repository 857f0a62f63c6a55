/*
 * Static, publicly writable settings: a folder path under external storage, two float ratios and
 * an integer limit.
 */
package co.belrabex.hypersecuresdk.workflows.fr.Utilities;

import android.os.Environment;

public class LiveConfig {

    public static String baseDirectory = Environment.getExternalStorageDirectory() + "/hyperlive";

    public static float ratio = 0.3f;

    public static float smallRatio = 0.1f;

    public static int maxValue = 90;
}
