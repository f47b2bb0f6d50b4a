/*
 * State of the server stand-in (StubServer): tables of rows (field -> value), read from the seed
 * file and changed by the requests; uploaded files kept by path.
 * Seed format: "@table col|col|..." starts a table, each following line is a row "v|v|...";
 * '#' starts a comment. A column "ago" (hours before start) becomes "date" and "_t" (millis).
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final File seed;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    Store(File seed) {
        this.seed = seed;
        reseed();
    }

    synchronized void reseed() {
        tables.clear();
        files.clear();
        long now = System.currentTimeMillis();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8))) {
            String line, table = null;
            String[] cols = null;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("@")) {
                    int sp = line.indexOf(' ');
                    table = line.substring(1, sp);
                    cols = line.substring(sp + 1).trim().split("\\|");
                    continue;
                }
                String[] v = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cols.length; i++) row.put(cols[i], i < v.length ? v[i] : "");
                String ago = row.remove("ago");
                if (ago != null) stamp(row, now - (long) (Double.parseDouble(ago) * 3600000L));
                all(table).add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed " + seed, e);
        }
    }

    static void stamp(Map<String, String> row, long t) {
        synchronized (DATE) {
            row.put("date", DATE.format(new Date(t)));
        }
        row.put("_t", String.valueOf(t));
    }

    List<Map<String, String>> all(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    Map<String, String> get(String table, String id) {
        for (Map<String, String> r : all(table)) if (r.get("id").equals(id)) return r;
        return null;
    }

    Map<String, String> find(String table, String col, String value) {
        for (Map<String, String> r : all(table)) if (value != null && value.equalsIgnoreCase(r.get(col))) return r;
        return null;
    }

    /** Adds a row with the next id and the current date. */
    Map<String, String> add(String table, Map<String, String> row) {
        long max = 0;
        for (Map<String, String> r : all(table)) max = Math.max(max, Long.parseLong(r.get("id")));
        row.put("id", String.valueOf(max + 1));
        stamp(row, System.currentTimeMillis());
        all(table).add(row);
        return row;
    }
}
