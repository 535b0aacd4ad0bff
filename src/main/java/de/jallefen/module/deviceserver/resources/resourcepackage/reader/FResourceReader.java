/*
 * Reads the resource list of a package's content.xml. The reader is chosen by the schema that the
 * root element names in xsi:noNamespaceSchemaLocation; only the v4 schema is known. The XML is
 * parsed without validation and without loading anything from the network.
 */
package de.jallefen.module.deviceserver.resources.resourcepackage.reader;

import de.jallefen.module.deviceserver.FDeviceServerException;
import de.jallefen.module.deviceserver.resources.resource.FPackageResource;
import de.jallefen.module.deviceserver.resources.resourcepackage.FResourcePackage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reader of a package's resource list.
 */
public class FResourceReader
{
	/** The schema of version 4 packages, the only one known. */
	public static final String SCHEMA_V4 = "http://updates.vendor.example/resource-package_v4.xsd";
	
	private final FResourcePackage mPackage;
	private final Document mContent;
	
	private FResourceReader( final FResourcePackage pPackage, final Document pContent )
	{
		mPackage = pPackage;
		mContent = pContent;
	}
	
	/**
	 * Parses the package's content.xml and returns the reader for its schema.
	 * @param pPackage the package
	 * @return the reader
	 * @throws FDeviceServerException when content.xml cannot be parsed or names an unknown schema
	 */
	public static FResourceReader getReader( final FResourcePackage pPackage )
			throws FDeviceServerException
	{
		Document tContent;
		try
		{
			DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
			tFactory.setNamespaceAware(true);
			tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			tContent = tFactory.newDocumentBuilder().parse(
					new ByteArrayInputStream(pPackage.getEntry(FResourcePackage.CONTENT)));
		}
		catch (Exception tE)
		{
			throw new FDeviceServerException("Cannot read " + FResourcePackage.CONTENT + ": " + tE.getMessage(), tE);
		}
		String tSchema = tContent.getDocumentElement().getAttributeNS(
				XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "noNamespaceSchemaLocation");
		if (!SCHEMA_V4.equals(tSchema))
		{
			throw new FDeviceServerException("Unknown resource package schema: " + tSchema);
		}
		return new FResourceReader(pPackage, tContent);
	}
	
	/**
	 * @return the resources that content.xml lists, in their order
	 */
	public List<FPackageResource> readResources( )
	{
		List<FPackageResource> tResources = new ArrayList<FPackageResource>();
		NodeList tNodes = mContent.getDocumentElement().getElementsByTagName("resource");
		for (int i = 0; i < tNodes.getLength(); i++)
		{
			Element tResource = (Element) tNodes.item(i);
			tResources.add(new FPackageResource(mPackage, tResource.getAttribute("name"),
					tResource.getAttribute("type"), tResource.getAttribute("version"),
					tResource.getAttribute("file")));
		}
		return tResources;
	}
}
