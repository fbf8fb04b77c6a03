package com.sl.gmsjrtvhistorian;

import com.sl.gmsjrt.GMS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Reads the configuration files asked for by the configuration application (get_rtvadmin_file):
 * properties, ini, xml and rtv files of the server's working directory. Names starting with
 * _loadcachedef_ or _loadalertdef_ ask for the cache or alert definition file named by the rest.
 */
public class RtvAdminFileHandler {
    static Serializable getConfFile(String fileName) {
        if (fileName.startsWith("_loadcachedef_") || fileName.startsWith("_loadalertdef_"))
            fileName = fileName.substring(14);
        if (fileName.contains("..") || fileName.startsWith("/") || fileName.startsWith("\\") ||
                fileName.contains(":") || new File(fileName).isAbsolute() || !isPermitted(fileName))
            return "ERROR_READ_DENIED";

        BufferedReader reader = GMS.openBufferedReader(fileName);
        if (reader == null)
            return "ERROR_READ_FAILED";
        StringBuilder builder = new StringBuilder();
        try {
            String inLine;
            while ((inLine = reader.readLine()) != null) {
                builder.append(inLine);
                builder.append("\n");
            }
            reader.close();
        } catch (IOException ex) {
            System.out.println("get_rtvadmin_file request failed, " + fileName + ": " + ex);
            return "ERROR_READ_FAILED";
        }
        return builder.toString();
    }

    private static boolean isPermitted(String name) {
        return name.endsWith(".properties") || name.endsWith(".ini") || name.endsWith(".xml") ||
                name.endsWith(".rtv");
    }
}
