/*
 * Reads security XML files with SAX into in-memory models of URL entries (their attributes,
 * throttle settings, params and file params) and JSON templates (their keys), then compares two
 * such models in both directions. Each missing or differing item is logged at SEVERE. startElement
 * and endElement build the model, using url, file and template as cursors for the element that is
 * currently open, and freeze each collection once its element closes. compare matches URLs on
 * path, roles, method and operation fields, then compares their merged properties and their
 * params; templates are matched by name. Every difference clears the static isEqual flag, which
 * main checks after all comparisons.
 */
package com.calvodex.sdpod.apitools.securitygeneration.comparator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SecurityXML extends DefaultHandler {

	static final Logger LOGGER = Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

	/**
	 * Every url element, in document order, with duplicates kept; getMatchingURL returns the first
	 * entry that matches.
	 */
	private List<URL> urls = new ArrayList<URL>();
	private Map<String, JSONTemplate> jsonTemplates = new HashMap<String, SecurityXML.JSONTemplate>();
	/**
	 * Attributes of the urls element and of throttle elements outside any url; a later attribute
	 * with the same name overwrites an earlier one.
	 */
	private Map<String, String> commonProperties = new HashMap<String, String>();
	/**
	 * Set by compareXML only after parsing, and read only to name the file in log messages.
	 */
	private String securityFile = null;

	/**
	 * True while no url element is open; it decides whether throttle attributes go to the common
	 * properties or to the current url.
	 */
	private boolean isCommonProperty = true;
	/**
	 * url, file and template stay null outside their elements, so param, file, filename and key
	 * elements found outside them are ignored.
	 */
	private URL url = null;
	private URL.Param file = null;
	private JSONTemplate template = null;

	/**
	 * Static, so it is shared by every instance and every compareXML call in the JVM; it starts
	 * true and is only ever set to false, so main can tell whether any comparison in the run found
	 * a difference.
	 */
	private static boolean isEqual = true;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// These become defaults for every url; getProperties lets a url's own attribute of the
		// same name override them.
		if ("urls".equals(qName)) {
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				commonProperties.put(attributes.getQName(i), attributes.getValue(i));
			}
			isCommonProperty = true;
		} else if ("url".equals(qName)) {
			// Besides the identifying fields, every attribute, path and roles included, is copied
			// into properties, so compare checks them again (getProperties drops roles).
			url = new URL(attributes.getValue("path"), attributes.getValue("roles"), attributes.getValue("method"),
					attributes.getValue("operation-type"), attributes.getValue("operation-param"),
					attributes.getValue("operation-value"));
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				url.properties.put(attributes.getQName(i), attributes.getValue(i));
			}
			urls.add(url);
			// Throttle elements that follow now attach to this url until it closes.
			isCommonProperty = false;
		} else if ("throttle".equals(qName)) {
			// A throttle attribute overwrites any attribute of the same name already stored in the
			// scope it is written to.
			if (isCommonProperty) {
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					commonProperties.put(attributes.getQName(i), attributes.getValue(i));
				}
			} else {
				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					url.properties.put(attributes.getQName(i), attributes.getValue(i));
				}
			}
		} else if ("param".equals(qName) && url != null) {
			HashMap<String, String> paramProp = new HashMap<String, String>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				paramProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			url.addParam(paramProp);
		} else if ("jsontemplate".equals(qName)) {
			HashMap<String, String> tempProp = new HashMap<String, String>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				tempProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			template = new JSONTemplate(tempProp);
			// A later template with the same name replaces the earlier one in the map.
			jsonTemplates.put(template.name, template);
		} else if ("key".equals(qName) && template != null) {
			HashMap<String, String> keyProp = new HashMap<String, String>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				keyProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			template.addKey(keyProp);
		} else if ("file".equals(qName) && url != null) {
			HashMap<String, String> fileProp = new HashMap<String, String>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				fileProp.put(attributes.getQName(i), attributes.getValue(i));
			}

			// The param_type marker is stored with the other attributes, so it takes part in
			// Param.equals; the returned Param is kept so a nested filename element can refer to
			// it.
			fileProp.put("param_type", "file");
			file = url.addParam(fileProp);
		} else if ("filename".equals(qName) && file != null) {
			HashMap<String, String> fileProp = new HashMap<String, String>();
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				fileProp.put(attributes.getQName(i), attributes.getValue(i));
			}
			// The name is derived from the enclosing file param and replaces any name attribute;
			// for example, a file named upload gives filename_upload, so it gets its own slot in
			// paramMap instead of overwriting the file param.
			fileProp.put("name", "filename_" + file.name);
			fileProp.put("param_type", "filename");
			url.addParam(fileProp);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("url".equals(qName)) {
			// Resetting the cursors and isCommonProperty makes any throttle that follows go to the
			// common properties again.
			url.properties = Collections.unmodifiableMap(url.properties);
			url.paramMap = Collections.unmodifiableMap(url.paramMap);
			url = null;
			file = null;
			isCommonProperty = true;
		} else if ("jsontemplate".equals(qName)) {
			template.keyMap = Collections.unmodifiableMap(template.keyMap);
			template = null;
		} else if ("security".equals(qName)) {
			// Freezing happens only when a root element named security closes.
			urls = Collections.unmodifiableList(urls);
			commonProperties = Collections.unmodifiableMap(commonProperties);
			jsonTemplates = Collections.unmodifiableMap(jsonTemplates);
		}
	}

	/**
	 * One url entry. Its identity, used by equals, is path, roles, method and the three operation
	 * fields; properties and params are compared separately in compare.
	 */
	class URL {
		private String path = null;
		private String[] roles = null;
		private String method = null;
		private String operationType = null;
		private String operationParam = null;
		private String operationValue = null;
		private Map<String, String> properties = new HashMap<String, String>();
		private Map<String, Param> paramMap = new HashMap<String, Param>();

		URL(String path, String rolesStr, String method, String operationType, String operationParam,
				String operationValue) {
			this.path = path;
			// The roles string is split on commas without trimming, and a missing roles attribute
			// gives an empty array; for example, "admin,user" gives the two roles admin and user.
			this.roles = rolesStr == null ? new String[0] : rolesStr.split(",");
			// Missing values become "" so equals can call equals on them directly; path is not
			// defaulted.
			this.method = method == null ? "" : method;
			this.operationType = operationType == null ? "" : operationType;
			this.operationParam = operationParam == null ? "" : operationParam;
			this.operationValue = operationValue == null ? "" : operationValue;

		}

		@Override
		public boolean equals(Object obj) {
			try {
				URL url = (URL) obj;
				if (roles.length != url.roles.length) {
					return false;
				}
				for (String role : roles) {
					if (!Arrays.asList(url.roles).contains(role)) {
						return false;
					}
				}
				return path.equals(url.path) && method.equals(url.method) && operationType.equals(url.operationType)
						&& operationParam.equals(url.operationParam) && operationValue.equals(url.operationValue);
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Writes into the enclosing parser's current url rather than into this, which is the same
		 * object when called as url.addParam. Params are keyed by name, so a later param with the
		 * same name replaces the earlier one.
		 */
		private Param addParam(HashMap<String, String> properties) {
			Param param = new Param(properties);
			SecurityXML.this.url.paramMap.put(param.name, param);
			return param;
		}

		/**
		 * Builds a new map starting from this url's own attributes and adds each common property
		 * the url lacks; for example, a common limit of 10 with a url limit of 5 yields 5. Roles
		 * are removed because they were already matched by equals.
		 */
		private HashMap<String, String> getProperties() {
			HashMap<String, String> urlProperties = new HashMap<String, String>(this.properties);
			Set<String> commonPropKeys = SecurityXML.this.commonProperties.keySet();
			for (String prop : commonPropKeys) {
				if (!this.properties.containsKey(prop)) {
					urlProperties.put(prop, SecurityXML.this.commonProperties.get(prop));
				}
			}
			urlProperties.remove("roles");
			return urlProperties;
		}

		class Param {
			private String name = null;
			private Map<String, String> properties = new HashMap<String, String>();

			Param(Map<String, String> properties) {
				// The name comes from the name attribute and is null if that attribute is absent.
				this.properties = Collections.unmodifiableMap(properties);
				this.name = properties.get("name");
			}

			@Override
			public boolean equals(Object obj) {
				Param param = (Param) obj;
				Set<String> propNames = param.properties.keySet();
				for (String prop : propNames) {
					if (!this.properties.containsKey(prop)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not present in param:{1}", new Object[] { prop, param.name });
						isEqual = false;
						return false;
					} else if (!(this.properties.get(prop).equals(param.properties.get(prop)))) {
						LOGGER.log(Level.SEVERE, "Property:{0} value mismatch present in param:{1}", new Object[] { prop,
								param.name });
						isEqual = false;
						return false;
					}
				}

				propNames = this.properties.keySet();
				for (String prop : propNames) {
					if (!param.properties.containsKey(prop)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not present in param:{1}", new Object[] { prop,
								param.name });
						isEqual = false;
						return false;
					}
				}

				// Reached only when the property maps agree, so when name is one of the properties
				// it already matches.
				return this.name.equals(param.name);
			}

			@Override
			public int hashCode() {
				return this.name.hashCode();
			}
		}

	}

	/**
	 * A named template parsed from a jsontemplate element; its attributes are kept as properties
	 * and its key children are kept by name in keyMap.
	 */
	class JSONTemplate {
		private String name = null;
		private Map<String, String> properties = new HashMap<String, String>();
		private Map<String, Key> keyMap = new HashMap<String, SecurityXML.JSONTemplate.Key>();

		JSONTemplate(Map<String, String> properties) {
			this.name = properties.get("name");
			this.properties = Collections.unmodifiableMap(properties);
		}

		/**
		 * A key named the same as an earlier key replaces it.
		 */
		private void addKey(Map<String, String> properties) {
			Key key = new Key();
			key.name = properties.get("name");
			key.properties = Collections.unmodifiableMap(properties);
			keyMap.put(key.name, key);
		}

		class Key {
			private String name = null;
			private Map<String, String> properties = new HashMap<String, String>();

			@Override
			public boolean equals(Object obj) {
				Key key = (Key) obj;
				Set<String> propNames = key.properties.keySet();
				for (String prop : propNames) {
					if (!this.properties.containsKey(prop)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not present in key:{1}", new Object[] { prop, key.name });
						isEqual = false;
						return false;
					} else {
						if (!(this.properties.get(prop).equals(key.properties.get(prop)))) {
							LOGGER.log(Level.SEVERE, "Property:{0} value mismatch present in key:{1}", new Object[] { prop,
									key.name });
							isEqual = false;
							return false;
						}
					}
				}

				propNames = this.properties.keySet();
				for (String prop : propNames) {
					if (!key.properties.containsKey(prop)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not present in key:{1}", new Object[] { prop, key.name });
						isEqual = false;
						return false;
					}
				}

				return this.name.equals(key.name);
			}

			@Override
			public int hashCode() {
				return this.name.hashCode();
			}
		}
	}

	/**
	 * Linear scan using URL.equals; it returns null when no url has the same identity.
	 */
	private URL getMatchingURL(URL urlToFind) {
		for (URL url : urls) {
			if (url.equals(urlToFind)) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Reports differences between this file and xml without returning anything; the only outcome
	 * is the log messages and isEqual.
	 */
	public void compare(SecurityXML xml) {

		for (URL url : xml.urls) {
			URL matchingUrl = getMatchingURL(url);
			if (matchingUrl != null) {
				// Only matched pairs reach here, so path and roles are already equal; the check
				// below covers the remaining attributes, including common defaults.
				Map<String, String> properties1 = matchingUrl.getProperties();
				Map<String, String> properties2 = url.getProperties();
				// The first pass finds differing values and properties missing from xml; the
				// second pass finds properties that exist only in xml.
				Set<String> propertyNames = properties1.keySet();
				for (String property : propertyNames) {
					if (properties2.containsKey(property)) {
						if (!(properties1.get(property).equals(properties2.get(property)))) {
							LOGGER.log(Level.SEVERE, "Property:{0} mismatch in url:{1}", new Object[] { property,
									url.path });
							LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[] { securityFile,
									properties1.get(property) });
							LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[] { xml.securityFile,
									properties2.get(property) });
							isEqual = false;
						}
					} else {
						LOGGER.log(Level.SEVERE, "Property:{0} not found in url:{1} in file:{2}", new Object[] {
								property, url.path, xml.securityFile });
						isEqual = false;
					}
				}
				propertyNames = properties2.keySet();
				for (String property : propertyNames) {
					if (!properties1.containsKey(property)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not found in url:{1} in file:{2}", new Object[] {
								property, url.path, securityFile });
						isEqual = false;
					}
				}
				// Params are paired by name; for a pair that differs, Param.equals logs the detail
				// and this logs the param and url.
				Map<String, URL.Param> paramMap1 = matchingUrl.paramMap;
				Map<String, URL.Param> paramMap2 = url.paramMap;

				Set<String> paramNames = paramMap1.keySet();
				for (String paramName : paramNames) {
					if (!paramMap2.containsKey(paramName)) {
						LOGGER.log(Level.SEVERE, "Param:{0} not found in url:{1} in file:{2}", new Object[] {
								paramName, url.path, xml.securityFile });
						isEqual = false;
					} else if (!(paramMap1.get(paramName).equals(paramMap2.get(paramName)))) {
						LOGGER.log(Level.SEVERE, "Param Mismatch:{0} in url:{1} in file:{2}", new Object[] {
								paramName, url.path, xml.securityFile });
						isEqual = false;
					}
				}
				paramNames = paramMap2.keySet();
				for (String paramName : paramNames) {
					if (!paramMap1.containsKey(paramName)) {
						LOGGER.log(Level.SEVERE, "Param:{0} not found in url:{1} in file:{2}", new Object[] {
								paramName, url.path, securityFile });
						isEqual = false;
					}
				}
			} else {
				// A url of xml has no url with the same identity in this file.
				LOGGER.log(Level.SEVERE, "URL:{0} not found in file:{1}", new Object[] { url.path, securityFile });
				isEqual = false;
			}
		}

		// Reverse pass that only reports urls present only in this file; matched pairs were
		// already compared above.
		for (URL url : urls) {
			URL matchingUrl = xml.getMatchingURL(url);
			if (matchingUrl == null) {
				LOGGER.log(Level.SEVERE, "URL:{0} not found in file:{1}", new Object[] { url.path, xml.securityFile });
				isEqual = false;
			}
		}

		// Comparing Json Templates

		Set<String> templates = this.jsonTemplates.keySet();
		// Templates are paired by name; their properties and keys are then compared both ways, as
		// with urls.
		for (String template : templates) {
			if (xml.jsonTemplates.containsKey(template)) {
				JSONTemplate template1 = this.jsonTemplates.get(template);
				JSONTemplate template2 = xml.jsonTemplates.get(template);

				Set<String> props = template1.properties.keySet();
				for (String prop : props) {
					if (!template2.properties.containsKey(prop)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not found in template:{1} in file:{2}", new Object[] {
								prop, template1.name, xml.securityFile });
						isEqual = false;
					} else if (!(template2.properties.get(prop).equals(template1.properties.get(prop)))) {
						LOGGER.log(Level.SEVERE, "Property mismatch:{0} in template:{1}", new Object[] { prop,
								template1.name, xml.securityFile });
						LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[] { securityFile,
								template1.properties.get(prop) });
						LOGGER.log(Level.SEVERE, "Value in file {0} : {1}", new Object[] { xml.securityFile,
								template2.properties.get(prop) });
						isEqual = false;
					}
				}
				props = template2.properties.keySet();
				for (String prop : props) {
					if (!template1.properties.containsKey(prop)) {
						LOGGER.log(Level.SEVERE, "Property:{0} not found in template:{1} in file:{2}", new Object[] {
								prop, template1.name, securityFile });
						isEqual = false;
					}
				}

				Map<String, JSONTemplate.Key> keyMap1 = template1.keyMap;
				Map<String, JSONTemplate.Key> keyMap2 = template2.keyMap;

				Set<String> keyNames = keyMap1.keySet();
				for (String keyName : keyNames) {
					if (!keyMap2.containsKey(keyName)) {
						LOGGER.log(Level.SEVERE, "Key:{0} not found in template:{1} in file:{2}", new Object[] {
								keyName, template, xml.securityFile });
						isEqual = false;
					} else if (!(keyMap1.get(keyName).equals(keyMap2.get(keyName)))) {
						LOGGER.log(Level.SEVERE, "Key Mismatch:{0} in template:{1} in file:{2}", new Object[] {
								keyName, template, xml.securityFile });
						isEqual = false;
					}
				}
				keyNames = keyMap2.keySet();
				for (String keyName : keyNames) {
					if (!keyMap1.containsKey(keyName)) {
						LOGGER.log(Level.SEVERE, "Key:{0} not found in template:{1} in file:{2}", new Object[] { keyName,
								template, securityFile });
						isEqual = false;
					}
				}

			} else {
				LOGGER.log(Level.SEVERE, "Template:{0} not found in file:{1}", new Object[] { template, xml.securityFile });
				isEqual = false;
			}
		}

		// Reports templates that exist only in xml.
		templates = xml.jsonTemplates.keySet();
		for (String template : templates) {
			if (!this.jsonTemplates.containsKey(template)) {
				LOGGER.log(Level.SEVERE, "Template:{0} not found in file:{1}", new Object[] { template, securityFile });
				isEqual = false;
			}
		}
	}

	/**
	 * One parser is reused for both files in turn. securityFile is assigned after parsing because
	 * it only labels log messages.
	 */
	public static void compareXML(File file1, File file2) throws Exception {
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs while parsing
		saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = saxFactory.newSAXParser();

		SecurityXML xml1 = new SecurityXML();
		parser.parse(file1, xml1);
		xml1.securityFile = file1.getAbsolutePath();

		SecurityXML xml2 = new SecurityXML();
		parser.parse(file2, xml2);
		xml2.securityFile = file2.getAbsolutePath();

		xml1.compare(xml2);

	}

	public static void main(String[] args) throws Exception {

		FilenameFilter xmlFileFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Accepts names such as security-api.xml: the prefix security plus the suffix
				// .xml.
				if (name.startsWith("security") && name.endsWith(".xml")) {
					return true;
				}
				return false;
			}
		};

		if (args.length < 2) {
			throw new Exception("Insufficient arguments provided. Provide file names to compare");
		}

		File file1 = new File(args[0]);
		File file2 = new File(args[1]);
		// Directory mode: each matching file in the first directory is compared with the file of
		// the same name in the second, and files with no counterpart are skipped without a
		// message. A file given with a directory matches neither mode, so nothing is compared.
		if (file1.isDirectory() && file2.isDirectory()) {
			File[] files = file1.listFiles(xmlFileFilter);
			for (final File file : files) {
				final String fileName = file.getName();
				File[] files2 = file2.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						if (name.equals(fileName)) {
							return true;
						}
						return false;
					}
				});
				// A name occurs at most once in a directory, so a length of 0 means the file is
				// absent from the second directory.
				if (files2.length == 1) {
					LOGGER.log(Level.INFO, "Comparing file:{0}", fileName);
					compareXML(file, files2[0]);
				}
			}
		}
		if (file1.isFile() && file2.isFile()) {
			compareXML(file1, file2);
		}

		// isEqual covers every comparison made in this run. A third argument that Boolean.valueOf
		// reads as true, such as "TRUE", also throws, so main ends with an exception instead of
		// only logging.
		if (!isEqual) {
			LOGGER.log(
					Level.SEVERE,
					"Security XML is possibly overwritten. Use the latest APITools.jar in your deployment lib folder to regenerate xmls");
				
			if (args.length == 3 && Boolean.valueOf(args[2])) { 
				throw new Exception(
					"Security XML is possibly overwritten. Use the latest APITools.jar in your deployment lib folder to regenerate xmls");
			}
		}
	}
}
