/*
 * Models one request parameter of a URL with its validation limits, which JAXB writes out as
 * attributes of a url element. Params are read from JSON through setParamAttrs, either from a
 * nested constraints or security object or from the parameter object itself. Its setters ignore
 * blank values, so the configured defaults for length and occurrences survive.
 * getParams(JSONArray, URL) adds the parsed params to the URL and then the implied ones: uploads
 * fields, an input_data JSON object and an ids list. The last two are skipped when a param of that
 * name already exists.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONArray;
import org.json.JSONObject;

@XmlRootElement(name = "url")
@XmlAccessorType(XmlAccessType.FIELD)
public class Param {

    @XmlAttribute
    String name;
    @XmlAttribute
    String template;
    @XmlAttribute
    String type;
    @XmlAttribute(name = "max-len")
    String maxLen;
    {
        // The instance initializer fills the length default from settings at construction, so a
        // Param parsed without max-len still has a limit.
        maxLen = SecuritySettings.getDefaultConfig("max_len");
    }
    @XmlAttribute(name = "max-occurrences")
    String maxOccurrences;
    {
        // Occurrence bounds also start from settings; the setters refuse "1" for the maximum and
        // "0" for the minimum, so those values never replace the defaults.
        maxOccurrences = SecuritySettings.getDefaultConfig("max_occurrences");
    }
    @XmlAttribute(name = "min-occurrences")
    String minOccurrences;
    {
        minOccurrences = SecuritySettings.getDefaultConfig("min_occurrences");
    }
    @XmlAttribute
    String regex;
    @XmlAttribute(name="json-array-size")
    String jsonArraySize;

    @XmlAttribute(name = "secret")
    String secret;
    @XmlAttribute(name = "allow-invalid" )
    String allowInvalid = null;

    /**
     * Operation names whose URLs get an implied input_data parameter.
     */
    private static final List<String> OPER_WITH_INPUT = Arrays.asList("get","get_list", "add", "edit","_links", "_total_count", "history");
    /**
     * Operations whose input_data uses the list_info template.
     */
    private static final List<String> OPER_WITH_LISTINFO = Arrays.asList("get_list","_total_count", "history");
    /**
     * Internal operation names whose input_data uses the allowed_values_list_info template.
     */
    private static final List<String> ALLOWED_VALUES_OPER = Arrays.asList("allowed_values", "udf_allowed_values");


    /**
     * The fluent setters here skip null or blank input and keep whatever value was already there.
     */
    public Param setRegex(String regex) {
        if(regex != null && !regex.trim().isEmpty()) {
            this.regex = regex;
        }
        return this;
    }

    public String getRegex() {
        return regex;
    }

    public void setJSONArraySize(String jsonArraySize){
        this.jsonArraySize = jsonArraySize;
    }

    public String getJSONArraySize(){
        return this.jsonArraySize;
    }

    public Param setMinOccurrences(String minOccurrences) {
        if(minOccurrences != null && ! minOccurrences.trim().isEmpty() && ! "0".equals(minOccurrences.trim())){
            this.minOccurrences = minOccurrences;
        }
        return this;
    }

    public String getMinOccurrences() {
        return minOccurrences;
    }

    public Param setMaxOccurrences(String maxOccurrences) {
        if (maxOccurrences != null && ! maxOccurrences.trim().isEmpty() && ! "1".equals(maxOccurrences.trim())){
            this.maxOccurrences = maxOccurrences;
        }
        return this;
    }

    public String getMaxOccurrences() {
        return maxOccurrences;
    }

    public Param setMaxLen(String maxLen) {
        if (maxLen != null && ! maxLen.trim().isEmpty()){
            this.maxLen = maxLen;
        }
        return this;
    }

    public String getMaxLen() {
        return maxLen;
    }

    public Param setName(String name){
        this.name = name;
        return this;
    }

    public String getName(){
        return name;
    }

    /**
     * Only a non-blank type is stored. A JSONArray type seeds the default array size when none is
     * set, and setParamAttrs later replaces it with an explicit json-array-size because it sets
     * the size afterwards.
     */
    public Param setType(String type){
        if (type != null && ! type.trim().isEmpty()){
            this.type = type;
            if(this.type.equals("JSONArray") && jsonArraySize == null){
                jsonArraySize = SecuritySettings.getDefaultConfig("json_array_size");
            }
        }
        return this;
    }

    public String getType(){
        return this.type;
    }


    public Param setTemplate(String templateName) {
        if(templateName != null && ! templateName.trim().isEmpty()){
            this.template = templateName;
        }
        return this;
    }

    public String getTemplate() {
        return this.template;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setAllowInvalid(String allowInvalid){
        this.allowInvalid = allowInvalid;
    }
    /**
     * Type is set before json-array-size so an explicit size wins, and the template check runs
     * after both type and template are read. Because optString returns "" for absent names and
     * blank values are ignored, missing attributes leave the defaults intact; secret and
     * allow-invalid are only ever set to "true" and "false".
     */
    public static void setParamAttrs(Param param, JSONObject secObj) throws Exception {
        if(secObj == null){
            return;
        }
        param.setRegex(secObj.optString("regex"));
        param.setType(secObj.optString("type"));
        param.setMaxLen(secObj.optString("max-len"));
        param.setMaxOccurrences(secObj.optString("max-occurrences"));
        param.setTemplate(secObj.optString("template"));
        param.setMinOccurrences(secObj.optString("min-occurrences"));
        String jsonArraySize = secObj.optString("json-array-size");
        if(jsonArraySize != null && ! jsonArraySize.trim().isEmpty()){
            param.setJSONArraySize(jsonArraySize.trim());
        }
        if(("JSONArray".equals(param.getType()) || "JSONObject".equals(param.getType()) ) && (param.getTemplate() == null || param.getTemplate().trim().isEmpty())) {
            throw new Exception("Define template for key:" + param.getName());
        }
        String secretParam = secObj.optString("secret");
        if("true".equals(secretParam)){
            param.setSecret(secretParam);
        }
        if("false".equals(secObj.optString("allow-invalid"))){
            param.setAllowInvalid("false");
        }
    }
    /**
     * constraints takes precedence over security when both are present; without either, the param
     * object itself holds the attributes. The name is "" when absent.
     */
    public static Param getNewParam(JSONObject paramJSON) throws Exception {
        Param param = new Param();
        param.setName(paramJSON.optString("name"));
        if(paramJSON.has("constraints") || paramJSON.has("security"))
        setParamAttrs(param, paramJSON.has("constraints") ? paramJSON.getJSONObject("constraints") : paramJSON.has("security") ? paramJSON.getJSONObject("security") : null);
        else{
            setParamAttrs(param, paramJSON);
        }
        return param;
    }

    /**
     * Field-by-field copy: the instance initializers run first, but every field is then
     * overwritten, nulls included.
     */
    public static Param getNewParam(Param p ){
        Param toRet = new Param();
        toRet.maxLen = p.maxLen;
        toRet.maxOccurrences = p.maxOccurrences;
        toRet.minOccurrences = p.minOccurrences;
        toRet.name = p.name;
        toRet.regex = p.regex;
        toRet.template = p.template;
        toRet.type = p.type;
        toRet.jsonArraySize = p.jsonArraySize;
        toRet.secret = p.secret;
        toRet.allowInvalid = p.allowInvalid;

        return toRet;
    }

    /**
     * Returns null for a null array; each element must be a JSON object.
     */
    public static ArrayList<Param> getParams(JSONArray paramsArr) throws Exception {
        if( paramsArr == null){
            return null;
        }
        ArrayList<Param> toRet = new ArrayList<>();
        int len = paramsArr.length();
        for(int i = 0 ; i < len; i++ ){
            JSONObject paramsJSON = paramsArr.getJSONObject(i);
            toRet.add(getNewParam(paramsJSON));
        }

        return toRet;
    }

    /**
     * Explicit params are added first so the implied-param checks see them and add no second
     * input_data or ids.
     */
    public static ArrayList<Param> getParams(JSONArray paramsArr, URL forUrl) throws Exception {
        ArrayList<Param> toRet = getParams(paramsArr);
        forUrl.addParams(toRet);
        addImpliedParams(forUrl);

        return toRet;
    }

    public static void addImpliedParams(URL forUrl) throws Exception {
        addUploadsParam(forUrl);
        addInputDataParam(forUrl);
        addIdsInParam(forUrl);
    }

    public static void addUploadsParam(URL forURL) throws Exception {
        ArrayList<Param> params = getUploadsParams(forURL, null);
        if(params != null){
            forURL.addParams(params);
        }
    }

    /**
     * Returns null when the URL has no path. Otherwise it returns a list that is non-empty only
     * for a POST to the uploads operation with an entity given; title and module then get the
     * security attributes of the matching entity fields.
     */
    public static ArrayList<Param> getUploadsParams(URL forURL, Entity entity) throws Exception {

        if(forURL.path == null){
            return null;
        }
        ArrayList<Param> toRet = new ArrayList<>();

        if("uploads".equals(forURL.getOperationName()) && forURL.method.equalsIgnoreCase("post") && entity != null) {
            Map<String, Field> fieldsMap = entity.getFieldMap();
            if (fieldsMap.containsKey("title")) {
                Field field = fieldsMap.get("title");
                Param param = new Param().setName("title");
                setParamAttrs(param, field.getSecurityAttr());
                toRet.add(param);
            }

            if(fieldsMap.containsKey("module")){
                Field field = fieldsMap.get("module");
                Param param = new Param().setName("module");
                setParamAttrs(param, field.getSecurityAttr());
                toRet.add(param);
            }
        }


        return toRet;
    }

    /**
     * Returns at once if an input_data param exists. Otherwise it adds one for the list, get, add,
     * edit, links, count, history and allowed-values operations, and the first matching branch
     * picks the template: get_list yields "list_info", while add or edit yields the entity name.
     * PUT and POST make it mandatory with minOccurrences "1".
     */
    public static void addInputDataParam(URL forUrl) {
        List<Param> paramList = forUrl.getParamList();
        if(paramList != null && !paramList.isEmpty()){
            for(Param param : paramList){
                if(param.getName().equals("input_data")){
                    return ;
                }
            }
        }
        if (OPER_WITH_INPUT.contains(forUrl.operationName) || ALLOWED_VALUES_OPER.contains(forUrl.operationInternalName) || "allowed_values_for_fields".equals(forUrl.operationName) ) {
            Param param = new Param();
            param.setName("input_data");
            if (forUrl.operationName.equalsIgnoreCase("get")) {
                param.setTemplate("include");
            } else if (ALLOWED_VALUES_OPER.contains(forUrl.operationInternalName) || "allowed_values_for_fields".equals(forUrl.operationName)) {
                param.setTemplate("allowed_values_list_info");
            }else if (OPER_WITH_LISTINFO.contains(forUrl.operationName)) {
                param.setTemplate("list_info");
            } else if (forUrl.operationName.equalsIgnoreCase("_links")) {
                param.setTemplate("links_input");
            } else {
                param.setTemplate(forUrl.entityName);
            }
            if ("put".equals(forUrl.method) || "post".equals(forUrl.method)) {
                param.setMinOccurrences("1");
            }
            param.setType("JSONObject");
            forUrl.addParam(param);
        }
    }

    /**
     * Unless an ids param already exists, adds one validated by the "ids" regex for edit or delete
     * without an ID, for _links, and for bulk convenience operations.
     */
    public static void addIdsInParam(URL forUrl) {
        List<Param> paramList = forUrl.getParamList();
        if(paramList != null && !paramList.isEmpty()){
            for(Param param : paramList){
                if(param.getName().equals("ids")){
                    return;
                }
            }
        }
        Param param = new Param();
        if( ((forUrl.operationName.equalsIgnoreCase("edit") && forUrl.withoutID) ||
                (forUrl.operationName.equalsIgnoreCase("delete") && forUrl.withoutID)
                || forUrl.operationName.equalsIgnoreCase("_links"))){

            param.setName("ids");
            param.setRegex("ids");
            forUrl.addParam(param);


        } else if(forUrl.isConvenienceOp && forUrl.bulk){
            param.setName("ids");
            param.setRegex("ids");
            forUrl.addParam(param);
        }
    }
}
