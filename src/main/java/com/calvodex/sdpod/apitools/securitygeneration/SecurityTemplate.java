package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Security template class defined to have the JAXB XML root and content elements.
 * jsontemplates,jsontemplate are the XML root and content tags.
 * The root element will contain list of templates.
 */
@XmlRootElement(name = "jsontemplates")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityTemplate
{
	/**
	 * Each jsontemplate element becomes one entry in this list.
	 */
	@XmlElement(name = "jsontemplate")
	ArrayList<JSONTemplate> jsontemplates = new ArrayList<JSONTemplate>();
	
	public ArrayList<JSONTemplate> getTemplates()
	{
		return jsontemplates;
	}
	
	public void setTemplates(ArrayList<JSONTemplate> jsontemplates)
	{
		this.jsontemplates  = jsontemplates;
	}
	
	/**
	 * Appends to the current list instead of replacing it, unlike setTemplates.
	 */
	public void addTemplates(ArrayList<JSONTemplate> jsontemplates)
	{
		this.jsontemplates.addAll(jsontemplates);
	}

	/**
	 *  Method to load and parse the given XML and return Security object with the XML values, or null on failure
	 */
	public static Security loadFromXML(String templateFileName)
	{
		Security security = null;
		try
		{
			File file = new File(templateFileName);
			// Binds to Security, not SecurityTemplate, so the file must have the Security root
			// element.
			JAXBContext jaxbContext = JAXBContext.newInstance(Security.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			security = (Security) jaxbUnmarshaller.unmarshal(file);
		}
		catch (Exception e)
		{
			// ignore
		}
		return security;
	}
}
