/*
 * Serves files under ../custom/displays to a UI request and returns file text, a JSON-style array
 * of names, or an error string. getUIFile screens the requested name and builds the relative path.
 * A path ending in "ls" becomes a directory listing, and any other path is read as a single file
 * if its extension passes isPermitted. When a requested navtree.json cannot be opened, getFile
 * builds a navigation tree from the .html files in that directory instead. Callers see failures
 * only as ERROR_READ_DENIED or ERROR_READ_FAILED.
 */
package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GMS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class RtvUIFileHandler {
    /**
     * Rejects null names, parent-directory segments and URL-shaped names before the file system is
     * touched, so resolved paths stay below the displays folder.
     */
    static Serializable getUIFile(String fileName) {
        if (fileName != null && !fileName.contains("..") && !fileName.startsWith("http:") &&
                !fileName.startsWith("https:") && !fileName.startsWith("//")) {
            // A leading slash is kept as the separator, so "/a/b.rtv" and "a/b.rtv" both become
            // "../custom/displays/a/b.rtv".
            String fName = fileName.startsWith("/") ? "../custom/displays" + fileName :
                    "../custom/displays/" + fileName;
            return fName.endsWith("ls") ? getFileListAsJsArray(fName) :
                    isPermitted(fName) ? getFile(fName) : "ERROR_READ_DENIED";
        }
        return "ERROR_READ_DENIED";
    }

    private static String getFile(final String fileName) {
        BufferedReader reader = GMS.openBufferedReader(fileName);
        if (reader == null) {
            // A missing navtree.json is not treated as an error; a tree is generated from the
            // directory's .html files instead.
            return fileName.endsWith("/navtree.json") ? makeNavTreeForHtmlFiles(fileName) : "ERROR_READ_FAILED";
        } else {
            try {
                File file = new File(fileName);
                if (file.isAbsolute())
                    return "ERROR_READ_DENIED";

                StringBuilder builder = new StringBuilder();
                // Lines are joined with "\n" whatever the file's own line endings are; an
                // IOException in the middle of the file ends the loop, and the text read so far is
                // returned.
                while (true) {
                    try {
                        String inLine = reader.readLine();
                        if (inLine == null)
                            break;
                        builder.append(inLine);
                        builder.append("\n");
                    } catch (IOException ex) {
                        break;
                    }
                }
                reader.close();
                return builder.toString();
            } catch (Exception ex) {
                System.out.println("get_ui_file request failed, " + fileName + ": " + ex);
                return "ERROR_READ_FAILED";
            }
        }
    }

    private static String getFileListAsJsArray(String fileName) {
        // Drops the last path segment so that its directory is listed. For example,
        // "../custom/displays/x/files.ls" lists "../custom/displays/x".
        fileName = fileName.substring(0, fileName.lastIndexOf('/'));
        String[] list = new File(fileName).list();
        // File.list() gives null when the directory cannot be read, and that case is reported as
        // an empty array.
        if (list == null)
            return "[]";

        StringBuilder builder = new StringBuilder(512);
        builder.append('[');
        int nameCount = 0;
        for (int i = 0; i < list.length; i++) {
            if (isPermitted(list[i])) {
                if (nameCount++ > 0)
                    builder.append(',');
                builder.append('"');
                builder.append(list[i]);
                builder.append('"');
            }
        }
        builder.append(']');

        return builder.toString();
    }

    private static String makeNavTreeForHtmlFiles(String fileName) {
        fileName = fileName.substring(0, fileName.lastIndexOf('/'));
        String[] list = new File(fileName).list();
        if (list == null)
            return "[]";

        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            String nextName = list[i];
            // Dot-prefixed names are skipped, and sorting gives the tree a fixed alphabetical
            // order.
            if (nextName.endsWith(".html") && !nextName.startsWith("."))
                names.add(nextName);
        }
        Collections.sort(names);

        StringBuilder builder = new StringBuilder(512);
        builder.append('[');
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                builder.append(',');
            builder.append('\n');
            String htmlName = names.get(i);
            builder.append("{\"label\": \"");
            // Removes the five-character ".html" suffix to make the label, so "Pump.html" gets the
            // label "Pump".
            builder.append(htmlName.substring(0, htmlName.length() - 5));
            builder.append("\", \"display\": \"");
            builder.append(htmlName);
            builder.append("\"}");
        }
        builder.append('\n');
        builder.append(']');

        return builder.toString();
    }

    /**
     * Single-file reads and directory listings both use this extension list.
     */
    private static boolean isPermitted(String name) {
        return name != null && (name.endsWith(".html") || name.endsWith(".json") || name.endsWith(".txt") ||
                name.endsWith(".rtv"));
    }
}
