/*
 * Builds the JAXB-bound jsontemplate elements, each a named list of key elements, that describe
 * the JSON bodies an entity accepts. getNewJSONTemplate builds entity_base from plain fields, and
 * getGroupHolderTemplate builds one template per field group. getSubTemplate builds entity_unique
 * from identifying keys. The wrapper methods build templates whose keys refer to these by name.
 * Keys for reference fields are looked up in SecurityGen.ENTITY_TEMPLATES, and operations in
 * SecurityGen.ENTITY_OPERATIONS, so both must hold entries for the entities involved before those
 * methods run.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "jsontemplate" )
@XmlAccessorType(XmlAccessType.FIELD)
public class JSONTemplate {

    static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    @XmlAttribute
    String name;

    /**
     * Every instance takes the configured default, including copies made by the copy constructor,
     * which do not carry the source's value.
     */
    @XmlAttribute(name = "disable-extra-key")
    String disableExtraKey = SecuritySettings.getDefaultConfig("disable_extra_key");

    @XmlElement( name = "key")
    ArrayList<Key> keys = new ArrayList<Key>();

    public JSONTemplate()
    {

    }

    /**
     * Copies the name and reuses the same key list object, so keys added later through either
     * template appear in both.
     */
    public JSONTemplate(JSONTemplate jsonTemplate){

        this.name = jsonTemplate.getName();
        this.keys = jsonTemplate.getKeys();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ArrayList<Key> getKeys()
    {
        return keys;
    }

    public void setKeys(ArrayList<Key> keys)
    {
        this.keys = keys;
    }



    /**
     * Unlike addKey, this does not filter null entries from the given list.
     */
    public void addKeys(ArrayList<Key> keys){
        this.keys.addAll(keys);
    }


    /**
     * Null keys are ignored, so this method never puts a null entry into the template.
     */
    public void addKey(Key key){
        if(key==null)
            return;
        this.keys.add(key);
    }


    /**
     * Builds entity_base from the entity's top-level fields. Grouped, internal and reference
     * fields are skipped here; reference fields are handled by addChildTemplates instead.
     */
    public static JSONTemplate getNewJSONTemplate(Entity entity)throws Exception{

        JSONTemplate jsonTemplate = new JSONTemplate();

        List<Field> entityFields = EntityFields.getFields(entity);

        for(Field field:entityFields){

            if(field.getGroup() != null || field.isInternal() || field.getRefEntity() != null){ //No need to check ref fields
                continue;
            }

            Key key = null;


            // A group holder becomes a JSONObject key that refers to a template by name. That is
            // the template named in its security attributes when both template and type are given.
            // Otherwise it is entity_field_template, the name getGroupHolderTemplate gives the
            // group's own template; for entity task with holder field details this is
            // task_details_template.
            if(field.isGroupHolder()){
                if(field.getSecurityAttr() != null && field.getSecurityAttr().optString("template", null) != null && field.getSecurityAttr().optString("type", null) != null){
                    key = Key.getNewKey(field.getName(), field.getSecurityAttr().getString("type"), field.getSecurityAttr().getString("template"), null);
                }
                else {
                    key = Key.getNewKey(field.getName(), "JSONObject", entity.getName()+"_"+field.getName()+"_"+"template", null);
                }
            }
            else{
                key = Key.getKeyForField(field);
            }
            jsonTemplate.addKey(key);

            // An HTML field also gets an images key, a JSONArray of strarray entries.
            if(field.isHtml()){
                key = Key.getNewKey("images","JSONArray","strarray", null, "-1", "1");
                jsonTemplate.addKey(key);
            }
        }

        jsonTemplate.setName(entity.getName()+"_"+"base");

        return jsonTemplate;
    }

    /**
     * Returns null, not an empty list, when the entity has no field groups. Empty groups get no
     * template. Groups whose holder names its own template in security attributes also get none,
     * since getNewJSONTemplate already points at that custom name.
     */
    public static List<JSONTemplate> getGroupHolderTemplate(Entity entity)throws Exception{

        List<JSONTemplate> groupHolderTemplates = null;

        Map<String, ArrayList<Field>> groupHolderMap = EntityFields.getGroupFieldsWithGroupName(entity);

        if(!groupHolderMap.isEmpty()){
            groupHolderTemplates = new ArrayList<>();

            for(Map.Entry<String, ArrayList<Field>> entry:groupHolderMap.entrySet()){

                Field groupHolderField = EntityFields.getFieldByName(entity, entry.getKey());

                if(entry.getValue() == null || entry.getValue().isEmpty() || (groupHolderField.getSecurityAttr() != null
                        && groupHolderField.getSecurityAttr().optString("template", null) != null)){
                    continue;
                }

                JSONTemplate jsonTemplate = new JSONTemplate();

                jsonTemplate.setName(entity.getName()+"_"+entry.getKey()+"_"+"template");

                List<Field> fields = entry.getValue();

                for(Field field:fields){

                    if(field.isInternal()){
                        continue;
                    }

                    // Inside a group, reference fields are kept, unlike in the base template, and
                    // become child keys that refer to the referenced entity's template.
                    if(field.getRefEntity() != null){
                        jsonTemplate.addKey(getKeyForChildField(entity, field.getRefEntity(), field));
                        continue;
                    }

                    Key key = Key.getKeyForField(field);
                    jsonTemplate.addKey(key);

                    if(field.isHtml()){
                        key = Key.getNewKey("images","JSONArray","strarray", null, "-1", "1");
                        jsonTemplate.addKey(key);
                    }
                }
                groupHolderTemplates.add(jsonTemplate);
            }
        }

        return groupHolderTemplates;
    }

    /**
     * Tries sources of identifying keys in order and returns at the first point where more than
     * one key has been collected. It starts with unique or identifier keys copied from the given
     * base template, then adds combined unique fields, then partial fields. Partial fields are
     * used only when no combined unique fields exist. If any source set contains a reference
     * field, the result is null. Example: base keys id (identifier) and email (unique) give two
     * keys, which are returned at once.
     */
    public static JSONTemplate getSubTemplate(Entity entity, JSONTemplate jsonTemplate)throws Exception{

        // Relation entities and entities without an identifier field get no unique template.
        if(entity.isRelationEntity() || entity.getIdentifierField() == null) {

            return null;
        }

        JSONTemplate subTemplate = new JSONTemplate();
        subTemplate.setName(entity.getName()+"_"+ "unique");

        ArrayList<Key> keys = jsonTemplate.getKeys();

        List<Field> uniqueFields = EntityFields.getUniqueFields(entity);

        for(Field field:uniqueFields){
            if(field.getRefEntity() != null){
                return null;
            }
        }

        for(Key key:keys){
            Field field = key.getField();
            // Only keys that carry their source field can qualify; keys built without a field are
            // skipped.
            if(field != null && ( field.isUnique() || field.isIdentifier() )){
                subTemplate.addKey(Key.getNewKey(key));
            }
        }

        // One key, such as the identifier alone, is not enough, so the search continues and later
        // keys are added to it.
        if(subTemplate.getKeys().size()>1){
            return subTemplate;
        }

        List<Field> combinedUniqueFields = entity.getCombinedUniqueFields();

        if(combinedUniqueFields != null && !combinedUniqueFields.isEmpty()){
            // A NullPointerException here is reported as an invalid entry in the entity's combined
            // unique field list, naming the entity. Other exceptions pass through unchanged.
            try{
                for(Field field:combinedUniqueFields){
                    if(field.getRefEntity() != null){
                        return null;
                    }
                }
                for(Field field:combinedUniqueFields){
                    if(!field.isInternal()){
                        subTemplate.addKey(Key.getKeyForField(field));
                    }
                }
            }
            catch (NullPointerException e){
                throw new Exception("Invalid field mentioned in the combined unique fields - "+entity.getName());
            }
            catch (Exception e){
                throw e;
            }
        }

        if(subTemplate.getKeys().size()>1){
            return subTemplate;
        }

        // Keys already collected stay in place. Partial keys exclude the identifier, so it is not
        // added twice.
        if(combinedUniqueFields == null || combinedUniqueFields.isEmpty()){
            List<Field> fields = EntityFields.getPartialFields(entity);

            for(Field field:fields){
                if(field.getRefEntity() != null){
                    return null;
                }
            }

            for(Key key:keys){
                Field field = key.getField();
                if(field != null && field.isPartialField() && !field.isIdentifier()){
                    subTemplate.addKey(Key.getNewKey(key));
                }
            }
        }

        // An empty result, or one holding only a key named id in any letter case, means the entity
        // gets no unique template. Example: an entity whose only identifying key is id, with no
        // combined or partial fields, gets null.
        if(subTemplate.getKeys().isEmpty() || (subTemplate.getKeys().size() == 1 && subTemplate.getKeys().get(0).getName().equalsIgnoreCase("id") )){
            return null;
        }

        return subTemplate;
    }

    /**
     * Wraps the unique template under a single JSONObject key named after the entity and allowed
     * at most once. The key refers to entity_unique by name, the name getSubTemplate sets.
     */
    public static JSONTemplate getSubTemplateWrapper(Entity entity)throws Exception{

        JSONTemplate jsonTemplate = new JSONTemplate();

        jsonTemplate.setName(entity.getName()+"_"+"unique"+"_"+"wrapper");   //No I18N

        Key key = Key.getNewKey(entity.getName(), "JSONObject",entity.getName()+"_"+ "unique", null).setMaxOccurrences("1");

        jsonTemplate.addKey(key);

        return jsonTemplate;
    }

    /**
     * Builds the top-level body template, named after the entity, in which every key refers to the
     * base template. It adds singular JSONObject keys for the first segment of each configured
     * path, or the entity name when there are no paths. It then adds plural JSONArray keys for
     * bulk add or edit URLs and singular keys for add or edit URLs. keyNames stops any name from
     * being added twice.
     */
    public static JSONTemplate getBaseTemplateWrapper(Entity entity, JSONTemplate baseTemplate) throws Exception{

        JSONTemplate jsonTemplate = new JSONTemplate();

        jsonTemplate.setName(entity.getName());   //No I18N



        List<String> paths = entity.getPaths();

        ArrayList<String> keyNames = new ArrayList<>();


        if(paths != null && !paths.isEmpty()){

            // For a path such as requests/{id}, the first segment requests is converted to its
            // singular form and used as the key name.
            for(String path: paths){

                StringTokenizer tkn = new StringTokenizer(path, "/");

                if(tkn.hasMoreTokens()){
                    String baseName = tkn.nextToken();
                    String uriName = APIFrameworkUtil.getConvertedSingularName(baseName);

                    Key key = Key.getNewKey(uriName, "JSONObject", baseTemplate.getName(), null, "-1", "1").setMaxOccurrences("1");//No I18N
                    jsonTemplate.addKey(key);
                    keyNames.add(uriName);
                }
            }
        }
        else{

            Key key = Key.getNewKey(entity.getName(), "JSONObject", baseTemplate.getName(), null, "-1", "1");//No I18N

            key.setMaxOccurrences("1"); //No I18N
            jsonTemplate.addKey(key);
            keyNames.add(entity.getName());
        }

        // This list is iterated without a null check, so it must hold the entity's operations.
        ArrayList<SecurityOperation> parentOperations = SecurityGen.ENTITY_OPERATIONS.get(entity.getName());

        List<URL> bulkOperationURLs = new ArrayList<>();
        List<URL> addOrEditOperationURLs = new ArrayList<>();

        // addOrEditOperationURLs is overwritten by each add or edit post/put operation. The loop
        // stops at the first bulk one, so that operation's URLs are the ones kept. For relation
        // entities, a bulk edit stops the loop without setting bulk URLs.
        for(SecurityOperation op:parentOperations){
            if(op.getName().equalsIgnoreCase("add") || op.getName().equalsIgnoreCase("edit")) {
                if(op.getMethod().equals("post") || op.getMethod().equals("put"))
                {
                    addOrEditOperationURLs = op.getURLs();

                    if(op.isBulk()){
                        if(entity.isRelationEntity() && op.getName().equalsIgnoreCase("add")) {
                            bulkOperationURLs = op.getURLs();
                        }
                        else if(!entity.isRelationEntity()){
                            bulkOperationURLs = op.getURLs();
                        }
                        break;
                    }
                }
            }
        }

        if(!bulkOperationURLs.isEmpty() || !addOrEditOperationURLs.isEmpty()){


            for(URL url:bulkOperationURLs){
                String path = url.getPath();
                // The literal (\d+) pattern in configured paths is replaced by a digit string and
                // ${portalurl} is removed, so EntityLocator parses a concrete URI.
                path = path.replaceAll("\\(\\\\d\\+\\)", "111111111");

                // Upload URLs contribute no key.
                if("uploads".equals(url.getOperationName())){
                    continue;
                }

                try{
                    path=path.replaceAll("\\$\\{portalurl\\}","");
                    URIParseResult uriParseResult=EntityLocator.getURIParseResult(path);
                    NavigationInfo navigationInfo=uriParseResult.navigationInfo;
                    String uriName = APIFrameworkUtil.getPluralName(navigationInfo, entity, uriParseResult.firstTokenInPath);

                    if(!keyNames.contains(uriName)){
                        Key key = Key.getNewKey(uriName, "JSONArray", baseTemplate.getName(), null);
                        key.setMaxOccurrences("1");
                        jsonTemplate.addKey(key);
                        keyNames.add(uriName);
                    }
                }
                catch (Exception e){
                    LOGGER.log(Level.FINE, "Exception while adding keys to JSONTemplate for bulk operations", e);
                }
            }

            for(URL url:addOrEditOperationURLs){
                String path = url.getPath();
                path = path.replaceAll("\\(\\\\d\\+\\)", "111111111");

                if("uploads".equals(url.getOperationName())){
                    continue;
                }

                try{
                    path = path.replaceAll("\\$\\{portalurl\\}","");
                    URIParseResult uriParseResult = EntityLocator.getURIParseResult(path);
                    NavigationInfo navigationInfo = uriParseResult.navigationInfo;
                    // Handled like the bulk loop, but the name is singular and the key is a
                    // JSONObject. A name already added from the paths or bulk URLs is not
                    // repeated.
                    String uriName = APIFrameworkUtil.getSingularName(navigationInfo, entity, uriParseResult.firstTokenInPath);

                    if(!keyNames.contains(uriName)){
                        Key key = Key.getNewKey(uriName, "JSONObject", baseTemplate.getName(), null, "-1", "1").setMaxOccurrences("1");
                        jsonTemplate.addKey(key);
                        keyNames.add(uriName);
                    }
                }
                catch (Exception e){
                    LOGGER.log(Level.FINE, "Exception while adding keys to JSONTemplate", e);
                }
            }
        }

        return jsonTemplate;
    }



    /**
     * Builds the key for a reference field. It refers to the referenced entity's base template
     * when the field allows adding the referenced record or that entity is a relation entity,
     * otherwise to its unique template. If the chosen template is absent from the map,
     * refEntity_unique is used by name. Collections become JSONArray keys and other fields
     * JSONObject keys, and Key.handleCustomAttrs then applies the field's custom attributes.
     */
    public static Key getKeyForChildField(Entity entity, Entity refEntity, Field field)throws Exception{

        JSONTemplate refEntityTemplate = null;
        // This map is used without a null check, so ENTITY_TEMPLATES must already hold an entry
        // for the referenced entity.
        HashMap<String,JSONTemplate> refEntityTemplateMap = SecurityGen.ENTITY_TEMPLATES.get(refEntity.getName());

        if(field.isAddRefEntityEnabled() || refEntity.isRelationEntity()){
            refEntityTemplate = refEntityTemplateMap.get("base");   //No I18N
        }
        else{
            refEntityTemplate = refEntityTemplateMap.get("unique");   //No I18N
        }

        String keyName=field.getName();
        String keyType=null;
        String templateName=null;

        if(refEntityTemplate == null){
            templateName = refEntity.getName()+"_"+ "unique";
        }
        else{
            templateName = refEntityTemplate.getName();
        }

        if(field.isCollection()){
            keyType="JSONArray";
        }
        else{
            keyType="JSONObject";
        }

        Key key = Key.getNewKey(keyName, keyType, templateName, null);
        Key.handleCustomAttrs(key, field);

        return key;
    }

    /**
     * Appends child keys for the entity's reference fields that are neither grouped nor internal,
     * which are the fields getNewJSONTemplate skipped. Grouped reference fields are covered by
     * getGroupHolderTemplate.
     */
    public static void addChildTemplates(Entity entity, JSONTemplate jsonTemplate) throws Exception {

        List<Field> fields = EntityFields.getRefEntityFields(entity);

        if(fields == null || fields.isEmpty()){
            return;
        }

        for(Field field:fields){

            if(field.getGroup() != null || field.isInternal()){
                continue;
            }

            Key key = getKeyForChildField(entity, field.getRefEntity(), field);
            jsonTemplate.addKey(key);
        }
    }
}
