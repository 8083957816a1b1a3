// Stand-in for the Tencent qcloud player SDK class com.tencent.qcload.playersdk.util.BuildUtil
// (not served): finds the ids of the views inside the player's own layout by type and name.
// The stand-in player registers its views here ("id"/"root" is its touch surface).
package com.tencent.qcload.playersdk.util;

import java.util.HashMap;
import java.util.Map;

public class BuildUtil {
    private static final Map<String, Integer> ids = new HashMap<String, Integer>();

    public static synchronized int getResourceIdByName(String type, String name) {
        Integer id = ids.get(type + "/" + name);
        return id != null ? id : 0;
    }

    public static synchronized void register(String type, String name, int id) {
        ids.put(type + "/" + name, id);
    }
}
