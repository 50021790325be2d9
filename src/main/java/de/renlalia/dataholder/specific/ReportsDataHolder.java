/*
 * Parses an XML reply that lists reports and gives access to them by id or by list position.
 * fromXML reads err_no and err_desc from the root. It then turns every report element under the
 * root's report_list child into a ReportDataHolder, whose own fromXML reads that report's fields.
 * Checked parse errors are logged, not thrown. Each ReportDataHolder keeps the text of its
 * optional child elements, converts type and confidential to numbers, and parses createtime into a
 * calendar that the date getters read.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.util.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportsDataHolder
{
    private String ivErrorNumber;
    private String ivErrorDescription;
    private List<ReportDataHolder> ivReports;

    public ReportsDataHolder()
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
                    // An empty reader takes the place of every external DTD or entity, so each
                    // resolves to no content instead of being fetched.
                    return new InputSource(new StringReader(""));
                }
            });

            // A fresh list on each call keeps out reports from an earlier parse. If the XML then
            // fails to parse, the list stays empty.
            ivReports = new ArrayList<ReportDataHolder>();

            StringReader lvStringReader;
            lvStringReader = new StringReader(aXML);

            InputSource lvInputSource;
            lvInputSource = new InputSource(lvStringReader);

            // The whole string is parsed here. A SAXException for malformed XML and an IOException
            // from the reader are caught below and only logged.
            Document lvDoc = lvDB.parse(lvInputSource);
            Node lvRootNode = lvDoc.getDocumentElement();

            if (XMLUtils.isElementAvailable((Element) lvRootNode, "err_no"))
            {
                ivErrorNumber = XMLUtils.getTextValue((Element) lvRootNode, "err_no");
            }
            else
            {
                // A missing err_no yields "0", so getErrorNumber is non-null whenever parsing got
                // this far.
                ivErrorNumber = "0";
            }

            if (XMLUtils.isElementAvailable((Element) lvRootNode, "err_desc"))
            {
                ivErrorDescription = XMLUtils.getTextValue((Element) lvRootNode, "err_desc");
            }

            Node lvReportsNode;
            lvReportsNode = XMLUtils.getChildByName(lvRootNode, "report_list");

            // Without a report_list child the reply has no reports, and the list stays empty.
            if (lvReportsNode != null)
            {
                // Only nodes named report are taken, whereas ReportTypes and ParticipantList take
                // every element child.
                List<Node> lvReportList = XMLUtils.getElementsByName(lvReportsNode, "report");

                Iterator<Node> lvIterator = lvReportList.iterator();

                Node lvNode;
                ReportDataHolder lvNewEntry;
                while (lvIterator.hasNext())
                {
                    lvNode = lvIterator.next();
                    lvNewEntry = new ReportDataHolder();
                    lvNewEntry.fromXML(lvNode);
                    ivReports.add(lvNewEntry);
                }
            }
        }
        catch (ParserConfigurationException lvEx)
        {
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

    public int getNumberOfReports()
    {
        return ivReports.size();
    }
    
    /**
     * A linear search that returns the first report whose id equals aId exactly, or null when none
     * does.
     */
    public ReportDataHolder getReportById(String aId)
    {
        Iterator<ReportDataHolder> lvIterator = ivReports.iterator();
        
        ReportDataHolder lvEntry;
        while(lvIterator.hasNext())
        {
            lvEntry = lvIterator.next();
            
            if(lvEntry.getId().equals(aId))
            {
                return lvEntry;
            }
        }
        
        return null;
    }

    /**
     * Positions follow the document order of the report elements. An index outside 0 to
     * getNumberOfReports()-1 throws IndexOutOfBoundsException.
     */
    public String getReportIdByIndex(int aIndex)
    {
        return ivReports.get(aIndex).getId();
    }

    /**
     * Each instance is filled by its own fromXML from one report element. Fields whose element is
     * absent keep their defaults: null for strings and the creation time, 0 for type and false for
     * confidential.
     */
    public class ReportDataHolder
    {
        private String ivId;
        private String ivText;
        private int ivType;
        private boolean ivConfidential;
        private GregorianCalendar ivCreateTime;
        private String ivFirstname;
        private String ivName;
        private String ivUserId;
        private String ivPhone;
        private String ivEID;
        private String ivComp;
        private String ivComp2;
        private String ivHqId;
        private String ivHqName;

        public void fromXML(Node aNode)
        {
            DateFormat lvDateFormat;
            // A local formatter is used per call, since SimpleDateFormat is not thread-safe. The
            // createtime text must match this pattern exactly, and a mismatch throws
            // ParseException, which is caught below.
            lvDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            ivId = XMLUtils.getStringFromNodeAttribute(aNode, "id");

            if (XMLUtils.isElementAvailable((Element) aNode, "text"))
            {
                ivText = XMLUtils.getTextValue((Element) aNode, "text");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "type"))
            {
                ivType = XMLUtils.getIntegerValue((Element) aNode, "type");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "confidential"))
            {
                // The text is parsed as an int, and only 1 counts as confidential, so 0, 2 or -1
                // all give false. Non-numeric text throws NumberFormatException, which neither
                // fromXML catches.
                int lvConfidential = new Integer(XMLUtils.getTextValue((Element) aNode, "confidential"));

                if (lvConfidential == 1)
                {
                    ivConfidential = true;
                }
                else
                {
                    ivConfidential = false;
                }
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "createtime"))
            {
                try
                {                    
                    // The calendar is created before parsing, so if the text fails to parse,
                    // ivCreateTime holds the time of this call rather than null.
                    ivCreateTime = new GregorianCalendar();
                    ivCreateTime.setTimeInMillis(lvDateFormat.parse(XMLUtils.getTextValue((Element) aNode, "createtime")).getTime());
                    
                }
                catch (Exception ex)
                {
                    ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
                }
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "firstname"))
            {
                ivFirstname = XMLUtils.getTextValue((Element) aNode, "firstname");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "name"))
            {
                ivName = XMLUtils.getTextValue((Element) aNode, "name");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "usrid"))
            {
                ivUserId = XMLUtils.getTextValue((Element) aNode, "usrid");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "phone"))
            {
                ivPhone = XMLUtils.getTextValue((Element) aNode, "phone");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "eid"))
            {
                ivEID = XMLUtils.getTextValue((Element) aNode, "eid");
            }
            else
            {
                // Unlike the other optional fields, eid is reset to null explicitly when it is
                // absent.
                ivEID = null;
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "comp"))
            {
                ivComp = XMLUtils.getTextValue((Element) aNode, "comp");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "comp2"))
            {
                ivComp2 = XMLUtils.getTextValue((Element) aNode, "comp2");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "hqid"))
            {
                ivHqId = XMLUtils.getTextValue((Element) aNode, "hqid");
            }

            if (XMLUtils.isElementAvailable((Element) aNode, "hqname"))
            {
                ivHqName = XMLUtils.getTextValue((Element) aNode, "hqname");
            }
        }

        public String getId()
        {
            return ivId;
        }

        /**
         * Read through getIntegerValue, so this is 0 when no type element was present.
         */
        public int getType()
        {
            return ivType;
        }
        
        public String getText()
        {
            return ivText;
        }

        public boolean isConfidential()
        {
            return ivConfidential;
        }

        /**
         * Reformats the creation time as day.month.year hours:minutes, dropping the seconds. Like
         * the other create-time getters, it needs a createtime element to have been present, since
         * ivCreateTime is otherwise null.
         */
        public String getCreateTimeString()
        {
            SimpleDateFormat lvSimpleDateFormat;
            lvSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            return lvSimpleDateFormat.format(ivCreateTime.getTime());
        }
        
        public int getCreateTimeYear()
        {
            return ivCreateTime.get(Calendar.YEAR);
        }
        
        public int getCreateTimeMonth()
        {
            // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for
            // December.
            return ivCreateTime.get(Calendar.MONTH) + 1;
        }
        
        public int getCreateTimeDay()
        {
            return ivCreateTime.get(Calendar.DATE);
        }
        
        public int getCreateTimeHour()
        {
            // HOUR_OF_DAY gives 0 to 23, e.g. a time of 15:40 returns 15.
            return ivCreateTime.get(Calendar.HOUR_OF_DAY);
        }
        
        public int getCreateTimeMinute()
        {
            return ivCreateTime.get(Calendar.MINUTE);
        }

        public String getFirstname()
        {
            return ivFirstname;
        }

        public String getName()
        {
            return ivName;
        }

        public String getUserId()
        {
            return ivUserId;
        }

        public String getPhone()
        {
            return ivPhone;
        }

        public String getEID()
        {
            return ivEID;
        }

        public String getComp()
        {
            return ivComp;
        }

        public String getComp2()
        {
            return ivComp2;
        }

        public String getHqId()
        {
            return ivHqId;
        }

        public String getHqName()
        {
            return ivHqName;
        }
    }
}
