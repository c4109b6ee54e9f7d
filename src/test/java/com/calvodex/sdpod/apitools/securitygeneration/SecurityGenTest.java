/*
 * Runs SecurityGen.main once with five arguments: an output folder inside a temp WEB-INF, the
 * sample entity confs, the sample security conf, a web.xml path to write and the web.xml to start
 * from. The tests then read the written URL files, template files and web.xml with XPath. Most
 * checks count url elements that match a predicate, so "0" asserts that none match and "1" that
 * exactly one does.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * SecurityGen with five arguments on the sample conf, as the README starts it.
 */
public class SecurityGenTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both folders are set once in generate and only read by the tests.
     */
    private static File webInf;
    /**
     * Not created by the test; SecurityGen.main writes the security files here.
     */
    private static File securityDir;

    @BeforeClass
    public static void generate() throws Exception {
        webInf = tmp.newFolder("WEB-INF");
        securityDir = new File(webInf, "security");
        // The fourth argument is the web.xml to write and the fifth is the conf/web.xml it starts
        // from.
        SecurityGen.main(new String[] {securityDir.getPath(), "conf/entities", "conf/security-conf.json",
                new File(webInf, "web.xml").getPath(), "conf/web.xml"});
    }

    /**
     * Evaluates to a string; numeric results such as count() come back as "2".
     */
    private static String xpath(File file, String expression) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    private static String count(String fileName, String urlCondition) throws Exception {
        return xpath(new File(securityDir, fileName), "count(//url[" + urlCondition + "])");
    }

    @Test
    public void writesURLFilesFromEntityConfs() throws Exception {
        // Every URL in the three files starts with /api/v3/.
        for (String file : new String[] {"security-api.xml", "security-internal.xml", "security-problem.xml"}) {
            assertEquals(file, "0", count(file, "not(starts-with(@path, '/api/v3/'))"));
        }
        assertEquals("0", count("security-api.xml", "../@internal = 'true'"));
        // Posting to the collection carries an input_data param with the request template, and the
        // put on the collection carries an ids param.
        assertEquals("1", count("security-api.xml", "@path = '/api/v3/requests' and @method = 'post' and param[@name = 'input_data' and @template = 'request']"));
        assertEquals("1", count("security-api.xml", "@path = '/api/v3/requests' and @method = 'put' and param[@name = 'ids']"));
        // The api file's URLs carry a throttle threshold of 200, while the two upload URLs below
        // each carry their own of 10.
        assertEquals("200", xpath(new File(securityDir, "security-api.xml"), "/security/urls/throttle/@threshold"));
        assertEquals("1", count("security-api.xml", "@path = '/api/v3/requests/(\\d+)/notes/(\\d+)' and @method = 'get'"));
        assertEquals("2", count("security-api.xml", "contains(@path, '(_?)upload') and throttle/@threshold = '10'"));

        // Two requester URLs without an underscore go to the internal file.
        assertEquals("2", count("security-internal.xml", "starts-with(@path, '/api/v3/requesters') and not(contains(@path, '_'))"));
        assertEquals("0", count("security-internal.xml", "../@internal = 'false'"));

        // The problem file sets the scope once at file level, so its problem get URL carries no
        // oauthscope attribute of its own.
        assertEquals("SDPOnDemand.problems.ALL", xpath(new File(securityDir, "security-problem.xml"), "/security/urls/@oauthscope"));
        assertEquals("1", count("security-problem.xml", "@path = '/api/v3/problems/(\\d+)' and @method = 'get' and not(@oauthscope)"));
        // Problem URLs go only to the problem file.
        assertEquals("0", count("security-api.xml", "contains(@path, 'problems')"));
    }

    @Test
    public void givesFileElementToUploadAndImageURLsOnly() throws Exception {
        // Both upload URLs take a non-empty file whose content type comes from content_type, with
        // a filename element.
        assertEquals("2", count("security-api.xml", "contains(@path, '(_?)upload') and file[@allow-empty = 'false' and @content-type-name = 'content_type']/filename"));
        assertEquals("2", count("security-internal.xml", "contains(@path, '(_?)images') and file/filename"));
        for (String file : new String[] {"security-api.xml", "security-internal.xml", "security-problem.xml"}) {
            // The not() wraps the whole or, so this counts URLs that have a file element but
            // neither an upload nor an images path.
            assertEquals(file, "0", count(file, "file and not(contains(@path, '(_?)upload') or contains(@path, '(_?)images'))"));
        }
    }

    @Test
    public void writesTemplateFilesFromEntityConfs() throws Exception {
        File templates = new File(securityDir, "security-template-j-r.xml");
        // Keys of request_base, the template that holds the request's fields.
        String base = "//jsontemplate[@name = 'request_base']/key";
        assertEquals("100", xpath(templates, base + "[@name = 'subject']/@max-len"));
        assertEquals("antisamyfilter", xpath(templates, base + "[@name = 'description']/@xss"));
        // images takes strarray, display_id takes sequence_number, the resolution object takes its
        // own request_resolution_template, and the requester reference takes requester_unique.
        assertEquals("strarray", xpath(templates, base + "[@name = 'images']/@template"));
        assertEquals("sequence_number", xpath(templates, base + "[@name = 'display_id']/@template"));
        assertEquals("request_resolution_template", xpath(templates, base + "[@name = 'resolution']/@template"));
        assertEquals("requester_unique", xpath(templates, base + "[@name = 'requester']/@template"));
        assertEquals("2000", xpath(templates, "//jsontemplate[@name = 'request_resolution_template']/key[@name = 'content']/@max-len"));
        // Joins the first two key names of request_unique with a space, so the expected "id
        // subject" also checks their order.
        assertEquals("id subject", xpath(templates, "concat(//jsontemplate[@name = 'request_unique']/key[1]/@name, ' ', //jsontemplate[@name = 'request_unique']/key[2]/@name)"));
        assertEquals("JSONArray", xpath(templates, "//jsontemplate[@name = 'request']/key[@name = 'requests']/@type"));
        // The wrapper holds a single key named request that points at request_unique.
        assertEquals("request_unique", xpath(templates, "//jsontemplate[@name = 'request_unique_wrapper']/key[@name = 'request']/@template"));
        assertEquals("attachment_base", xpath(new File(securityDir, "security-template-a-i.xml"), "//jsontemplate[@name = 'attachment']/key/@template"));
    }

    @Test
    public void addsOutputDirToSecurityFilter() throws Exception {
        // The Security Filter's param lists security-common.xml first and then the output folder's
        // name, comma separated.
        assertEquals("security-common.xml,security", xpath(new File(webInf, "web.xml"),
                "/web-app/filter[filter-name = 'Security Filter']/init-param/param-value"));
    }

    @Test
    public void loadsWrittenTemplateFile() throws Exception {
        // Reads back the file SecurityGen wrote and finds request_base among its templates.
        Security security = SecurityTemplate.loadFromXML(new File(securityDir, "security-template-j-r.xml").getPath());
        JSONTemplate base = security.getSecurityTemplate().getTemplates().stream()
                .filter(template -> template.getName().equals("request_base")).findFirst().get();
        // The key at index 1 is subject, with the same max-len 100 that the XML check above
        // expects.
        assertEquals("subject", base.getKeys().get(1).getName());
        assertEquals("100", base.getKeys().get(1).getMaxLen());
        // A file that does not exist gives null rather than an exception.
        assertNull(SecurityTemplate.loadFromXML(new File(securityDir, "missing.xml").getPath()));
    }
}
