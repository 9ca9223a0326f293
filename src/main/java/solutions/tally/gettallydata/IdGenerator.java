/*
 * Returns 1, 2, 3 and so on from one process-wide counter.
 */
package solutions.tally.gettallydata;

public class IdGenerator {
    private static int lastId;
    public static int nextId() {
        lastId++;
        return lastId;
    }
}
