/*
 * Generates security XML files and a security template XML from the loaded entity definitions and
 * the "security_conf" section of a JSON application config. Control runs from main through
 * generateSecurityFiles: init loads settings into static maps and loads entities, data
 * dictionaries are parsed, then URLs are grouped by target file and written, then templates are
 * built and written. The static maps are shared state that other classes read through the getters
 * and package-level fields, and nothing here clears them. Optionally, updateWebXml appends the
 * output directory to the Security Filter's init-param value in a web.xml.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SecurityGen {

    public static final String LOGGER_NAMESPACE = "com.calvodex.sdpod.apitools.securitygeneration";
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAMESPACE);

    /**
     * Operations per entity name, filled by getURLs and later read back in entity-name order to
     * collect every URL.
     */
    static final Map<String, ArrayList<SecurityOperation>> ENTITY_OPERATIONS = new HashMap<>();
    /**
     * Per entity name, a map holding the "base" template and, when one exists, the "unique" sub
     * template, filled in the first pass of getJSONTemplates.
     */
    static final Map<String, HashMap<String, JSONTemplate>> ENTITY_TEMPLATES = new HashMap<>();
    /**
     * Per-entity flags such as "without_path" and "sub_urls_generated", written through
     * putInUtilMap and read through getPropertyValFromUtilMap.
     */
    static final Map<String, HashMap<String, Object>> UTIL_MAP = new HashMap<>();

    /**
     * Filled from the "defaults" section, plus the boolean "separate_file_for_internal_urls" entry
     * that initConfig always adds.
     */
    private static final Map<String, Object> ATTR_DEFAULTS = new HashMap<String, Object>();
    /**
     * Filled from the "internal" section and read for the "url_file" and "url_dir" keys.
     */
    private static final Map<String, Object> INTERNAL_PROPS = new HashMap<>();

    /**
     * Keys are security file names; generateSecurityXML gives every key a file entry even if no
     * URL maps to it, and a "throttles" entry is read back as a list.
     */
    private static final Map<String, Map<String, Object>> FILE_PROPS = new HashMap<>(); //constant for a given file name

    private static final List<String> USER_ENTITY_NAMES = new ArrayList<>();

    private static String productCode;


    private static final Map<String, Map<String, Object>> GROUP_SETTINGS_MAP = new HashMap<>();
    private static final Map<String, Map<String, Object>> ENTITY_SETTINGS_MAP = new HashMap<>();

    private static final List<String> DATA_DIC_DIR_SETTINGS = new ArrayList<>();



    /**
     * Unboxes the stored flag, so calling this before initConfig has stored the key throws a
     * NullPointerException.
     */
    public static boolean separateFileForInternalURLs() {
        return (boolean) getAttrDefaults().get("separate_file_for_internal_urls");
    }

    /**
     * Returns the value's string form, or null when the "internal" section had no "url_file".
     */
    public static String getInternalURLFileName() {
        if(INTERNAL_PROPS.containsKey("url_file")) {
            return INTERNAL_PROPS.get("url_file").toString();
        }
        return null;
    }

    public static String getProductCode() { return productCode; }

    public static String getInternalURLDir() {
        if(INTERNAL_PROPS.containsKey("url_dir")) {
            return INTERNAL_PROPS.get("url_dir").toString();
        }
        return null;
    }

    public static Map<String, Object> getAttrDefaults() {
        return ATTR_DEFAULTS;
    }

    /**
     * Returns a new list, so callers can change it without touching FILE_PROPS; the order follows
     * the HashMap and is not sorted.
     */
    public static ArrayList<String> getFileNames() {
        return new ArrayList<String>(FILE_PROPS.keySet());
    }



    /**
     * Returns the live list that initConfig appends to, not a copy.
     */
    public static List<String> getUserEntityNames() { return USER_ENTITY_NAMES; }

    public static List<String> getDataDictionarySettings() { return DATA_DIC_DIR_SETTINGS; }


    /**
     * Config is loaded before entities, and the entities are copied into a TreeMap so every later
     * pass visits them sorted by name, which fixes the order of generated URLs and templates.
     */
    public static TreeMap<String, Entity> init(String appConfFile, String entityConfDir) throws Exception {
        initConfig(appConfFile);
        TreeMap<String, Entity> entityMap = new TreeMap<>();

        Entity.initialize(entityConfDir, false);

        entityMap.putAll(Entity.getEntityMap());
        return entityMap;
    }

    public static void initConfig(String appConfFile) throws Exception {
        JSONObject appConf = appConfFile == null ? null : APIFrameworkUtil.getJSONObjectFromFile(new java.io.File(appConfFile)).optJSONObject("security_conf");


        // optBoolean yields false when the key is absent.
        boolean separateFileForInternalURLs = appConf.optBoolean("separate_file_for_internal_urls");
        LOGGER.info("Separate internal file: "+separateFileForInternalURLs);

        // getJSONObject throws a JSONException when "defaults" is missing, so this section is
        // required.
        JSONObject defaults = appConf.getJSONObject("defaults");
        SecuritySettings.setProperties(ATTR_DEFAULTS, SecuritySettings.SettingsType.DEFAULT, defaults);
        // Put after setProperties, so this flag wins over any same-named key coming from
        // "defaults".
        ATTR_DEFAULTS.put("separate_file_for_internal_urls", separateFileForInternalURLs);
        LOGGER.info("Using default settings: "+ATTR_DEFAULTS);

        // Also required; supplies the internal file name and directory read by
        // getInternalURLFileName and getInternalURLDir.
        JSONObject internal = appConf.getJSONObject("internal");
        SecuritySettings.setProperties(INTERNAL_PROPS, SecuritySettings.SettingsType.INTERNAL, internal);
        LOGGER.info("Using internal settings: "+INTERNAL_PROPS);


        if(appConf != null) {

            // Optional section; each group's object becomes its own map, and a group name seen
            // again on a later call replaces the earlier map.
            JSONObject groupSettings = appConf.has("group_settings") ? appConf.getJSONObject("group_settings") : null;
            if(groupSettings != null) {
                Set<String> groups = groupSettings.keySet();
                for(String group : groups) {
                    JSONObject settings = groupSettings.getJSONObject(group);
                    HashMap<String, Object> groupProp = new HashMap<>();
                    SecuritySettings.setProperties(groupProp, SecuritySettings.SettingsType.GROUP_LEVEL, settings);
                    GROUP_SETTINGS_MAP.put(group, groupProp);
                }
                LOGGER.info("Using group settings: "+GROUP_SETTINGS_MAP);
            }

            // optString yields an empty string when "product_code" is absent.
            productCode = appConf.optString("product_code");

            // Same handling as group settings, but with ENTITY_LEVEL settings keyed by entity
            // name.
            JSONObject entitySettings = appConf.has("entity_settings") ? appConf.getJSONObject("entity_settings") : null;
            if(entitySettings != null) {
                Set<String> entities = entitySettings.keySet();
                for(String entity : entities) {
                    JSONObject settings = entitySettings.getJSONObject(entity);
                    HashMap<String, Object> entityProp = new HashMap<>();
                    SecuritySettings.setProperties(entityProp, SecuritySettings.SettingsType.ENTITY_LEVEL, settings);
                    ENTITY_SETTINGS_MAP.put(entity, entityProp);
                }
                LOGGER.info("Using entity settings: "+ENTITY_SETTINGS_MAP);
            }

            JSONArray arr = appConf.has("user_entity_names") ? appConf.getJSONArray("user_entity_names") : null;
            int len = arr == null ? 0 : arr.length();
            for(int i=0;i<len;i++) {
                // Each element is stored by toString, so a number 5 becomes "5"; a repeated call
                // appends the names again, giving duplicates.
                USER_ENTITY_NAMES.add(arr.opt(i).toString());
            }
            LOGGER.info("Using user entity names: " + USER_ENTITY_NAMES);

            arr = appConf.has("data_dictionary_module_dir") ? appConf.getJSONArray("data_dictionary_module_dir") : null;
            len = arr == null ? 0 : arr.length();
            for(int i=0;i<len;i++) {
                DATA_DIC_DIR_SETTINGS.add(arr.opt(i).toString());
            }
            LOGGER.info("Using data-dictionary directory settings: " + DATA_DIC_DIR_SETTINGS);
        }
    }

    /**
     * Entities must be loaded before data dictionaries are parsed, and both must be done before
     * either output file set is generated.
     */
    public static void generateSecurityFiles(String appConfFile, String outputDir, String confDir) throws Exception{
        TreeMap<String, Entity> entityMap = init(appConfFile ,confDir);
        DataDictionaryUtil.parseDataDictionaries(confDir);
        generateSecurityXML(entityMap, outputDir);
        generateSecurityTemplateXML(entityMap, outputDir);
    }

    /**
     * Groups every generated URL by the security file it belongs to, builds one Security object
     * per file, optionally moves unpublished URLs into an internal file, then writes each
     * non-empty file.
     */
    public static void generateSecurityXML(TreeMap<String, Entity> entityMap, String outputDir) throws Exception {

        ArrayList<URL> urls = getURLs(entityMap);
        HashMap<String, ArrayList<URL>> securityFilesVsURLS = new HashMap<>();
        ArrayList<String> fileNames = getFileNames();

        // Seeds an empty list for every file name known from FILE_PROPS, so such files get a
        // Security object even with no URLs.
        for(String key : fileNames) {
            securityFilesVsURLS.put(key, new ArrayList<URL>());
        }

        for(URL url : urls) {
            // The target file is resolved per URL from the "url_file" setting; names not seeded
            // above get a list on first use, e.g. seeded "a.xml" plus URLs resolving to "b.xml"
            // yields entries for both.
            String securityFileName = SecuritySettings.getConfigValue("url_file", url);
            securityFilesVsURLS.computeIfAbsent(securityFileName, k -> new ArrayList<URL>()).add(url);
        }

        Set<Map.Entry<String, ArrayList<URL>>> entrySet = securityFilesVsURLS.entrySet();
        ArrayList<Pair<String, Security> > securityObjects = new ArrayList<>();

        Security sobj = null;
        for(Map.Entry<String,  ArrayList<URL>> entry : entrySet) {
            sobj = Security.getSecurityObjectForURLs(entry.getKey(), entry.getValue());
            securityObjects.add(Pair.of(entry.getKey(), sobj));
        }


        ArrayList<URL> internalURLs = new ArrayList<>();
        // With the flag on, unpublished URLs from every file are pulled into one list and that
        // file's unpublishedURLs is set to null, so each URL is written only once, in the internal
        // file.
        if(separateFileForInternalURLs()) {
            String internalFile = getInternalURLFileName();
            for(Pair<String, Security> s : securityObjects) {
                Security temp = s.getRight();
                if(temp != null) {
                    if(temp.unpublishedURLs != null) {
                        if(temp.unpublishedURLs.urls != null) {
                            internalURLs.addAll(temp.unpublishedURLs.urls);
                            s.getRight().unpublishedURLs = null;
                        }
                    }
                }
            }

            // Each moved URL is marked internal before the internal file's Security object is
            // built from them.
            for(URL url : internalURLs) {
                url.internal = "true";
            }
            securityObjects.add(Pair.of(internalFile, Security.getSecurityObjectForURLs(internalFile,  internalURLs)));
        }

        for(Pair<String, Security> s : securityObjects) {
            Security temp = s.getRight();
            if(temp != null) {
                // A file is written only when it has at least one published or unpublished URL;
                // e.g. a file whose only URLs were unpublished and moved to the internal file is
                // now empty and skipped.
                boolean empty = (temp.publishedURLs == null || temp.publishedURLs.urls == null || temp.publishedURLs.urls.isEmpty()) && (temp.unpublishedURLs == null || temp.unpublishedURLs.urls == null || temp.unpublishedURLs.urls.isEmpty());
                if(!empty) {
                    Security.createSecurityFile(temp, s.getLeft(), outputDir);
                }
            }
        }
    }

    /**
     * Builds every template for all entities and writes them into one template file.
     */
    public static void generateSecurityTemplateXML(TreeMap<String, Entity> entityMap, String outputDir) throws Exception {

        ArrayList<JSONTemplate> templates = getJSONTemplates(entityMap);
        Security sobj = Security.getSecurityObjectForTemplates(templates);
        Security.createSecurityTemplateFile(sobj, outputDir);
    }

    public static ArrayList<URL> getURLs(TreeMap<String, Entity> entityMap) throws Exception {
        Set<Map.Entry<String, Entity>> entrySet = entityMap.entrySet();

        ArrayList<URL> urlList = new ArrayList<URL>();
        //Generating URL for all operations
        for(Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            // A null or empty path is recorded as "without_path" for the entity before its
            // operations and URLs are generated.
            if(entity.getPath() == null || entity.getPath().isEmpty()){
                putInUtilMap(entity.getName(), "without_path", true);
            }
            ArrayList<SecurityOperation> operations = SecurityOperation.getAllOperationsForEntity(entity);
            ENTITY_OPERATIONS.put(entity.getName(), operations);
            SecurityOperation.generateURLs(entity, operations);
        }

        /* Generate all sub urls here after generating urls to fix the order of the url */
        for(Map.Entry<String, Entity> entry: entrySet) {
            // This second pass starts only after every entity's primary URLs exist.
            Entity entity = entry.getValue();

            // Entities flagged with "sub_urls_generated" are skipped
            Object subURLsGenerated = getPropertyValFromUtilMap(entity.getName(), "sub_urls_generated");
            // A flag that was never set counts as false, so sub URLs are generated for that
            // entity.
            subURLsGenerated = subURLsGenerated == null ? false : subURLsGenerated;
            if (!(boolean) subURLsGenerated) {
                SecurityOperation.generateSubURLs(entity);
            }
        }
        // Copying into a TreeMap orders the collected URLs by entity name, and within an entity by
        // operation list order, regardless of HashMap order.
        TreeMap<String, ArrayList<SecurityOperation>> sortedEntityOperationMap = new TreeMap<String, ArrayList<SecurityOperation>>();
        sortedEntityOperationMap.putAll(ENTITY_OPERATIONS);
        Set<Map.Entry<String, ArrayList<SecurityOperation>>> set = sortedEntityOperationMap.entrySet();
        for(Map.Entry<String, ArrayList<SecurityOperation>> entry : set) {
            for(SecurityOperation op : entry.getValue()) {
                urlList.addAll(op.getURLs());
            }
        }
        return urlList;
    }

    /**
     * Works in three passes over the sorted entities: build and register base templates, attach
     * child templates, then append group holder templates.
     */
    public static ArrayList<JSONTemplate> getJSONTemplates(TreeMap<String, Entity> entityMap) throws Exception {
        Set<Map.Entry<String, Entity>> entrySet = entityMap.entrySet();
        ArrayList<JSONTemplate> templateList = new ArrayList<>();

        for(Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            JSONTemplate baseTemplate = JSONTemplate.getNewJSONTemplate(entity);
            JSONTemplate subTemplate = JSONTemplate.getSubTemplate(entity, baseTemplate);
            HashMap<String, JSONTemplate> tempMap = new HashMap<>();
            tempMap.put("base",baseTemplate);
            // A sub template is optional; when present it is registered as "unique" and listed
            // before the base template.
            if(subTemplate != null) {
                tempMap.put("unique",subTemplate);
                templateList.add(subTemplate);
            }
            ENTITY_TEMPLATES.put(entity.getName(),tempMap);
            JSONTemplate subTemplateWrapper = JSONTemplate.getSubTemplateWrapper(entity);
            JSONTemplate baseTemplateWrapper = JSONTemplate.getBaseTemplateWrapper(entity,baseTemplate);
            // For each entity the list order is sub template (if any), base, base wrapper, sub
            // wrapper.
            templateList.add(baseTemplate);
            templateList.add(baseTemplateWrapper);
            templateList.add(subTemplateWrapper);

        }
        // Runs only after the first pass has stored a "base" entry for every entity in the map, so
        // the lookup below finds one for each.
        for(Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            JSONTemplate baseTemplate =  ENTITY_TEMPLATES.get(entity.getName()).get("base");
            JSONTemplate.addChildTemplates(entity, baseTemplate);
        }
        for(Map.Entry<String, Entity> entry : entrySet) {
            Entity entity = entry.getValue();
            List<JSONTemplate> groupHolderTemplates = JSONTemplate.getGroupHolderTemplate(entity);
            // Null or empty lists add nothing.
            if(groupHolderTemplates != null && !groupHolderTemplates.isEmpty()) {
                groupHolderTemplates.forEach(jsonTemplate -> {
                    templateList.add(jsonTemplate);
                });
            }
        }

        return templateList;
    }

    /**
     * Creates the entity's map on first use; a later call with the same property overwrites its
     * value.
     */
    public static void putInUtilMap(String entityName, String property, Object val) {
        HashMap<String, Object> field = UTIL_MAP.get(entityName);
        if(field == null) {
            field = new HashMap<>();
        }
        field.put(property, val);
        UTIL_MAP.put(entityName, field);
    }

    /**
     * Returns null both for an unknown entity and for a property never set.
     */
    public static Object getPropertyValFromUtilMap(String entityName, String property) {
        HashMap<String, Object> field = UTIL_MAP.get(entityName);
        if(field == null) {
            return null;
        }
        return field.get(property);
    }

    public static Map<String, Map<String, Object>> getGroupSettingsMap()  { return GROUP_SETTINGS_MAP; }
    public static Map<String, Map<String, Object>> getEntitySettingsMap() { return ENTITY_SETTINGS_MAP; }
    public static Map<String, Map<String, Object>> getFileProps() { return FILE_PROPS; }
    /**
     * Returns the stored "throttles" value cast to a Throttle list, or null when the file or that
     * key is absent.
     */
    public static ArrayList<SecurityURL.Throttle> getThrottleListForFile(String fileName) {
        if(FILE_PROPS.containsKey(fileName)) {
            Map<String, Object> fileBasedProp = FILE_PROPS.get(fileName);
            if(fileBasedProp.containsKey("throttles")) {
                return (ArrayList<SecurityURL.Throttle> ) fileBasedProp.get("throttles");
            }
        }
        return null;
    }

    /**
     * Returns the stored value's string form, or null when the file or key is absent.
     */
    public static String getFileLevelProps(String fileName, String config) {
        if(FILE_PROPS.containsKey(fileName)) {
            Map<String, Object> fileBasedProp = FILE_PROPS.get(fileName);
            if(fileBasedProp.containsKey(config)) {
                return fileBasedProp.get(config).toString();
            }
        }
        return null;
    }

    /**
     * Locates the current param-value of the Security Filter through the DOM, then edits the raw
     * file text instead of reserialising the DOM, so the rest of the file keeps its formatting.
     */
    public static void updateWebXml(String webxmlOpFile, String webxmlInFile, String outputDir) throws Exception{
        java.io.File webXml = new java.io.File(webxmlInFile);

        XPath xpath = XPathFactory.newInstance().newXPath();
        String xpathStr = "web-app/filter/filter-name[text()='Security Filter']";

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Resolves every external entity to an empty input, so a DTD or schema reference is not
        // fetched while parsing.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                LOGGER.log(Level.INFO,"Ignoring http schema parsing");
                return new InputSource(new StringReader(""));
            }
        });
        Document xmlDoc = builder.parse(webXml);
        // The input must contain a filter named "Security Filter" with an init-param/param-value,
        // or the node lookups yield null and the following calls throw.
        Node node = (Node) xpath.evaluate(xpathStr, xmlDoc, XPathConstants.NODE);
        Node filterNode = node.getParentNode();
        Node xmlNode = (Node) xpath.evaluate("init-param/param-value", filterNode, XPathConstants.NODE);
        String xmlFiles = xmlNode.getTextContent();

        String webInfDirSeparator = "WEB-INF"+ java.io.File.separator;
        // Keeps only the part after "WEB-INF" plus separator, e.g. "/app/WEB-INF/conf/sec" with
        // "/" gives "conf/sec", so "security.xml" becomes "security.xml,conf/sec".
        String dirName = outputDir.substring(outputDir.indexOf(webInfDirSeparator)+webInfDirSeparator.length());
        String modifiedXmlList =  xmlFiles+","+dirName;
        LOGGER.info("web xml replacement:"+modifiedXmlList);

        Path path = Paths.get(webxmlInFile);
        String content = new String(Files.readAllBytes(path), "UTF-8");

        // String.replace changes every occurrence of the old value anywhere in the file, not only
        // inside the param-value element.
        content = content.replace(xmlFiles, modifiedXmlList);
        Path opath = Paths.get(webxmlOpFile);
        Files.write(opath, content.getBytes("UTF-8"));

    }

    /**
     * Arguments are output dir, entity conf dir, app conf file, and optionally a web.xml output
     * path followed by an input path.
     */
    public static void main(String[] args) throws Exception {
        if(args.length < 3) {
            LOGGER.log(Level.SEVERE,"Insufficient arguments provided!");
            LOGGER.log(Level.SEVERE,"Usage: java SecurityGen <output dir> <entity conf dir> <api conf file>");
            return;
        }

        // Raising these loggers to WARNING hides the INFO dumps of the loaded settings.
        Logger.getLogger(LOGGER_NAMESPACE).setLevel(Level.WARNING);
        Logger apiInterfaceLogger = Logger.getLogger(ApiInterfaceUtil.class.getName());
        apiInterfaceLogger.setLevel(Level.WARNING);
        Logger.getLogger(Entity.class.getName()).setLevel(Level.WARNING);

        String outputDir = args[0];
        String confDir = args[1];

        String appConfFile = null;
        if(args.length >= 3) {
            appConfFile = args[2];
        }

        java.io.File dir = new java.io.File(outputDir);
        // Creates the output directory, with any missing parents, before anything is written.
        if (!dir.exists()) dir.mkdirs();


        generateSecurityFiles(appConfFile, outputDir, confDir);

        // The web.xml update runs only with exactly five arguments; a fourth argument alone is
        // ignored.
        if(args.length == 5){
            String webxmlOpFile = args[3];
            String webxmlInFile = args[4];
            updateWebXml(webxmlOpFile, webxmlInFile, outputDir);
        }



    }
}
