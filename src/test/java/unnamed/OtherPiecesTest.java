/*
 * Unit tests for smaller pieces, run under Robolectric. They cover ComponentRegistrarFactory
 * building components from a ComponentContainer, a StringQuadParcelable round trip,
 * CursorItemAdapter display, change tracking and filtering over a MatrixCursor, Encoding value
 * semantics, NamedIterable re-iteration, and the FlowAbortException message. Each test builds its
 * own inputs from the shared Application.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingRegistrar;
import com.obsato.mifilial.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrarFactoryBuildsItsComponent() {
        // The same key is passed to the factory and used as the map key for the executor, so
        // lookups by that key return executor.
        ComponentKey executorKey = ComponentKey.of(Executor.class);
        Executor executor = Runnable::run;
        // Lookups by Class and by ComponentKey share one map, so a single container answers every
        // accessor. AppComponent is a lambda that returns app-key.
        Map<Object, Object> given = Map.of(Context.class, app, AppComponent.class, (AppComponent) () -> "app-key",
                ComponentKey.of(ProvidedComponent.class), "provider", DeferredComponent.class, "deferred", executorKey, executor);
        ComponentContainer container = new ComponentContainer() {
            public Object get(Class<?> type) {
                return given.get(type);
            }

            public Object getProvider(ComponentKey key) {
                return given.get(key);
            }

            public Object getDeferred(Class<?> type) {
                return given.get(type);
            }

            public Object getQualified(ComponentKey key) {
                return given.get(key);
            }
        };
        // Index 0 builds a ContextComponent holding the context, the app key, the provider, the
        // deferred value and the executor, in that order of checking.
        ContextComponent component = (ContextComponent) new ComponentRegistrarFactory(executorKey, 0).create(container);
        assertEquals(List.of(app, "app-key", "provider", "deferred", executor),
                List.of(component.context, component.key, component.provider, component.deferred, component.executor));
        // Index 1 builds a Messaging instance whose dependency is the executor found under
        // executorKey.
        Object messaging = new ComponentRegistrarFactory(executorKey, 1).create(container);
        assertSame(executor, ((FirebaseMessagingRegistrar.Messaging) messaging).dependency);
    }

    @Test
    public void parcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        // Null and empty strings must stay distinct, so the read-back has null only in secondary
        // and an empty string in quaternary.
        new StringQuadParcelable("a", null, "c", "").writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        StringQuadParcelable back = StringQuadParcelable.CREATOR.createFromParcel(parcel);
        assertEquals(List.of("a", "c", ""), List.of(back.primary, back.tertiary, back.quaternary));
        assertNull(back.secondary);
    }

    /**
     * Calls performFiltering and publishResults directly so that filtering completes
     * synchronously, instead of going through filter(), which runs on a worker thread.
     */
    private static void filter(AbstractCursorAdapter adapter, String text) {
        CursorFilter filter = (CursorFilter) adapter.getFilter();
        filter.publishResults(text, filter.performFiltering(text));
    }

    @Test
    public void cursorAdapterShowsFollowsAndFiltersItsRows() {
        // The subclass exposes the protected onChange so the test can signal a content change on
        // demand.
        var rows = new MatrixCursor(new String[]{"_id", CursorItemAdapter.TEXT_COLUMN}) {
            void changed() {
                onChange(false);
            }
        };
        rows.addRow(new Object[]{5, "Ana"});
        rows.addRow(new Object[]{9, "Bruno"});
        CursorItemAdapter adapter = new CursorItemAdapter(app, rows, R.layout.query_item, R.layout.query_item, R.drawable.ic_notification);
        List<String> events = new ArrayList<>();
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                events.add("changed");
            }

            public void onInvalidated() {
                events.add("invalidated");
            }
        });
        assertEquals(2, adapter.getCount());
        assertEquals(9, adapter.getItemId(1));
        // A position past the last row gives id 0 rather than throwing.
        assertEquals(0, adapter.getItemId(5));
        // getItem returns the cursor itself rather than a per-row object.
        assertSame(rows, adapter.getItem(0));
        FrameLayout parent = new FrameLayout(app);
        View row = adapter.getView(0, null, parent);
        assertEquals("Ana", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.edit_query)).getDrawable());
        // A passed convertView is reused and rebound, so the same view now shows Bruno.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("Bruno", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Ana", ((TextView) adapter.getDropDownView(0, null, parent).findViewById(android.R.id.text1)).getText().toString());

        // The adapter sees the new row and reports changed only after the main looper runs the
        // posted change.
        rows.addRow(new Object[]{12, "Carla"});
        rows.changed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("changed"), events);
        assertEquals(3, adapter.getCount());

        // Matching is a case-insensitive substring test: AR matches only Carla, A matches Ana and
        // Carla, and an empty query restores all three rows. The first filter closes the original
        // cursor.
        filter(adapter, "AR");
        assertTrue(rows.isClosed());
        assertEquals(1, adapter.getCount());
        assertEquals(12, adapter.getItemId(0));
        // A change signalled on the original rows after filtering still reaches the observer as a
        // second changed event.
        rows.changed();
        assertEquals(List.of("changed", "changed"), events);
        filter(adapter, "A");
        assertEquals(2, adapter.getCount());
        filter(adapter, "");
        assertEquals(3, adapter.getCount());

        // Clearing the cursor leaves invalidated as the fifth recorded event, a count of 0, and
        // null from getView.
        adapter.changeCursor(null);
        assertEquals("invalidated", events.get(4));
        assertEquals(0, adapter.getCount());
        assertNull(adapter.getView(0, null, parent));
    }

    @Test
    public void encodingIsItsName() {
        // Equality and hashCode follow the name exactly, so case matters; a null name is rejected
        // with NullPointerException.
        assertEquals(new Encoding("UTF-8"), new Encoding("UTF-8"));
        assertEquals(new Encoding("UTF-8").hashCode(), new Encoding("UTF-8").hashCode());
        assertNotEquals(new Encoding("UTF-8"), new Encoding("utf-8"));
        assertEquals("Encoding{name=\"UTF-8\"}", new Encoding("UTF-8").toString());
        assertThrows(NullPointerException.class, () -> new Encoding(null));
    }

    @Test
    public void namedIterableGivesItsSourceItems() {
        // Each for loop starts a fresh iteration from the source, so the two items appear twice,
        // in order.
        Source source = name -> name.equals("a") ? List.of(1, 2) : List.of();
        NamedIterable items = new NamedIterable("a", source);
        List<Object> seen = new ArrayList<>();
        for (Object item : items) seen.add(item);
        for (Object item : items) seen.add(item);
        assertEquals(List.of(1, 2, 1, 2), seen);
    }

    @Test
    public void flowAbortStopsWithoutAStackTrace() {
        // An empty FlowCollector is enough to build the exception, which carries a fixed message
        // and records no stack frames.
        FlowAbortException abort = new FlowAbortException(new FlowCollector() { });
        assertEquals("Flow was aborted, no more elements needed", abort.getMessage());
        assertEquals(0, abort.getStackTrace().length);
    }
}
