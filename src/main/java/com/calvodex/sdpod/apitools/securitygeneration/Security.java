/*
 * Builds JAXB-mapped "security" objects and writes them as formatted UTF-8 XML files. One path
 * takes a list of URLs, adds a prefix to each path where it is missing, and splits the URLs into
 * an internal group and a published group under two "urls" elements. The other path takes JSON
 * templates and writes them into three files, split by the first letter of each template name. The
 * namespace attributes and the unpublished URL group depend on SecurityGen's product code. The
 * element-name constructor must run before the setters that delegate to nested objects, because
 * those fields start out null.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "security")

@XmlAccessorType(XmlAccessType.FIELD)

public class Security {

    private static final Logger LOGGER=Logger.getLogger("com.calvodex.sdpod.apitools.securitygeneration");

    /**
     * These attributes are set only when the product code is "op". Otherwise they stay null, and
     * JAXB leaves null attributes out of the output.
     */
    @XmlAttribute(name = "xmlns:xsi")
    String xsi = "op".equals(SecurityGen.getProductCode()) ? "http://www.w3.org/2001/XMLSchema-instance" : null;

    @XmlAttribute(name = "xsi:noNamespaceSchemaLocation")
    String schema = "op".equals(SecurityGen.getProductCode()) ? "../../../../../conf/security-sdp.xsd" : null;

    public Security(){

    }

    /**
     * elementName must not be null. Any name other than "urls" or "jsontemplates" leaves every
     * element field null. Under "op", only the published group is created.
     */
    public Security( String elementName){
        if(elementName.equals("urls")) {
            publishedURLs = new SecurityURL(Boolean.FALSE);
            if (!"op".equals(SecurityGen.getProductCode()))
                unpublishedURLs = new SecurityURL(Boolean.TRUE);
        }
        else if(elementName.equals("jsontemplates")) {
            secTemplate = new SecurityTemplate();
        }
    }

    /**
     * Call this only after constructing with "urls", because publishedURLs is used without a null
     * check.
     */
    public void setURLFileProps(String fileName) {
        publishedURLs.setFileProps(fileName);
        if( unpublishedURLs != null )
            unpublishedURLs.setFileProps(fileName);
    }

    /**
     * Both URL groups map to the element name "urls", so each non-null group is written as a
     * separate sibling urls element.
     */
    @XmlElement(name = "urls")
    SecurityURL publishedURLs = null;

    @XmlElement(name = "urls")
    SecurityURL unpublishedURLs = null;

    @XmlElement(name = "jsontemplates")
    SecurityTemplate secTemplate = null;

    public void setUnpublishedSecurityURL(ArrayList<URL> urlList) {
        // Passing null drops the group, so it is not marshalled at all.
        if( urlList == null ) unpublishedURLs = null ;
        else
            unpublishedURLs.setURL(urlList);
    }

    public void setPublishedSecurityURL(ArrayList<URL> urlList) {
        if( urlList == null ) publishedURLs = null ;
        else
            publishedURLs.setURL(urlList);
    }

    public void setSecurityTemplate(SecurityTemplate secTemplate) {
        this.secTemplate = secTemplate;
    }

    public void setSecurityTemplate(ArrayList<JSONTemplate> templateList) {
        // This fills the SecurityTemplate created by the "jsontemplates" constructor; the
        // one-argument SecurityTemplate overload above replaces it instead.
        secTemplate.setTemplates(templateList);
    }

    public void addTemplates(ArrayList<JSONTemplate> templateList) {
        secTemplate.addTemplates(templateList);
    }

    public SecurityTemplate getSecurityTemplate() {
        return secTemplate;
    }

    /**
     * A new JAXBContext is built on every call. Any existing file at fileName is overwritten, and
     * the writer is closed before the log line runs.
     */
    public static void doXMLMarshaling(Security sobj, String fileName) throws Exception{

            JAXBContext jaxbContext = JAXBContext.newInstance(Security.class);

            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileWriter writer = new FileWriter( new File( fileName ), StandardCharsets.UTF_8)) {
                jaxbMarshaller.marshal(sobj, writer);
            }

            LOGGER.info( "Generating security file" + fileName);
    }

    /**
     * A null object writes nothing. Any failure is logged as SEVERE and then rethrown to the
     * caller.
     */
    public static void createSecurityFile( Security sobj, String fileName, String outputDir) throws Exception{
        if( sobj == null ) {
            return;
        }
        try {
            LOGGER.info("going to generate security.xml");
            String filePath = SecuritySettings.getXMLPath( outputDir, fileName );
            doXMLMarshaling(sobj, filePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while creating security file", e);
            throw e;
        }
    }

    /**
     * Returns null when urlList is null or empty. The URL objects passed in are modified in place.
     */
    public static Security getSecurityObjectForURLs(String fileName, ArrayList<URL> urlList) throws Exception {

        ArrayList<URL> internalURLs = new ArrayList<URL>(), publishedURLs = new ArrayList<URL>();
        Security sobj = null;

        if (urlList != null && !urlList.isEmpty()) {

            sobj = new Security("urls");
            sobj.setURLFileProps(fileName);

            for (URL url : urlList) {
                String path = url.getPath();
                String prefix = SecuritySettings.getURIPrefix(url);
                // For example, with prefix "/api", the path "/items" becomes "/api/items", while
                // "/api/items" is left unchanged.
                if (path.startsWith(prefix) == false) {
                    path = prefix + path;
                }
                url.setPath(path);
                Object internal = url.getInternal();
                // The internal flag is compared to the string "true", so only that exact string
                // value routes a URL to the internal group.
                if (internal != null && internal.equals("true")) {
                    internalURLs.add(url);
                } else {
                    publishedURLs.add(url);
                    // The internal marker is stripped from published URLs so it does not appear in
                    // their output.
                    url.removeInternal();
                }
            }

            // An empty group is set to null rather than written as an empty urls element.
            if (!internalURLs.isEmpty()) {
                sobj.setUnpublishedSecurityURL(internalURLs);
            }
            else sobj.setUnpublishedSecurityURL(null);
            if (!publishedURLs.isEmpty()) {
                sobj.setPublishedSecurityURL(publishedURLs);
            }
            else sobj.setPublishedSecurityURL(null);
        }
        return sobj;
    }

    public static Security getSecurityObjectForTemplates(ArrayList<JSONTemplate> templates) {
        Security sobj = new Security("jsontemplates");
        // The list is handed to the SecurityTemplate created by the "jsontemplates" constructor.
        sobj.setSecurityTemplate(templates);
        return sobj;
    }

    public static void createSecurityTemplateFile( Security sobj, String outputDir) throws Exception {
        if( sobj == null )
            return;
        try {
            LOGGER.info( "going to generate security template XMLs");
            ArrayList<JSONTemplate> aToITemplates = new ArrayList<JSONTemplate>();
            ArrayList<JSONTemplate> jToRTemplates = new ArrayList<JSONTemplate>();
            ArrayList<JSONTemplate> sToZTemplates = new ArrayList<JSONTemplate>();
            ArrayList<JSONTemplate> templateList = sobj.secTemplate.getTemplates();
            // split templates into three files by the first letter of their name
            for ( JSONTemplate template : templateList) {
                // The comparison uses raw char values. For example, 'Z' (90) is less than or equal
                // to 'i' (105), so names starting with uppercase letters or digits go to the a-i
                // file.
                char firstChar = template.getName().charAt(0);
                if(firstChar <= 'i') aToITemplates.add(template);
                else if(firstChar <= 'r') jToRTemplates.add(template);
                else sToZTemplates.add(template);
            }
            // All three files are written every time, even when a group is empty.
            String[] fileNames = { SecuritySettings.getXMLPath(outputDir, "security-template-a-i.xml"), SecuritySettings.getXMLPath(outputDir, "security-template-j-r.xml"), SecuritySettings.getXMLPath(outputDir, "security-template-s-z.xml") };
            // Each file gets a fresh Security object, so templates from one letter range never
            // carry into the next file.
            Security tempSecurityObj = new Security("jsontemplates");
            tempSecurityObj.setSecurityTemplate(aToITemplates);
            doXMLMarshaling(tempSecurityObj, fileNames[0]);
            tempSecurityObj = new Security("jsontemplates");
            tempSecurityObj.setSecurityTemplate(jToRTemplates);
            doXMLMarshaling(tempSecurityObj, fileNames[1]);
            tempSecurityObj = new Security("jsontemplates");
            tempSecurityObj.setSecurityTemplate(sToZTemplates);
            doXMLMarshaling(tempSecurityObj, fileNames[2]);
        } catch (Exception e) {
            // The stack trace goes to standard error, and the exception is still propagated to the
            // caller.
            e.printStackTrace();
            throw e;
        }
    }

}
