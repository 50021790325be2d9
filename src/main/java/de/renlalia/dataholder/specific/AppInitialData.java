/*
 * Parses the initial application XML and stores up to six objects in ASApp.DataManager's data map.
 * The four category lists apcat1_list to apcat4_list go under appcat1 to appcat4, the participant
 * list under participantlist, and the report types under reporttypes. Each section is optional,
 * and a missing one leaves any earlier entry under its key in place. Each section's own class
 * parses its list node through fromXML. Parser and I/O errors are logged. Runtime exceptions,
 * including the one from a null aXML, reach the caller.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.app.ASApp;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Container Class for Application to hold initial Data like possible
 * participants, possible categories and possible way to report an appointment
 */

public class AppInitialData
{
	public void fromXML(String aXML)
	{

		try
		{
			DocumentBuilderFactory lvFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder lvBuilder;
			lvBuilder = lvFactory.newDocumentBuilder();
			// external entities are never loaded
			lvBuilder.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String aPublicId, String aSystemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			// A null aXML makes StringReader throw NullPointerException, which is not among the
			// caught types.
			StringReader lvReader = new StringReader(aXML);
			InputSource lvInputSource = new InputSource(lvReader);
			Document doc = lvBuilder.parse(lvInputSource);
			Node lvRootNode = doc.getDocumentElement();
			// Sections are looked up by name under the root element and processed in a fixed
			// order.
			Node lvNode = XMLUtils.getChildByName(lvRootNode, "apcat1_list");
			if (lvNode != null)
			{
				AppCategory lvAppCat1 = new AppCategory();
				lvAppCat1.fromXML(lvNode);
				// Each section is stored right after it is parsed, so if a later section throws,
				// the earlier ones stay in the data map.
				ASApp.DataManager.getData().put("appcat1", lvAppCat1);
			}
			lvNode = XMLUtils.getChildByName(lvRootNode, "apcat2_list");
			if (lvNode != null)
			{
				AppCategory lvAppCat2 = new AppCategory();
				lvAppCat2.fromXML(lvNode);
				ASApp.DataManager.getData().put("appcat2", lvAppCat2);
			}
			lvNode = XMLUtils.getChildByName(lvRootNode, "apcat3_list");
			if (lvNode != null)
			{
				AppCategory lvAppCat3 = new AppCategory();
				lvAppCat3.fromXML(lvNode);
				ASApp.DataManager.getData().put("appcat3", lvAppCat3);
			}
			lvNode = XMLUtils.getChildByName(lvRootNode, "apcat4_list");
			if (lvNode != null)
			{
				AppCategory lvAppCat4 = new AppCategory();
				lvAppCat4.fromXML(lvNode);
				ASApp.DataManager.getData().put("appcat4", lvAppCat4);
			}
			lvNode = XMLUtils.getChildByName(lvRootNode, "possible_participants_list");
			if (lvNode != null)
			{
				// ParticipantList and ReportTypes are filled the same way as the categories, from
				// their list node.
				ParticipantList lvPartList = new ParticipantList();
				lvPartList.fromXML(lvNode);
				ASApp.DataManager.getData().put("participantlist", lvPartList);
			}
			lvNode = XMLUtils.getChildByName(lvRootNode, "reporttype_list");
			if (lvNode != null)
			{
				ReportTypes lvReportTypes = new ReportTypes();
				lvReportTypes.fromXML(lvNode);
				ASApp.DataManager.getData().put("reporttypes", lvReportTypes);
			}
		}
		catch (ParserConfigurationException ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		catch (IOException ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
		catch (SAXException ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}
}
