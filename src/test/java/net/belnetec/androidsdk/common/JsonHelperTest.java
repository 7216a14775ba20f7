/*
 * Pins down JsonHelper's readers against one fixed object whose keys hold a date, a UUID, a
 * number, a boolean, an empty string, a malformed string, a JSON null, an object and an array.
 * Required getters must throw while opt getters fall back in the cases shown, and
 * VersionInfoImpl's text format is checked too.
 */
package net.belnetec.androidsdk.common;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.version.VersionInfoImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonHelperTest extends SdkTestBase
{
    /**
     * A fresh random UUID per run, written into the u key so getUuid and optUuid can be compared
     * with it.
     */
    private static final UUID Id = UUID.randomUUID();

    private static JSONObject json() throws JSONException
    {
        return new JSONObject("{\"d\":\"2015-03-01T12:30:00.000Z\",\"u\":\"" + Id + "\",\"n\":5,\"t\":true,\"empty\":\"\",\"bad\":\"x\",\"nul\":null,\"obj\":{\"a\":1},\"arr\":[1]}");
    }

    @Test
    public void requiredReadersThrowForAbsentOrMalformedValues() throws Exception
    {
        JSONObject o = json();
        // The ISO date in d, read as UTC, equals this epoch value in milliseconds.
        assertEquals(1425213000000L, JsonHelper.getDate(o, "d").getTime());
        assertEquals(Id, JsonHelper.getUuid(o, "u"));
        // A missing key, a JSON null and an empty string all end in NullPointerException, whereas
        // the malformed value in bad gives ClassCastException, even from optUuid.
        for (String key : new String[] { "missing", "nul", "empty" }) {
            assertThrows(key, NullPointerException.class, () -> JsonHelper.getDate(o, key));
            assertThrows(key, NullPointerException.class, () -> JsonHelper.getUuid(o, key));
        }
        assertThrows(ClassCastException.class, () -> JsonHelper.getDate(o, "bad"));
        assertThrows(ClassCastException.class, () -> JsonHelper.getUuid(o, "bad"));
        assertThrows(ClassCastException.class, () -> JsonHelper.optUuid(o, "bad", Id));
    }

    @Test
    public void optionalReadersFallBackOnlyForAbsentValues() throws Exception
    {
        JSONObject o = json();
        Date date = new Date(0);
        assertSame(date, JsonHelper.optDate(o, "nul", date));
        // A JSON null falls back to the default, but a malformed date gives null and a malformed
        // int gives 0 rather than the default.
        assertNull(JsonHelper.optDate(o, "bad", date));
        assertEquals(5, JsonHelper.optInt(o, "n", 7));
        assertEquals(0, JsonHelper.optInt(o, "bad", 7));
        assertEquals(7, JsonHelper.optInt(o, "empty", 7));
        assertTrue(JsonHelper.optBoolean(o, "t", false));
        assertFalse(JsonHelper.optBoolean(o, "bad", true));
        // A missing key gives an empty string here, while a JSON null gives the default.
        assertEquals("", JsonHelper.optString(o, "missing", "d"));
        assertEquals("d", JsonHelper.optString(o, "nul", "d"));
        assertEquals(Id, JsonHelper.optUuid(o, "missing", Id));
        assertEquals(1, JsonHelper.optJsonObject(o, "obj", null).getInt("a"));
        assertNull(JsonHelper.optJsonObject(o, "missing", null));
        // An array where an object is expected throws instead of falling back.
        assertThrows(JSONException.class, () -> JsonHelper.optJsonObject(o, "arr", null));
    }

    @Test
    public void versionTextIsRevisionBranchAndBuild()
    {
        VersionInfoImpl v = new VersionInfoImpl();
        assertEquals(v.getRevision() + " " + v.getBranch() + ".b" + v.getBuild(), v.toString());
    }
}
