package com.calvodex.sdpod.v3api.entity;

/**
 * The type of an entity field, by the name of its type in the configuration.
 */
public enum FieldType {

    PASSWORD,
    ATTACHMENT,
    UNKNOWN;

    public static FieldType getFieldType(String type) {
        for (FieldType fieldType : values()) {
            if (fieldType.name().equalsIgnoreCase(type)) {
                return fieldType;
            }
        }
        return UNKNOWN;
    }
}
