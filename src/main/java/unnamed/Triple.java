/*
 * Holds three untyped values that can be replaced, with equality and hashing based on all three
 * values in order. It also carries a static string decoder that other classes can use through
 * decode.
 */
package unnamed;

import java.util.Objects;

public final class Triple {
    private Object second;
    private Object first;
    private Object third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public Object getFirst() {
        return this.first;
    }

    public void setFirst(Object first) {
        this.first = first;
    }

    public Object getSecond() {
        return this.second;
    }

    public void setSecond(Object second) {
        this.second = second;
    }

    public Object getThird() {
        return this.third;
    }

    public void setThird(Object third) {
        this.third = third;
    }

    // Decodes an obfuscated string by XOR-ing characters from the end with two alternating keys
    public static String decodeString(String input) {
        int a = 5 << 4 ^ (1 ^ 3 << 2);
        char[] c = input.toCharArray();
        // Goes from the end backward, XOR-ing alternately with d and b2; the b1 < 0 check ends
        // odd-length input safely.
        for (int i = c.length - 1, b1 = i, d = 4 << 4 ^ 1 << 1, b2 = (2 ^ 5) << 3 ^ (3 ^ 5); i >= 0; i = b1) {
            c[b1--] ^= d;
            if (b1 < 0) {
                break;
            }
            c[b1--] ^= b2;
        }
        return new String(c);
    }

    /**
     * Alias that delegates to decodeString.
     */
    public static String decode(String input) {
        return decodeString(input);
    }

    @Override
    public String toString() {
        // Builds text from the three values, each preceded by a decoded separator, with one more
        // decoded piece after the third.
        return PendingBlacklistTask.unscramble("") + this.first + PendingNameCleanupTask.decodeString("") + this.second + PendingBlacklistTask.unscramble("") + this.third + PendingNameCleanupTask.decodeString("");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing exact classes means only another Triple can be equal.
        if (object == null || this.getClass() != object.getClass()) {
            return false;
        }
        Triple triple = (Triple) object;
        // Objects.equals handles null, so two triples of nulls are equal.
        return Objects.equals(this.first, triple.first) && Objects.equals(this.second, triple.second) && Objects.equals(this.third, triple.third);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields in the same order as equals, so equal triples have equal hash
        // codes.
        return Objects.hash(this.first, this.second, this.third);
    }
}
