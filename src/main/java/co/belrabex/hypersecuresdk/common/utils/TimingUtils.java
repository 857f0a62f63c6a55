package co.belrabex.hypersecuresdk.common.utils;

/**
 * Marks when a piece of work started.
 */
public class TimingUtils {

    private final long startedAt = System.currentTimeMillis();
}
