/*
 * Checks that addSuppressed attaches the second throwable to the first, and that createStrategy
 * yields a generator whose nextInt stays in bounds.
 */
package c4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuppressedExceptionsTest {

    @Test
    public void addSuppressedAttachesAndCreateStrategyDraws() {
        final Throwable exception = new IllegalStateException("main");
        final Throwable suppressed = new RuntimeException("cleanup");
        new SuppressedExceptions().addSuppressed(exception, suppressed);
        assertArrayEquals(new Throwable[] {suppressed}, exception.getSuppressed());

        final int value = new SuppressedExceptions().createStrategy().nextInt(3, 5);
        // nextInt(3, 5) may give only 3 or 4, so the upper bound is exclusive.
        assertTrue(value == 3 || value == 4);
    }
}
