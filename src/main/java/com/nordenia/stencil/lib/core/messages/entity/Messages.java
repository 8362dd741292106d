/*
 * Builds a read-only message from an Asset: the id and creation date come straight from the asset
 * and the opened flag from the caller, while title, body and author are read from the JSON file at
 * the asset's contentPath. A missing path, an unreadable file or text that is not a JSON object
 * leaves those three at their empty-string defaults. All reading happens once inside create; the
 * getters only return stored values.
 */
package com.nordenia.stencil.lib.core.messages.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the messages feed. Its asset's document is a JSON object with "Title", "Body" and
 * "Author".
 */
public class Messages {

    private String id;
    private String title = "";
    private String body = "";
    private String author = "";
    private Date creationDate;
    private boolean opened;

    public static Messages create(Asset asset, boolean opened) {
        Messages message = new Messages();
        message.id = asset.assetId;
        message.creationDate = asset.creationDate;
        message.opened = opened;
        // A null result means there is no usable document, so the field defaults set above stay in
        // place.
        JSONObject document = readDocument(asset.contentPath);
        if (document != null) {
            message.title = document.optString("Title");
            message.body = document.optString("Body");
            message.author = document.optString("Author");
        }
        return message;
    }

    private static JSONObject readDocument(String path) {
        // Checking isFile first makes a directory or an absent path return null instead of
        // throwing.
        if (path == null || !new File(path).isFile()) return null;
        try {
            InputStream in = new FileInputStream(path);
            try {
                // The buffer is sized to the file's length as it is at this moment.
                byte[] data = new byte[(int) new File(path).length()];
                int offset = 0;
                int read;
                // A single read may return fewer bytes than requested, so this loops until the
                // buffer is full or the stream ends; for a 10-byte file, reads of 6 and then 4
                // bytes bring offset to 10 and stop the loop.
                while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                    offset += read;
                }
                // Decodes only the offset bytes actually read, so a file that shrank after the
                // length check still parses from what was read.
                return new JSONObject(new String(data, 0, offset, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            // Both I/O and JSON parse failures end here, and the caller sees only null.
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public boolean getOpened() {
        return opened;
    }
}
