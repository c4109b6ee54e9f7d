package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.apitools.securitygeneration.SecurityURL.Throttle;

/**
 * Security Settings class defined to process the input properties JSON and apply it accordingly.
 */
public class SecuritySettings
{
	public enum SettingsType
	{
		DEFAULT, INTERNAL, GROUP_LEVEL, ENTITY_LEVEL
	};

	/**
	 * return the config value for property in the given settings map, if exists else null
	 */
	public static String getConfig(Map<String, Object> settingsMap, String config)
	{
		if (settingsMap.containsKey(config))
		{
			return settingsMap.get(config).toString();
		}
		return null;
	}

	/**
	 * return the list of throttles from the given settings map, if exists else null
	 */
	public static ArrayList<Throttle> getThrottles(Map<String, Object> settingsMap)
	{
		if (settingsMap.containsKey("throttles"))
		{
			return (ArrayList<SecurityURL.Throttle>) settingsMap.get("throttles");
		}
		return null;
	}

	/**
	 * return the config value for property in global defaults, if exists else null
	 */
	public static String getDefaultConfig(String config)
	{
		Map<String, Object> defaultSettings = SecurityGen.getAttrDefaults();
		return getConfig(defaultSettings, config);
	}

	/**
	 * return the list of throttles from global defaults
	 */
	public static ArrayList<Throttle> getDefaultThrottles()
	{
		Map<String, Object> defaultSettings = SecurityGen.getAttrDefaults();
		return getThrottles(defaultSettings);
	}

	/**
	 * return the XML path along with the output dir and default dir
	 */
	public static String getXMLPath(String outputDir, String fileName)
	{
		String filePath = outputDir;

		// The internal URL file goes to its own directory only when separate files for internal
		// URLs are enabled. Otherwise url_dir applies when it is set.
		if (fileName.equals(SecurityGen.getInternalURLFileName()) && SecurityGen.separateFileForInternalURLs() && SecurityGen.getInternalURLDir() != null)
		{
			filePath = outputDir + File.separator + SecurityGen.getInternalURLDir();
		}
		else if (getDefaultConfig("url_dir") != null)
		{
			filePath = outputDir + File.separator + getDefaultConfig("url_dir");
		}

		File dir = new File(filePath);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		filePath = filePath + File.separator + fileName;
		return filePath;
	}

	/**
	 * Method to merge 2 settings properties
	 */
	public static void mergeProperties(Map<String, Object> settingsMap1, Map<String, Object> settingsMap2)
	{
		// Keys already in settingsMap1 keep their value; only keys missing from it are copied in
		// from settingsMap2, so the first map wins on conflicts.
		if (settingsMap1 == null)
		{
			settingsMap1 = new HashMap<String, Object>(settingsMap2);
		}
		else
		{
			Set<String> keys = settingsMap2.keySet();
			for (String key : keys)
			{
				if (!settingsMap1.containsKey(key))
				{
					settingsMap1.put(key, settingsMap2.get(key));
				}
			}
		}
	}
	
	/**
	 * method to set the properties from JSONObject
	 */
	public static void setProperties(Map<String, Object> propertyMap, SettingsType settingsType, JSONObject obj)
	{
		if (obj != null)
		{
			Iterator keys = obj.keys();
			String urlFile = obj.optString("url_file", null);
			Map<String, Map<String, Object>> fileProps = SecurityGen.getFileProps();
			while (keys.hasNext())
			{
				String key = keys.next().toString();
				if (!key.equals("throttles"))
				{
					// Every value except throttles is stored as its string form; throttles are
					// stored as a parsed list, which getThrottles(Map) relies on.
					propertyMap.put(key, obj.get(key).toString());
				}
				else
				{
					propertyMap.put(key, getThrottles(obj.getJSONArray("throttles")));
				}
			}
			if(urlFile != null)
			{
				if(!fileProps.containsKey(urlFile)) //file is not present yet
				{
					if(settingsType != SettingsType.DEFAULT)
					{
						// Fills propertyMap itself with any global defaults it lacks, so later
						// entity or group lookups on this map return those defaults too.
						mergeProperties(propertyMap, SecurityGen.getAttrDefaults());
					}
					// Stores a copy, so later changes to propertyMap do not alter the file-level
					// properties recorded here.
					fileProps.put(urlFile, new HashMap<String, Object>(propertyMap) );
				}
				else //file is present
				{
					// When a group or entity names a url_file already registered, that file's
					// stored properties are dropped; defaults and internal settings leave them in
					// place.
					if(settingsType != SettingsType.DEFAULT && settingsType != SettingsType.INTERNAL)
					{
						fileProps.remove(urlFile);
					}					
				}
			}
		}
	}

	/**
	 * Method to merge 2 JSONObject in to one.
	 */
	public static JSONObject merge(JSONObject obj1, JSONObject obj2)
	{
		// Keys in obj2 overwrite those in obj1, and obj1 is changed in place. If obj1 is null,
		// obj2 is returned as is.
		if (obj1 == null)
		{
			return obj2;
		}
		else if(obj2 != null)
		{
			Set<String> keys = obj2.keySet();
			for (String key : keys)
			{
				obj1.put(key, obj2.get(key));
			}
		}
		return obj1;
	}

