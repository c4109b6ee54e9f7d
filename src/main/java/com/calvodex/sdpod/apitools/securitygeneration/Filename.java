/*
 * JAXB maps this class to a filename element whose regex and max-len attributes default from
 * SecuritySettings when an instance is created. File creates one of these as its nested child, and
 * the setters override the defaults.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "filename" )
@XmlAccessorType(XmlAccessType.FIELD)
class Filename {

    @XmlAttribute(name = "regex")
    String fileNameRegex = SecuritySettings.getDefaultConfig("filename_regex");

    @XmlAttribute(name = "max-len")
    String fileNameMaxLen = SecuritySettings.getDefaultConfig("filename_max_len");

    public String getRegex() { return fileNameRegex; }

    public void setRegex(String fileNameRegex) { this.fileNameRegex = fileNameRegex; }

    public String getMaxLen() { return fileNameMaxLen; }

    public void setMaxLen(String fileNameMaxLen) { this.fileNameMaxLen = fileNameMaxLen; }

}
