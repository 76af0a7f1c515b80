/*
 * Plain record types for journals: JournalRecordData carries the fields, JournalRecord adds a
 * database id, and JournalSemiFullData adds a list of article summaries. The static factories
 * build placeholder journals with empty strings.
 */
package veltato.bashgid.core;

import java.util.ArrayList;

public class JournalManager {

	
	public static class JournalRecordData
	{
		public String name;
		public String title;
		public String description;
		public int hidden; 
		public int geoCategory;
		public int main;
		public JournalRecordData(String name, String title, String description,
				int hidden, int geoCategory,int main) {
			
			this.name = name; 
			this.title = title;
			this.description = description;
			this.hidden = hidden;
			this.geoCategory = geoCategory ;
			this.main = main; 
		}
		
		
		/**
		 * Copies each field, so later changes to the copy's fields leave the source unchanged.
		 */
		public JournalRecordData(JournalRecordData copyFrom) {
			this.name = copyFrom.name; 
			this.title = copyFrom.title;
			this.description = copyFrom.description;
			this.hidden = copyFrom.hidden;
			this.geoCategory = copyFrom.geoCategory ;
			this.main = copyFrom.main; 			
		}
	}
	
	public static class JournalRecord extends JournalRecordData
	{
		public int id; //Id в БД
		public JournalRecord(int id, String name, String title, String description,
				int hidden, int geoCategory,int main) {
			
			super(name, title, description, hidden, geoCategory, main);
			this.id = id;
		}
	}	
	
	public static class JournalSemiFullData extends JournalRecordData
	{
		 /**
		  * Starts empty, so a semi-full journal built from a record has no articles until callers
		  * add them.
		  */
		 public ArrayList<ArticleManager.ArticleShortData> articleArr = new ArrayList<ArticleManager.ArticleShortData>();

		public JournalSemiFullData(JournalRecordData copyFrom) {
			super(copyFrom);
		}		
	}
	
	public static JournalRecordData CreateEmptyJournal()
	{
		// The empty journal has hidden set to 1, and geoCategory and main set to 0.
		return new JournalRecordData("", "", "", 1, 0, 0);
	}

	
	public static JournalSemiFullData CreateEmptyJournalSemiFull()
	{
		return new JournalSemiFullData(CreateEmptyJournal());
	}

}
