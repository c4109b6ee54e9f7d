/*
 * Models one secured-URL entry, written as a JAXB "url" element, and builds such entries from a
 * SecurityOperation and its Entity. getURLsForOperation makes one URL per entity path through
 * getURLHelper. That helper derives the path regex, joins the roles and copies the security
 * attributes from the operation's JSON. It then fills the in-memory metadata and finally hands the
 * URL to Param.getParams and SecuritySettings.setUrlSettings. The product code from SecurityGen
 * decides whether internal, operation type and user type are kept, and getNewURL builds a
 * normalised copy of an existing entry.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

@XmlRootElement(name = "url")
@XmlAccessorType(XmlAccessType.FIELD)
public class URL {
    /**
     * Used only to log each operation as its URLs are built.
     */
    private final static Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    @XmlAttribute
    String path;
    @XmlAttribute
    String roles;
    @XmlAttribute
    String method;
    /**
     * Starts as "true". getURLHelper overwrites it from the entity's published flag, and again
     * from publish_api when security attributes exist.
     */
    @XmlAttribute
    String internal = "true";
    @XmlAttribute
    String apiscope = null;
    /**
     * Stays null unless setThrottles receives a non-empty list, so an empty list writes no
     * throttle elements.
     */
    @XmlElement(name = "throttle")
    ArrayList<SecurityURL.Throttle> throttles;

    /**
     * Created only by URL(true), which getURLHelper uses for operations named "uploads" or
     * "images". Later file settings check it for null first.
     */
    @XmlElement(name = "file")
    File fileElement;

    @XmlElement(name = "param")
    List<Param> params;

    @XmlAttribute
    String api = null;
    @XmlAttribute
    String authentication = null;
    @XmlAttribute
    String user = null;
    /**
     * With field access, JAXB skips transient fields, so these values and the public metadata
     * below live in memory only and never reach the XML.
     */
    transient String duration = null;
    transient String threshold = null;
    transient String lockPeriod = null;
    @XmlAttribute(name = "oauthscope")
    String oauthScope = null;

    @XmlAttribute(name = "operation-type")
    String operationType = null;

    @XmlAttribute(name = "user_type")
    String userType = null;

    @XmlAttribute(name = "is_esm")
    String isESM = null;

    public transient String operationName = null;
    public transient String operationInternalName = null;
    public transient String entityName = null;
    public transient String topLevelEntityName = null;
    public transient Boolean implied = false;
    public transient Boolean isConvenienceOp = false;

    public transient Boolean bulk = false;

    transient boolean withoutID = false;

    /**
     * Passing true creates the nested file element, and passing false leaves it null.
     */
    public URL(boolean fileParamNeeded) {
        if (fileParamNeeded) {
            fileElement = new File();
        }
    }

    public URL() {
    }


    public void setInternal(String internal) {
        this.internal = internal;
    }


    /**
     * Stores "true" or "false". A null Boolean goes through String.valueOf(Object) and stores the
     * text "null".
     */
    public void setInternal(Boolean internal) {
        this.internal = String.valueOf(internal);
    }

    /**
     * A null value leaves the internal attribute out of the XML.
     */
    public void removeInternal() {
        internal = null;
    }

    /**
     * Reports null for product "op" whatever the field holds. JAXB reads the field directly, not
     * this getter.
     */
    public String getInternal() {
        if ("op".equals(SecurityGen.getProductCode())) {
            return null;
        }
        return internal;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public String getAuthentication() {
        return authentication;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setLockPeriod(String lockPeriod) {
        this.lockPeriod = lockPeriod;
    }

    public String getLockPeriod() {
        return lockPeriod;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void addParam(Param param) {
        if (params == null) {
            params = new ArrayList<>();
        }

        params.add(param);
    }

    /**
     * Stores the given list by reference. A null argument leaves params null.
     */
    public void setParamList(List<Param> paramList) {
        if (params == null) {
            params = new ArrayList<>();
        }

        params = paramList;
    }


    /**
     * Always leaves params non-null, and a null argument adds nothing.
     */
    public void addParams(List<Param> paramList) {
        if (params == null) {
            params = new ArrayList<>();
        }
        if(paramList != null){
            params.addAll(paramList);
        }
    }

    public List<Param> getParamList() {
        return params;
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public String getAPIScope() {
        return apiscope;
    }

    public String getOauthScope() {
        return oauthScope;
    }

    public void setAPIScope(String apiscope) {
        this.apiscope = apiscope;
    }

    public void setOauthScope(String oauthScope) {
        this.oauthScope = oauthScope;
    }


    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public void setOperationType(String opType) {
        // Operation type is dropped for product "op", while setUserType below keeps user type only
        // for "op".
        operationType = "op".equals(SecurityGen.getProductCode()) ? null : opType;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setUserType(String userType) {
        this.userType = "op".equals(SecurityGen.getProductCode()) ? userType : null;
    }

    public String getUserType() {
        return userType;
    }


    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String opName) {
        operationName = opName;
    }

    public ArrayList<SecurityURL.Throttle> getThrottles() {
        return throttles;
    }

    /**
     * Copies into a new list. A null or empty argument keeps whatever throttles were already set.
     */
    public void setThrottles(List<SecurityURL.Throttle> throttles) {
        if (throttles != null && throttles.size() > 0) {
            this.throttles = new ArrayList<>(throttles);
        }
    }

    /**
     * Keyed by lower-case HTTP method. Any other method maps to null, so no operation-type
     * attribute is written.
     */
    public static final Map<String, String> OPERATION_TYPE_MAP;
    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("post", "CREATE");
        tempMap.put("get", "READ");
        tempMap.put("put", "UPDATE");
        tempMap.put("delete", "DELETE");

        // Make the map unmodifiable
        OPERATION_TYPE_MAP = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Builds one URL for a single base path. The settings call comes last so it sees every field
     * already filled.
     */
    private static URL getURLHelper(SecurityOperation op, Entity entity, String path) throws Exception {
        URL url = new URL("uploads".equals(op.getName()) || "images".equals(op.getName()));
        url.setMethod(op.getMethod());
        // op.getMethod() must be non-null, since it is lower-cased here. For example, "POST"
        // becomes "post", which maps to "CREATE".
        url.setOperationType(OPERATION_TYPE_MAP.get(op.getMethod().toLowerCase()));
        path = constructPath(op, entity, path);
        url.setPath(path);
        ArrayList<String> rolesToConsider = new ArrayList<>();
        // Blank roles are skipped. ["admin", " ", "user"] joins to "admin,user", and a list with
        // no usable role gives "".
        for (String role : op.getRoles()) {
            if (!role.trim().isEmpty()) {
                rolesToConsider.add(role);
            }
        }
        String roles = null;
        if(rolesToConsider.isEmpty()){
            roles = "";
         }else{
            roles = StringUtils.join(rolesToConsider.toArray(), ",");
        }
        url.setRoles(roles);
        url.setThrottles(op.throttles);
        // Default from the entity. When security attributes are present, the publish_api check
        // below replaces it.
        url.setInternal(!entity.isAPIPublished());

        String contentType = null;
        // org.json optString returns "" for a missing key, so each empty value is turned into null
        // to keep the attribute out of the XML.
        if (op.securityAttrs != null && op.securityAttrs.length() != 0) {
            String apiScope = op.securityAttrs.optString("api_scope");
            String oauthScope = op.securityAttrs.optString("oauthscope");
            String authentication = op.securityAttrs.optString("authentication");
            String user = op.securityAttrs.optString("user");
            String duration = op.securityAttrs.optString("duration");
            String threshold = op.securityAttrs.optString("threshold");
            String lockPeriod = op.securityAttrs.optString("lock-period");
            String userType = op.securityAttrs.optString("user_type");
            String excludeEmpty = op.securityAttrs.optString("exclude_empty");
            contentType = op.securityAttrs.optString("content_type");

            url.setAPIScope(apiScope != null && apiScope.isEmpty() ? null : apiScope);
            url.setOauthScope(oauthScope != null && oauthScope.isEmpty() ? null : oauthScope);
            url.setAuthentication(authentication != null && authentication.isEmpty() ? null : authentication);
            url.setUser(user != null && user.isEmpty() ? null : user);
            url.setDuration(duration != null && duration.isEmpty() ? null : duration);
            url.setThreshold(threshold != null && threshold.isEmpty() ? null : threshold);
            url.setLockPeriod(lockPeriod != null && lockPeriod.isEmpty() ? null : lockPeriod);
            // optBoolean gives false when publish_api is absent, so such URLs become internal
            // "true" even if the entity is published.
            url.setInternal(!op.securityAttrs.optBoolean("publish_api"));
            url.setUserType(userType != null && userType.isEmpty() ? null : userType);
            // exclude_empty only matters for URLs that carry a file element.
            if(url.fileElement != null && "true".equals(excludeEmpty)){
                url.fileElement.allowEmptyFile = "false";
            }
        }
        // contentType stays null when there are no security attributes, so the file keeps its
        // default content type.
        if (url.fileElement != null && contentType != null && !contentType.isEmpty()) {
            url.fileElement.contentType = contentType;
        }

        url.withoutID = op.isWithoutID();
        url.implied = op.isImplied();
        url.isConvenienceOp = op.isConvenienceOperation();
        url.bulk = op.isBulk();
        url.entityName = entity.getName();
        // Priority is: a listed user entity maps to "user", then a non-blank group, then the
        // entity's own name.
        if (SecurityGen.getUserEntityNames().contains(url.entityName)) {
            url.topLevelEntityName = "user";
        } else if (entity.getGroup() != null && !entity.getGroup().trim().isEmpty()) {
            url.topLevelEntityName = entity.getGroup();
        } else {
            url.topLevelEntityName = entity.getName();
        }
        // Only a top-level name of "mdh" marks the URL with is_esm="true".
        if ("mdh".equals(url.topLevelEntityName)) {
            url.isESM = "true";
        }
        url.setOperationName(op.getName());
        url.operationInternalName = op.getInternalName();
        JSONArray paramsArr = op.getParams();
        // Reads the operation's parameter JSON and adds the resulting params to this URL.
        Param.getParams(paramsArr, url);
        SecuritySettings.setUrlSettings(url);
        return url;
    }

    /**
     * If the entity lists paths and this is not a sub-URL, each path gets its own URL. Otherwise a
     * single URL is built from entity.getPath().
     */
    public static ArrayList<URL> getURLsForOperation(SecurityOperation op, Entity entity, Boolean isSubURL) throws Exception {
        LOGGER.info("get url for operation : " + op.getName() + " - " + entity.getName());
        ArrayList<URL> toRet = new ArrayList<>();
        List<String> paths = entity.getPaths();
        if (paths!=null && !isSubURL) {
            for (String path : paths) {
                toRet.add(getURLHelper(op, entity, path));
            }
        }else{
            toRet.add(getURLHelper(op, entity, entity.getPath()));
        }
        return toRet;
    }


    // Copies the given url, turning empty attributes into null and copying each param
    public static URL getNewURL(URL url) {
        // fileElement and throttles are shared with the source, while params are copied one by one
        // through Param.getNewParam. withoutID and operationInternalName keep their defaults.
        URL toRet = new URL();
        toRet.api = (url.api != null && url.api.isEmpty()) ? null : url.api;
        toRet.apiscope = (url.apiscope != null && url.apiscope.isEmpty()) ? null : url.apiscope;
        toRet.authentication = (url.authentication != null && url.authentication.isEmpty()) ? null : url.authentication;
        toRet.duration = (url.duration != null && url.duration.isEmpty()) ? null : url.duration;
        toRet.entityName = url.entityName;
        toRet.fileElement = url.fileElement;
        // Reads the field directly, so getInternal's "op" rule does not apply to the copy.
        toRet.internal = (url.internal !=null && url.internal.isEmpty()) ? null : url.internal;
        toRet.lockPeriod = (url.lockPeriod !=null && url.lockPeriod.isEmpty()) ? null : url.lockPeriod;
        toRet.method = url.method;
        toRet.operationName = url.operationName;
        toRet.operationType = (url.operationType != null && url.operationType.isEmpty()) ? null : url.operationType;
        toRet.path = url.getPath();
        toRet.roles = url.roles;
        toRet.threshold = (url.threshold != null && url.threshold.isEmpty()) ? null : url.threshold;
        toRet.user = (url.user != null && url.user.isEmpty()) ? null : url.user;
        toRet.userType = (url.userType != null && url.userType.isEmpty()) ? null : url.userType;
        // Copied as-is, so an empty OAuth scope stays empty rather than becoming null.
        toRet.oauthScope = url.oauthScope;
        toRet.operationType = url.operationType;
        toRet.topLevelEntityName = url.topLevelEntityName;
        toRet.implied = url.implied;
        toRet.isConvenienceOp = url.isConvenienceOp;
        toRet.bulk = url.bulk;
        toRet.throttles = url.throttles;
        toRet.isESM = url.isESM;

        List<Param> params = url.params;
        if (params != null) {
            for (Param param : params) {
                toRet.addParam(Param.getNewParam(param));
            }
        }
        // Reapplies the settings to the copy, exactly as for a freshly built URL.
        SecuritySettings.setUrlSettings(toRet);

        return toRet;
    }

    /**
     * The three overloads differ only in where the base path comes from. This one uses the path it
     * is given.
     */
    public static String constructPath(SecurityOperation op, Entity entity, String path) {
        return constructPathHelper(path, op);
    }

    public static String constructPath(SecurityOperation op, Entity entity) {
        String path = entity.getPath();
        return constructPathHelper(path, op);
    }

    public static String constructPath(SecurityOperation op, URL url) {
        String path = url.getPath();
        return constructPathHelper(path, op);
    }

    /**
     * A null or empty base path yields null. With "/api/v3/requests", an ID-bearing convenience
     * operation named "Close" gives "/api/v3/requests/(\d+)/(_?)close".
     */
    private static String constructPathHelper(String path, SecurityOperation op) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (!op.isWithoutID()) {
            // Appends a capture group matching the numeric record ID.
            path += "/(\\d+)";
        }
        if (op.isConvenienceOperation()) {
            path += "/";
            String operationRegex = op.getName().toLowerCase();
            path += constructOperationRegex(operationRegex);
        }

        return path;
    }

    /**
     * Makes a leading underscore optional unless the name already starts with "_" or "(". So
     * "close" becomes "(_?)close", while "_close" is left unchanged.
     */
    public static String constructOperationRegex(String operationRegex) {
        String path = operationRegex;
        if (!operationRegex.startsWith("_") && !operationRegex.startsWith("(")) {
            path = "(_?)" + operationRegex;
        }
        return path;
    }

}
