/*
 * Creates and versions the app's SQLite database file through SQLiteOpenHelper. onCreate runs the
 * table statements first and then the two indexes on specialties_physicians, which need that table
 * to exist. When DATABASE_VERSION is raised, onUpgrade drops the data tables, calls
 * UpdateManager's reset and runs onCreate again, so the data is discarded rather than migrated.
 * The favorites table is never dropped and survives.
 */
package com.zentatia.docbookandroid.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentatia.docbookandroid.utility.L;

public class PersistedDataModelHelper extends SQLiteOpenHelper{
    public static final String PHYSICIAN_TABLE_NAME = "physicians";
    public static final String PHYSICIAN_EXTRAS_TABLE_NAME = "physician_extras";
    public static final String FAVORITES_TABLE_NAME = "favorites";
    public static final String MESSAGE_TABLE_NAME = "messages";
    public static final String MESSAGE_DATA_TABLE_NAME = "message_data";
    public static final String SPECIALTY_TABLE_NAME = "specialties";
    public static final String SPECIALTY_PHYSICIAN_TABLE_NAME = "specialties_physicians";
    public static final String SPECIALTY_PHYSICIAN_INDEX_NAME = "specialties_physicians_idx";
    public static final String SPECIALTY_PHYSICIAN_INDEX2_NAME = "specialties_physicians_idx2";
    public static final String PHARMACY_TABLE_NAME = "pharmacies";
    private static final String DATABASE_NAME = "zentatia.sqlite";
    /**
     * Returns the same file name that the constructor passes to SQLiteOpenHelper.
     */
    public String getDatabaseName() {
		return DATABASE_NAME;
	}

	/**
	 * Raising this number makes onUpgrade run on installed databases, emptying every table that
	 * dropTables removes.
	 */
	private static final int DATABASE_VERSION = 8;
    
    /**
     * The nullable columns are certificates, office_address_2, office_email, the second_ fields,
     * website, mobile_phone and birthdate; every other column is not null, so each insert must
     * supply it.
     */
    private static final String CREATE_PHYSICIAN_TABLE =
    	"create table " +	PHYSICIAN_TABLE_NAME+ " (id integer primary key, " +
    	"associationId integer" +
    	" not null, " +
		"last_name text key not null, " + "first_name text not null," +
		"middle_name text not null," + "full_name text not null, " +
		"medical_school text not null, " +
		"medical_year text not null, " +
		"specialty text not null, " +
		"certificates text, " +
		"office_address text not null, " + "office_address_2 text, " +
		"office_city text not null, " + "office_state text not null, " + "office_zip text not null, " +
		"office_phone text not null, " +
		"office_email text," +
		"second_address text," + "second_address_2 text," +
		"second_city text," + "second_state text," + "second_zip text," +
		"second_phone text," + "second_email text," +
		"website text," + "mobile_phone text," +
		"birthdate text," +
		"image_url text" +
    	" not null," + "version integer not null," + "active integer not null," +
    	"can_message integer not null)";
    
    /**
     * Key/value pairs tied to a physician row through physician_id, with any number of pairs per
     * physician.
     */
    private static final String CREATE_PHYSICIAN_EXTRAS_TABLE =
    		"create table " +	PHYSICIAN_EXTRAS_TABLE_NAME+ " " +
    		"(id integer primary key," +
    		"physician_id integer key," +
    		"key string, " + "val string)";

    private static final String CREATE_PHARMACY_TABLE =
    		"create table " +	PHARMACY_TABLE_NAME+ " " +
    		"(id integer primary key, " +
    		"name text key not null, " +
    		"address text not null, " +
    		"address2 text, " +
    		"city text not null, "+
    		"state text not null, "+
    		"zip text not null, " +
    		"main_phone text not null, " +
    		"secondary_phone text not null, " +
    		"main_fax text not null, " + "website text not null)";
    

	private static final String CREATE_SPECIALTY_TABLE =
		"create table " +	SPECIALTY_TABLE_NAME+ " " +
		"(id integer primary key, " +
		"abbreviation text not null, " +
		"description text not null)";
    
    /**
     * Link table between specialties and physicians with no primary key, so the same pair can be
     * stored twice; the two indexes below serve lookups from either side.
     */
    private static final String CREATE_SPECIALTY_PHYSICIAN_TABLE =
		"create table " +	SPECIALTY_PHYSICIAN_TABLE_NAME+ " " +
		"(id integer, physician_id integer)";
    
