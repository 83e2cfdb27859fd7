/*
 * Counts how often integer values from 30 upward occur, one bin per value. It reads and writes the
 * bins as a size byte followed by big-endian ints. Bin changes run through a synchronized
 * dispatcher keyed by a type code. copyBins and subtract let a caller send a snapshot and then
 * remove only those counts.
 */
package app.usage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Histogram {
    /**
     * 直方圖類別，記錄系列狀態。
     */

    private int[] bins;

    /**
     * Default bin count; bin i stands for the value i + 30.
     */
    private int size = 10;

    public Histogram() {
        this.resize(this.size);
    }

    public static Histogram readFrom(DataInputStream stream) throws IOException {
        // 從 stream 中讀取資料後，並回傳 Histogram instance
        Histogram dest = new Histogram();
        int size = stream.read();
        // Only a larger stored size resizes. A smaller one leaves size at 10, and the unfilled
        // bins stay zero.
        if (size > dest.size) {
            dest.resize(size);
        }
        for (int i=0; i<size ; i++) {
            dest.bins[i] = stream.readInt();
        }
        return dest;
    }

    /**
     * Type codes: 0 returns the live array, 1 reallocates at the current size and drops all
     * counts, 2 counts one value, 3 zeroes every bin.
     */
    private synchronized int[] operate(int type, int v) {
        final int OPERATE_GET = 0;
        final int OPERATE_RESIZE = 1;
        final int OPERATE_INCREASE = 2;
        final int OPERATE_CLEAR = 3;
        switch (type) {
            case OPERATE_GET:
                return this.bins;
            case OPERATE_INCREASE:
                // Values outside 30 to 29 + size are ignored: with size 10, 35 adds to bins[5] and
                // 40 is dropped.
                if (v < 30) return null;
                v -= 30;
                if (v >= this.size) return null;
                this.bins[v]++;
                break;
            case OPERATE_RESIZE:
                this.bins = new int[this.size];
                break;
            case OPERATE_CLEAR:
                for (int i=0; i<this.size; i++) this.bins[i] = 0;
                break;
        }
        return null;
    }

    public void clear() {
        this.operate(3, -1);
    }

    public void increment(int target) {
        this.operate(2, target);
    }

    public synchronized int[] copyBins() {
        return this.bins.clone();
    }

    /** Takes off counts copied earlier by copyBins, keeping those made since. */
    public synchronized void subtract(int[] sent) {
        // sent must have at least size entries.
        for (int i = 0; i < this.size; i++) this.bins[i] -= sent[i];
    }

    public void writeTo(DataOutputStream output) throws IOException {
        // 寫入 output
        output.write(this.size);
        for(int i=0; i<this.size; i++) {
            output.writeInt(this.bins[i]);
        }
    }

    public void resize(int newSize) {
        this.size = newSize;
        this.operate(1, -1);
    }
    @Override
    public String toString() {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < this.size; i++) {
            if (i % 10 == 0)
                output.append('\n');
            else
                output.append(", ");
            output.append('c');
            output.append(i + 30);
            output.append(':');
            output.append(this.bins[i]);
        }
        return output.toString();
    }
}
