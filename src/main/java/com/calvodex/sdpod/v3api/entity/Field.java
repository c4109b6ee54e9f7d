/*
 * Holds one field definition of an entity and answers each setting by reading the field's JSON
 * object on every call. Absent string keys give null and absent flags give false. The owning
 * Entity creates each Field while reading its configuration. The referenced entity stays null
 * until Entity.initialize calls resolveRefEntity, after all entities are registered.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;

import org.json.JSONObject;

/**
 * A field of an entity, read from the entity's configuration.
 */
public class Field {

    private final Entity entity;
    private final JSONObject conf;
    /**
     * Not final because resolveRefEntity sets it after construction; stays null for fields without
     * ref_entity.
     */
    private Entity refEntity;

    Field(Entity entity, JSONObject conf) {
        this.entity = entity;
        this.conf = conf;
    }

    void resolveRefEntity(Map<String, Entity> entityMap) throws Exception {
        // A field with no ref_entity key keeps refEntity null and passes; one naming an
        // unregistered entity throws, which makes Entity.initialize fail.
        String refEntityName = conf.optString("ref_entity", null);
        if (refEntityName != null) {
            refEntity = entityMap.get(refEntityName);
            if (refEntity == null) {
                throw new Exception("Unknown ref_entity " + refEntityName + " for field " + getName() + " in entity " + entity.getName());
            }
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getRefEntity() {
        return refEntity;
    }

    public String getName() {
        // getString throws when name is absent, so every configured field needs a name for Entity
        // to key it by.
        return conf.getString("name");
    }

    public String getType() {
        return conf.optString("type", null);
    }

    public FieldType getFieldType() {
        // Matches the type against FieldType names ignoring case: "Password" gives PASSWORD, while
        // "html" or a missing type gives UNKNOWN.
        return FieldType.getFieldType(getType());
    }

    public String getRegex() {
        return conf.optString("regex", null);
    }

    public String getMaxLen() {
        // The configured text, not parsed; a numeric max_len in the JSON comes back in its string
        // form.
        return conf.optString("max_len", null);
    }

    public String getMinLen() {
        return conf.optString("min_len", null);
    }

    public String getGroup() {
        return conf.optString("group", null);
    }

    public String getTableName() {
        return conf.optString("table", null);
    }

    public String getColumnName() {
        return conf.optString("column", null);
    }

    public String getSequenceName() {
        return conf.optString("sequence_name", null);
    }

    public JSONObject getSecurityAttr() {
        return conf.optJSONObject("security");
    }

    public boolean isHtml() {
        // An exact, case-sensitive comparison, unlike getFieldType.
        return "html".equals(getType());
    }

    public boolean isGroupHolder() {
        return conf.optBoolean("group_holder");
    }

    public boolean isInternal() {
        return conf.optBoolean("internal");
    }

    public boolean isCollection() {
        return conf.optBoolean("collection");
    }

    public boolean isAddRefEntityEnabled() {
        return conf.optBoolean("add_ref_entity");
    }

    public boolean isStandaloneCRUD() {
        return conf.optBoolean("standalone_crud");
    }

    public boolean isSubAPIPublished() {
        return conf.optBoolean("sub_api_published");
    }

    public boolean isUDFHolder() {
        return conf.optBoolean("udf_holder");
    }

    public boolean isUnique() {
        return conf.optBoolean("unique");
    }

    public boolean isIdentifier() {
        return conf.optBoolean("identifier");
    }

    public boolean isPartialField() {
        return conf.optBoolean("partial");
    }

    public boolean isEncrypted() {
        return conf.optBoolean("encrypted");
    }
}
