/*
 * Holds recent face-capture samples in one static list sorted by creation time, so every caller
 * shares the same buffer. add drops expired entries it passes, inserts the new sample in time
 * order, and trims the list back to five. peekLatest returns the newest entry only while it is
 * still fresh.
 */
package co.belrabex.hypersecuresdk.workflows.fr.callbacks;

import co.belrabex.hypersecuresdk.common.utils.Slog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the most recent samples, ordered by creation time,
 * to ensure we use the latest sample while processing.
 */
public class SampleBuffer {
    /**
     * Shared by every instance and caller; kept in ascending createdAt order, so index 0 is the
     * oldest and the last index is the newest.
     */
    private static List<Sample> samples = new ArrayList<>();
    private static int maxSize = 5;

    /**
     * Constructing an instance replaces the shared static list, which discards any buffered
     * samples.
     */
    public SampleBuffer() {
        samples = new ArrayList<>();
    }

    public static synchronized void add(Sample sample) {
        int i;
        // Expired samples are removed only until the scan reaches the first sample created after
        // the new one; expired entries beyond that point stay.
        for (i = 0; i < samples.size(); ++i) {
            Sample s = samples.get(i);
            if (s.isExpired()) {
                samples.remove(i);
                Slog.i(SampleBuffer.class.getSimpleName(),"Continuing");
                // Steps back so the element that slid into this index after the removal is also
                // checked.
                i--;
            } else {
                if ( s.createdAt > sample.getCreatedAt()) {
                    Slog.i(SampleBuffer.class.getSimpleName(),"Breaking");
                    break;
                }
            }
        }
        // i is the position of the first later-created sample, or the end of the list, so ties go
        // after existing samples: with 100, 200, 300 stored, a new 200 is inserted at index 2.
        samples.add(i,sample);

        // Each add inserts one sample, so dropping index 0, the oldest, restores the limit of
        // five.
        if(samples.size()>maxSize)
            samples.remove(0);
    }

    public static synchronized Sample peekLatest() {
        if(samples.size()==0)
            return null;
        Sample cur = samples.get(samples.size()-1);
        if (cur.isExpired())
            return null;
        return cur;
    }

    public static synchronized void clear(){
        samples.clear();
    }


    public static class Sample {
        private List<Float> values;
        private long createdAt;
        private long updatedAt;

        public Sample(long createdAt) {
            this.createdAt = createdAt;
        }

        public List<Float> getValues() {
            return values;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        public void setValues(List<Float> values) {
            this.values = values;
        }

        public void setUpdatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
        }

        public float getFirstValue() {
            return values.get(0);
        }

        public float getSecondValue() {
            return values.get(1);
        }

        public float getThirdValue() {
            return values.get(2);
        }

        public float getFourthValue() {
            return values.get(3);
        }

        public boolean isExpired() {
            // updatedAt starts at 0 until setUpdatedAt is called, so such a sample reads as
            // expired. Otherwise a sample expires 1500 ms after its last update or 1700 ms after
            // creation, whichever comes first. Example: created at 10000 and updated at 10500, it
            // expires once the clock passes 11700.
            return ((updatedAt + 1500) < System.currentTimeMillis()) || (createdAt + 1700) < System.currentTimeMillis();
        }

    }
}
