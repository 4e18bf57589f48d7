/*
 * Keeps an ordered list of ints in a backing array that grows on demand. size counts the live
 * elements, and tag carries an extra int that only the serialized form uses. Insertion and removal
 * shift the tail with System.arraycopy, and slots past size keep stale values. equals and hashCode
 * look only at live elements, while writeExternal and readExternal store and restore the whole
 * backing array along with size and tag.
 */
package gnu.trove.list.array;

import gnu.trove.impl.HashFunctions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IntList implements Externalizable {
    protected int[] data;
    protected int size;
    protected int tag;

    public IntList() {
        this(10, 0);
    }

    public IntList(int capacity) {
        this(capacity, 0);
    }

    public IntList(int capacity, int tag) {
        this.data = new int[capacity];
        this.size = 0;
        this.tag = tag;
    }

    public int size() {
        return this.size;
    }

    /**
     * Grows to the larger of double the current length and the requested capacity: a length of 10
     * asked for 11 becomes 20, and a length of 0 asked for 1 becomes 1.
     */
    public void ensureCapacity(int capacity) {
        if (capacity > this.data.length) {
            int[] d = new int[Math.max(this.data.length << 1, capacity)];
            System.arraycopy(this.data, 0, d, 0, this.data.length);
            this.data = d;
        }
    }

    /**
     * Only an index equal to size is routed to add; any other index outside 0..size makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    public void insert(int index, int element) {
        if (index == this.size) {
            add(element);
            return;
        }
        ensureCapacity(this.size + 1);
        System.arraycopy(this.data, index, this.data, index + 1, this.size - index);
        this.data[index] = element;
        this.size++;
    }

    /**
     * A count of 0 returns before start is checked. Example: with size 5, removeRange(1, 2) copies
     * data[3..4] down to data[1..2] and leaves size at 3. When the range ends exactly at size,
     * nothing is copied and only size shrinks.
     */
    public void removeRange(int start, int count) {
        if (count != 0) {
            if (start < 0 || start >= this.size) {
                throw new ArrayIndexOutOfBoundsException(start);
            }
            if (start == 0) {
                System.arraycopy(this.data, count, this.data, 0, this.size - count);
            } else if (this.size - count != start) {
                System.arraycopy(this.data, start + count, this.data, start, this.size - (start + count));
            }
            this.size -= count;
        }
    }

    public boolean add(int element) {
        ensureCapacity(this.size + 1);
        this.data[this.size++] = element;
        return true;
    }

    /**
     * Only the upper bound is checked here; a negative index fails on the array access itself,
     * which also throws ArrayIndexOutOfBoundsException.
     */
    public int get(int index) {
        if (index < this.size) {
            return this.data[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    public int removeAt(int index) {
        int removeval = get(index);
        removeRange(index, 1);
        return removeval;
    }

    /**
     * Compares sizes, then the live elements from the last one down. Tag and capacity are ignored,
     * so lists with equal contents but different tags are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IntList)) {
            return false;
        }
        IntList oi = (IntList) o;
        if (oi.size() != size()) {
            return false;
        }
        int i = this.size;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                return true;
            }
            if (this.data[i2] != oi.data[i2]) {
                return false;
            }
            i = i2;
        }
    }

    /**
     * Sums the per-element hashes, so the result does not depend on element order: {1, 2} and {2,
     * 1} hash alike.
     */
    @Override
    public int hashCode() {
        int hc = 0;
        int i = this.size;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                return hc;
            }
            hc += HashFunctions.hash(this.data[i2]);
            i = i2;
        }
    }

    /**
     * Skips the leading byte written by writeExternal, then reads the fields in the same order.
     * The full array length is restored, so capacity survives a round trip.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        in.readByte();
        this.size = in.readInt();
        this.tag = in.readInt();
        int l = in.readInt();
        this.data = new int[l];
        for (int i = 0; i < l; i++) {
            this.data[i] = in.readInt();
        }
    }

    /**
     * Produces text such as {1, 2, 3}; an empty list gives {} because both the loop and the
     * last-element append are skipped.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        int last = this.size - 1;
        for (int i = 0; i < last; i++) {
            sb.append(this.data[i]).append(", ");
        }
        if (size() > 0) {
            sb.append(this.data[this.size - 1]);
        }
        return sb.append("}").toString();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0);
        out.writeInt(this.size);
        out.writeInt(this.tag);
        // Writes every slot of the backing array, including the stale ones past size.
        int l = this.data.length;
        out.writeInt(l);
        for (int i = 0; i < l; i++) {
            out.writeInt(this.data[i]);
        }
    }
}
