/*
 * Builds the list of security operations for an entity and attaches generated URLs to them.
 * Declared operations are read from the entity's JSON, then implied ones are appended: single and
 * bulk variants, allowed-values lookups, images, _links, _total_count and history. Each implied
 * operation is a deep copy of an existing operation with a few fields changed. generateURLs fills
 * each operation's URL list and sets the entity's "urls_generated" flag in SecurityGen's util map.
 * generateSubURLs later nests an entity's URLs under each parent's get URLs and reads operations
 * from SecurityGen.ENTITY_OPERATIONS, so a parent's operations and URLs must already be registered
 * there.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFieldConstants;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.operation.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityOperation extends Operation
{
	private static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");
	/**
	 * Set to null by the JSON constructor when "params" is absent, so readers of getParams must
	 * handle null as well as an empty array.
	 */
	public JSONArray params = new JSONArray();
	/**
	 * Stays an empty object when the JSON has neither "constraints" nor "security"; the image and
	 * upload operations write their own keys into it.
	 */
	public JSONObject securityAttrs = new JSONObject();
	public JSONObject operationJSON = new JSONObject();
	public boolean isInternal = true;
	/**
	 * Replaced wholesale rather than appended to; the copy constructor makes a new list, but the
	 * Throttle objects in it are shared with the source.
	 */
	public List<SecurityURL.Throttle> throttles = new ArrayList<SecurityURL.Throttle>();
	/**
	 * Filled by generateURLs, subURLHelper and addUploadsURLHelper; it starts empty for operations
	 * built from JSON.
	 */
	public List<URL> urls = new ArrayList<URL>();

	
	public SecurityOperation() {
		super();
	}
	
	/**
	 * Keeps the given JSON object by reference, so later changes to it are visible through
	 * getJSON.
	 */
	public SecurityOperation(JSONObject operationJSON) {
		super(operationJSON);
		this.operationJSON = operationJSON;
		if(operationJSON.has("throttles")) {
			throttles = SecuritySettings.getThrottles(operationJSON.getJSONArray("throttles"));
		}
		params = operationJSON.has("params") ? operationJSON.getJSONArray("params") : null;
		if(operationJSON.has("constraints") || operationJSON.has("security")) {
			// When both keys are present, "constraints" wins and "security" is ignored.
			securityAttrs = operationJSON.has("constraints") ? operationJSON.getJSONObject("constraints") : (operationJSON.has("security") ? operationJSON.getJSONObject("security") : null);
		}
	}
	
	/**
	 * Deep-copies the JSON parts by serialising and reparsing them, so an implied operation can be
	 * edited without touching its source. If the source's params are null or empty, the copy keeps
	 * its own fresh empty array rather than null.
	 */
	public SecurityOperation(SecurityOperation operation)
	{
		super(operation);
		JSONObject opJSON = operation.getJSON();
		if(opJSON != null) {
			operationJSON = new JSONObject(opJSON.toString());
		}
		if(operation.params != null && operation.params.length() > 0) {
			params = new JSONArray(operation.params.toString());
		}
		JSONObject sec = operation.getSecurityAttrs();
		if(sec != null) {
			securityAttrs = new JSONObject(sec.toString());
		}
		List<URL> urls = operation.getURLs();
		if(urls != null) {
			for(URL url : urls) {
				// Each URL is copied through URL.getNewURL instead of sharing the source's
				// instances.
				addURL(URL.getNewURL(url));
			}
		}
		if((operation.throttles != null) && (!operation.throttles.isEmpty())) {
			this.throttles = new ArrayList<SecurityURL.Throttle>(operation.throttles);
		}
	}

	public JSONObject getJSON() {
		return operationJSON;
	}

	
	public JSONObject getSecurityAttrs() {
		return securityAttrs;
	}
	
	public JSONArray getParams() {
		return params;
	}
	public void addURL(URL url)
	{
		urls.add(url);
	}
	public void addURLs(ArrayList<URL> urls)
	{
		this.urls.addAll(urls);
	}
	/**
	 * Stores the caller's list itself, so later changes to that list change this operation's URLs.
	 */
	public void setURLs(ArrayList<URL> urls)
	{
		this.urls = urls;
	}
	public List<URL> getURLs()
	{
		return urls;
	}
	public static SecurityOperation getNewOperation(JSONObject operationJSON)
	{
		return new SecurityOperation(operationJSON);
	}
	public static SecurityOperation getNewOperation()
	{
		return new SecurityOperation();
	}
	public static SecurityOperation getNewOperation(SecurityOperation op)
	{
		return new SecurityOperation(op);
	}
	/**
	 * Returns the declared operations in JSON order, followed by the implied ones. An empty list
	 * comes back when the entity has no operations array.
	 */
	public static ArrayList<SecurityOperation> getAllOperationsForEntity(Entity entity) throws Exception
	{
		ArrayList<SecurityOperation> toRet = new ArrayList<SecurityOperation>();
		JSONArray operationsArr = entity.getOperations();
		if(operationsArr == null) 
		{
			return toRet;
		}
		int len = operationsArr.length();
		for(int i = 0; i < len; i++) 
		{
			JSONObject obj = operationsArr.getJSONObject(i);
			SecurityOperation toAdd = getNewOperation(obj);
			// A name that breaks the naming pattern is only logged; the operation is still added.
			if(!EntityFieldConstants.NAMING_PATTERN.matcher(toAdd.name).matches()) {
				LOGGER.severe("Incorrect Operation Name: "+toAdd.name+" in entity "+entity.getName()+". Operation Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
			}
			toRet.add(toAdd);
		}
		addImpliedOperations(entity, toRet);
		return toRet;
	}
	/**
	 * Implied operations are gathered in a separate list and appended only at the end. This keeps
	 * the loop below from modifying the list it iterates, and keeps implied operations from being
	 * scanned as sources themselves. If two operations match the same base name
	 * case-insensitively, the later one is the one used.
	 */
	public static void addImpliedOperations(Entity entity, ArrayList<SecurityOperation> operations)
	{
		ArrayList<SecurityOperation> toBeAdded = new ArrayList<SecurityOperation>();
		SecurityOperation allowedValuesForFieldsOpGet = null;
		SecurityOperation allowedValuesForFieldsOpAdd = null;
		SecurityOperation allowedValuesForFieldsOpEdit = null;
		SecurityOperation addOperation = null;
		SecurityOperation editOperation = null;
		SecurityOperation deleteOperation = null;
		SecurityOperation getOperation = null;
		SecurityOperation getListOperation = null;
		for(SecurityOperation op : operations)
		{
			if(op.name.equalsIgnoreCase("add")) {
				addOperation = op;
			}
			else if(op.name.equalsIgnoreCase("edit")) {
				editOperation = op;
			}
			else if(op.name.equalsIgnoreCase("delete")) {
				deleteOperation = op;
			}
			else if(op.name.equalsIgnoreCase("get")) {
				getOperation = op;
			}
			else if(op.name.equalsIgnoreCase("get_list")) {
				getListOperation = op;
			}
			// Runs for every operation, including those that also matched a base name above.
			SecurityOperation newOp = getSingleOpForBulkOperation(op);
			if(newOp != null) {
				toBeAdded.add(newOp);
			}
		}
		toBeAdded.addAll(getImageOperations(entity));
		// The get-derived allowed-values operation is never added itself; it serves only as the
		// template for the id-suffixed reference href operations below.
		allowedValuesForFieldsOpGet = getAllowedValuesForFieldsOperation(getOperation, entity);
		allowedValuesForFieldsOpAdd = getAllowedValuesForFieldsOperation(addOperation, entity);
		if(allowedValuesForFieldsOpAdd != null)
		{
			toBeAdded.add(allowedValuesForFieldsOpAdd);
		}
		allowedValuesForFieldsOpEdit = getAllowedValuesForFieldsOperation(editOperation, entity);
		if(allowedValuesForFieldsOpEdit != null)
		{
			toBeAdded.add(allowedValuesForFieldsOpEdit);
		}
		// The withoutID checks here and in getBulkOperationForEditAndDelete must both pass before
		// a withoutID copy is produced.
		if(editOperation != null && !editOperation.withoutID) {
			SecurityOperation temp = getBulkOperationForEditAndDelete(editOperation);
			if(temp != null) {
				toBeAdded.add(temp);
			}
		}
		if(deleteOperation != null && !deleteOperation.withoutID) {
			SecurityOperation temp = getBulkOperationForEditAndDelete(deleteOperation);
			if(temp != null) {
				toBeAdded.add(temp);
			}
		}
		toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpGet, getOperation, entity));
		toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpAdd, addOperation, entity));
		toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpEdit, editOperation, entity));
		// The copy's internalName is set to "get" so that getAllowedValuesOp gives the add-based
		// lookup an "/(\d+)" suffix and the "allowed_values_id" internal name. It is only emitted
		// when a get operation exists.
		if(allowedValuesForFieldsOpAdd != null) {
			SecurityOperation allowedValuesForFieldsOpAddTemp = getNewOperation(allowedValuesForFieldsOpAdd);
			allowedValuesForFieldsOpAddTemp.internalName = "get";
			toBeAdded.addAll(getRefEntityHrefOperations(allowedValuesForFieldsOpAddTemp, getOperation, entity));
		}
		toBeAdded.addAll(getUDFHrefOperations(allowedValuesForFieldsOpAdd, addOperation, entity));
		toBeAdded.addAll(getUDFHrefOperations(allowedValuesForFieldsOpEdit, editOperation, entity));
		// Entities of type "summary" get no _links, _total_count or history operations.
		if(!"summary".equals(entity.getType())) {
    		addLinksOperations(toBeAdded,getOperation,getListOperation);
		}
		if(getListOperation!=null && !"summary".equals(entity.getType())) {
			addTotalCountOperation(toBeAdded,getListOperation);
			addHistoryOperations(toBeAdded,entity,getListOperation);
		}
		operations.addAll(toBeAdded);
	}
	
	/**
	 * Adds two history operations derived from get_list, one with an ID and one without. Nothing
	 * is added unless the entity says history is needed.
	 */
	private static void addHistoryOperations(ArrayList<SecurityOperation> toBeAdded,
			Entity entity, SecurityOperation getListOperation) {
		if(entity.isHistoryNeeded()) {
			SecurityOperation historyOp = SecurityOperation.getNewOperation(getListOperation);
			historyOp.internalName = "history";
			historyOp.name = "history";
			historyOp.isConvenienceOp = true;
			SecurityOperation newOp = SecurityOperation.getNewOperation(historyOp);
			newOp.withoutID = false;
			toBeAdded.add(newOp);
			newOp = SecurityOperation.getNewOperation(historyOp);
			newOp.withoutID = true;
			toBeAdded.add(newOp);
		}
		
	}

	/**
	 * Turns a bulk convenience operation into its single-record form by clearing bulk and
	 * requiring an ID. Returns null for any other operation.
	 */
	private static SecurityOperation getSingleOpForBulkOperation(SecurityOperation op) {
		SecurityOperation newOp = null;
		if(op.isConvenienceOp && op.bulk) {
			newOp = getNewOperation(op);
			newOp.withoutID = false;
			newOp.bulk = false;
		}
		return newOp;
	}

	/**
	 * Matches "edit" and "delete" case-sensitively through getName, whereas addImpliedOperations
	 * matched case-insensitively. An operation named "Edit" is therefore picked there but gets no
	 * bulk copy here.
	 */
	private static SecurityOperation getBulkOperationForEditAndDelete(SecurityOperation op)
	{
		if(op == null) {
			return null;
		}
		if(!op.withoutID && (op.getName().equals("edit") || op.getName().equals("delete"))) {
			SecurityOperation newOp = getNewOperation(op);
			newOp.withoutID = true;
			return newOp;	
		}
		return null;
	}
	/**
	 * Derives a GET "allowed_values_for_fields" convenience operation with an empty role list.
	 * withoutID is true only when the source's internalName is "add", since a record being added
	 * has no ID yet. Returns null when there is no source operation or the entity is "attachment".
	 */
	private static SecurityOperation getAllowedValuesForFieldsOperation(SecurityOperation operation, Entity entity)
	{
		SecurityOperation newOp = null;
		if(operation != null && !entity.getName().equals("attachment"))
		{
			newOp = getNewOperation(operation);
			newOp.name = "allowed_values_for_fields";
			newOp.method = "get";
			newOp.isConvenienceOp = Boolean.TRUE;
			newOp.implied = true;
			newOp.bulk = false;
			newOp.withoutID = operation.internalName.equals("add");
			newOp.roles = new ArrayList<String>();
		}
		if(newOp != null) {
			// The result is copied once more before it is returned, so the caller gets a fresh
			// instance.
			return getNewOperation(newOp);
		}
		return null;
	}
	
	/**
	 * Builds a regex alternation from reference-field names that are neither standalone CRUD nor
	 * internal. For example, qualifying fields "site" and "group" give "(site|group)". Returns an
	 * empty list when no field qualifies or any guard fails.
	 */
	private static ArrayList<SecurityOperation> getRefEntityHrefOperations(SecurityOperation allowedValuesForFieldsOp, SecurityOperation operation, Entity entity)
	{
		ArrayList<SecurityOperation> toRet = new ArrayList<SecurityOperation>();
		if(allowedValuesForFieldsOp != null && operation != null && !entity.getName().equals("attachment"))
		{
			List<Field> refEntityFields = EntityFields.getRefEntityFields(entity);
			StringBuilder builder = new StringBuilder();
			for(Field field : refEntityFields)
			{
				if(!field.isStandaloneCRUD() && !field.isInternal())
				{
					builder.append(field.getName()+"|");
				}
			}
			if(builder.length() > 0) 
			{
				// Drops the trailing "|" left by the loop.
				builder.deleteCharAt(builder.length()-1);
				String opName = "("+builder.toString()+")";
				getAllowedValuesOp(toRet, opName, allowedValuesForFieldsOp);
			}
		}
		return toRet;
	}
	
	/**
	 * With opName "(site|group)", a template whose internalName is "get" yields the name
	 * "(site|group)/(\d+)" with internal name "allowed_values_id". Any other template yields the
	 * bare "(site|group)" with "allowed_values".
	 */
	private static void getAllowedValuesOp(List<SecurityOperation> opList, String opName, SecurityOperation allowedValuesForFieldsOp) {
		boolean isGet = "get".equals(allowedValuesForFieldsOp.internalName);
		SecurityOperation newOp = getNewOperation(allowedValuesForFieldsOp);
		newOp.name = isGet ? (opName+"/(\\d+)") : opName;
		newOp.internalName = isGet ? "allowed_values_id" : "allowed_values";
		opList.add(newOp);
	}
	
	/**
	 * Like getRefEntityHrefOperations, but uses every UDF holder field without filtering and adds
	 * a UDF-key segment. For fields "x" and "y" the name becomes "(x|y)/(udf_[a-z]+_[0-9]+)".
	 */
	private static ArrayList<SecurityOperation> getUDFHrefOperations(SecurityOperation allowedValuesForFieldsOp, SecurityOperation operation, Entity entity)
	{
		ArrayList<SecurityOperation> toRet = new ArrayList<SecurityOperation>();
		if(allowedValuesForFieldsOp != null && operation != null && !entity.getName().equals("attachment"))
		{
			List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
			StringBuilder builder = new StringBuilder();
			for(Field field : udfFields)
			{
				builder.append(field.getName()+"|");
			}
			if(builder.length() > 0)
			{
				builder.deleteCharAt(builder.length()-1);
				String opName = "("+builder.toString()+")/(udf_[a-z]+_[0-9]+)";
				SecurityOperation newOp = getNewOperation(allowedValuesForFieldsOp);
				newOp.name = opName;
				newOp.internalName = "udf_allowed_values";
				toRet.add(newOp);
			}
		}
		return toRet;
	}
	
	/**
	 * Produces an "images" POST convenience operation, open to user_type "all" and carrying one
	 * throttle, for entities with HTML fields other than "attachment". Otherwise it returns an
	 * empty list.
	 */
	private static ArrayList<SecurityOperation> getImageOperations(Entity entity)
	{
		ArrayList<SecurityOperation> toRet = new ArrayList<SecurityOperation>(1);
		if(EntityFields.hasHtmlFields(entity) && !entity.getName().equals("attachment"))
		{
			SecurityOperation newOp = getNewOperation();
			newOp.name = "images";
			newOp.isConvenienceOp = Boolean.TRUE;
			newOp.implied = true;
			SecurityURL.Throttle throttle = new SecurityURL.Throttle();
			throttle.duration = "1m";
			throttle.threshold = "10";
			throttle.lockPeriod = "5m";
			newOp.throttles = Collections.singletonList(throttle);
			newOp.withoutID = true;
			newOp.method = "post";
			newOp.securityAttrs = new JSONObject().put("user_type", "all");
			toRet.add(newOp);
			// The second entry is copied from the first after all its fields are set, so it
			// carries the same throttle and security attributes.
			SecurityOperation newOpId = getNewOperation(newOp);
			newOp.withoutID = false;
			toRet.add(newOpId);
		}
		return toRet;
	}
	
	/**
	 * Adds one _links operation per source that exists, so the result can hold zero, one or two
	 * operations.
	 */
	private static void addLinksOperations(List<SecurityOperation> toBeAdded,SecurityOperation getOperation,SecurityOperation getListOperation) {
		SecurityOperation newOp;
		if(getOperation != null) {
			newOp = getLinksOperation(getOperation);
			toBeAdded.add(newOp);
		}
		if(getListOperation!=null) {
			newOp = getLinksOperation(getListOperation);
			toBeAdded.add(newOp);
		}
	}
	/**
	 * Callers must pass a non-null get_list operation; addImpliedOperations checks this before
	 * calling.
	 */
	private static void addTotalCountOperation(List<SecurityOperation> toBeAdded,SecurityOperation getListOperation) {
		SecurityOperation op = SecurityOperation.getNewOperation(getListOperation);
		op.name = "_total_count";
		op.internalName = "_total_count";
		op.isConvenienceOp = Boolean.TRUE;
		toBeAdded.add(op);
	}
	
	private static SecurityOperation getLinksOperation(SecurityOperation op) {
		SecurityOperation newOp = SecurityOperation.getNewOperation(op);
		newOp.name = "_links";
		newOp.internalName = "_links";
		newOp.isConvenienceOp = Boolean.TRUE;
		return newOp;
	}
	
	/**
	 * Keeps only URLs whose path is non-null and non-empty. It passes FALSE to
	 * URL.getURLsForOperation, while subURLHelper passes TRUE when it builds nested URLs.
	 */
	public static void generateURLs(Entity entity, ArrayList<SecurityOperation> operations) throws Exception
	{
		for(SecurityOperation op : operations)
		{
			LOGGER.info("Generate url for entity : "+entity.getName());
			ArrayList<URL> urls = URL.getURLsForOperation(op, entity, Boolean.FALSE);
			if(urls != null && !urls.isEmpty())
			{
				for(URL url : urls)
				{
					if(url != null && url.getPath()!=null && !url.getPath().isEmpty()) {
						op.addURL(url);
					}
				}
			}
		}
		// Set after every operation has been processed; generateSubURLs reads this flag to decide
		// whether a parent still needs generating.
		SecurityGen.putInUtilMap(entity.getName(), "urls_generated", Boolean.TRUE);
	}

	/**
	 * For each distinct entity that uses this one, finds that parent's standalone CRUD fields that
	 * reference this entity by name, and nests this entity's URLs under the parent through each
	 * such field. Nothing happens when the entity has no users or no registered operations.
	 */
	public static void generateSubURLs(Entity entity) throws Exception
	{
		LOGGER.info("sub url for entity : "+entity.getName());
		String entityName = entity.getName();
		// The flag is set before any work, so when recursion returns to this entity it is already
		// marked as having sub URLs.
		SecurityGen.putInUtilMap(entityName, "sub_urls_generated", Boolean.TRUE);
		ArrayList<SecurityOperation> operations = SecurityGen.ENTITY_OPERATIONS.get(entityName);
		Set<Entity> entityUsageSet = null;
		List<Entity> entitiesUsingMe = entity.getEntitiesThatUseMe();
		if(entitiesUsingMe != null && !entitiesUsingMe.isEmpty() && operations != null && !operations.isEmpty()) 
		{
			// The set removes duplicate parents, so each parent is processed once per field.
			entityUsageSet = new HashSet<Entity>(entitiesUsingMe);
			for(Entity parentEntity : entityUsageSet)
			{
				List<Field> standaloneCRUDFields = EntityFields.getStandaloneCrudFields(parentEntity);
				for(Field field : standaloneCRUDFields)
				{
					if(field.getRefEntity().getName().equals(entityName))
					{
						generateSubURLs(entity, parentEntity, field, operations);
					}
				}
			}
		}
	}
	
	/**
	 * First ensures the parent's own URLs and sub URLs exist by recursing into it, unless the
	 * parent is this same entity. This lets nesting chain through several levels, because the
	 * parent's get URLs may already be nested paths. It returns early when the parent has no
	 * registered operations.
	 */
	private static void generateSubURLs(Entity entity, Entity parentEntity, Field relField, ArrayList<SecurityOperation> operations) throws Exception
	{
		if(relField == null) {
			return;
		}
		String parentEntityName = parentEntity.getName();
		Object obj = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "urls_generated");
		// Missing flags count as false; stored values are cast to Boolean.
		Boolean urlGeneratedForParentEntity = obj == null ? Boolean.FALSE : (Boolean)obj;
		obj = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "sub_urls_generated");
		Boolean subUrlGeneratedForParentEntity = obj == null ? Boolean.FALSE : (Boolean)obj;
		obj = SecurityGen.getPropertyValFromUtilMap(parentEntityName, "upload_urls_generated");
		Boolean uploadsURLPresent = obj == null ? Boolean.FALSE : (Boolean)obj;
		if((!urlGeneratedForParentEntity || !subUrlGeneratedForParentEntity) && !parentEntityName.equals(entity.getName()))
		{
			generateSubURLs(parentEntity);	
		}
		ArrayList<SecurityOperation> parentOperations = SecurityGen.ENTITY_OPERATIONS.get(parentEntityName);
		if(parentOperations == null) 
		{
			return;
		}
		ArrayList<URL> parentGetURLs = new ArrayList<URL>();
		ArrayList<URL> parentGetListURLs = new ArrayList<URL>();
		for(SecurityOperation parentOp : parentOperations)
		{
			if(parentOp.name.equalsIgnoreCase("get")) {
				parentGetURLs.addAll(parentOp.getURLs());
			}
			else if(parentOp.name.equalsIgnoreCase("get_list")) {
				parentGetListURLs.addAll(parentOp.getURLs());
			}
		}
		// Upload URLs are built under the parent's get_list URLs when this is the attachment
		// entity or the field is an attachment field. They are built once per parent; the flag is
		// only set when at least one get_list URL exists.
		if((entity.getName().equals("attachment") || relField.getFieldType().equals(com.calvodex.sdpod.v3api.entity.FieldType.ATTACHMENT))  && !uploadsURLPresent)
		{
			for(URL parentURL : parentGetListURLs) {
				addUploadURLs(parentURL, entity, relField);
				SecurityGen.putInUtilMap(parentEntityName, "upload_urls_generated", Boolean.TRUE);
			}
		}
		for(URL parentURL : parentGetURLs)
		{
			subURLHelper(parentURL, operations, entity, parentEntity, relField);
		}
	}
	
	
	/**
	 * Builds nested URLs for each of this entity's operations under one parent get URL, skipping
	 * "uploads" operations, which addUploadURLs registers separately. New URLs are appended to the
	 * operations in the list passed in.
	 */
	private static void subURLHelper(URL parentURL, ArrayList<SecurityOperation> operations, Entity thisEntity, Entity parentEntity, Field relField) throws Exception
	{
		String relFieldName = relField.getName();
		for(SecurityOperation op : operations)
		{
			if(op.name.equals("uploads"))
			{
				continue;
			}
			ArrayList<URL> urls = URL.getURLsForOperation(op, thisEntity, Boolean.TRUE);
			if(urls != null && !urls.isEmpty())
			{
				for(URL url : urls)
				{
					String thisPath = parentURL.getPath();
					// With a parent path P and relation field "notes", the base becomes "P/notes"
					// before URL.constructPath appends the operation's own part.
					thisPath = thisPath+"/"+relFieldName;
					url.setPath(thisPath);
					thisPath = URL.constructPath(op, url);
					url.setPath(thisPath);
					String topLevelEntityName = thisEntity.getName();
					String entityGroup = thisEntity.getGroup();
					// A non-blank entity group takes priority as topLevelEntityName. Otherwise the
					// parent's top-level name is inherited when it differs from this entity's
					// name.
					if(entityGroup != null && !entityGroup.trim().isEmpty())
					{
						url.topLevelEntityName = entityGroup;
					}
					else if(!parentURL.topLevelEntityName.equals(topLevelEntityName))
					{
						url.topLevelEntityName = parentURL.topLevelEntityName;
					}
					if("mdh".equals(url.topLevelEntityName)){
						url.isESM = "true";
					}
					boolean isParentInternal = Boolean.valueOf(parentURL.getInternal());
					// An internal parent forces the nested URL to be internal unless the field
					// publishes its sub API. A URL that is otherwise internal has its flag
					// recomputed from canPublishSubURL.
					if(isParentInternal && !relField.isSubAPIPublished())
					{
						url.setInternal(Boolean.valueOf(true));
					}
					else if(Boolean.valueOf(url.getInternal())) {
						String internal = String.valueOf(!canPublishSubURL(thisEntity, relField, parentURL));
						url.setInternal(internal);
					}
					SecuritySettings.setUrlSettings(url);
					op.addURL(url);
				}
			}
		}
	}
	
	/**
	 * Registers an "uploads" POST operation under one parent get_list URL, with two paths:
	 * P/<upload regex> and P/(\d+)/<upload regex>. Only "exclude_empty" and "content_type" are
	 * copied from the field's security attributes.
	 */
	private static void addUploadURLs(URL parentURL, Entity entity, Field relField) throws Exception
	{
		SecurityOperation op = new SecurityOperation();
		String path = parentURL.getPath();
		String operationRegex = URL.constructOperationRegex("upload");
		path = path+"/"+operationRegex;
		op.name = "uploads";
		op.method = "post";
		JSONObject secAttr = (relField != null) ? relField.getSecurityAttr() : null;
		if(secAttr != null) {
			if(secAttr.has("exclude_empty")) {
				op.securityAttrs.put("exclude_empty", secAttr.get("exclude_empty"));
			}
			if(secAttr.has("content_type")){
				op.securityAttrs.put("content_type", secAttr.get("content_type"));
			}
		}
		// Both upload paths share this internal flag and top-level name, which are resolved with
		// the same group and parent rules as subURLHelper.
		String internal = String.valueOf(!canPublishSubURL(entity, relField, parentURL));
		String topLevelEntityName = entity.getName();
		String entityGroup = entity.getGroup();
		if(entityGroup != null && !entityGroup.trim().isEmpty())
		{
			topLevelEntityName = entityGroup;
		}
		else if(!parentURL.topLevelEntityName.equals(topLevelEntityName))
		{
			topLevelEntityName = parentURL.topLevelEntityName;
		}
		addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);
		path = parentURL.getPath();
		path = path+"/(\\d+)/"+operationRegex;
		addUploadsURLHelper(op, entity, path, internal, topLevelEntityName);
		// A copy of the operation, with both sets of URLs already attached, is added to the
		// entity's list in SecurityGen.ENTITY_OPERATIONS.
		addOperationToEntityOperationMap(entity,op);
	}
	/**
	 * Creates the entity's list when none exists and stores it back, so the map always holds the
	 * list that received the copy.
	 */
	private static void addOperationToEntityOperationMap(Entity entity, SecurityOperation op) {
		String entityName = entity.getName();
		ArrayList<SecurityOperation> ops = SecurityGen.ENTITY_OPERATIONS.get(entityName);
		if(ops == null) {
			ops = new ArrayList<SecurityOperation>();
		}
		SecurityOperation newOp = getNewOperation(op);
		ops.add(newOp);
		SecurityGen.ENTITY_OPERATIONS.put(entityName, ops);
	}
	
	/**
	 * Overrides each generated URL's path, internal flag and top-level name, and sets user type
	 * "all" and null roles. All URLs from one call share a single throttle list; its duration,
	 * threshold and lock period are set as shown.
	 */
	private static void addUploadsURLHelper(SecurityOperation op, Entity entity, String path, String internal, String topLevelEntityName) throws Exception {
		ArrayList<URL> urls = URL.getURLsForOperation(op, entity, Boolean.FALSE);
		SecurityURL.Throttle throttle = new SecurityURL.Throttle();
		throttle.duration = "1m";
		throttle.threshold = "10";
		throttle.lockPeriod = "5m";
		ArrayList<SecurityURL.Throttle> throttles = new ArrayList<SecurityURL.Throttle>(1);
		throttles.add(throttle);
		if(urls != null && !urls.isEmpty()) 
		{
			for(URL url : urls) 
			{
				url.setPath(path);
				url.setInternal(internal);
				url.topLevelEntityName = topLevelEntityName;
				if("mdh".equals(topLevelEntityName)){
					url.isESM = "true";
				}
				url.throttles = throttles;
				url.userType = "all";
				url.setRoles(null);
				op.addURL(url);
			}
		}
	}
	
	/**
	 * Returns true whenever the entity itself is published. Otherwise the parent URL's internal
	 * value must be exactly "false" and the field must publish its sub API. For example, an
	 * unpublished entity under a parent with internal "false" and a sub-published field gives
	 * true.
	 */
	private static boolean canPublishSubURL(Entity entity, Field relField, URL parentGetURL)
	{
		Boolean isEntityPublished = entity.isAPIPublished();
		Boolean isParentURLPublished = "false".equals(parentGetURL.getInternal());
		Boolean isFieldPublished = relField.isSubAPIPublished();
		return isEntityPublished || (!isEntityPublished && isParentURLPublished && isFieldPublished);
	}
}
