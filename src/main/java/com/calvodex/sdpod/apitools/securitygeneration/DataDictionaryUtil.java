/*
 * Loads column properties from XML data dictionaries into one static map and answers lookups
 * against it. parseDataDictionaries walks each directory named by
 * SecurityGen.getDataDictionarySettings(). If the directory has a dd-files.xml index, it parses
 * every file that index lists; otherwise it parses the directory's data-dictionary.xml. Each file
 * is SAX-parsed by DataDictionaryParser, which records max-size, data-type and generator-name
 * values under a "table.column" key. getColumnProperty only sees what earlier parse calls stored,
 * so it returns null until parsing has run. The map is never cleared, so repeated calls add to it.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DataDictionaryUtil {

    /**
     * Keyed by "table.column", for example "Users.NAME", and mapped to property name and text
     * value. A later file that sets the same property for the same column replaces the earlier
     * value.
     */
    private static final Map<String, HashMap<String, String>> DD_MAP=new HashMap<>();
    /**
     * The three element names are both the parser's tags of interest and the property keys callers
     * pass to getColumnProperty.
     */
    public static String max_size="max-size";
    public static String data_type="data-type";
    public static String uniquevalue_generator_name="generator-name";

    public static void parseDataDictionaries(String ddDirPath) throws Exception{
        List<String> ddDirSettings=SecurityGen.getDataDictionarySettings();

        for(String dir:ddDirSettings){
            // With ddDirPath "/conf", dir "common" and '/' as the separator, this checks
            // "/conf/common/dd-files.xml".
            java.io.File ddFile=new java.io.File(ddDirPath+java.io.File.separator+dir+java.io.File.separator+"dd-files.xml");
            if(ddFile.exists())
            {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // external entities resolve to empty content
                db.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = db.parse(ddFile);
                // Each ConfFile's url attribute is resolved against the same directory as the
                // index, so a url of "a.xml" becomes "/conf/common/a.xml".
                NodeList confFileNode = doc.getElementsByTagName("ConfFile");   
                for(int i=0;i<confFileNode.getLength();i++){
                    Node confFileN = confFileNode.item(i);
                    NamedNodeMap confFileAttrs = confFileN.getAttributes();
                    Node urlNode = confFileAttrs.getNamedItem("url");
                    String ddEntry = urlNode.getNodeValue();
                    String ddPath = ddDirPath + java.io.File.separator + dir + java.io.File.separator + ddEntry;
                    parseDDFile(ddPath);
                }
            }
            else{
                String ddPath = ddDirPath + java.io.File.separator + dir + java.io.File.separator + "data-dictionary.xml";   //No I18N
                parseDDFile(ddPath);
            }
        }
    }

    private static void parseDDFile(String filePath) throws Exception{

        XMLReader xr = SecurityUtil.getSAXXMLReader();

        xr.setContentHandler(new DataDictionaryParser());
        xr.parse(filePath);
    }

    /**
     * Returns null when the column was never seen or has no such property. For example,
     * getColumnProperty("Users", "NAME", max_size) returns "100" only if a max-size element under
     * that column was parsed.
     */
    public static String getColumnProperty(String table_name, String column_name, String property){

        String keyName=table_name+"."+column_name;

        if(DD_MAP.containsKey(keyName))
        {
            HashMap<String,String> propertyMap=DD_MAP.get(keyName);

            if(propertyMap.containsKey(property))
            {
                return propertyMap.get(property);
            }
        }
        
        return null;
    }

    /**
     * startElement tracks the current table and column and empties the text buffer. characters
     * gathers text, and endElement stores that text when the closing tag is one of the three
     * property names.
     */
    private static class DataDictionaryParser extends DefaultHandler
    {
    	private String[] attributes = {max_size,data_type,uniquevalue_generator_name};
    	private static String tableName=null;
    	private static String keyName=null;
    	private static StringBuilder valueStr = new StringBuilder();
    	private String value = null;

    	public DataDictionaryParser()
    	{
    	}

    	public void characters(char[] ch, int start, int length) throws SAXException {
    		// SAX may deliver one text node in several chunks, so the chunks are appended rather
    		// than assigned.
    		valueStr.append(ch, start, length);
    	}

    	public void endElement(String uri, String localName, String qName) throws SAXException
    	{
    		for(String attribute:attributes){
    			// Closing tags other than the three property names leave the map untouched.
    			if (qName.equals(attribute))
    			{
    				value = valueStr.toString();
    				// The first property seen for a column creates its map; later ones merge into
    				// the existing map.
    				HashMap<String,String> propertyMap=new HashMap<>();
    				if(DD_MAP.containsKey(keyName))
    				{
    					propertyMap=DD_MAP.get(keyName);
    				}
    				propertyMap.put(attribute, value);
    				DD_MAP.put(keyName, propertyMap);
    				break;
    			}
    		}
    	}

    	public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException
    	{
    		if(qName.equals("table"))   //No I18N
    		{
    			tableName=attributes.getValue("name"); //No I18N
    		}
    		else if(qName.equals("column"))   //No I18N
    		{
    			// The key uses the most recent table name, so <table name="Users"><column
    			// name="NAME"> yields "Users.NAME".
    			keyName=tableName+"."+attributes.getValue("name"); //No I18N
    		}
    		// The buffer resets on every opening tag, so for <max-size>100</max-size> it holds
    		// just "100" at the closing tag.
    		valueStr = new StringBuilder();
    	}
    	
    }

    /**
     * Expects the dictionary root directory as the first argument; any failure, including a
     * missing argument, is printed rather than rethrown.
     */
    public static void main(String[] args){

    	try{
    		parseDataDictionaries(args[0]);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

}
