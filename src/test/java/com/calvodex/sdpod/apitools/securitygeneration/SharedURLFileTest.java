/*
 * Copies the sample security conf, adds a request setting that points at the problem setting's
 * url_file with a scope of its own, and runs SecurityGen.main on the copy. Then checks how the
 * shared file keeps each entity's scope apart and that the api file is not written.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * SecurityGen on the sample conf with a second entity setting that names the url_file of the problem setting.
 */
public class SharedURLFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesSharedFileWithEachURLsOwnScope() throws Exception {
        // Starts from the sample conf so that every other setting stays the same.
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(Paths.get("conf/security-conf.json")), StandardCharsets.UTF_8));
        conf.getJSONObject("security_conf").getJSONObject("entity_settings").put("request",
                new JSONObject().put("url_file", "security-problem.xml").put("oauthscope", "SDPOnDemand.requests.ALL"));
        File appConf = tmp.newFile("security-conf.json");
        Files.write(appConf.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        File securityDir = tmp.newFolder("security");
        SecurityGen.main(new String[] {securityDir.getPath(), "conf/entities", appConf.getPath()});

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(securityDir, "security-problem.xml"));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // With two scopes in one file there is no file-level oauthscope, so each url carries its
        // own.
        assertEquals("", xpath.evaluate("/security/urls/@oauthscope", doc));
        assertEquals("36", xpath.evaluate("count(//url[starts-with(@path, '/api/v3/requests') and @oauthscope = 'SDPOnDemand.requests.ALL'])", doc));
        assertEquals("7", xpath.evaluate("count(//url[starts-with(@path, '/api/v3/problems') and @oauthscope = 'SDPOnDemand.problems.ALL'])", doc));
        // 36 request URLs plus 7 problem URLs make 43, and each one has a throttle.
        assertEquals("43", xpath.evaluate("count(//url[throttle])", doc));
        assertFalse(new File(securityDir, "security-api.xml").exists());
    }
}
