package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class APIFrameworkUtil {

    private APIFrameworkUtil() {
    }

    public static JSONObject getJSONObjectFromFile(File file) throws Exception {
        ApiInterfaceUtil.LOGGER.info("Reading " + file);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The singular of a plural name: requests gives request, categories gives category.
     */
    public static String getConvertedSingularName(String pluralName) {
        if (pluralName.endsWith("ies")) {
            return pluralName.substring(0, pluralName.length() - 3) + "y";
        }
        if (pluralName.endsWith("s")) {
            return pluralName.substring(0, pluralName.length() - 1);
        }
        return pluralName;
    }

    /**
     * The name under which a path reaches the entity: the field navigated through, else the first token of the path.
     */
    public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
        if (navigationInfo.field != null) {
            return navigationInfo.field.getName();
        }
        return firstTokenInPath;
    }

    public static String getSingularName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
        return getConvertedSingularName(getPluralName(navigationInfo, entity, firstTokenInPath));
    }
}
