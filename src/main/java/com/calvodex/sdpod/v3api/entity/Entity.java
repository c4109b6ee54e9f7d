/*
 * Loads entity definitions from JSON configuration files into a static registry keyed by entity
 * name. Each getter reads the entity's JSON again on every call. initialize must run before any
 * lookup: it parses each .json file in the directory and builds each entity's fields in their
 * configured order. Only after every entity is registered does it resolve each field's ref_entity,
 * so a field may refer to an entity whose file is read later. The registry is static state shared
 * with EntityLocator, through getEntityMap, and with getEntitiesThatUseMe.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the API, read from its configuration: one JSON file an entity in the entity conf dir.
 */
public class Entity {

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());

    /**
     * Keyed by entity name, so a later file repeating a name replaces the earlier entity;
     * iteration follows HashMap order, not file order.
     */
    private static final Map<String, Entity> ENTITY_MAP = new HashMap<>();

    private final JSONObject conf;
    /**
     * LinkedHashMap keeps the order of the fields array, which decides which field
     * getIdentifierField and the EntityFields selectors meet first; a repeated field name keeps
     * its first position but takes the later definition.
     */
    private final Map<String, Field> fieldMap = new LinkedHashMap<>();

    private Entity(JSONObject conf) {
        this.conf = conf;
        JSONArray fields = conf.optJSONArray("fields");
        // An entity without a fields array gets an empty field map rather than failing.
        int len = fields == null ? 0 : fields.length();
        for (int i = 0; i < len; i++) {
            Field field = new Field(this, fields.getJSONObject(i));
            fieldMap.put(field.getName(), field);
        }
    }

    /**
     * Loads the entity configurations of the given directory; keepLoaded keeps the entities already loaded.
     */
    public static void initialize(String confDir, boolean keepLoaded) throws Exception {
        // With keepLoaded, a non-empty registry is returned as is without reading the directory;
        // an empty registry is loaded either way.
        if (keepLoaded && !ENTITY_MAP.isEmpty()) {
            return;
        }
        // After this clear, the registry holds only entities from this directory; if a later step
        // throws, the entities read so far stay in it.
        ENTITY_MAP.clear();
        File[] files = new File(confDir).listFiles((dir, name) -> name.endsWith(".json"));
        // listFiles gives null when the path is not a readable directory; a directory with no
        // .json files gives an empty registry without error.
        if (files == null) {
            throw new Exception("Entity conf directory not found: " + confDir);
        }
        for (File file : files) {
            Entity entity = new Entity(APIFrameworkUtil.getJSONObjectFromFile(file));
            ENTITY_MAP.put(entity.getName(), entity);
        }
        // A second pass, so every name is registered before references are looked up; an unknown
        // ref_entity throws from here.
        for (Entity entity : ENTITY_MAP.values()) {
            for (Field field : entity.fieldMap.values()) {
                field.resolveRefEntity(ENTITY_MAP);
            }
        }
        LOGGER.info("Loaded entities: " + ENTITY_MAP.keySet());
    }

    public static Map<String, Entity> getEntityMap() {
        return ENTITY_MAP;
    }

    public String getName() {
        return conf.getString("name");
    }

    public String getPath() {
        return conf.optString("path", null);
    }

    public List<String> getPaths() {
        JSONArray paths = conf.optJSONArray("paths");
        // Null rather than an empty list when paths is absent; EntityLocator checks for that.
        if (paths == null) {
            return null;
        }
        List<String> toRet = new ArrayList<>();
        for (int i = 0; i < paths.length(); i++) {
            toRet.add(paths.getString(i));
        }
        return toRet;
    }

    public String getGroup() {
        return conf.optString("group", null);
    }

    public String getType() {
        return conf.optString("type", null);
    }

    public JSONArray getOperations() {
        return conf.optJSONArray("operations");
    }

    public boolean isRelationEntity() {
        return conf.optBoolean("relation_entity");
    }

    public boolean isHistoryNeeded() {
        return conf.optBoolean("history");
    }

    public boolean isAPIPublished() {
        return conf.optBoolean("api_published");
    }

    /**
     * The first field flagged identifier in field order, or null when none is.
     */
    public Field getIdentifierField() {
        for (Field field : fieldMap.values()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        return null;
    }

    /**
     * The fields named in combined_unique_fields; a name that is no field gives a null.
     */
    public List<Field> getCombinedUniqueFields() {
        JSONArray names = conf.optJSONArray("combined_unique_fields");
        // No combined_unique_fields key gives null rather than an empty list.
        if (names == null) {
            return null;
        }
        List<Field> toRet = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            toRet.add(fieldMap.get(names.getString(i)));
        }
        return toRet;
    }

    public Map<String, Field> getFieldMap() {
        return fieldMap;
    }

    /**
     * The entities with a field that refers to this one.
     */
    public List<Entity> getEntitiesThatUseMe() {
        List<Entity> toRet = new ArrayList<>();
        for (Entity entity : ENTITY_MAP.values()) {
            for (Field field : entity.fieldMap.values()) {
                // Compared by identity, which matches because resolveRefEntity stores the
                // registry's own instances; the break adds each entity once however many of its
                // fields refer here, and an entity referring to itself is included.
                if (field.getRefEntity() == this) {
                    toRet.add(entity);
                    break;
                }
            }
        }
        return toRet;
    }
}
