/*
 * Loads a resource of '|'-separated text once and serves its pieces from a shared static array.
 * The first getStrings call creates the instance and fills the array, and later calls return the
 * same array.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable {

    private static StringTable instance;

    /**
     * The array has six slots, so the resource can hold at most five separators.
     */
    private static String[] strings = new String[6];

    public static String[] getStrings() {

        // The instance only marks whether loading has run.
        if (instance == null) {
            instance = new StringTable();
            instance.loadStrings();
        }

        return strings;
    }

    // Reads "/a.txt" and splits its contents on '|' into the string table
    public void loadStrings() {
        String data;
        InputStream inputStream = "".getClass().getResourceAsStream("/a.txt");
        DataInputStream d = new DataInputStream(inputStream);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;

        try {
            // A read error ends the copy, keeping the bytes read so far.
            while (((c = d.read()) != -1))
                out.write(c);
        } catch (Exception e) {
        }
        byte[] byteData = out.toByteArray();
        data = null;

        try {
            data = new String(byteData, "utf-8");
        } catch (Exception ex) {
            try {
                data = new String(byteData, "UTF-8");
            } catch (Exception ex2) {
            }
        }
        int i = 0;
        while (data.indexOf("|") != -1) {
            strings[i] = data.substring(0, data.indexOf("|"));
            data = data.substring(data.indexOf("|") + 1, data.length());
            i++;
        }
        // For "a|b|c", the loop stores "a" and "b". Here indexOf returns -1, so substring starts
        // at 0 and stores "c".
        strings[i] = data.substring(data.indexOf("|") + 1, data.length());
    }
}
