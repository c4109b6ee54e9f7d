/*
 * Gathers string keys as compile-time constants so that every user of a key spells it the same
 * way. Each value is a plain literal. Most are lowercase snake_case, but some use hyphens, a
 * leading underscore or mixed-case names. Any string comparison sees the value, not the constant's
 * name. The class holds no state and cannot be instantiated.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

/**
 * Every field is a static final String set from a literal, so Java inlines its value into the
 * classes that use it; changing a value here means those classes must be recompiled as well.
 */
public class SecurityConstants {

    public static final String URI_PREFIX  = "uri_prefix";

    public static final String GROUP_SETTINGS = "group_settings";

    public static final String ENTITY_SETTINGS = "entity_settings";
    public static final String DATA_DICTIONARY_MODULE_DIR = "data_dictionary_module_dir";

    public static final String SEPARATE_FILE_FOR_INTERNAL_URLS = "separate_file_for_internal_urls";

    public static final String INTERNAL_URL_FILENAME = "internal_url_filename";

    public static final String DEFAULTS = "defaults";

    public static final String URL_FILE = "url_file";
    public static final String URL_DIR = "url_dir";

    public static final String USER_ENTITY_NAMES = "user_entity_names";

    public static final String FILE_ATTRIBUTE_NAME = "file_attribute_name";
    public static final String FILENAME_MAX_LEN = "filename_max_len";
    public static final String FILENAME_REGEX = "filename_regex";
    public static final String FILE_MAX_SIZE = "file_max_size";

    public static final String MAX_LEN = "max_len";
    public static final String MAX_OCCURRENCES = "max_occurrences";
    public static final String MIN_OCCURRENCES = "min_occurrences";

    public static final String JSON_ARRAY_SIZE = "json_array_size";
    public static final String DISABLE_EXTRA_KEY = "disable_extra_key";
    public static final String REGEX = "regex";
    public static final String HTML_REGEX = "html_regex";
    public static final String XSS = "xss";

    /**
     * This value is hyphenated, unlike the snake_case keys around it. LOCK_FACTOR,
     * REQUEST_BODY_LIMIT, VIOLATION_LIMIT, WATCH_TIME and ALLOW_INVALID use the same hyphen style.
     */
    public static final String LOCK_PERIOD = "lock-period";
    /**
     * APISCOPE and API_SCOPE are two different strings that differ only by the underscore, so one
     * cannot stand in for the other.
     */
    public static final String APISCOPE = "apiscope";
    public static final String API_SCOPE = "api_scope";
    public static final String OAUTHSCOPE = "oauthscope";
    public static final String THRESHOLD = "threshold";
    public static final String DURATION = "duration";
    public static final String USER = "user";
    public static final String PUBLISH_API = "publish_api";

    public static final String AUTHENTICATION = "authentication";

    public static final String WITHOUT_PATH = "without_path";
    public static final String BASE = "base";
    public static final String UNIQUE = "unique";
    public static final String UNIQUE_WRAPPER = "unique_wrapper";
    public static final String INPUT_DATA = "input_data";
    public static final String ADD = "add";
    public static final String EDIT = "edit";
    public static final String DELETE = "delete";
    public static final String GET = "get";


    public static final String GET_LIST = "get_list";

    public static final String ALLOWED_VALUES = "allowed_values";
    public static final String ALLOWED_VALUES_FOR_FIELDS = "allowed_values_for_fields";
    public static final String UDF_ALLOWED_VALUES = "udf_allowed_values";

    /**
     * The value keeps a leading underscore that the constant's name drops, and TOTAL_COUNT does
     * the same.
     */
    public static final String LINKS = "_links";

    public static final String INCLUDE = "include";

    public static final String LIST_INFO = "list_info";

    public static final String ALLOWED_VALUES_LIST_INFO = "allowed_values_list_info";
    public static final String LINKS_INPUT = "links_input";
    public static final String IDS = "ids";
    public static final String PUT = "put";
    public static final String POST = "post";
    public static final String TOTAL_COUNT = "_total_count";
    public static final String PRODUCT_CODE = "product_code";
    public static final String USER_TYPE = "user_type";
    /**
     * These two hold mixed-case type names rather than snake_case keys, so they read differently
     * from every other value here.
     */
    public static final String JSON_ARRAY_TYPE = "JSONArray";
    public static final String JSON_OBJECT_TYPE = "JSONObject";
    public static final String EXCLUDE_EMPTY = "exclude_empty";
    public static final String CONTENT_TYPE = "content_type";
    public static final String UPLOAD_CONTENT_TYPE = "upload_content_type";
    public static final String IMAGE_CONTENT_TYPE = "image_content_type";
    public static final String SECRET_PARAM = "secret";

    public static final String INTERNAL = "internal";
    public static final String THROTTLES = "throttles";
    public static final String LOCK_FACTOR = "lock-factor";
    public static final String REQUEST_BODY_LIMIT = "request-body-limit";
    public static final String VIOLATION_LIMIT = "violation-limit";
    public static final String WATCH_TIME = "watch-time";
    public static final String SECURITY_CONF = "security_conf";
    public static final String HISTORY = "history";
    public static final String ALLOW_INVALID = "allow-invalid";

    /**
     * The constructor is private so the class is never instantiated; it exists only to hold its
     * static fields.
     */
    private SecurityConstants(){

    }
}
