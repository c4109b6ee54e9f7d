/*
 * Lists the field types the generator knows, each carrying four defaults: key type, regex name,
 * template name and maximum length, any of which may be null. TYPE_MAP maps lowercase names to
 * constants, and REFERED_FIELD, FILE and UNKNOWN are left out of it. getType matches names
 * exactly, while isBuiltInType lowercases first. So "Int" counts as built-in, yet getType("Int")
 * returns null.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum FieldType
{

    INT("int",null,null,null),
    LONG("long",null,null,null),
    FLOAT("float",null,null,null),
    DOUBLE("double",null,null,null),
    STRING("String",null,null,null),
    DATE("JSONObject",null,"datefield","-1"),
    DATETIME("JSONObject",null,"datefield","-1"),
    TIMEDIFF("JSONObject",null,"timediff","-1"),
    /**
     * The key type names two alternatives joined by '|', and the maximum length is "50000".
     */
    CRITERIA("JSONObject|JSONArray",null,"search_criteria","50000"),
    BOOLEAN("boolean",null,null,null),
    REFERED_FIELD(null,null,null,null),
    HTML(null,null,null,"-1"),
    COLOR(null,"color",null,null),
    PASSWORD(null,"password",null,null),
    SEQUENCE_NUMBER("JSONObject",null,"sequence_number","-1"),
    FILE(null,null,null,null),
    UNKNOWN(null,null,null,null);

    final String defaultKeyType;
    final String defaultRegex;
    final String defaultTemplate;
    final String defaultMaxLen;

    /**
     * Wrapped as unmodifiable, so lookups cannot add types at runtime.
     */
    static final Map<String,FieldType> TYPE_MAP;
    static {
        Map<String,FieldType> tempMap = new HashMap<>();
        tempMap.put("int",INT);
        tempMap.put("long",LONG);
        tempMap.put("float",FLOAT);
        tempMap.put("double",DOUBLE);
        tempMap.put("string",STRING);
        tempMap.put("date",DATE);
        tempMap.put("datetime",DATETIME);
        tempMap.put("timediff",TIMEDIFF);
        tempMap.put("criteria",CRITERIA);
        tempMap.put("boolean",BOOLEAN);
        tempMap.put("html",HTML);
        tempMap.put("color",COLOR);
        tempMap.put("password",PASSWORD);
        tempMap.put("sequence_number",SEQUENCE_NUMBER);
        TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }

    FieldType(String keyType, String regex, String template, String maxLen){
        this.defaultKeyType = keyType;
        this.defaultRegex = regex;
        this.defaultTemplate = template;
        this.defaultMaxLen = maxLen;
    }

    public String getDefaultKeyType(){ return this.defaultKeyType; }
    public String getDefaultRegex(){ return this.defaultRegex; }
    public String getDefaultTemplate(){ return this.defaultTemplate; }
    public String getDefaultMaxLen(){ return this.defaultMaxLen; }

    public static FieldType getType(String type){ return TYPE_MAP.get(type); }

    /**
     * Throws NullPointerException for a null name because of toLowerCase.
     */
    public static boolean isBuiltInType(String type){ return TYPE_MAP.containsKey(type.toLowerCase()); }
}
