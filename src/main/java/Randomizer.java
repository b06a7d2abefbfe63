/*
 * Hands out pseudo-random ints from one java.util.Random created at class load.
 */
import java.util.Random;

public final class Randomizer {
    private static final Random random = new Random();

    public static final int next() {
        return random.nextInt();
    }
}
