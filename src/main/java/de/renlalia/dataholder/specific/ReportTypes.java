/*
 * Reads report types from the element children of a node and exposes them by list position; each
 * type is an id attribute and a name child. fromXML replaces the list on every call and must run
 * before any getter, since the list stays null until then. Both index getters read the same entry,
 * so index i gives the id and the name of one type.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.util.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReportTypes
{
    private List<ReportTypeData> ivReportTypes;
    
    public ReportTypes()
    {
        super();
    }
    
    public void fromXML(Node aNode)
    {
        ivReportTypes = new ArrayList<ReportTypeData>();
        
        List<Node> lvChilds = XMLUtils.getNodeElements(aNode);
        
        Iterator<Node> lvIterator = lvChilds.iterator();
        
        Node lvNode;
        while(lvIterator.hasNext())
        {
            lvNode = lvIterator.next();
            
            ReportTypeData lvActualEntry = new ReportTypeData();
            lvActualEntry.setId(XMLUtils.getStringFromNodeAttribute(lvNode, "id"));
            lvActualEntry.setName(XMLUtils.getTextValue((Element) lvNode, "name"));
            ivReportTypes.add(lvActualEntry);
        }
    }
    
    public int getNumberOfReportTypes()
    {
        return ivReportTypes.size();
    }
    
    public String getReportNameByIndex(int aIndex)
    {
        return ivReportTypes.get(aIndex).getName();
    }
    
    public String getReportIdByIndex(int aIndex)
    {
        return ivReportTypes.get(aIndex).getId();
    }
    
    /**
     * Private, so callers reach types only through the index getters.
     */
    private class ReportTypeData
    {
        private String ivId;
        
        private String ivName;
        
        public void setId(String aId)
        {
            ivId = aId;
        }
        
        public String getId()
        {
            return ivId;
        }
        
        public void setName(String aName)
        {
            ivName = aName;
        }
        
        public String getName()
        {
            return ivName;
        }
    }
}
