package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Makes fingerprints of alarm JSON that do not depend on key order, so an alarm read on one path
 * can be found again in the stored list.
 */
public class AlarmFingerprinter {
    public AlarmFingerprint fingerprint(String alarmJson) throws JSONException {
        return new AlarmFingerprint(canonical(new JSONObject(alarmJson)));
    }

    /**
     * Writes the value as JSON text with the keys of every object sorted.
     */
    private String canonical(Object value) throws JSONException {
        StringBuilder text = new StringBuilder();

        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<String>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            // Sorting makes {"b":2,"a":1} and {"a":1,"b":2} give the same text.
            Collections.sort(keys);

            text.append('{');
            for (String key : keys) {
                // Every entry is followed by a comma, so {"a":1} becomes {"a":1,}. The text is
                // only compared, never parsed.
                text.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key))).append(',');
            }
            text.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            text.append('[');
            // Arrays keep their order, so [1,2] and [2,1] give different fingerprints.
            for (int i = 0; i < array.length(); i++) {
                text.append(canonical(array.get(i))).append(',');
            }
            text.append(']');
        } else if (value instanceof String) {
            // Strings are quoted, so the string "true" differs from the boolean true.
            text.append(JSONObject.quote((String) value));
        } else {
            // Numbers, booleans and JSONObject.NULL are written as their own text. NULL gives
            // null.
            text.append(String.valueOf(value));
        }

        return text.toString();
    }
}
