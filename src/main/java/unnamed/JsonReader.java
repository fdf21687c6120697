package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's answer to an upload: the delay before the next request, as a number or a string.
 */
public final class JsonReader {
    public final long millis;

    public JsonReader(long millis) {
        this.millis = millis;
    }

    public static JsonReader parse(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            text.append(line);
        }
        try {
            return new JsonReader(new JSONObject(text.toString()).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            throw new IOException("Malformed response", e);
        }
    }
}
