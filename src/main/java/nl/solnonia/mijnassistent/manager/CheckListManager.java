/*
 * Keeps the travel checklist as a list serialized to one private file through FileUtils, and seeds
 * it with ten default items when no stored list can be read. Each change reads the stored list,
 * modifies it and writes it back whole, returning the new list to the caller.
 */
package nl.solnonia.mijnassistent.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.solnonia.mijnassistent.model.CheckItem;
import nl.solnonia.mijnassistent.utils.FileUtils;

public class CheckListManager 
{
	private static String item0 = "Accommodatievouchers";
	private static String item1 = "Bagagelabels";
	private static String item2 = "Bankpas";
	private static String item3 = "Creditcard";
	private static String item4 = "Identiteitskaart";
	private static String item5 = "Paspoort";
	private static String item6 = "Rijbewijs";
	private static String item7 = "Visum";
	private static String item8 = "Verzekeringspapieren";
	private static String item9 = "Vliegtickets";
	
	private static final String kCheckManagerFileName = "kCheckManagerFileName";
	
	
	public static void saveCheckListObject(List<CheckItem> listToSave, Context aContext)
	{
		FileUtils.writeObjectToFile(aContext, listToSave, kCheckManagerFileName);
	}
	
	public static List<CheckItem> getStoredListOfCheckitems(Context aContext)
	{
		// A null result makes reset write the defaults, so the first read also creates the file.
		List<CheckItem> listToReturn = (List<CheckItem>) FileUtils.readObjectFromFile(aContext, kCheckManagerFileName);
		if (listToReturn == null)
		{
			listToReturn = resetListOfCheckitems(aContext);
		}
		return listToReturn;
	}
	
	public static List<CheckItem> addCheckItem(CheckItem checkItemToSave, Context aContext)
	{
		List<CheckItem> listToModify = getStoredListOfCheckitems(aContext);
		// New items go to the top of the list.
		listToModify.add(0, checkItemToSave);
		saveCheckListObject(listToModify, aContext);
		return listToModify;
	}
	
	public static List<CheckItem> removeCheckItemAtIndex(int position, Context aContext)
	{
		List<CheckItem> listToModify = getStoredListOfCheckitems(aContext);
		// An index at or past the end is ignored, though the unchanged list is still written.
		if (position < listToModify.size())
		{
			listToModify.remove(position);
		}
		saveCheckListObject(listToModify, aContext);
		return listToModify;
	}
	
	/**
	 * Replaces the whole stored list, discarding any items the user added.
	 */
	public static List<CheckItem> resetListOfCheckitems(Context aContext)
	{
		List<CheckItem> listToSave = new ArrayList<CheckItem>();
		listToSave.add(new CheckItem(item0));
		listToSave.add(new CheckItem(item1));
		listToSave.add(new CheckItem(item2));
		listToSave.add(new CheckItem(item3));
		listToSave.add(new CheckItem(item4));
		listToSave.add(new CheckItem(item5));
		listToSave.add(new CheckItem(item6));
		listToSave.add(new CheckItem(item7));
		listToSave.add(new CheckItem(item8));
		listToSave.add(new CheckItem(item9));
		
		saveCheckListObject(listToSave, aContext);
		return listToSave;
	}
}
