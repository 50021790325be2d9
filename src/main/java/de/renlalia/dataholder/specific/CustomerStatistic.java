/*
 * Parses an XML reply whose root element may carry err_no, err_desc and statistic_value children,
 * and keeps their text for the getters. The getters return null until fromXML has run. Each call
 * overwrites only the fields whose element is present, except the error number, which falls back
 * to "0" when err_no is missing. Parse failures are logged rather than thrown, so the fields keep
 * whatever an earlier call left in them.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomerStatistic
{
    private String ivErrorNumber;
    private String ivErrorDescription;
    private String ivValue;

    public CustomerStatistic()
    {
        super();
    }

    public void fromXML(String aXML)
    {
        try
        {
            DocumentBuilderFactory lvDBF = DocumentBuilderFactory.newInstance();
            DocumentBuilder lvDB;

            lvDB = lvDBF.newDocumentBuilder();

            // external entities are never resolved
            lvDB.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String aPublicId, String aSystemId)
                {
                    // An empty reader makes every external DTD or entity reference resolve to no
                    // content, so parsing never opens a file or a network connection for it.
                    return new InputSource(new StringReader(""));
                }
            });

            StringReader lvStringReader;
            lvStringReader = new StringReader(aXML);

            InputSource lvInputSource;
            lvInputSource = new InputSource(lvStringReader);

            Document lvDoc = lvDB.parse(lvInputSource);
            // The root element's name is not checked. The casts to Element below hold because a
            // document element is always an Element.
            Node lvStatisticNode = lvDoc.getDocumentElement();
            
            if(XMLUtils.isElementAvailable((Element) lvStatisticNode, "err_no"))
            {
                ivErrorNumber = XMLUtils.getTextValue((Element) lvStatisticNode, "err_no");
            }
            else
            {
                // A missing err_no yields "0" rather than null, so getErrorNumber is non-null
                // after any parse that gets this far.
                ivErrorNumber = "0";
            }
            
            if(XMLUtils.isElementAvailable((Element) lvStatisticNode, "err_desc"))
            {
                ivErrorDescription = XMLUtils.getTextValue((Element) lvStatisticNode, "err_desc");
            }
            
            if(XMLUtils.isElementAvailable((Element) lvStatisticNode, "statistic_value"))
            {   
                ivValue = XMLUtils.getTextValue((Element) lvStatisticNode, "statistic_value");
            }
        }
        catch (ParserConfigurationException lvEx)
        {
            // Checked parse errors end here. The object is left as it was before this call, apart
            // from any fields already assigned.
            ASLogging.logException(ASLogging.SEVERITY_ERROR, lvEx);
        }
        catch (IOException lvEx)
        {
            ASLogging.logException(ASLogging.SEVERITY_ERROR, lvEx);
        }
        catch (SAXException lvEx)
        {
            ASLogging.logException(ASLogging.SEVERITY_ERROR, lvEx);
        }
    }

    public String getErrorNumber()
    {
        return ivErrorNumber;
    }

    public String getErrorDescription()
    {
        return ivErrorDescription;
    }

    public String getValue()
    {
        return ivValue;
    }
}
