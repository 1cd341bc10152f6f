/*
 * Keeps short strings across runs, one record store per name, and packs a stage and HP as text;
 * split unpacks such text and also breaks map files into lines.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Saves text in record stores, one record per store.
 */
final class SaveStore {

    /**
     * encode(1, 5) gives "1#5"; split with "#" turns it back into {"1", "5"}.
     */
    static String encode(int stage, int playerHp) {
        return stage + "#" + playerHp;
    }

    /**
     * Gives null when the store is missing or empty.
     */
    static String read(String name) {
        try {
            // Opened without creating, so a missing store throws and ends in null, as does any
            // other failure.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            String data = null;
            if (rs.getNumRecords() > 0) {
                data = new String(rs.enumerateRecords(null, null, false).nextRecord(), "UTF-8");
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void save(String name, String data) {
        // Deleting first keeps each store at one record; errors here are ignored.
        delete(name);
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.getBytes("UTF-8");
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Null or "" gives no fields.
     */
    static String[] split(String data, String separator) {
        Vector fields = new Vector();
        if (data != null && data.length() > 0) {
            int from = 0;
            int at;
            // Empty fields are kept: "a##b" gives {"a", "", "b"}, and a trailing separator adds a
            // final "".
            while ((at = data.indexOf(separator, from)) >= 0) {
                fields.addElement(data.substring(from, at));
                from = at + separator.length();
            }
            fields.addElement(data.substring(from));
        }
        String[] parts = new String[fields.size()];
        fields.copyInto(parts);
        return parts;
    }
}
