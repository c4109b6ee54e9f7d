/*
 * Writes two entity confs, project and task, each with a standalone-CRUD collection field that
 * points at the other. It runs SecurityGen.main once with three arguments (output folder, entity
 * conf folder, security conf) and reads the written XML with XPath. The checks cover sub-URLs in
 * both directions, a group holder whose security block names no template, and allow-invalid kept
 * on a unique field.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SecurityGen on an entity conf of its own: project and task, each a standalone-CRUD child of the other;
 * project with a group holder whose security attrs name no template, and a unique code that allows no invalid value.
 */
public class SecurityGenOwnConfTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File securityDir;

    /**
     * Entity json builder: path is "/" + name + "s", fields start with a long id identifier, then
     * the caller's fields, which must each end with a comma, then a collection named child + "s".
     * For example, entity("task", "project", "") gives path /tasks and a projects field
     * referencing project. Every entity gets get, and get_list without id.
     */
    private static String entity(String name, String child, String fields) {
        return "{\"name\": \"" + name + "\", \"path\": \"/" + name + "s\", \"api_published\": true, \"fields\": ["
                + "{\"name\": \"id\", \"type\": \"long\", \"identifier\": true}," + fields
                + "{\"name\": \"" + child + "s\", \"ref_entity\": \"" + child + "\", \"collection\": true, \"standalone_crud\": true, \"sub_api_published\": true}],"
                + "\"operations\": [{\"name\": \"get\", \"method\": \"get\"}, {\"name\": \"get_list\", \"method\": \"get\", \"without_id\": true}]}";
    }

    @BeforeClass
    public static void generate() throws Exception {
        File confDir = tmp.newFolder("entities");
        // The servicedesk folder gets a data dictionary with an empty root, so no table backs
        // these entities.
        new File(confDir, "servicedesk").mkdir();
        Files.write(new File(confDir, "servicedesk/data-dictionary.xml").toPath(), "<data-dictionary/>".getBytes(StandardCharsets.UTF_8));
        // code is unique with allow-invalid "false"; budget is a group holder typed JSONObject
        // with no template; amount belongs to group budget.
        Files.write(new File(confDir, "project.json").toPath(), entity("project", "task",
                "{\"name\": \"code\", \"type\": \"string\", \"unique\": true, \"security\": {\"allow-invalid\": \"false\"}},"
                + "{\"name\": \"budget\", \"group_holder\": true, \"security\": {\"type\": \"JSONObject\"}},"
                + "{\"name\": \"amount\", \"type\": \"long\", \"group\": \"budget\"},").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(confDir, "task.json").toPath(), entity("task", "project", "").getBytes(StandardCharsets.UTF_8));
        securityDir = tmp.newFolder("security");
        // Output goes to a fresh security folder; the security conf is the sample one from conf.
        SecurityGen.main(new String[] {securityDir.getPath(), confDir.getPath(), "conf/security-conf.json"});
    }

    /**
     * Parses the file again on each call; evaluate returns text, so a count comes back as "1".
     */
    private static String xpath(String fileName, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(securityDir, fileName)));
    }

    @Test
    public void givesEntitiesThatAreEachOthersChildSubURLs() throws Exception {
        // The Java literal \\d reaches XPath as \d, matching the regex segment written into the
        // path attribute.
        assertEquals("1", xpath("security-api.xml", "count(//url[@path = '/api/v3/projects/(\\d+)/tasks/(\\d+)'])"));
        assertEquals("1", xpath("security-api.xml", "count(//url[@path = '/api/v3/tasks/(\\d+)/projects/(\\d+)'])"));
    }

    @Test
    public void givesGroupHolderWithoutTemplateItsGroupTemplate() throws Exception {
        // budget's key in project_base gets project_budget_template, and that template holds the
        // amount key.
        assertEquals("project_budget_template", xpath("security-template-j-r.xml", "//jsontemplate[@name = 'project_base']/key[@name = 'budget']/@template"));
        assertEquals("1", xpath("security-template-j-r.xml", "count(//jsontemplate[@name = 'project_budget_template']/key[@name = 'amount'])"));
    }

    @Test
    public void keepsAllowInvalidInUniqueTemplate() throws Exception {
        // The unique template keeps the field's allow-invalid value "false".
        assertEquals("false", xpath("security-template-j-r.xml", "//jsontemplate[@name = 'project_unique']/key[@name = 'code']/@allow-invalid"));
    }
}
