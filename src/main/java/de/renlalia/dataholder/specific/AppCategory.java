/*
 * Holds an ordered list of id and name pairs read from the element children of a list node.
 * Callers can look up a name by id or by index, and an index by id. fromXML creates the list, so
 * every other method throws NullPointerException before it has run. Each call replaces the whole
 * list.
 */
package de.renlalia.dataholder.specific;

import de.renlalia.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class holding Categories
 */
public class AppCategory
{
	private class AppCategoryData
	{
		private String	ivName;

		private String	ivId;

		public void setId(String id)
		{
			ivId = id;
		}

		public String getId()
		{
			return ivId;
		}

		public void setName(String name)
		{
			this.ivName = name;
		}

		public String getName()
		{
			return ivName;
		}
	}

	private List<AppCategoryData>	ivAppCategories;

	public AppCategory()
	{

	}

	public void fromXML(Node aNode)
	{
		// The list is rebuilt on each call, so earlier categories are dropped.
		ivAppCategories = new ArrayList<AppCategory.AppCategoryData>();
		List<Node> lvChilds = XMLUtils.getNodeElements(aNode);
		for (Node lvChild : lvChilds)
		{
			AppCategoryData lvData = new AppCategoryData();
			// The id comes from the child's "id" attribute and the name from its "name" element.
			// The cast requires each child returned by getNodeElements to be an Element.
			lvData.setId(XMLUtils.getStringFromNodeAttribute(lvChild, "id"));
			lvData.setName(XMLUtils.getTextValue((Element) lvChild, "name"));
			ivAppCategories.add(lvData);
		}

	}

	public int getNumberOfCategories()
	{
		return ivAppCategories.size();
	}

	/**
	 * Get the category name for the given id, or null if no category matches.
	 */
	public String getCategoryNameById(String aId)
	{
		for (AppCategoryData lvData : ivAppCategories)
		{
			// With duplicate ids, the first category in list order wins.
			if (lvData.getId().equals(aId))
			{
				return lvData.getName();
			}
		}
		return null;
	}

	public String getCategoryByIndex(int aIndex)
	{
		return ivAppCategories.get(aIndex).getName();
	}

	public String getIdByIndex(int aIndex)
	{
		return ivAppCategories.get(aIndex).getId();
	}

	/**
	 * Get the index of the category with the given id; the number of
	 * categories if no category matches.
	 */
	public int getIndexById(String aId)
	{
		// For example, with ids [a, b, c], "b" gives 1 and an unknown "x" runs past every entry
		// and gives 3.
		int lvIndexPointer = 0;
		for (AppCategoryData lvData : ivAppCategories)
		{
			if (lvData.getId().equals(aId))
			{
				break;
			}
			lvIndexPointer++;
		}
		return lvIndexPointer;
	}

}
