/*
 * Builds and holds the validation rule for one request key, which JAXB writes out as attributes of
 * a url element. getKeyForField derives a Key from an entity Field in three stages. It first sets
 * the name, base regex and lengths. It then refines them by type through handleStringField or
 * handleBuiltInTypes. Last, handleCustomAttrs lets the field's security attributes override
 * everything. Maximum lengths are clamped against the column size from the data dictionary in
 * getMaxLen, defaults come from SecuritySettings, and each path that ends with a JSONArray or
 * JSONObject type rejects a missing template.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;

@XmlRootElement(name = "url")
@XmlAccessorType(XmlAccessType.FIELD)
public class Key {

    /**
     * Logger named after the package; it traces built-in type handling and records data dictionary
     * parse failures.
     */
    private static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    @XmlAttribute
    String name;
    @XmlAttribute
    String template;
    @XmlAttribute
    String type;
    @XmlAttribute
    String regex;
    @XmlAttribute(name = "max-len")
    String maxLen;
    @XmlAttribute(name = "min-len")
    String minLen;
    @XmlAttribute
    String xss;
    @XmlAttribute(name = "min-occurrences")
    String minOccurrences;
    @XmlAttribute(name = "max-occurrences")
    String maxOccurrences;
    @XmlAttribute(name = "json-array-size")
    String jsonArraySize;
    @XmlAttribute(name = "allow-invalid")
    String allowedInvalid = null;
    @XmlAttribute(name = "secret")
    String secret;

    /**
     * transient keeps the source Field out of the JAXB output, since FIELD access binds only
     * non-transient fields; getKeyForField sets it and getNewKey(Key) carries it over.
     */
    transient Field field;

    public Key() {
    }

    /**
     * Copies every XML attribute through the getters but leaves field null, unlike getNewKey(Key),
     * which also copies the Field.
     */
    public Key(Key key) {
        this.minOccurrences = key.getMinOccurrences();
        this.maxLen = key.getMaxLen();
        this.regex = key.getRegex();
        this.type = key.getType();
        this.template = key.getTemplateName();
        this.name = key.getName();
        this.maxOccurrences = key.getMaxOccurrences();
        this.xss = key.getXss();
        this.jsonArraySize = key.getJSONArraySize();
        this.allowedInvalid = key.getAllowedInvalid();
        this.minLen = key.getMinLen();
        this.secret = key.getSecret();
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegex() {
        return this.regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        // A JSONArray key gets the default array size from settings only when none was set, so a
        // size set before the type is kept, while one set afterwards replaces the default.
        if( this.type != null  && this.type.equals("JSONArray") && jsonArraySize == null){
            jsonArraySize = SecuritySettings.getDefaultConfig("json_array_size");
        }
    }
    public String getJSONArraySize() {
        return jsonArraySize;
    }

    public void setJSONArraySize(String size) {
        this.jsonArraySize = size;
    }

    public String getTemplateName() {
        return template;
    }

    public void setTemplateName(String templateName) {
        this.template = templateName;
    }

    public String getMaxOccurrences() {
        return maxOccurrences;
    }

    public Key setMaxOccurrences(String maxOccurrences) {
        // Blank values and "1" are ignored, leaving the attribute as it was (null on a new Key):
        // setMaxOccurrences("1") on a fresh Key keeps it null, while "5" is stored. Returns this
        // for chaining.
        if(maxOccurrences != null && ! maxOccurrences.trim().isEmpty() && ! "1".equals(maxOccurrences.trim())) {
            this.maxOccurrences = maxOccurrences;
        }
        return this;
    }

    public String getMinOccurrences() {
        return minOccurrences;
    }

    public void setMinOccurrences(String minOccurrences) {
        // Blank values and "0" are ignored the same way, so "0" leaves minOccurrences null.
        if(minOccurrences != null && ! minOccurrences.trim().isEmpty() && ! "0".equals(minOccurrences.trim())) {
            this.minOccurrences = minOccurrences;
        }
    }

    public String getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(String maxLen) {
        this.maxLen = maxLen;
    }

    public String getMinLen() {
        return this.minLen;
    }

    private void setMinLen(String minLen) {
        this.minLen = minLen;
    }

    public String getXss() {
        return xss;
    }

    public void setXss(String xss) {
        this.xss = xss;
    }


    public Field getField(){
        return this.field;
    }
    public void setField(Field field){
        this.field = field;
    }

    public String getAllowedInvalid() {
        return allowedInvalid;
    }

    public void setAllowedInvalid(String allowedInvalidBoolean) {
        this.allowedInvalid = allowedInvalidBoolean;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }


    /**
     * Order matters: base values come first, type handling then replaces them, and
     * handleCustomAttrs runs last so a field's security attributes win over both. A field with no
     * type and no regex ends up with the default regex and the field's own lengths.
     */
    public static Key getKeyForField(Field field) throws Exception {
        Key key = new Key();
        String name = field.getName();
        String type = field.getType();
        String regex = field.getRegex();
        String maxLen = field.getMaxLen();
        String minLen = field.getMinLen();
        key.setName(name);
        // The field's regex, or the default one, applies only to untyped fields; typed fields get
        // theirs from the type handlers below.
        if(type == null && regex == null){
            key.setRegex(SecuritySettings.getDefaultConfig("regex"));
        } else if(type == null) {
            key.setRegex(regex);
        }
        key.setMaxLen(maxLen);
        key.setMinLen(minLen);
        key.setMaxOccurrences("1");
        // String and html are matched ignoring case here; any other non-null type goes to the
        // built-in type handler, and a null type skips both.
        if(type != null && (type.equalsIgnoreCase("string") || type.equalsIgnoreCase("html"))) {
            handleStringField(key, field);
        } else if(type != null){
            handleBuiltInTypes(key, field);
        }
        handleCustomAttrs(key, field);
        key.field = field;

        return key;
    }

    /**
     * Copies all attributes and also the transient Field, so the copy can be passed back through
     * field-based code.
     */
    public static Key getNewKey(Key key){
        Key newKey = new Key();

        newKey.field = key.field;
        newKey.maxLen = key.maxLen;
        newKey.minLen = key.minLen;
        newKey.maxOccurrences = key.maxOccurrences;
        newKey.minOccurrences = key.minOccurrences;
        newKey.name = key.name;
        newKey.regex = key.regex;
        newKey.template = key.template;
        newKey.type = key.type;
        newKey.xss = key.xss;
        newKey.jsonArraySize = key.jsonArraySize;
        newKey.secret = key.secret;
        newKey.allowedInvalid = key.allowedInvalid;

        return newKey;

    }

    /**
     * setType runs first so it can seed a JSONArray size, and a "1" for maxOccurrences leaves it
     * null. Throws when a JSONArray or JSONObject key has a null or blank template.
     */
    public static Key getNewKey(String name, String type, String template, String regex, String maxLen, String maxOccurrences) throws Exception{
        Key key = new Key();
        key.setName(name);
        key.setType(type);
        key.setTemplateName(template);
        key.setRegex(regex);
        key.setMaxLen(maxLen);
        key.setMaxOccurrences(maxOccurrences);

        if(("JSONArray".equals(key.getType()) || "JSONObject".equals(key.getType()) ) && (key.getTemplateName() == null || key.getTemplateName().trim().isEmpty())) {
            throw new Exception("Define template for key:" + key.getName());
        }
        return key;

    }
    /**
     * Shortcut using maxLen "-1" and maxOccurrences "1".
     */
    public static Key getNewKey(String name, String type, String template, String regex) throws Exception{
        return getNewKey(name, type, template, regex, "-1", "1");
    }

    /**
     * Recomputes the length through getMaxLen from the field's own max length. An "html" field
     * drops type and regex and gets the default xss setting instead, with max length "-1". A
     * "string" field without a regex gets its FieldType's default key type and the default regex.
     * A string field with its own regex keeps it, and its key type stays unset.
     */
    public static void handleStringField(Key key, Field field){
        String type = field.getType();
        String maxLenToSet = getMaxLen(field, field.getMaxLen());
        String regex = field.getRegex();
        if(type.equals("html")){
            type = null;
            regex = null;
            key.setXss(SecuritySettings.getDefaultConfig("xss"));
        } else if(regex == null){
            key.setType(FieldType.getType(type.toLowerCase()).getDefaultKeyType());
            regex = SecuritySettings.getDefaultConfig("regex");
        }
        key.setRegex(regex);
        key.setMaxLen(maxLenToSet);
    }

    /**
     * For a type that FieldType knows as built-in, its defaults for length, regex, template and
     * key type replace the key's values. For any other type the raw type is set and length, regex
     * and template are cleared to null. The values are written through the setters after this
     * block, so setType may add a JSONArray size.
     */
    public static void handleBuiltInTypes(Key key, Field field) throws Exception {
        String type = field.getType();
        String maxLen = null, regex  = null, template = null;
        if(type != null && FieldType.isBuiltInType(type)){
            LOGGER.info("handle built in types : " + type);
            FieldType fieldType = FieldType.getType(type.toLowerCase());
            maxLen = fieldType.getDefaultMaxLen();
            regex = fieldType.getDefaultRegex();
            template = fieldType.getDefaultTemplate();
            type = fieldType.getDefaultKeyType();
            // A sequence number field must name its generator, and that name must equal the
            // generator name stored in the data dictionary for its column; otherwise an exception
            // names the field and entity.
            if(fieldType.equals(FieldType.SEQUENCE_NUMBER)){
                if(field.getSequenceName() == null) {
                    throw new Exception("Sequence Generator cannot be empty for field:" + field.getName() + " from entity:" + field.getEntity().getName());
                }
                String seqName = field.getSequenceName();
                String property = DataDictionaryUtil.getColumnProperty(field.getTableName(), field.getColumnName(), DataDictionaryUtil.uniquevalue_generator_name);
                if(! seqName.equals(property)) {
                    throw new Exception("Sequence Name is not the same as in data-dictionary for field:" + field.getName() + " from entity:" + field.getEntity().getName());
                }
            }
        }
        key.setType(type);
        key.setMaxLen(maxLen);
        key.setRegex(regex);
        key.setTemplateName(template);



        // Runs after the template is set, since a built-in JSONArray or JSONObject type must bring
        // its own default template.
        if(("JSONArray".equals(key.getType()) || "JSONObject".equals(key.getType()) ) && (key.getTemplateName() == null || key.getTemplateName().trim().isEmpty())) {
            throw new Exception("Define template for key:" + key.getName());
        }

        // type now holds the default key type; keys resolving to BOOLEAN are marked as not
        // allowing invalid values.
        if(type != null && FieldType.getType(type.toLowerCase()) == FieldType.BOOLEAN){
            key.setAllowedInvalid("false");
        }
    }

    /**
     * Applies the field's security JSON on top of the derived key and does nothing when there is
     * none. optString yields "" for absent names, so each blank check below means "not given".
     */
    public static void handleCustomAttrs(Key key, Field field) throws Exception {
        JSONObject secAttr = field.getSecurityAttr();
        if(secAttr == null){
            return;
        }
        String type =  secAttr.optString("type");
        String template =  secAttr.optString("template");
        String maxLen = secAttr.optString("max-len");
        String maxOccurrences = secAttr.optString("max-occurrences");
        String minOccurrences = secAttr.optString("min-occurrences");
        String jsonArraySize = secAttr.optString("json-array-size");

        if(maxLen != null && !maxLen.trim().isEmpty()){
            maxLen = getMaxLen(field, maxLen);
            key.setMaxLen(maxLen);
        }
        // A custom type clears the regex, and if no custom max-len was given, the configured
        // default max_len is clamped through getMaxLen.
        if(type != null && !type.trim().isEmpty()){
            key.setType(type);
            key.setRegex(null);
            if(maxLen == null || maxLen.isEmpty()){
                maxLen = getMaxLen(field, SecuritySettings.getDefaultConfig("max_len"));
                key.setMaxLen(maxLen);
            }
        }
        if(template != null && ! template.trim().isEmpty()){
            key.setTemplateName(template);
        }
        if(maxOccurrences != null && ! maxOccurrences.trim().isEmpty() ) {
            key.setMaxOccurrences(maxOccurrences);
        }
        if(minOccurrences != null && ! minOccurrences.trim().isEmpty()) {
            key.setMinOccurrences(minOccurrences);
        }
        // Set after setType, so an explicit size replaces the default that a JSONArray type would
        // have seeded.
        if(jsonArraySize != null && ! jsonArraySize.trim().isEmpty()){
            key.setJSONArraySize(jsonArraySize);
        }

        if(("JSONArray".equals(key.getType()) || "JSONObject".equals(key.getType()) ) && (key.getTemplateName() == null || key.getTemplateName().trim().isEmpty())) {
            throw new Exception("Define template for key:" + key.getName());
        }

        String secretParam = secAttr.optString("secret");
        // A key is secret when the attribute says "true", the field is a password field, or the
        // field is encrypted.
        if("true".equals(secretParam) || com.calvodex.sdpod.v3api.entity.FieldType.PASSWORD == field.getFieldType() || field.isEncrypted()){
            key.setSecret("true");
        }

        if("false".equals(secAttr.optString("allow-invalid"))){
            key.setAllowedInvalid("false");
        }

    }

    /**
     * Returns the length to use, clamped by the column's max_size. Html fields always get "-1",
     * and with no table or no column size the input comes back unchanged. With no requested
     * length, a column of 100 gives "100" and one of 4000 gives "2000". A requested length is cut
     * to the column only for columns up to 255: column 100 with request "150" gives "100", request
     * "50" stays "50", and column 500 with request "3000" stays "3000".
     */
    public static String getMaxLen(Field field, String maxLenToSet) {
        String type = field.getType();
        String tableName = field.getTableName();
        String colName = field.getColumnName();
        if("html".equals(type)){
            maxLenToSet = "-1";
        } else if(tableName != null) {
            try {
                String maxLenDBStr = DataDictionaryUtil.getColumnProperty(tableName, colName, DataDictionaryUtil.max_size);
                if(maxLenDBStr != null) {
                    int maxLenInDB = Integer.parseInt(maxLenDBStr);
                    if(maxLenToSet == null){
                        if(maxLenInDB > 255){
                            maxLenToSet = "2000";
                        } else {
                            maxLenToSet = maxLenDBStr;
                        }
                    } else  if(maxLenDBStr != null){
                        int customLen = Integer.parseInt(maxLenToSet);
                        if(maxLenInDB <= 255 && customLen > maxLenInDB){
                            maxLenToSet = maxLenDBStr;
                        }
                    }
                }
            } catch (Exception ex){
                // A non-numeric column size or requested length is logged, and the requested
                // length is returned unchanged.
                LOGGER.log(Level.INFO, "Exception in parsing meta data", ex);
            }
        }
        return  maxLenToSet;
    }
}
