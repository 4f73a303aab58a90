/*
 * Checks the launcher's JSON reader and writer. A nested document must parse into lists, maps,
 * numbers, booleans and null, keep key order, decode string escapes and survive a write-then-parse
 * round trip. Malformed text must fail with IllegalArgumentException.
 */
package launcher;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonTest {

    @Test
    void parsesNestedValuesAndWritesThemBack() {
        String text = " {\"a\": [1, -2.5, 3e2, true, null], \"b\": {\"c\": \"q\\\"\\\\\\n\\u00e9/\"}, \"d\": []} ";
        Map<String, Object> value = Json.obj(Json.parse(text));
        // Whole numbers come back as Long, and numbers with a fraction or exponent come back as
        // Double, so 3e2 becomes 300.0.
        assertEquals(List.of(1L, -2.5, 300.0, true), Json.arr(value.get("a")).subList(0, 4));
        assertNull(Json.arr(value.get("a")).get(4));
        assertEquals("q\"\\\né/", Json.str(Json.obj(value.get("b")).get("c")));
        assertEquals(List.of("a", "b", "d"), List.copyOf(value.keySet()));
        assertEquals(value, Json.parse(Json.write(value)));
    }

    @Test
    void malformedTextIsRejected() {
        for (String bad : new String[] {"", "{", "[1,]", "{\"a\" 1}", "\"open", "tru", "1 2", "\"\\x\"", "-"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }
}
