/*
 * Describes the JAXB-bound file element and its attributes. antivirus, name and max-size take
 * defaults when an instance is created, while allow-empty and content-type-name stay unset until a
 * setter fills them.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "file" )
@XmlAccessorType(XmlAccessType.FIELD)
class File {

        /**
         * The attribute is left null, so it is not written, when the product code is "op". Every
         * other product gets "true".
         */
        @XmlAttribute
        String antivirus = "op".equals(SecurityGen.getProductCode()) ? null : "true";

        @XmlAttribute
        String name = SecuritySettings.getDefaultConfig("file_attribute_name");

        @XmlAttribute(name = "max-size")
        String maxSize = SecuritySettings.getDefaultConfig("file_max_size");

        @XmlAttribute(name = "allow-empty")
        String allowEmptyFile;

        @XmlAttribute(name = "content-type-name")
        String contentType;

        /**
         * This field has no annotation, but field access still binds it, so JAXB marshals it as a
         * nested filename element.
         */
        Filename filename = new Filename();

        public File(){
        }

        public String getAntiVirus() { return antivirus; }

        public void setAntiVirus(String antivirus) { this.antivirus = antivirus; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getMaxSize() { return maxSize; }

        public void setMaxSize(String maxSize) { this.maxSize = maxSize; }

        public String getAllowEmptyFile() { return allowEmptyFile; }

        public void setAllowEmptyFile(String allowEmptyFile) { this.allowEmptyFile = allowEmptyFile; }

        public String getContentType() { return contentType; }

        public void setContentType(String contentType) { this.contentType = contentType; }

    }
