/*
 * Streams JSON from a reader and either saves each object found in arrays as a row of the SQLite
 * table LOOKUP (parseAndStore) or collects those objects into a list (parse). The nested
 * DatabaseHelper singleton owns the LOOKUPS database, whose rows carry a feed id, a lookup name
 * and a key taken from each object. Later reads parse the stored JSON body back into a map, either
 * one row by key or every row of a feed filtered through StoryParser. Each read method opens the
 * shared database from getInstance and closes it when done.
 */
package com.evrorex.service.util.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.DataHelper;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class CrudeJsonParser {

	public static class DatabaseHelper extends SQLiteOpenHelper
	{

		/**
		 * Created eagerly when the class loads, using the Session's application context, so
		 * Session must be ready before DatabaseHelper is first used.
		 */
		private static DatabaseHelper instance=new DatabaseHelper();


		public static DatabaseHelper getInstance(){
			return instance;
		}


		private DatabaseHelper() {
			this(Session.getInstance().getApplicationContext());
		}

		private DatabaseHelper(Context context) {
			super(context, "LOOKUPS", null, 1);
		}
		/**
		 * Drops the table without recreating it; parseAndStore creates it again before inserting.
		 */
		public void clear(){
			try{
				getWritableDatabase().execSQL("DROP TABLE IF EXISTS LOOKUP");
			}
			catch(Exception ex){

			}
		}
		private SQLiteDatabase mDatabase;

		@Override
		public void onCreate(SQLiteDatabase db) {
			mDatabase = db;
			// No column is unique, so rows with the same key are kept as separate rows, and the
			// lookup methods return the first row the cursor yields.
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS LOOKUP (KEY STRING, " +
					"NAME STRING, BODY TEXT, FEEDID STRING, POSITION INT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			getWritableDatabase().execSQL("DROP TABLE IF EXISTS LOOKUP");
			onCreate(db);
		}

		/**
		 * Values are bound by column name, so the parameter order (position before body) need not
		 * match the table's column order.
		 */
		public void addLookup(String key, String name, String feedId, int position, String body)
		{
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("NAME", name);
			values.put("BODY", body);
			values.put("FEEDID", feedId);
			values.put("POSITION", Integer.valueOf(position));
			getWritableDatabase().replace("LOOKUP", null, values);
			values.clear();
		}

		/**
		 * Returns the parsed BODY of the first row matching the feed's id and key. It returns null
		 * when no row matches or when the body fails to parse; the parse error is logged.
		 */
		public Map<String,Object> lookup(SLFeedModel feed, String key)
		{

			String selectQuery = "SELECT BODY FROM LOOKUP WHERE FEEDID=? AND KEY=?";
			SQLiteDatabase db=getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{feed.getFeedId(), key});
			cursor.moveToFirst();
			Map<String,Object> ret=null;
			// The count check, not the ignored result of moveToFirst, keeps getString(0) from
			// running on an empty result.
			if(cursor.getCount()>0)
			{
				try{
					ret=ParserHelper.getObjectMapper().readValue(cursor.getString(0), new TypeReference<CompactMap<String,Object>>(){});
				}
				catch(Exception ex)
				{
					Log.e("lookup", ex.getMessage(), ex);
				}
			}
			cursor.close();
			// Closes the shared handle; the next getReadableDatabase call on the helper opens it
			// again.
			db.close();
			return ret;
		}

		/**
		 * Same as the feed lookup, but matches the NAME column, which parseAndStore fills with the
		 * feed's lookup name or an empty string.
		 */
		public Map<String,Object> lookup(String name, String key)
		{

			String selectQuery = "SELECT BODY FROM LOOKUP WHERE NAME=? AND KEY=?";
			SQLiteDatabase db=getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{name, key});
			cursor.moveToFirst();
			Map<String,Object> ret=null;
			if(cursor.getCount()>0)
			{
				try{
					ret=ParserHelper.getObjectMapper().readValue(cursor.getString(0), new TypeReference<CompactMap<String,Object>>(){});
				}
				catch(Exception ex)
				{
					Log.e("lookup", ex.getMessage(), ex);
				}
			}
			cursor.close();
			db.close();
			return ret;
		}

		/**
		 * COUNT(*) always returns one row, so no empty check is needed and an unknown name gives
		 * 0. String.valueOf turns a null name into the text "null".
		 */
		public int lookupSize(String name){
			String selectQuery = "SELECT COUNT(*) FROM LOOKUP WHERE NAME=?";
			SQLiteDatabase db=getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
			cursor.moveToFirst();
			int ret= cursor.getInt(0);
			cursor.close();
			db.close();
			return ret;
		}
		/**
		 * COUNT(BODY) skips rows whose BODY is NULL. parseAndStore always binds a body string, so
		 * for its rows this equals the row count.
		 */
		public int feedSize(String feedId){
			String selectQuery = "SELECT COUNT(BODY) FROM LOOKUP WHERE FEEDID=?";
			SQLiteDatabase db=getInstance().getReadableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(feedId)});
			cursor.moveToFirst();
			int ret= cursor.getInt(0);
			cursor.close();
			db.close();
			return ret;
		}

		/**
		 * Parses each stored body of the feed into a tree. When getSimpleFilter returns no filter
		 * it keeps every story; otherwise it keeps only those that isStoryMatch accepts. A row
		 * that fails to parse or match is logged and skipped, so one bad body does not stop the
		 * loop.
		 */
		public FeedInfo filterStories(SLFeedModel feedModel, String filterString,int taggedFieldId)
		{
			FeedInfo feedInfo=new FeedInfo();
			StoryFilter storyFilter=StoryParser.getSimpleFilter(filterString);
			String selectQuery = "SELECT BODY FROM LOOKUP WHERE FEEDID=?";
			SQLiteDatabase db=getInstance().getReadableDatabase();

			Cursor cursor = db.rawQuery(selectQuery, new String[]{feedModel.getFeedId()});
			TypeReference<CompactMap<String,Object>> tr=new TypeReference<CompactMap<String,Object>>(){};
			JsonNode node;
			// When the feed has no rows, moveToFirst is false and an empty FeedInfo is returned.
			if(cursor.moveToFirst())
			{
				do
				{
					try
					{
						node=ParserHelper.getObjectMapper().readTree(cursor.getString(0));
						if(storyFilter==null)
						{
							FeedStoryModel story = new FeedStoryModel();
							story.setData(ParserHelper.getObjectMapper().convertValue(node, tr));
							story.setFeedId(feedModel.getFeedId());
							feedInfo.getStories().add(story);
						}
						else if(StoryParser.isStoryMatch(node, storyFilter.getKey(), storyFilter.getOp(), storyFilter.getVal(), taggedFieldId))
						{
							FeedStoryModel story = new FeedStoryModel();
							story.setData(ParserHelper.getObjectMapper().convertValue(node, tr));
							story.setFeedId(feedModel.getFeedId());
							feedInfo.getStories().add(story);
						}

					}
					catch(Throwable ex)
					{
						Log.e("lookup", ex.getMessage(), ex);
					}
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			return feedInfo;
		}
	}




	/**
	 * Replaces this feed's rows with the objects found directly inside JSON arrays. The returned
	 * list is always empty. When parsing or storing fails, the old rows stay and an IOException
	 * is thrown.
	 */
	public static ArrayList<Map<String,Object>> parseAndStore(SLFeedModel feedModel, BufferedReader result) throws JsonParseException, IOException {
		// Set before any parsing, so the flag stays set even when an IOException follows.
		feedModel.setOffloaded(true);
		ArrayList<Map<String,Object>> crudes=new ArrayList<Map<String,Object>>();
		JsonFactory f = new MappingJsonFactory();
		JsonParser jp = f.createParser(result);


		DatabaseHelper db=DatabaseHelper.getInstance();
		try{
			// Makes SQLite skip waiting for disk syncs during the bulk insert; a failure here is
			// only logged.
			db.getWritableDatabase().execSQL("PRAGMA synchronous=OFF");
		}
		catch(Throwable ex){
			Log.e("PRAGMA synchronous=OFF", ex.getMessage(), ex);
		}
		try{
			// Recreates the table in case clear dropped it, since onCreate only runs for a new
			// database file.
			db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS LOOKUP (KEY STRING, " +
					"NAME STRING, BODY TEXT, FEEDID STRING, POSITION INT)");
		}
		catch(Exception ex){
			Log.e("Parse", ex.getMessage(), ex);
		}
		// One compiled insert is reused for every object, and clearBindings resets it before each
		// row.
		SQLiteStatement stmt=db.getWritableDatabase().compileStatement("INSERT INTO LOOKUP (KEY, NAME, BODY, FEEDID, POSITION) VALUES (?,?,?,?,?) ");
		Set<String> filters= Session.getInstance().getFeedFilters(feedModel.getFeedId());
		ArrayList<StoryFilter> storyFilters=new ArrayList<StoryFilter>();
		for(String filter:filters)
		{
			StoryFilter storyFilter=StoryParser.getSimpleFilter(filter);
			if(storyFilter!=null)
				storyFilters.add(storyFilter);
		}
		SQLiteDatabase database=null;
		long millis= System.currentTimeMillis();
		try{
			database=db.getWritableDatabase();
			// The delete of the feed's old rows and all inserts share one transaction. Any throw in
			// the loop skips setTransactionSuccessful, and endTransaction then rolls back the delete
			// and every row of this run.
			database.beginTransaction();
			database.execSQL("DELETE FROM LOOKUP WHERE FEEDID=?", new Object[]{String.valueOf(feedModel.getFeedId())});
			Log.e("Parse", "Started parsing "+(feedModel.getLookupName()==null?feedModel.getFeedId():feedModel.getLookupName()));
			int counter=0;
			JsonNode node;
			// Example: for {"items":[{"a":1},5,{"a":2}]} the outer loop passes over the root
			// object and field name. The inner loop then stores the two objects and skips the
			// number 5. Each stored object is read whole, so arrays inside it are not scanned for
			// more objects.
			while (jp.nextToken() != null) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						if(jp.getCurrentToken() == JsonToken.START_OBJECT){
							node=jp.readValueAsTree();
							// bindString rejects null, so an object with no value at the key path
							// throws and rolls back the whole run.
							String key= DataHelper.getNestedValue(node, feedModel.getKeyPath());
							stmt.clearBindings();
							stmt.bindString(1, key);
							stmt.bindString(2, feedModel.getLookupName()==null?"":feedModel.getLookupName());
							stmt.bindString(3, node.toString());
							stmt.bindString(4, feedModel.getFeedId());
							// POSITION counts stored objects across all arrays from 0, so in the
							// example above the second object gets 1, not its array index 2.
							stmt.bindLong(5, counter);
							stmt.execute();
							counter++;
						}
					}
				}
			}
			database.setTransactionSuccessful();
		}
		catch (Throwable t)
		{
			Log.e("SQLLiteDB", t.getMessage(), t);
			// Every failure, unchecked ones included, reaches the caller as an IOException with
			// the cause attached.
			throw new IOException(t.getMessage(), t);
		}
		finally {
			if(database!=null)
				database.endTransaction();
			// After a rollback this logs the size of the feed's old rows, which are kept.
			Log.d("Size", "Feed size: "+db.feedSize(feedModel.getFeedId()));
		}


		Log.e("Parse", "Done parsing "+(feedModel.getLookupName()==null?feedModel.getFeedId():feedModel.getLookupName())+" in "+(System.currentTimeMillis()- millis)+" ms");
		return crudes;
	}
	/**
	 * Collects the same objects that parseAndStore would store, but keeps them in memory as
	 * CompactMaps and never touches the database.
	 */
	public static ArrayList<Map<String,Object>> parse(BufferedReader result) throws JsonParseException, IOException {

		ArrayList<Map<String,Object>> crudes=new ArrayList<Map<String,Object>>();
		JsonFactory f = new MappingJsonFactory();
		JsonParser jp = f.createParser(result);
		long millis= System.currentTimeMillis();
		Log.e("Parse", "Started parsing");
		int counter=0;
		Map<String,Object> lookup;
		while (jp.nextToken() != null) {
			if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					if(jp.getCurrentToken() == JsonToken.START_OBJECT){
						counter++;
						lookup = jp.readValueAs(new TypeReference<CompactMap<String, Object>>() {});
						crudes.add(lookup);
						System.out.println("Parsed "+counter);
						// Requests a garbage collection after every 100th object (100, 200, …) to
						// limit memory growth while the list fills.
						if(counter % 100 == 0){
							Runtime.getRuntime().gc();
						}
					}
				}
			}
		}
		Log.e("Parse", "Done parsing in "+(System.currentTimeMillis()- millis)+" ms");
		return crudes;
	}
}
