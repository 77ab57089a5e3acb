/*
 * Loads a JSON file of documents into Firestore through the app's own Firestore API, so the app
 * later reads them like any others. Each key is a slash path of collection and document pairs,
 * walked from the top collection down, and each value is the document's fields, set as one map.
 */
package standin;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the documents of a seed file ({"collection/doc/collection/doc": {fields}, ...}) into the
 * Firestore stand-in through its own API.
 */
public class FirestoreSeed {

    public static void load(File file) throws Exception {
        // A relative name is the project's: the tests run from "/", as an app does.
        if (!file.isAbsolute()) file = new File(System.getProperty("basedir"), file.getPath());
        JSONObject documents = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> paths = documents.keys(); paths.hasNext(); ) {
            String path = paths.next();
            String[] parts = path.split("/");
            DocumentReference document = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
            // Walks the path two segments at a time: "users/u1/cars/c1" becomes users/u1, then
            // cars/c1 under it. A trailing collection with no document is dropped, because the
            // loop needs both segments of a pair.
            for (int i = 2; i + 1 < parts.length; i += 2) {
                document = document.collection(parts[i]).document(parts[i + 1]);
            }
            JSONObject fields = documents.getJSONObject(path);
            Map<String, Object> data = new HashMap<>();
            for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
                String name = names.next();
                // Values go in as the JSON parser gives them: strings, numbers, booleans or nested
                // JSON objects.
                data.put(name, fields.get(name));
            }
            document.set(data);
        }
    }
}
