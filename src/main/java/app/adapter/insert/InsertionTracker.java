/*
 * Tracks the list positions of rows whose insertion animation is still running:
 * AnimatedInsertAdapter.getView checks getPositions to decide whether to animate a row, and its
 * end listener calls removePosition. Queued inserts in pendingInserts are applied only once no
 * position remains tracked.
 */
package app.adapter.insert;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.nhaarman.listviewanimations.util.Insertable;

/**
 * Insertion tracker for {@link AnimatedInsertAdapter}.
 * Maintains the positions of inserted items.
 */
public class InsertionTracker<T> {

    private final List<Pair<Integer, T>> pendingInserts;
    /**
     * AtomicInteger keeps identity equality, so entries can be shifted in place without upsetting
     * the HashSet, and two entries may hold the same value.
     */
    private final Collection<AtomicInteger> positions;

    private final Insertable<T> insertable;

    public InsertionTracker(Insertable<T> insertable) {
        this.positions = new HashSet<>();
        this.pendingInserts = new ArrayList<>();
        this.insertable = insertable;
    }

    private void flushPending() {
        //First add all inserts
        for (Pair<Integer, T> insert : pendingInserts) {

            //Offset the positions
            for (AtomicInteger position : positions) {
                // An insert at index i moves every tracked row at i or later down one; e.g.
                // pending (0,a),(0,b) gives {0}, then {1,0}.
                if (position.get() >= insert.first) {
                    position.incrementAndGet();
                }
            }

            this.positions.add(new AtomicInteger(insert.first));
            this.insertable.add(insert.first, insert.second);
        }
        this.pendingInserts.clear();
    }

    public void removePosition(int position) {
        boolean removed = false;

        Iterator<AtomicInteger> iterator = positions.iterator();
        // Stops at the first match, so only one entry goes when several share a value.
        while (iterator.hasNext() && !removed) {
            AtomicInteger value = iterator.next();
            if (value.get() == position) {
                iterator.remove();
                removed = true;
            }
        }

        //If all elements are removed, flush pending inserts
        if (positions.isEmpty()) {
            flushPending();
        }
    }

    public Collection<Integer> getPositions() {
        // A snapshot of the current values, in which duplicates collapse into one.
        Collection<Integer> positions = new HashSet<>();

        for (AtomicInteger atomicInteger : this.positions) {
            positions.add(atomicInteger.get());
        }

        return positions;
    }
}
