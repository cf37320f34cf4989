/*
 * Runs WeightProvider through the app's ContentResolver on its setting, weight and step tables,
 * each with a key column and an integer value column. Helpers insert one key and value row and
 * collect the value column of a query in the order the provider returns. The tests cover insert,
 * query, update and delete on table and row URIs. They also check how an id in the path is
 * combined with a selection, and that an unknown table path is rejected by all four operations.
 */
package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeightProviderTest {
    /**
     * A table name follows this prefix, and a row URI adds a slash and the row id.
     */
    private static final String BASE = "content://jp.norrilor.hinakin.dietkokuban2.WeightProvider/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the URI the provider gives for the new row, which the tests then use as a row URI.
     */
    private Uri insert(Uri uri, String keyColumn, String key, String valueColumn, int value) {
        ContentValues values = new ContentValues();
        values.put(keyColumn, key);
        values.put(valueColumn, value);
        return resolver.insert(uri, values);
    }

    /** The value column of each row, in the provider's own order. */
    private List<Integer> values(Uri uri, String valueColumn, String selection, String... args) {
        List<Integer> found = new ArrayList<>();
        // _id is requested first, so the value is read from index 1; the null sort order leaves
        // the ordering to the provider.
        try (Cursor c = resolver.query(uri, new String[]{"_id", valueColumn}, selection, args, null)) {
            while (c.moveToNext()) {
                found.add(c.getInt(1));
            }
        }
        return found;
    }

    @Test
    public void insertQueryUpdateDeleteOnEachTable() {
        // Each entry gives the table, its key column and its value column.
        String[][] tables = {{"setting", "name", "parameter"}, {"weight", "cdate", "weight"},
                {"step", "cdate", "step"}};
        for (String[] table : tables) {
            Uri uri = Uri.parse(BASE + table[0]);
            // Inserted out of order: the default sort is by name or by cdate.
            Uri second = insert(uri, table[1], "200", table[2], 2);
            Uri first = insert(uri, table[1], "100", table[2], 1);
            assertEquals(table[0], List.of(1, 2), values(uri, table[2], null));
            // A row URI limits the query to that row alone.
            assertEquals(List.of(2), values(second, table[2], null));

            ContentValues change = new ContentValues();
            change.put(table[2], 5);
            // Updating by row URI and by key selection must each change exactly one row.
            assertEquals(1, resolver.update(first, change, null, null));
            assertEquals(1, resolver.update(uri, change, table[1] + "=?", new String[]{"200"}));
            assertEquals(List.of(5, 5), values(uri, table[2], null));

            assertEquals(1, resolver.delete(second, null, null));
            // A table URI with no selection deletes every remaining row, here just the one.
            assertEquals(1, resolver.delete(uri, null, null));
            assertEquals(List.of(), values(uri, table[2], null));
        }
    }

    @Test
    public void idPathIsCombinedWithSelection() {
        Uri weights = Uri.parse(BASE + "weight");
        Uri row = insert(weights, "cdate", "100", "weight", 650);
        insert(weights, "cdate", "200", "weight", 660);
        long id = ContentUris.parseId(row);
        ContentValues change = new ContentValues();
        change.put("weight", 640);

        // The row holds 650, so the id and the selection weight>650 together match nothing.
        assertEquals(List.of(), values(row, "weight", "weight>?", "650"));
        // A selection that excludes the row makes the update change nothing, while weight=650
        // changes it to 640.
        assertEquals(0, resolver.update(row, change, "weight>?", new String[]{"650"}));
        assertEquals(1, resolver.update(row, change, "weight=?", new String[]{"650"}));
        // 640 is not greater than 640, so nothing is deleted and the other row's 660 is untouched.
        assertEquals(0, resolver.delete(row, "weight>?", new String[]{"640"}));
        assertEquals(List.of(640, 660), values(weights, "weight", null));
        // A row URI rebuilt from the parsed id behaves like the one insert returned.
        assertEquals(1, resolver.delete(Uri.parse(BASE + "weight/" + id), "weight=?", new String[]{"640"}));
        assertEquals(List.of(660), values(weights, "weight", null));
    }

    @Test
    public void unknownUriThrows() {
        // height is not one of the provider's tables, so each call below must throw
        // IllegalArgumentException.
        Uri unknown = Uri.parse(BASE + "height");
        ContentValues values = new ContentValues();
        values.put("name", "x");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
