/*
 * Writes a small security_conf with defaults, an internal block, group_settings and
 * entity_settings, loads it through SecurityGen.initConfig, and asks SecuritySettings about URLs
 * built by hand. The tests expect an entity setting to win over its group and the group to win
 * over defaults, with the lookup falling through key by key. An internal URL takes the internal
 * url_file.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecuritySettingsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void readSettings() throws Exception {
        File appConf = tmp.newFile("app-conf.json");
        Files.write(appConf.toPath(), ("{\"security_conf\": {"
                + "\"defaults\": {\"url_file\": \"default.xml\", \"oauthscope\": \"default.scope\"},"
                + "\"internal\": {\"url_file\": \"internal.xml\"},"
                + "\"group_settings\": {\"grouped\": {\"oauthscope\": \"group.scope\"}},"
                + "\"entity_settings\": {\"own\": {\"url_file\": \"own.xml\", \"oauthscope\": \"own.scope\"}}}}")
                .getBytes(StandardCharsets.UTF_8));
        // Loaded once for the class; each test only reads the settings.
        SecurityGen.initConfig(appConf.getPath());
    }

    /**
     * Sets only the top-level entity name and the internal flag, the two things these lookups use.
     */
    private static URL url(String topLevelEntityName, String internal) {
        URL url = new URL();
        url.topLevelEntityName = topLevelEntityName;
        url.setInternal(internal);
        return url;
    }

    @Test
    public void entityOverGroupOverDefaults() {
        assertEquals("own.scope", SecuritySettings.getConfigValue("oauthscope", url("own", "false")));
        assertEquals("own.xml", SecuritySettings.getConfigValue("url_file", url("own", "false")));
        // grouped takes its scope from group_settings, but its url_file falls through to the
        // default, since the group sets none.
        assertEquals("group.scope", SecuritySettings.getConfigValue("oauthscope", url("grouped", "false")));
        assertEquals("default.xml", SecuritySettings.getConfigValue("url_file", url("grouped", "false")));
        // A name with no entity or group setting gets the defaults.
        assertEquals("default.scope", SecuritySettings.getConfigValue("oauthscope", url("other", "false")));
    }

    @Test
    public void internalURLGoesToInternalFile() {
        // Internal wins over the entity's own.xml.
        assertEquals("internal.xml", SecuritySettings.getConfigValue("url_file", url("own", "true")));
    }

    @Test
    public void urlAttributeIsLeftToItsFileWhenTheSame() {
        // own's scope equals the scope of its own file, so nothing is set on the URL (null).
        assertNull(SecuritySettings.getAttributeValueToSet("oauthscope", url("own", "false"), null));
        // grouped's scope differs from the default file's default.scope, so it is set on the URL.
        assertEquals("group.scope", SecuritySettings.getAttributeValueToSet("oauthscope", url("grouped", "false"), null));
        // A value passed in for the URL is returned as it is.
        assertEquals("url.scope", SecuritySettings.getAttributeValueToSet("oauthscope", url("own", "false"), "url.scope"));
    }

    @Test
    public void settingWithoutURLFileKeepsToItsOwnKeys() {
        // Runs twice with a fresh map to show nothing carries over between calls: the map gets
        // only oauthscope and no url_file.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> props = new HashMap<>();
            SecuritySettings.setProperties(props, SecuritySettings.SettingsType.ENTITY_LEVEL, new JSONObject().put("oauthscope", "entity.scope"));
            assertEquals(Map.of("oauthscope", "entity.scope"), props);
        }
        // The setting without a url_file adds no file entry under an empty name.
        assertFalse(SecurityGen.getFileProps().containsKey(""));
    }
}
