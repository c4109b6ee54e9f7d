/*
 * Static helpers that pick an entity's fields by a configuration flag or setting, keeping the
 * entity's field order. Each selector hands a predicate to the private getFields, which walks the
 * field map once and returns a new list. Changing a returned list leaves the entity's field map as
 * it is.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Selects the fields of an entity.
 */
public class EntityFields {

    private EntityFields() {
    }

    private static List<Field> getFields(Entity entity, Predicate<Field> filter) {
        List<Field> toRet = new ArrayList<>();
        for (Field field : entity.getFieldMap().values()) {
            if (filter.test(field)) {
                toRet.add(field);
            }
        }
        return toRet;
    }

    public static List<Field> getFields(Entity entity) {
        // A copy of the values, so the caller may change the list; empty when the entity has no
        // fields.
        return new ArrayList<>(entity.getFieldMap().values());
    }

    public static Field getFieldByName(Entity entity, String name) {
        return entity.getFieldMap().get(name);
    }

    /**
     * The fields of each group, by the group's name: the name of its group holder field.
     */
    public static Map<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
        // Each field goes under the value of its own group setting, and fields without one are
        // left out; groups keep the order of their first field. Example: fields a (group g), b, c
        // (group g) give {g: [a, c]}.
        Map<String, ArrayList<Field>> toRet = new LinkedHashMap<>();
        for (Field field : entity.getFieldMap().values()) {
            if (field.getGroup() != null) {
                toRet.computeIfAbsent(field.getGroup(), group -> new ArrayList<>()).add(field);
            }
        }
        return toRet;
    }

    public static List<Field> getUniqueFields(Entity entity) {
        return getFields(entity, Field::isUnique);
    }

    public static List<Field> getPartialFields(Entity entity) {
        return getFields(entity, Field::isPartialField);
    }

    public static List<Field> getRefEntityFields(Entity entity) {
        // Only fields whose ref_entity was resolved by Entity.initialize; before that, every
        // refEntity is null and the list is empty.
        return getFields(entity, field -> field.getRefEntity() != null);
    }

    public static List<Field> getStandaloneCrudFields(Entity entity) {
        return getFields(entity, field -> field.getRefEntity() != null && field.isStandaloneCRUD());
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        return getFields(entity, Field::isUDFHolder);
    }

    /**
     * True when at least one field has type html; the full filtered list is built to decide.
     */
    public static boolean hasHtmlFields(Entity entity) {
        return !getFields(entity, Field::isHtml).isEmpty();
    }
}
