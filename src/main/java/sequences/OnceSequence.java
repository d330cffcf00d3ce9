/*
 * Lets a sequence be iterated once: the first iterator() call takes the source and leaves null, so
 * any later call throws IllegalStateException.
 */
package sequences;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/** Последовательность, которую можно обойти только один раз; второй обход бросает исключение. */
public final class OnceSequence implements Iterable {

    public final AtomicReference<Iterable> sequence;

    public OnceSequence(Iterable sequence) {
        this.sequence = new AtomicReference<>(sequence);
    }

    @Override
    public Iterator iterator() {
        // getAndSet swaps atomically, so when two threads race here exactly one of them gets the
        // source.
        Iterable source = sequence.getAndSet(null);
        if (source == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return source.iterator();
    }

}