    private static final String CREATE_MESSAGE_TABLE =
    		"create table " +	MESSAGE_TABLE_NAME+ " " +
    		"(id integer primary key, " +
    		"phys_from_id integer, "+
		"phys_to_id integer,"+
		"time_sent date,"+
		"been_read boolean,"+
		"subject text,"+
		"body text,"+
		"patient integer," +
		"priority integer)";
		
    /**
     * msg_id is the primary key, so each message has at most one data row.
     */
    private static final String CREATE_MESSAGE_DATA_TABLE =
    		"create table " +	MESSAGE_DATA_TABLE_NAME+ " " +
    		"(msg_id integer primary key, " + "mime_type string, " + "data blob)";

	/**
	 * Serves lookups by id alone or by id with physician_id; the next index serves physician_id
	 * alone.
	 */
	private static final String INDEX_SPECIALTY_PHYSICIAN_TABLE =
		"create index " + SPECIALTY_PHYSICIAN_INDEX_NAME + " on " + SPECIALTY_PHYSICIAN_TABLE_NAME + "(id, physician_id)";

    private static final String INDEX_SPECIALTY_PHYSICIAN_TABLE2 =
		"create index " + SPECIALTY_PHYSICIAN_INDEX2_NAME + " on " + SPECIALTY_PHYSICIAN_TABLE_NAME + "(physician_id)";
    		
    /**
     * Only this statement uses "if not exists", because dropTables leaves favorites in place and
     * onCreate would otherwise fail on upgrade when creating it again.
     */
    private static final String CREATE_FAVORITES_TABLE =
			"create table if not exists " +
			FAVORITES_TABLE_NAME + " " +
			"(id integer primary key, " +
			"table_name text not null, " +
			"foreign_id integer not null)";
    
    /**
     * Kept for the UpdateManager lookup in onUpgrade.
     */
    private Context mContext;

    
    public PersistedDataModelHelper(Context c){
        super(c,DATABASE_NAME, null, DATABASE_VERSION);
        L.d("Creating PersistedDataModelHelper");
        mContext = c;
        
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        L.d("onCreate physicians");
        db.execSQL(CREATE_PHYSICIAN_TABLE);
        db.execSQL(CREATE_PHYSICIAN_EXTRAS_TABLE);
        db.execSQL(CREATE_PHARMACY_TABLE);
    	db.execSQL(CREATE_SPECIALTY_TABLE);
    	db.execSQL(CREATE_SPECIALTY_PHYSICIAN_TABLE);
        db.execSQL(CREATE_MESSAGE_TABLE);
        db.execSQL(CREATE_MESSAGE_DATA_TABLE);
    	db.execSQL(INDEX_SPECIALTY_PHYSICIAN_TABLE);
    	db.execSQL(INDEX_SPECIALTY_PHYSICIAN_TABLE2);
        db.execSQL(CREATE_FAVORITES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	L.d("onUpgrade physicians");
 
        // There is no per-version step: any upgrade rebuilds every table except favorites empty.
        dropTables(db);
        
        UpdateManager.getInstance(mContext).reset();
        onCreate(db);
    }
    
    public void dropTables(SQLiteDatabase db)      
    {
         db.execSQL("drop table if exists " + PHYSICIAN_TABLE_NAME);
         db.execSQL("drop table if exists " + PHARMACY_TABLE_NAME);
         db.execSQL("drop table if exists " + SPECIALTY_TABLE_NAME);
         db.execSQL("drop table if exists " + PHYSICIAN_EXTRAS_TABLE_NAME);
         db.execSQL("drop table if exists " + MESSAGE_TABLE_NAME);
         db.execSQL("drop table if exists " + MESSAGE_DATA_TABLE_NAME);
         db.execSQL("drop table if exists " + SPECIALTY_PHYSICIAN_TABLE_NAME);
         // SQLite drops a table's indexes along with it, so both specialties_physicians indexes
         // are already gone after the line above, and "if exists" keeps this statement from
         // failing.
         db.execSQL("drop index if exists " + SPECIALTY_PHYSICIAN_INDEX_NAME);
   
    }
}
