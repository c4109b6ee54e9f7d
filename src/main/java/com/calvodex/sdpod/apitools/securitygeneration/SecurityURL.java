/*
 * JAXB model of the <urls> element in the security XML: with field access, the throttle and url
 * lists become child elements and the annotated strings become attributes. The constructors set
 * the user and internal attributes from SecurityGen's product code. setFileProps then overlays
 * per-file throttles and scopes. Under field access, the unannotated name and location fields are
 * also bound as child elements.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines the <urls></urls> node in the security XML
 * and its attributes.
 */
@XmlRootElement(name = "urls")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityURL
{
	@XmlElement(name = "throttle")
	ArrayList<Throttle> throttles;

	@XmlElement(name = "url")
	ArrayList<URL> urls;
	private String name;
	private String location;

	@XmlAttribute
	String apiscope;

	@XmlAttribute
	String user;

	@XmlAttribute
	String authentication = "required";

	@XmlAttribute
	String api = "true";

	@XmlAttribute
	String internal;

	@XmlAttribute
	String oauthscope;

	public SecurityURL()
	{
		// For product code "op" the field is null, so JAXB leaves the user attribute out; for any
		// other product it is written as user="true".
		user = "op".equals(SecurityGen.getProductCode()) ? null : "true";
	}

	public SecurityURL(boolean isInternal)
	{
		// Calling this() first keeps the user rule; internal follows the same "op" check, e.g. new
		// SecurityURL(false) for another product yields internal="false".
		this();
		internal = "op".equals(SecurityGen.getProductCode()) ? null : String.valueOf(isInternal);
	}

	/**
	 * Applies the file level throttles, oauthscope and apiscope, where present.
	 */
	public void setFileProps(String fileName)
	{
		// Each value replaces its field only when SecurityGen returns non-null, so earlier values
		// survive for files that define nothing.
		ArrayList<Throttle> throttles = SecurityGen.getThrottleListForFile(fileName);
		if(throttles != null)
		{
			this.throttles = throttles;
		}
		String oauthScope = SecurityGen.getFileLevelProps(fileName, "oauthscope");
		if(oauthScope != null)
		{
			oauthscope = oauthScope;
		}
		String apiScope = SecurityGen.getFileLevelProps(fileName, "apiscope");
		if(apiScope != null)
		{
			apiscope = apiScope;
		}
	}

	public void setURL(ArrayList<URL> urlList)
	{
		urls = urlList;
	}

	public ArrayList<URL> getURL()
	{
		return urls;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	// Internal classes
	/*******************************************************************************
	 * Defines the <throttle /> node in the security XML
	 */
	@XmlRootElement(name = "throttle")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Throttle
	{
		/**
		 * Throttle values are stored as strings, and null ones are omitted from the output.
		 */
		@XmlAttribute
		String duration;

		@XmlAttribute
		String threshold;

		@XmlAttribute(name = "lock-period")
		String lockPeriod;

		@XmlAttribute(name = "watch-time")
		String watchTime;

		@XmlAttribute(name = "violation-limit")
		String violationLimit;

		@XmlAttribute(name = "lock-factor")
		String lockFactor;

		@XmlAttribute(name = "request-body-limit")
		String requestBodyLimit;
	}
}
