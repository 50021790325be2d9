/*
 * Fetches one month of appointments from the application server as XML and holds them as a tree of
 * year, month and day holders down to single appointments, each level filled by its own fromXML
 * from the matching element. loadCalendarForMonth sends a request carrying the session token and
 * the login's user and HQ ids, then hashes the answer. It parses the answer only when that hash
 * differs from the last one, handing each appointment_list element to fromXML. Each fromXML call
 * replaces its holder's collection, so the tree holds only the most recently parsed data. Lookups
 * use string keys built from integers: the year as given, the month zero-based and the day as
 * given.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.app.ASApp;
import de.renlalia.app.ASConfiguration;
import de.renlalia.dataholder.ASLogin;
import de.renlalia.scriptbinding.ASLogging;
import de.renlalia.scriptbinding.ASSOMessage;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AppointmentDataHolder
{
	/**
	 * Years keyed by the year number as decimal text; null until fromXML first runs.
	 */
	private HashMap<String,YearDataHolder> ivData;
	/**
	 * MD5 of the last server answer that got past the hash check; it starts null, so the first
	 * answer is parsed.
	 */
	private String ivDataHash;
	
	/**
	 * Reads a single yeardata child of the given element. Earlier years are dropped either way,
	 * and a node without yeardata leaves the map empty.
	 */
	public void fromXML(Node aNode)
	{
		ivData = new HashMap<>();
		if( XMLUtils.isElementAvailable((Element)aNode,"yeardata")==true )
		{
			Node node = XMLUtils.getChildByName(aNode, "yeardata");
			YearDataHolder data = new YearDataHolder();
			data.fromXML(node);
			
			// The key is the year number as decimal text, the same form getDataYear builds for its
			// lookup.
			ivData.put(Integer.valueOf(data.getYear()).toString(), data);
		}
	}
	
	/**
	 * aMonth is sent to the server unchanged, while the month holders it yields are keyed
	 * zero-based (see MonthDataHolder). Any failure, including an unknown top-level element, is
	 * logged rather than thrown.
	 */
	public void loadCalendarForMonth(int aYear,int aMonth)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// resolve no external entities or DTDs
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String aPublicId, String aSystemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			
			// The login control data must be present, because its user and HQ ids go into the
			// request.
			ASLogin lvLogin = ((ASLogin)ASApp.DataManager.getControlData("login"));
			ASSOMessage message = new ASSOMessage();
			
			message.setId("getAppointmentsOfOneMonth");
			message.setSessionId( (String)ASApp.GlobalData.getData("sessiontoken") );
			
			
			message.addNode("year",Integer.valueOf(aYear).toString());
			message.addNode("month",Integer.valueOf(aMonth).toString());
			message.addNode("usrid",lvLogin.getUserId());
			message.addNode("hqid",lvLogin.getHQId());
			
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "message: " + message);
			String xmlString = Util.processHTTPRequest(ASConfiguration.getAppUrl(),message);
			ASLogging.log(ASLogging.SEVERITY_VERBOSE, "answer: " + xmlString);
			
			// Parsing is skipped when the answer matches the last parsed one, so repeated polls
			// for unchanged data keep the existing tree.
			if(Util.getMD5(xmlString).equals(ivDataHash)==false)
			{
				StringReader stringreader = new StringReader(xmlString);
				InputSource inputsource = new InputSource(stringreader);
				// The hash is stored before parsing, so an identical later answer is skipped even
				// if this parse throws.
				ivDataHash = Util.getMD5(xmlString);
				
				Document 	doc = builder.parse(inputsource);
				Node 		root = doc.getDocumentElement();
				List<Node> 		lvNodes = XMLUtils.getNodeElements(root);
	
				
				// A null child list returns early and keeps the current data.
				if(lvNodes == null)
				{
					return;
				}
				for(Node lvNode : lvNodes)
				{		
					if( lvNode.getNodeName().equalsIgnoreCase("appointment_list") )
					{
						// Each appointment_list replaces ivData, so when several are present only
						// the last one's year remains.
						this.fromXML(lvNode);
					}
					else
					{	
						// Thrown to reach the catch below, which only logs it; any
						// appointment_list handled before it stays applied.
						throw new Exception("unknown node in DataManager::parseDataXML found");
					}
				}
			}
		}
		catch(Exception ex)
		{
			ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
		}
	}
	
	/**
	 * Returns null when nothing has been loaded yet or the year is not in the map.
	 */
	public YearDataHolder getDataYear(int aYear)
	{
		if(ivData!=null)
			return ivData.get(Integer.valueOf(aYear).toString());
		else
			return null;
	}
	
	/**
	 * 
	 * @param aId
	 * @return null if appointment is not found
	 */
	public AppointmentHolder getAppointmentById(String aId)
	{
		// Needs fromXML to have run first, since ivData starts null. Walks every year, month and
		// day and returns the first appointment whose id equals aId; with duplicate ids, which one
		// is found depends on HashMap iteration order.
		Collection<YearDataHolder> yearDataCollection = ivData.values();
		for(YearDataHolder yearData : yearDataCollection)
		{
			Collection<MonthDataHolder> monthDataCollection = yearData.getMonths();
			for(MonthDataHolder monthData : monthDataCollection)
			{
				Collection<DayDataHolder> dayDataCollection = monthData.getDays();
				for(DayDataHolder dayData : dayDataCollection)
				{
					List<AppointmentDataHolder.AppointmentHolder> appDataCollection = dayData.getAppointments();
					for(AppointmentDataHolder.AppointmentHolder appData : appDataCollection)
					{
						if(appData.getId().equals(aId)==true)
							return appData;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Holds one year's months, keyed by the zero-based month index as text. As a non-static inner
	 * class it can only be created through an enclosing AppointmentDataHolder instance.
	 */
	public class YearDataHolder
	{
		private HashMap<String,MonthDataHolder> ivData;
		private int ivYear;
		
		public void fromXML(Node aNode)
		{
			ivData = new HashMap<>();
			if( XMLUtils.isElementAvailable((Element)aNode,"year")==true )
			{
				// Without a year element ivYear stays 0, and the outer map then files this holder
				// under "0".
				ivYear = XMLUtils.getIntegerValue((Element)aNode, "year");
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"monthdata")==true )
			{
				List<Node> lvNodes = XMLUtils.getElementsByName(aNode, "monthdata");
				if(lvNodes!=null)
				{
					for(Node n : lvNodes)
					{
						MonthDataHolder data = new MonthDataHolder();
						data.fromXML(n);
			
						// A later monthdata with the same month replaces the earlier one in the
						// map.
						ivData.put(Integer.valueOf(data.getMonth()).toString(), data);
					}
				}
			}
		}
		
		public int getYear()
		{
			return ivYear;
		}
		
		/**
		 * aMonth is zero-based: month 3 in the XML is stored under "2", so pass 2 to find it.
		 */
		public MonthDataHolder getDataForMonth(int aMonth)
		{
			return ivData.get(Integer.valueOf(aMonth).toString());
		}
		
		public Collection<MonthDataHolder> getMonths()
		{
			return ivData.values();
		}
	}
	
	public class MonthDataHolder
	{
		private HashMap<String,DayDataHolder> ivData;
		private int ivMonth;
		
		public void fromXML(Node aNode)
		{
			ivData = new HashMap<>();
			if( XMLUtils.isElementAvailable((Element)aNode,"month")==true )
			{
				// Stored zero-based like Calendar.MONTH, so an XML month of 12 becomes 11 and is
				// keyed "11".
				ivMonth = XMLUtils.getIntegerValue((Element)aNode, "month")-1;
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"days")==true  )
			{
				Node daysNode = XMLUtils.getChildByName(aNode, "days");
				
				// Every child element of days is treated as a day, whatever its name.
				List<Node> lvNodes = XMLUtils.getNodeElements(daysNode);
				for(Node node : lvNodes)
				{
					DayDataHolder data = new DayDataHolder();
					data.fromXML(node);
						
					// Day numbers are kept as given, so day 5 is keyed "5"; a repeated day
					// replaces the earlier holder.
					ivData.put(Integer.valueOf(data.getDay()).toString(), data);
				}
			}
		}
		
		public int getMonth()
		{
			return ivMonth;
		}
		
		public DayDataHolder getDataForDay(int aDay)
		{
			return ivData.get(Integer.valueOf(aDay).toString());
		}
		
		public Collection<DayDataHolder> getDays()
		{
			return ivData.values();
		}
		
	}
	
	/**
	 * Holds one day's appointments in document order; unlike the maps above, this list keeps
	 * duplicates.
	 */
	public class DayDataHolder
	{
		private List<AppointmentHolder> ivData;
		private int ivDay;
		
		public void fromXML(Node aNode)
		{
			ivData = new ArrayList<>();
			if( XMLUtils.isElementAvailable((Element)aNode,"day") )
			{
				ivDay = XMLUtils.getIntegerValue((Element)aNode, "day");
			}
			if( XMLUtils.isElementAvailable((Element)aNode,"appointments") )
			{
				Node appsNode = XMLUtils.getNodeElementByName(aNode, "appointments"); 
				if(appsNode!=null)
				{
					List<Node> lvNodes = XMLUtils.getElementsByName(appsNode, "appointment");
					for(Node node : lvNodes)
					{
						AppointmentHolder data = new AppointmentHolder();
						data.fromXML(node);
						
						ivData.add(data);
					} 
				}
			}
		}
		
		public int getDay()
		{
			return ivDay;
		}
		
		public List<AppointmentDataHolder.AppointmentHolder> getAppointments()
		{
			return ivData;
		}
	}
	
	/**
	 * Holds one appointment as read from its appointment element. Any element missing from the XML
	 * leaves its field null.
	 */
	public class AppointmentHolder
	{
		private String ivId;
		private String ivText;
		private String ivAppCat1;
		private String ivAppCat2;
		private String ivAppCat3;
		private String ivAppCat4;
		private String ivEID;
		private String ivUserFirstname;
		private String ivUserName;
		private GregorianCalendar ivExecdate;
		private GregorianCalendar ivEnddate;
		
		private ParticipantList ivParticipants;
		
		public void fromXML(Node aNode)
		{
			// Timestamps are parsed in the JVM's default time zone.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			ivParticipants = new ParticipantList();
			
			ivId = XMLUtils.getStringFromNodeAttribute(aNode, "id");
			
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_text")) 
			{
				ivText = XMLUtils.getTextValue((Element)aNode, "ap_text");
			}
			
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_execdate")) 
			{
				try
				{
					// The calendar is created before parsing, so if the text does not match the
					// pattern the error is logged and the calendar keeps its creation time.
					ivExecdate = new GregorianCalendar();
					ivExecdate.setTimeInMillis(df.parse(XMLUtils.getTextValue((Element)aNode, "ap_execdate")).getTime());
				}
				catch(Exception ex)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
				}
			}
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_enddate")) 
			{
				try
				{
					ivEnddate = new GregorianCalendar();
					ivEnddate.setTimeInMillis(df.parse(XMLUtils.getTextValue((Element)aNode, "ap_enddate")).getTime());
				}
				catch(Exception ex)
				{
					ASLogging.logException(ASLogging.SEVERITY_ERROR, ex);
				}
			}
			
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_category_1")) 
			{
				ivAppCat1 = XMLUtils.getTextValue((Element)aNode, "ap_category_1");
			}
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_category_2")) 
			{
				ivAppCat2 = XMLUtils.getTextValue((Element)aNode, "ap_category_2");
			}
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_category_3")) 
			{
				ivAppCat3 = XMLUtils.getTextValue((Element)aNode, "ap_category_3");
			}
			if(XMLUtils.isElementAvailable((Element)aNode,"ap_category_4")) 
			{
				ivAppCat4 = XMLUtils.getTextValue((Element)aNode, "ap_category_4");
			}
			
			if(XMLUtils.isElementAvailable((Element)aNode,"usr_firstname")) 
			{
				ivUserFirstname = XMLUtils.getTextValue((Element)aNode, "usr_firstname");
			}
			if(XMLUtils.isElementAvailable((Element)aNode,"usr_name")) 
			{
				ivUserName = XMLUtils.getTextValue((Element)aNode, "usr_name");
			}
			
			if(XMLUtils.isElementAvailable((Element)aNode,"cs_eid")) 
			{
				ivEID = XMLUtils.getTextValue((Element)aNode, "cs_eid");
				
				// An empty cs_eid becomes null, so getEID returns either null or a non-empty
				// string.
				if(ivEID==null || (ivEID!=null && ivEID.length()==0) )
					ivEID = null;
			}
			else
			{
				ivEID = null;
			}
			
			if( XMLUtils.isElementAvailable((Element)aNode,"ap_participants") == true )
			{
				Node participantsNode = XMLUtils.getChildByName(aNode, "ap_participants");
				if(participantsNode!=null)
				{
					List<Node> lvNodes = XMLUtils.getElementsByName(participantsNode,"ap_participant");
					for( Node n : lvNodes )
					{
						// Participant is an inner class of ParticipantList, so it is created
						// through this appointment's list instance.
						ParticipantList.Participant part = ivParticipants.new Participant();
						part.setId(XMLUtils.getStringFromNodeAttribute(n, "id"));
						
						if(XMLUtils.isElementAvailable((Element)n,"firstname")) 
						{
							part.setFirstname(XMLUtils.getTextValue((Element)n, "firstname"));
						}
						if(XMLUtils.isElementAvailable((Element)n,"name")) 
						{
							part.setName(XMLUtils.getTextValue((Element)n, "name"));
						}
						
						ivParticipants.addParticipant(part);
					}
				}
			}
		}
		
		public String getId()
		{
			return ivId;
		}
		
		public String getText()
		{
			return ivText;
		}
		
		/**
		 * The exec date getters need ap_execdate to have been present; otherwise ivExecdate is
		 * null.
		 */
		public String getExecdateString()
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			return dateFormat.format( ivExecdate.getTime() );
		}
		
		public String getExectimeString()
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			return dateFormat.format( ivExecdate.getTime() );
		}
		
		public int getExecdateYear()
		{
			return ivExecdate.get(Calendar.YEAR);
		}
		
		public int getExecdateMonth()
		{
			// Turns Calendar's zero-based month back into 1 to 12, e.g. an internal 0 is returned
			// as 1.
			return ivExecdate.get(Calendar.MONTH)+1;
		}
		
		public int getExecdateDay()
		{
			return ivExecdate.get(Calendar.DAY_OF_MONTH);
		}
		
		public int getExecdateHour()
		{
			return ivExecdate.get(Calendar.HOUR_OF_DAY);
		}
		
		public int getExecdateMinute()
		{
			return ivExecdate.get(Calendar.MINUTE);
		}
		
		/**
		 * The end date getters need ap_enddate to have been present; otherwise ivEnddate is null.
		 */
		public String getEnddateString()
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			return dateFormat.format( ivEnddate.getTime() );
		}
		
		public String getEndtimeString()
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			return dateFormat.format( ivEnddate.getTime() );
		}
		
		public int getEnddateYear()
		{
			return ivEnddate.get(Calendar.YEAR);
		}
		
		public int getEnddateMonth()
		{
			return ivEnddate.get(Calendar.MONTH)+1;
		}
		
		public int getEnddateDay()
		{
			return ivEnddate.get(Calendar.DAY_OF_MONTH);
		}
		
		public int getEnddateHour()
		{
			return ivEnddate.get(Calendar.HOUR_OF_DAY);
		}
		
		public int getEnddateMinute()
		{
			return ivEnddate.get(Calendar.MINUTE);
		}
		
		public String getAppCat1()
		{
			return ivAppCat1;
		}
		
		private String getAppCatString(int aCategory,String aId)
		{
			// Looks up the category table stored under "appcat" plus the number, so 3 reads
			// "appcat3", and maps the stored id to its name through that table.
			AppCategory appCat = (AppCategory)ASApp.DataManager.getData().get("appcat"+aCategory);
			return appCat.getCategoryNameById(aId);
		}
		
		public String getAppCat1String()
		{
			return getAppCatString(1, ivAppCat1);
		}
		
		public String getAppCat2()
		{
			return ivAppCat2;
		}
		
		public String getAppCat2String()
		{
			return getAppCatString(2, ivAppCat2);
		}
		
		public String getAppCat3()
		{
			return ivAppCat3;
		}
		
		public String getAppCat3String()
		{
			return getAppCatString(3, ivAppCat3);
		}
		
		public String getAppCat4()
		{
			return ivAppCat4;
		}
		
		public String getAppCat4String()
		{
			return getAppCatString(4, ivAppCat4);
		}
	
		public String getUserFirstname()
		{
			return ivUserFirstname;
		}
		
		public String getUserName()
		{
			return ivUserName;
		}
		
		public int getNumberOfParticipants()
		{
			return ivParticipants.getNumberOfParticipants();
		}
		
		public String getParticipantByIndex(int aIndex)
		{
			ParticipantList.Participant p = ivParticipants.getParticipantByIndex(aIndex);
			// Joins the first name and the name with one space.
			return p.getFirstname() + " " + p.getName(); 
		}
		
		public String getParticipantIdByIndex(int aIndex)
		{
			ParticipantList.Participant p = ivParticipants.getParticipantByIndex(aIndex);
			return p.getId(); 
		}
		
		public String getEID()
		{
			return ivEID;
		}
	}
	
}
