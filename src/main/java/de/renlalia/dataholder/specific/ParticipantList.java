/*
 * Holds participants read from XML child elements in document order; each element gives an id
 * attribute plus firstname and name children. fromXML appends to the shared list without emptying
 * it, so clear must come first when re-reading. addParticipant adds entries built elsewhere.
 * Lookups go by list position or by id, and getIdString joins all ids into one comma-separated
 * string.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.util.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParticipantList
{
    private List<Participant> ivParticipantList = new ArrayList<Participant>();

    public ParticipantList()
    {
        super();
    }

    public void fromXML(Node aNode)
    {
        // Each node in the returned list becomes one participant, whatever its tag name.
        List<Node> lvChilds = XMLUtils.getNodeElements(aNode);

        Iterator<Node> lvIterator;
        lvIterator = lvChilds.iterator();

        Node lvNode;
        while (lvIterator.hasNext())
        {
            lvNode = lvIterator.next();

            Participant lvActualEntry = new Participant();
            lvActualEntry.setId(XMLUtils.getStringFromNodeAttribute(lvNode, "id"));
            lvActualEntry.setFirstname(XMLUtils.getTextValue((Element) lvNode, "firstname"));
            lvActualEntry.setName(XMLUtils.getTextValue((Element) lvNode, "name"));
            ivParticipantList.add(lvActualEntry);
        }
    }
    
    public void clear()
    {
        ivParticipantList.clear();
    }

    public int getNumberOfParticipants()
    {
        return ivParticipantList.size();
    }
    
    public String getParticipantNameByIndex(int aIndex)
    {
        Participant lvParticipant;
        
        lvParticipant = ivParticipantList.get(aIndex);
        
        // Joins first name and surname with one space, e.g. firstname A and name B give "A B". A
        // null part appears as the text "null".
        return new String(lvParticipant.getFirstname() + " " + lvParticipant.getName());        
    }
    
    public void addParticipant(Participant aParticipant)
    {
        ivParticipantList.add(aParticipant);
    }
    
    public Participant getParticipantByIndex(int aIndex)
    {
        return ivParticipantList.get(aIndex);
    }
    
    /**
     * Matches against the decimal text of aId, so 7 finds id "7" but not "07". The first match
     * wins, and null means no match.
     */
    public Participant getParticipantById(int aId)
    {
        Participant lvParticipant = null;
        
        Iterator<Participant> lvIterator = ivParticipantList.iterator();
        
        while(lvIterator.hasNext())
        {
            lvParticipant = lvIterator.next();
            
            if(lvParticipant.getId().equals(new Integer(aId).toString()))
            {
                return lvParticipant;
            }
        }
        
        return null;
    }
    
    public String getIdString()
    {
        String lvIdString = "";
        Participant lvParticipant;
        
        // Builds the list in list order with no trailing comma: ids 3, 5 and 9 give "3,5,9", one
        // id gives just that id, and an empty list gives an empty string.
        for(int x = 0; x < ivParticipantList.size(); x++)
        {
            lvParticipant = ivParticipantList.get(x);
            
            lvIdString += lvParticipant.getId();
            
            if(x < ivParticipantList.size() - 1)
            {
                lvIdString += ",";
            }
        }
        
        return lvIdString;
    }

    /**
     * A non-static inner class, so code outside needs an enclosing ParticipantList instance
     * (outer.new Participant()) to create one for addParticipant.
     */
    public class Participant
    {
        private String ivId;
        private String ivFirstname;
        private String ivName;

        public void setId(String aId)
        {
            ivId = aId;
        }

        public String getId()
        {
            return ivId;
        }

        public void setFirstname(String aFirstname)
        {
            ivFirstname = aFirstname;
        }

        public String getFirstname()
        {
            return ivFirstname;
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
