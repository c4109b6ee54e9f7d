/*
 * Holds one operation of an entity: its name, internal name, HTTP method, roles and flags. The
 * JSON constructor fills every field, with absent flags false and internal_name falling back to
 * name. The copy constructor duplicates another operation and gives it its own roles list. The
 * empty constructor leaves name, internalName and method null and roles empty; all fields are
 * protected.
 */
package com.calvodex.sdpod.v3api.operation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An operation of an entity, read from the entity's configuration.
 */
public class Operation {

    protected String name;
    protected String internalName;
    protected String method;
    protected List<String> roles = new ArrayList<>();
    protected boolean withoutID;
    protected boolean isConvenienceOp;
    protected boolean bulk;
    protected boolean implied;

    public Operation() {
    }

    public Operation(JSONObject operationJSON) {
        name = operationJSON.getString("name");
        internalName = operationJSON.optString("internal_name", name);
        // An absent method gives an empty string, not null.
        method = operationJSON.optString("method");
        JSONArray rolesArr = operationJSON.optJSONArray("roles");
        // No roles array leaves the list empty.
        int len = rolesArr == null ? 0 : rolesArr.length();
        for (int i = 0; i < len; i++) {
            roles.add(rolesArr.getString(i));
        }
        withoutID = operationJSON.optBoolean("without_id");
        isConvenienceOp = operationJSON.optBoolean("convenience");
        bulk = operationJSON.optBoolean("bulk");
        implied = operationJSON.optBoolean("implied");
    }

    public Operation(Operation operation) {
        name = operation.name;
        internalName = operation.internalName;
        method = operation.method;
        // A new list, so adding roles to the copy leaves the source's list unchanged.
        roles = new ArrayList<>(operation.roles);
        withoutID = operation.withoutID;
        isConvenienceOp = operation.isConvenienceOp;
        bulk = operation.bulk;
        implied = operation.implied;
    }

    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getMethod() {
        return method;
    }

    public List<String> getRoles() {
        // The live list, not a copy: changes made by a caller show in this operation.
        return roles;
    }

    public boolean isWithoutID() {
        return withoutID;
    }

    public boolean isConvenienceOperation() {
        return isConvenienceOp;
    }

    public boolean isBulk() {
        return bulk;
    }

    public boolean isImplied() {
        return implied;
    }
}
