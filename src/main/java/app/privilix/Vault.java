/*
 * Keeps the imported subscription profile as one private JSON file. save writes the whole profile
 * to a temporary file beside it, syncs it and renames it over the old one, so a crash leaves either
 * the old profile or the new one, never half a file. read throws when there is no file or it does
 * not parse, which callers treat as having no profile.
 */
package app.privilix;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class Vault {
    static File file(Context context) {
        return new File(context.getFilesDir(), "profile.json");
    }

    static JSONObject read(Context context) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8));
    }

    static void save(Context context, JSONObject profile) throws Exception {
        File target = file(context);
        File temp = new File(target.getPath() + ".part");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(profile.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException();
        }
    }
}
