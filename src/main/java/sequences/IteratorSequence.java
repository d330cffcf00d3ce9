/*
 * Wraps one iterator as an Iterable; every iterator() call returns that same object, so a second
 * loop resumes where the first stopped.
 */
package sequences;

import java.util.Iterator;

/** Последовательность поверх готового итератора. */
public final class IteratorSequence implements Iterable {

    public final Iterator iterator;

    public IteratorSequence(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator iterator() {
        return iterator;
    }

}