	/**
	 * Creates a throttle list from JSON Array
	 */
	public static ArrayList<SecurityURL.Throttle> getThrottles(JSONArray throttleArray)
	{
		ArrayList<SecurityURL.Throttle> throttles = new ArrayList<SecurityURL.Throttle>();
		for (int i = 0; i < throttleArray.length(); i++)
		{
			// Every array element must be an object. Fields whose key is absent keep the Throttle
			// default.
			JSONObject throttleObj = throttleArray.getJSONObject(i);
			SecurityURL.Throttle t = new SecurityURL.Throttle();
			if (throttleObj.has("duration"))
			{
				t.duration = throttleObj.optString("duration");
			}
			if (throttleObj.has("lock-factor"))
			{
				t.lockFactor = throttleObj.optString("lock-factor");
			}
			if (throttleObj.has("lock-period"))
			{
				t.lockPeriod = throttleObj.optString("lock-period");
			}
			if (throttleObj.has("request-body-limit"))
			{
				t.requestBodyLimit =throttleObj.optString("request-body-limit");
			}
			if (throttleObj.has("threshold"))
			{
				t.threshold = throttleObj.optString("threshold");
			}
			if (throttleObj.has("violation-limit"))
			{
				t.violationLimit = throttleObj.optString("violation-limit");
			}
			if (throttleObj.has("watch-time"))
			{
				t.watchTime = throttleObj.optString("watch-time");
			}
			throttles.add(t);
		}
		return throttles;
	}

	/**
	 * returns the value for the given config for the url.
	 * The value can be of any type of settings - Entity, Group or Global.
	 */
	public static String getConfigValue(String config, URL url)
	{
		//if internal is true, return internal url file name even if one of entity/group attributes available
		if(config.equals("url_file") && "true".equals(url.getInternal()))
		{
			return SecurityGen.getInternalURLFileName();
		}
		
		String topLevelEntityName = url.topLevelEntityName;
		//entity level
		if (topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = SecurityGen.getEntitySettingsMap().get(topLevelEntityName);
			String value = getConfig(settings, config);
			if (value != null)
			{
				return value;
			}
		}
		//group level
		if (topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = SecurityGen.getGroupSettingsMap().get(topLevelEntityName);
			String value = getConfig(settings, config);
			if (value != null)
			{
				return value;
			}
		}
		//default level
		return getConfig(SecurityGen.getAttrDefaults(), config);
	}

	/**
	 *  will return the throttle list for the url based on given hierarchy - at entity level,
	 *  group level or global level
	 */
	public static ArrayList<Throttle> getThrottleList(URL url)
	{
		String topLevelEntityName = url.topLevelEntityName;
		//entity level
		if (topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = SecurityGen.getEntitySettingsMap().get(topLevelEntityName);
			ArrayList<Throttle> throttles = getThrottles(settings);
			if (throttles != null)
			{
				return throttles;
			}
		}
		//group level
		if (topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = SecurityGen.getGroupSettingsMap().get(topLevelEntityName);
			ArrayList<Throttle> throttles = getThrottles(settings);
			if (throttles != null)
			{
				return throttles;
			}
		}
		//default level
		return getThrottles(SecurityGen.getAttrDefaults());
	}

	public static String getAttributeValueToSet(String attribute, URL url, String urlLevelValue)
	{
		String fileName = getConfigValue("url_file", url);
		String fileLevelValue = SecurityGen.getFileLevelProps(fileName, attribute);

		//url level value is given priority, else determine the value based on hierarchy.
		String attrValue = urlLevelValue != null ? urlLevelValue : getConfigValue(attribute, url);
		// Returns null when the resolved value matches the file-level value, so it is not repeated
		// per URL. For example, if the file has oauthscope "A" and the URL also resolves to "A",
		// nothing is set.
		if (fileLevelValue != null && fileLevelValue.equals(attrValue))
		{
			return null;
		}
		return attrValue;
	}

	/**
	 * Determines the throttle list to be set for the URL.
	 * Will return null if same as that of file level.
	 */
	public static ArrayList<Throttle> getThrottleValueToSet(URL url)
	{
		String fileName = getConfigValue("url_file", url);

		ArrayList<Throttle> fileLevelThrottle = SecurityGen.getThrottleListForFile(fileName);
		ArrayList<Throttle> throttles = getThrottleList(url);
		// Returns null when the list equals the file-level list, so the URL inherits the file
		// setting.
		if (fileLevelThrottle != null && fileLevelThrottle.equals(throttles))
		{
			return null;
		}
		return throttles;
	}
	
	public static String getURIPrefix(URL url)
	{
		return getConfigValue("uri_prefix", url);
	}

	/**
	 * Determines the oauthscope,throttles and api scope of the URL and sets them to
	 * the input url.
	 */
	public static void setUrlSettings(URL url)
	{
		String scope = getAttributeValueToSet("oauthscope", url, url.oauthScope);
		url.setOauthScope(scope);
		// With no throttle data on the URL, the inherited list is used. Loose duration, threshold
		// or lock period values become a single throttle. An explicit list is kept as it is.
		if (url.throttles == null && url.lockPeriod == null && url.threshold == null && url.duration == null)
		{
			ArrayList<Throttle> throttles = getThrottleValueToSet(url);
			if (throttles != null)
			{
				url.setThrottles(throttles);
			}
		}
		else if (url.throttles == null)
		{
			Throttle throttle = new Throttle();
			throttle.duration = url.duration;
			throttle.threshold = url.threshold;
			throttle.lockPeriod = url.lockPeriod;
			ArrayList<Throttle> throttles = new ArrayList<Throttle>();
			throttles.add(throttle);
			url.setThrottles(throttles);
		}
		String apiScope = getAttributeValueToSet("apiscope", url, url.apiscope);
		url.setAPIScope(apiScope);
	}
}
