/*
 * Checks three small helpers through the standard interfaces they implement. The album comparator
 * sorts AlbumItems and reverses through Comparator's default reversed(). The two continuations run
 * against a Task that has already finished, and the operator is applied as an IntUnaryOperator.
 */
package helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import album.sort.AlbumSortComparator1;
import app.crashlytics.report.LatchCountDownContinuation;
import app.crashlytics.report.TaskCompletionContinuation;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.lanbefen.musicvideoplayer.models.AlbumItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import torronia.IncrementByTenOperator;

/** The top-level helpers do what they say through the members they name. */
public class TopLevelHelpersTest {

    @Test
    public void albumComparatorOrdersByNameAndReversesThroughTheDesugarDefaults() {
        List<AlbumItem> albums = new ArrayList<>();
        // "C" ends up last, so the order ignores case; by plain code points, "C" would sort before
        // both "a" and "b".
        for (String name : Arrays.asList("b", "C", "a")) {
            albums.add(new AlbumItem(albums.size(), name, null, null, 1, null));
        }
        albums.sort(AlbumSortComparator1.INSTANCE);
        assertEquals("a b C", names(albums));
        albums.sort(AlbumSortComparator1.INSTANCE.reversed());
        assertEquals("C b a", names(albums));
    }

    @Test
    public void continuationsReleaseTheLatchAndCompleteTheSource() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The task has already finished, so then runs at once and the latch reaches zero without
        // any waiting.
        new LatchCountDownContinuation(latch).then(Tasks.forResult("done"));
        assertEquals(0, latch.getCount());
        TaskCompletionSource<Object> source = new TaskCompletionSource<>();
        new TaskCompletionContinuation(source).then(Tasks.forResult("done"));
        // assertSame shows the source completes with the very result object of the task it was
        // handed.
        assertSame("done", source.getTask().getResult());
    }

    @Test
    public void operatorAddsTen() {
        assertEquals(15, IncrementByTenOperator.INSTANCE.applyAsInt(5));
    }

    private static String names(List<AlbumItem> albums) {
        StringBuilder names = new StringBuilder();
        for (AlbumItem album : albums) {
            // Joins the names with single spaces and no leading space.
            names.append(names.length() == 0 ? "" : " ").append(album.albumName);
        }
        return names.toString();
    }
}
