/*
 * Wraps one SQLite database handle, opened through PersistedDataModelHelper, in a process-wide
 * singleton and provides import, lookup and favorite operations over physicians, pharmacies,
 * specialties, physician extras and message attachments. The import methods walk their input lists
 * in chunks of BATCH_SIZE and write with REPLACE, so re-importing a row whose key already exists
 * overwrites that row. setSpecialties fills a caller-owned abbreviation-to-Specialty map that
 * setPhysicianSpecialties then reads and extends, so specialties are expected to be loaded before
 * physician mappings. The read methods turn cursor rows into Physician, Pharmacy and Specialty
 * objects, and getPhysician assembles a detail view from several queries. Callers can group work
 * in a transaction through the pass-through methods and receive per-chunk progress through an
 * optional listener.
 */
package com.zentatia.docbookandroid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.dto.Extra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * PersistedDataModel.java - Provides access to data persistance and common
 * access to DB methods associated
 */
public class PersistedDataModel {

    /**
     * Used only for the android.util.Log.i calls; every other message goes through L.d.
     */
    private static final String TAG = "ZentaTia.PersistedDataModel";

    /**
     * Shared by every getInstance caller; the Context given on the first call is the one kept by
     * the helper and by fillFromDb lookups in getFavorites.
     */
    private static PersistedDataModel instance = null;
    /**
     * Chunk length for the import loops, e.g. 250 items are processed as chunks of 100, 100 and
     * 50, with a log line (and for physicians a progress callback) after each chunk.
     */
    private static int BATCH_SIZE = 100;  // for bulk inserts
    /**
     * Set by open and used by every query; close does not clear it, so after close the handle must
     * be reopened with open before any other call.
     */
    private SQLiteDatabase mDatabase;
    private final Context mContext;
    private final PersistedDataModelHelper mDataModelHelper;
    /**
     * Only addPhysicians reports to this listener, once per chunk; null means no reporting.
     */
    protected UpdateManager.ProgressListener mProgressListener;

    /**
     * Opens the database straight away so the instance is usable as soon as getInstance returns.
     */
    private PersistedDataModel(Context c) {
        mContext = c;
        mDataModelHelper = new PersistedDataModelHelper(mContext);
        open();
    }

    /**
     * Lazily creates the instance on the first call; later calls return that same instance and
     * ignore the Context they pass.
     */
    public static PersistedDataModel getInstance(Context c) {
        if (instance == null) {
            instance = new PersistedDataModel(c);
        }
        return instance;
    }

    /**
     * Releases the database handle if this object is ever finalized by the garbage collector.
     */
    @Override
    public void finalize() {
        close();
    }

    /**
     * Safe to call before open has ever assigned a handle thanks to the null check; the field
     * still points at the closed handle afterwards.
     */
    public void close() {
        L.d("Closing DB");
        if (mDatabase != null) {
            mDatabase.close();
        }
    }

    /**
     * getWritableDatabase lets the helper create or upgrade the schema on first use, and throws
     * SQLiteException when the file cannot be opened for writing.
     */
    public void open() throws SQLiteException {
        L.d("Opening DB");
        mDatabase = mDataModelHelper.getWritableDatabase();
    }

    /**
     * addPhysicians, setSpecialties and setPhysicianSpecialties start no transaction of their own,
     * so callers can group them with these methods; each begin needs a matching endTransaction,
     * and setTransactionSuccessful must come first for the work to be committed.
     */
    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    public boolean inTransaction() {
        return mDatabase.inTransaction();
    }

    public void setProgressListener(UpdateManager.ProgressListener listener) {
        L.d("Received ProgressListener " + listener);
        mProgressListener = listener;
    }

    public void removeProgressListener() {
        L.d("Clear ProgressListener");
        mProgressListener = null;
    }

    /**
     * Counts only rows with active=1, so physicians stored as inactive by addPhysicians are
     * excluded.
     */
    public long countPhysicians() {
        SQLiteStatement stmt = mDatabase.compileStatement("select count(*) from physicians where active=1");
        try {
            return stmt.simpleQueryForLong();
        } finally {
            stmt.close();
        }
    }

    /**
     * Writes every pharmacy in its own transaction, committed only after all chunks; returns how
     * many REPLACE calls succeeded, so an empty list commits nothing and returns 0.
     */
    public int addPharmacies(List<Pharmacy> pharmacies) {
        SQLiteStatement valueInsertStatement = mDatabase.compileStatement("insert into pharmacies values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        int wrote = 0;

        L.d("Adding " + pharmacies.size() + " pharmacies to DB");

        // wrap all inserts in a single transaction
        mDatabase.beginTransaction();

        int i = 0;
        // Outer loop advances by the size of each finished chunk, so for 250 pharmacies the log
        // shows 100/250, 200/250 and 250/250.
        while (i < pharmacies.size()) {
            int j = 0;
            while (j < BATCH_SIZE && i + j < pharmacies.size()) {
                Pharmacy pharm = pharmacies.get(i + j);

                ContentValues values = new ContentValues();
                values.put("id", pharm.getDbId());
                values.put("name", pharm.getName());
                values.put("address", pharm.getAddress());
                values.put("address2", pharm.getAddress2());
                values.put("city", pharm.getCity());
                values.put("state", pharm.getState());
                values.put("zip", pharm.getZip());
                values.put("main_phone", pharm.getMainPhone());
                values.put("secondary_phone", pharm.getSecondaryPhone());
                values.put("main_fax", pharm.getMainFax());
                values.put("website", pharm.getWebsite());

                // replace deletes any row that conflicts on a unique key and inserts the new one,
                // returning the row id, or -1 when the write fails.
                long num = mDatabase.replace("pharmacies", null, values);

                if (num != -1) {
                    wrote++;
                }
                ++j;
            }
            i += j;
            L.d("Imported " + i + "/" + pharmacies.size());
        }

        // Marking success before endTransaction is what makes SQLite commit the chunked writes
        // instead of rolling them back.
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
        valueInsertStatement.close();
        L.d("Wrote " + wrote + " pharmacies to DB successfully");
        return wrote;
    }

    /**
     * Stores a (table_name, foreign_id) pair; getFavorites only resolves the table names
     * physicians, pharmacies and specialties, and skips rows naming any other table.
     */
    public void addFavorite(String table, int id) {

        ContentValues cv = new ContentValues();
        cv.put("table_name", table);
        cv.put("foreign_id", id);
        mDatabase.insert("favorites", null, cv);

    }

    /**
     * Rows come back sorted by table_name, so pharmacies precede physicians and specialties;
     * returns null when the favorites table has no rows, and possibly an empty array when none of
     * them resolve.
     */
    public Provider[] getFavorites() {
        String[] cols = new String[]{"table_name",
                "foreign_id"};

        Cursor c = mDatabase.query("favorites",
                cols, null, null, null, null, "table_name");

        List<Provider> ret = new ArrayList();

        if (c.moveToFirst()) {
            L.d("Found " + c.getCount() + " favorites");

            for (int i = 0; i < c.getCount(); ++i) {
                String tableName = c.getString(0);
                int dbId = c.getInt(1);
                Log.i(TAG, "Favorite " + dbId + " is in " + tableName);

                // Physicians and pharmacies are loaded through their own fillFromDb and left out
                // when it returns false; a specialty comes from getSpecialtyByDbId, which returns
                // null for an unknown id, and that null is added as it is.
                if (tableName.equals("physicians")) {
                    L.d("Populating physician");
                    Physician phys = new Physician();
                    if (phys.fillFromDb(mContext, dbId)) {
                        ret.add(phys);
                    }
                } else if (tableName.equals("pharmacies")) {
                    L.d("Populating pharmacy");
                    Pharmacy pharma = new Pharmacy();
                    if (pharma.fillFromDb(mContext, dbId)) {
                        ret.add(pharma);
                    }
                } else if (tableName.equals("specialties")) {
                    L.d("Populating specialty using subsequent query");
                    ret.add(getSpecialtyByDbId(dbId));
                }

                // go back and process the remainder of the rows
                if (!c.moveToNext()) {
                    L.d("unexpected end of favorites list");
                }
            }
            c.close();
            return ret.toArray(new Provider[ret.size()]);
        } else {
            c.close();
        }
        return null;
    }

    /**
     * Deletes every favorites row whose table name and foreign id match the provider's
     * getTableName and getDbId.
     */
    public void removeFavorite(Provider provider) {
        String tableName = provider.getTableName();
        int dbId = provider.getDbId();

        mDatabase.execSQL("DELETE from favorites WHERE table_name=\"" + tableName + "\" AND foreign_id=" + dbId);
    }

    /**
     * A null provider yields false; otherwise true when at least one matching favorites row
     * exists.
     */
    public boolean isFavorite(Provider provider) {
        boolean ret = false;
        if (provider != null) {
            String tableName = provider.getTableName();
            int dbId = provider.getDbId();
            String sql = "SELECT count(*) from favorites WHERE table_name=\"" + tableName + "\" AND foreign_id=" + dbId;

            L.d(sql);
            Cursor c = mDatabase.rawQuery(sql, null);
            if (c.moveToFirst() && c.getInt(0) > 0) {
                ret = true;
            }

            c.close();
        }
        return ret;
    }

    /**
     * Removes every physician row; this statement does not touch physician_extras or
     * specialties_physicians.
     */
    public void clearPhysicians() {
        mDatabase.execSQL("delete from physicians");
    }

    /**
     * Writes each physician DTO with REPLACE, setting can_message to 1 when its id appears in
     * subscribed and 0 otherwise, then stores its extras; returns the number of successful
     * physician writes. Opens no transaction, so callers wanting one use beginTransaction.
     */
    public int addPhysicians(List<com.zentatia.dto.Physician> physicians, List<Integer> subscribed) {
        int wrote = 0;

        L.d("Adding " + physicians.size() + " physicians to DB");

        int i = 0;
        while (i < physicians.size()) {
            int j = 0;
            while (j < BATCH_SIZE && i + j < physicians.size()) {
                com.zentatia.dto.Physician doc = physicians.get(i + j);
                int userSubscribed = 0;

                // check the physician against the active subscriber list
                if (subscribed.indexOf(doc.getId()) != -1) {
                    userSubscribed = 1;
                }

                ContentValues values = new ContentValues();
                values.put("id", doc.getId());
                values.put("associationId", doc.getAssociationId());
                values.put("last_name", doc.getLastName());
                values.put("first_name", doc.getFirstName());
                values.put("middle_name", doc.getMiddleName());
                values.put("full_name", doc.getFullName());
                values.put("medical_school", doc.getMedicalSchool());
                values.put("medical_year", doc.getMedicalYear());
                values.put("specialty", doc.getSpecialtyPrimary());
                values.put("certificates", doc.getCertificates());
                values.put("office_address", doc.getOfficeAddress());
                values.put("office_address_2", doc.getOfficeAddress2());
                values.put("office_city", doc.getOfficeCity());
                values.put("office_state", doc.getOfficeState());
                values.put("office_zip", doc.getOfficeZip());
                values.put("office_phone", doc.getOfficePhone());
                values.put("office_email", doc.getOfficeEmail());
                values.put("second_address", doc.getSecondAddress());
                values.put("second_address_2", doc.getSecondAddress2());
                values.put("second_city", doc.getSecondCity());
                values.put("second_state", doc.getSecondState());
                values.put("second_zip", doc.getSecondZip());
                values.put("second_phone", doc.getSecondPhone());
                values.put("second_email", doc.getSecondEmail());
                values.put("website", doc.getWebsite());
                values.put("mobile_phone", doc.getMobilePhone());
                values.put("birthdate", doc.getBirthDate());
                values.put("image_url", doc.getImageUrl());
                values.put("version", doc.getVersion());
                values.put("active", doc.getActive());
                values.put("can_message", userSubscribed);

                // Keyed on id through REPLACE, so an updated record from the server overwrites the
                // stored row, including its can_message flag.
                long num = mDatabase.replace("physicians", null, values);

                if (num != -1) {
                    wrote++;
                }

                // Extras are written for each physician whether or not its own REPLACE succeeded.
                addPhysicianExtras(doc);
                ++j;
            }
            // Reports the size of the chunk just written, e.g. 100, 100 and then 50 for 250
            // physicians, so a listener can sum these to track progress.
            if (null != mProgressListener) {
                mProgressListener.updatePhysicianChunk(j);
            }

            i += j;
            // This log shows the running count of successful writes, not the index reached.
            L.d("Imported " + wrote + "/" + physicians.size());
        }

        L.d("Wrote " + wrote + " physicians to DB successfully");

        return wrote;
    }

    /**
     * One REPLACE into physician_extras per Extra with its name as key and value as val; a null
     * physician or null extras list only logs and writes nothing.
     */
    public void addPhysicianExtras(com.zentatia.dto.Physician p) {
        if (p != null && p.getExtras() != null) {
            for (Extra e : p.getExtras()) {
                ContentValues cv = new ContentValues();
                cv.put("physician_id",
                        p.getId());
                cv.put("key", e.getName());
                cv.put("val", e.getValue());
                mDatabase.replace("physician_extras",
                        null, cv);
            }
        } else {
            L.d("Failed addPhysicianExtras, ignoring");
        }
    }

    /**
     * Binds id, abbreviation and description by position into the three-column specialties table;
     * each row written successfully is also put into specialtyMap under its abbreviation, so the
     * map mirrors what was stored for setPhysicianSpecialties to use.
     */
    public void setSpecialties(HashMap<String, Specialty> specialtyMap, List<Specialty> specialties) {

        SQLiteStatement valueInsertStatement = mDatabase.compileStatement("REPLACE INTO "
                + "specialties" + " VALUES(?, ?, ?)");

        L.d("Adding " + specialties.size() + " specialties to DB");

        // The compiled statement is reused for every row with new bindings, and the finally block
        // closes it even when an insert throws.
        try {
            int i = 0;
            int wrote = 0;

            while (i < specialties.size()) {
                int j = 0;
                while (j < BATCH_SIZE && i + j < specialties.size()) {
                    Specialty spec = specialties.get(i + j);

                    DatabaseUtils.bindObjectToProgram(valueInsertStatement, 1,
                            spec.getDbId());
                    DatabaseUtils.bindObjectToProgram(valueInsertStatement, 2,
                            spec.getAbbreviation());
                    DatabaseUtils.bindObjectToProgram(valueInsertStatement, 3,
                            spec.getDescription());

                    // executeInsert returns the new row id or -1 when the insert did not happen.
                    long rowID = valueInsertStatement.executeInsert();

                    if (rowID != -1) {
                        specialtyMap.put(spec.getAbbreviation(), spec);
                        wrote++;
                    }

                    ++j;
                }
                i += j;
                L.d("Imported " + i + "/" + specialties.size());
            }
        } finally {
            valueInsertStatement.close();
        }
    }

    /**
     * Splits each physician's comma-separated primary specialty into abbreviations, creates any
     * abbreviation missing from specialtyMap as a new specialty whose description equals the
     * abbreviation, and stores one (specialty id, physician id) pair per abbreviation in
     * specialties_physicians.
     */
    public void setPhysicianSpecialties(
            HashMap<String, Specialty> specialtyMap,
            List<com.zentatia.dto.Physician> physicians) {

        SQLiteStatement valueInsertStatement = mDatabase.compileStatement("REPLACE INTO "
                + "specialties" + " VALUES(?, ?, ?)");
        SQLiteStatement mappingInsertStatement = mDatabase.compileStatement("REPLACE INTO "
                + "specialties_physicians" + " values(?, ?)");

        L.d("Adding " + physicians.size() + " physician specialties to DB");

        // Specialties unknown so far get new ids above the current max Specialty ID.
        int maxSpecId = 0;
        for (Specialty spec : specialtyMap.values()) {
            maxSpecId = Math.max(maxSpecId, spec.getDbId());
        }
        // The next free id is one above the largest known, e.g. known ids 3, 7 and 12 give 13; an
        // empty map gives 1.
        maxSpecId++;

        L.d("setPhysicianSpecialties: Max Specialty ID:" + maxSpecId);

        try {
            int i = 0;
            int wrote = 0;

            while (i < physicians.size()) {
                int j = 0;
                while (j < BATCH_SIZE && i + j < physicians.size()) {
                    com.zentatia.dto.Physician doc = physicians.get(i + j);
                    // getSpecialtyPrimary must not be null here. With new ids starting at 13, "IM,
                    // ,XYZ" splits into "IM", " " and "XYZ": IM keeps its known id, " " trims to
                    // empty and becomes "None" (id 13 if unknown), and XYZ gets 14. String.split
                    // drops trailing empty pieces, so "IM," yields only IM, while an empty string
                    // yields one empty piece and so maps to "None".
                    String[] docSpecialties = doc.getSpecialtyPrimary().split(",");

                    /* do the specialty ids */
                    for (String abbrev : docSpecialties) {
                        abbrev = abbrev.trim();
                        // An empty specialty is stored as the misc. specialty "None"
                        if (abbrev.length() == 0) {
                            abbrev = "None";
                        }

                        // Add a specialty not yet known to the specialties table.
                        if (!specialtyMap.containsKey(abbrev)) {

                            DatabaseUtils.bindObjectToProgram(valueInsertStatement, 1,
                                    maxSpecId);
                            DatabaseUtils.bindObjectToProgram(valueInsertStatement, 2,
                                    abbrev);
                            DatabaseUtils.bindObjectToProgram(valueInsertStatement, 3,
                                    abbrev);

                            long rowID = valueInsertStatement.executeInsert();

                            // The map gains the abbreviation and the next id is consumed only when
                            // the insert succeeds, so later physicians with the same abbreviation
                            // reuse this id instead of creating another.
                            if (rowID != -1) {
                                L.d("setPhysicianSpecialties: added specialty " + abbrev + " for physician " + doc.getFullName() + " with id: " + maxSpecId);
                                Specialty spec = new Specialty(maxSpecId, abbrev, abbrev);
                                specialtyMap.put(abbrev, spec);
                                maxSpecId++;
                            }
                        }

                        // Column 1 of specialties_physicians is the specialty id and column 2 the
                        // physician id, matching the sp.id and sp.physician_id references in the
                        // browse queries.
                        DatabaseUtils.bindObjectToProgram(mappingInsertStatement, 1,
                                specialtyMap.get(abbrev).getDbId());
                        DatabaseUtils.bindObjectToProgram(mappingInsertStatement, 2,
                                doc.getId());

                        // A failing mapping insert is only logged, so the rest of the import
                        // continues.
                        try {
                            long rowID = mappingInsertStatement.executeInsert();

                            if (rowID != -1) {
                                wrote++;
                            }
                        } catch (Exception e) {
                            L.d(e.toString());
                        }
                    }
                    ++j;
                }
                i += j;
                L.d("Imported " + i + "/" + physicians.size());
            }
        } finally {
            valueInsertStatement.close();
            mappingInsertStatement.close();
        }
    }

    /**
     * With false, returns every specialty; with true, only specialties mapped in
     * specialties_physicians to at least one physician with active=1. Results are ordered by
     * description, DISTINCT removes the duplicates the join creates, and an empty result gives a
     * zero-length array rather than null.
     */
    public Specialty[] getSpecialitiesToBrowse(boolean forPhysicianList) {
        /* Populate the list of specialties to browse */
        String sql = "SELECT DISTINCT s.id, s.abbreviation, s.description FROM "
                + "specialties"
                + " s";

        if (forPhysicianList) {
            // Every group in the subquery has at least one row, so it amounts to the ids of mapped
            // active physicians; s.id = sp.id then keeps only specialties linked to them.
            sql += ", "
                    + "specialties_physicians"
                    + " sp "
                    + " WHERE sp." + "physician_id"
                    + " IN("
                    + "SELECT sp." + "physician_id"
                    + " FROM " + "specialties_physicians" + " sp "
                    + "JOIN " + "physicians"
                    + " p ON (sp.physician_id=p.id) "
                    + "WHERE p.active=1 "
                    + " GROUP BY physician_id HAVING COUNT(physician_id) > 0)"
                    + " AND s.id = "
                    + "sp.id ";
        }

        sql += " ORDER BY " + "s.description;";

        Cursor c = mDatabase.rawQuery(sql, null);

        Specialty[] specialties;

        if (c.moveToFirst()) {
            specialties = new Specialty[c.getCount()];
            int i = 0;
            while (i < c.getCount()) {
                specialties[i] = new Specialty(c.getInt(0), c.getString(1), c.getString(2));
                // go back and process the remainder of the rows
                if (!c.moveToNext()) {
                    L.d("unexpected end of specialties list");
                }
                i++;
            }

            c.close();
        } else {
            L.d("Couldn't get a specialty?  Outta here.");
            c.close();
            specialties = new Specialty[0];
        }

        return specialties;
    }

    /**
     * Looks up by abbreviation with a bound parameter; when no row matches, moveToFirst fails,
     * getInt throws, and the catch returns null. If several rows match, the first is used. A null
     * argument becomes the text "null" through String.valueOf.
     */
    public Specialty getSpecialtyByAbbrv(String abbrv) {
        String sql = "SELECT DISTINCT s.id, s.abbreviation, s.description FROM "
                + "specialties"
                + " s WHERE s.abbreviation=?;";

        Cursor c = mDatabase.rawQuery(sql, new String[]{String.valueOf(abbrv)});
        Specialty s;

        try {
            c.moveToFirst();
            s = new Specialty(c.getInt(0), c.getString(1),
                    c.getString(2));
            L.d("Specialty found! description: " + c.getString(1));
            c.close();
        } catch (Exception e) {
            c.close();
            s = null;
            L.d("Specialty probably not found");
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Same lookup by numeric id, returning null when no specialty has that id; getFavorites relies
     * on this for its specialty entries.
     */
    public Specialty getSpecialtyByDbId(int dbid) {
        String sql = "SELECT DISTINCT s.id, s.abbreviation, s.description FROM "
                + "specialties"
                + " s WHERE s.id=" + dbid + ";";

        Cursor c = mDatabase.rawQuery(sql, null);

        Specialty s = null;

        try {
            c.moveToFirst();
            s = new Specialty(c.getInt(0), c.getString(1),
                    c.getString(2));
            L.d("Specialty found! description: " + c.getString(1));
            c.close();
        } catch (Exception e) {
            c.close();
            L.d("Specialty probably not found");
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Joins physicians to their specialties and groups by physician, so column 3 holds the
     * comma-joined specialty descriptions; results are sorted by last name. With a filter, only
     * specialty rows with that abbreviation join, so only physicians having it appear and column 3
     * holds just that description. Inner-join conditions act like WHERE clauses here, so
     * s.id=sp.id applies even though s is joined later.
     */
    public Physician[] getPhysiciansToBrowse(String specialtyFilter) {
        Date ts = new Date();

        String sql = "SELECT p.id, p.last_name, p.first_name, GROUP_CONCAT(s.description), p.associationId, p.image_url, p.can_message FROM "
                + "physicians"
                + " p"
                + " INNER JOIN "
                + "specialties_physicians"
                + " sp "
                + "ON sp."
                + "physician_id"
                + "=p.id AND s.id=sp.id AND active=1 "
                + "INNER JOIN " + "specialties" + " s ";

        if (specialtyFilter != null) {
            sql += "ON s.abbreviation=? ";
        }

        sql += "GROUP BY p.id ORDER BY p.last_name;";

        L.d(sql);

        // The filter is bound as a parameter; without one, null is passed since the SQL then has
        // no placeholder.
        Cursor c = mDatabase.rawQuery(sql, specialtyFilter != null ? new String[]{specialtyFilter} : null);
        int count = c.getCount();
        L.d("Found " + count + " physicians in the database");
        Physician[] phys = new Physician[count];

        c.moveToFirst();
        Physician p;

        for (int i = 0; i < count; ++i) {

            p = new Physician();
            p.setDbId(c.getInt(0));
            p.setLastName(c.getString(1));
            p.setFirstName(c.getString(2));
            p.setSpecialtyPrimary(c.getString(3));
            // can_message is stored as an integer, and any value above 0 counts as messageable.
            p.setCanMessage(c.getInt(6) > 0);
            // The relative image path joins association id and image_url, e.g. 12 and "a.jpg" give
            // "12/a.jpg".
            p.setRelativeImageUrl(c.getString(4) + "/" + c.getString(5));

            phys[i] = p;

            // go back and process the remainder of the rows
            c.moveToNext();
        }
        c.close();

        Date tsEnd = new Date();

        // Logs elapsed wall-clock time, e.g. 1530 ms is shown as 1.53 seconds.
        L.d(String.format("Physican query took %.02f seconds", (tsEnd.getTime() - ts.getTime()) / 1000.0f));

        return phys;
    }

    public Physician[] getSpecialityPhysiciansToBrowse(String specialityAbbrv) {
        L.d("getSpecialityPhysiciansToBrowse: " + specialityAbbrv);
        return getPhysiciansToBrowse(specialityAbbrv);
    }

    public Physician[] getPhysiciansToBrowse() {
        return getPhysiciansToBrowse(null);
    }

    /**
     * Fetches at most one row by id; returns null when no pharmacy has that id, and also when its
     * name parses as an integer, because getPharmaciesToBrowse filters such rows out.
     */
    public Pharmacy getPharmacy(int dbId) {
        Pharmacy[] pharmacies = getPharmaciesToBrowse("id" + "=" + dbId, "1");

        if (pharmacies != null && pharmacies.length >= 1) {
            return pharmacies[0];
        }

        return null;
    }

    public Pharmacy[] getPharmaciesToBrowse() {
        return getPharmaciesToBrowse(null, null);
    }

    /**
     * where is a raw SQL condition with no bound arguments and limit a row-count string; null for
     * either means all rows. Rows are ordered by name and the result is never null, only possibly
     * empty.
     */
    public Pharmacy[] getPharmaciesToBrowse(String where, String limit) {
        String[] cols = {"id", "name",
                "address", "address2", "city", "state",
                "zip", "main_phone", "secondary_phone",
                "main_fax", "website"};

        Cursor c = mDatabase.query(false, "pharmacies", cols, where, null, null, null, "name", limit);

        List<Pharmacy> pharmacies = new ArrayList<Pharmacy>();
        L.d("Found " + c.getCount() + " pharmacies in the database");

        // verify we got something
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); ++i) {
                Pharmacy pharmacy = new Pharmacy();
                pharmacy.setDbId(c.getInt(0));
                pharmacy.setName(c.getString(1));
                pharmacy.setAddress(c.getString(2));
                pharmacy.setAddress2(c.getString(3));
                pharmacy.setCity(c.getString(4));
                pharmacy.setState(c.getString(5));
                pharmacy.setZip(c.getString(6));
                pharmacy.setMainPhone(c.getString(7));
                pharmacy.setSecondaryPhone(c.getString(8));
                pharmacy.setMainFax(c.getString(9));
                pharmacy.setWebsite(c.getString(10));

                // dont add pharmacies with numeric names
                try {
                    Integer.parseInt(pharmacy.getName());
                    c.moveToNext();
                    Log.i(TAG, "skipping pharmacy with invalid name:" + pharmacy.getName());
                } catch (NumberFormatException e) {
                    // add the pharmacy
                    pharmacies.add(pharmacy);
                    // go back and process the remainder of the rows
                    c.moveToNext();
                }
            }
        }
        c.close();

        return pharmacies.toArray(new Pharmacy[pharmacies.size()]);

    }

    /**
     * Changes only the stored can_message column for the physician's id; the Physician object
     * passed in is left as it is.
     */
    public void setPhysicianCanMessage(Physician physician, boolean canMessage) {
        ContentValues val = new ContentValues();
        val.put("can_message", canMessage ? 1 : 0);
        L.d("setting can_message:" + canMessage);
        mDatabase.update("physicians", val,
                "id" + " = ?", new String[]{String.format("%d", physician.getDbId())});
    }

    /**
     * Fills the caller's Physician from the stored DTO and related tables, throwing
     * IllegalArgumentException when no physician has dbId. Medical school and year are joined with
     * a space, e.g. "State U 1998". can_message is read by a separate query because getPhysicians
     * does not map that column.
     */
    public void getPhysician(int dbId, Physician physician) throws IllegalArgumentException {

        List<com.zentatia.dto.Physician> physicians = getPhysicians("id" + "=" + dbId, "1");

        if (physicians.size() == 0) {
            throw new IllegalArgumentException("No physician for id " + dbId);
        }

        com.zentatia.dto.Physician p = physicians.get(0);

        physician.setDbId(dbId);
        physician.setFirstName(p.getFirstName());
        physician.setMiddleName(p.getMiddleName());
        physician.setLastName(p.getLastName());
        physician.setRelativeImageUrl(p.getAssociationId() + "/" + p.getImageUrl());
        physician.setMedicalSchool(String.format("%s %s",
                p.getMedicalSchool(), p.getMedicalYear()));
        physician.setSpecialtyPrimary(p.getSpecialtyPrimary());
        physician.setOfficeEmail(p.getOfficeEmail());
        String sql = "SELECT " + "can_message" + " FROM "
                + "physicians"
                + " where " + "id" + " =" + p.getId();

        Cursor c = mDatabase.rawQuery(sql, null);
        if (c.moveToFirst()) {
            boolean canMes = false;
            if (c.getInt(0) > 0) {
                canMes = true;
            }
            physician.setCanMessage(canMes);
            L.d(sql + ":" + canMes);
        }
        c.close();

        // The specialty is a comma separated list of abbreviations,
        // which we use to reverse lookup the full descriptions
        ArrayList<String> descriptions = new ArrayList<String>();
        // Each abbreviation is trimmed and looked up, and ones with no specialty row are dropped;
        // if none are found the raw abbreviation list is kept.
        for (String abbv : p.getSpecialtyPrimary().split(",")) {
            sql = "SELECT " + "description" + " FROM "
                    + "specialties" + " WHERE "
                    + "abbreviation" + "=?";
            c = mDatabase.rawQuery(sql, new String[]{abbv.trim()});
            if (c.moveToFirst()) {
                descriptions.add(c.getString(0));
            }
            c.close();
        }
        if (descriptions.size() > 0) {
            physician.setSpecialtyPrimary(join(descriptions, ","));
        }
        if (p.getOfficeEmail().length() > 0) {
            physician.addExtra("Office Email", p.getOfficeEmail());
        }

        if (p.getOfficePhone().length() > 0) {
            physician.addExtra("Office Number", p.getOfficePhone());
        }

        if (p.getMobilePhone().length() > 0) {
            physician.addExtra("Mobile Number", p.getMobilePhone());
        }

        if (p.getWebsite().length() > 0) {
            physician.addExtra("Website", p.getWebsite());
        }

        // A non-empty second address line gets its own line, e.g. "1 Main St", "Suite 4",
        // "Springfield", "IL", "62701" format as "1 Main St\nSuite 4\nSpringfield, IL 62701"; with
        // no second line the result is "1 Main St\nSpringfield, IL 62701".
        String addr2 = StringUtils.defaultString(p.getOfficeAddress2());
        if (addr2.length() > 0) {
            addr2 = addr2 + "\n";
        }
        if (p.getOfficeAddress().length() > 0
                || p.getOfficeCity().length() > 0
                || p.getOfficeState().length() > 0
                || p.getOfficeZip().length() > 0
                || addr2.length() > 0) {
            String address = String.format(
                    "%s\n%s%s, %s %s",
                    p.getOfficeAddress(), addr2, p.getOfficeCity(),
                    p.getOfficeState(), p.getOfficeZip());

            physician.addExtra("Office Address", address);
        }

        addr2 = StringUtils.defaultString(p.getSecondAddress2());
        if (addr2.length() > 0) {
            addr2 = addr2 + "\n";
        }
        if (p.getSecondAddress().length() > 0
                || p.getSecondCity().length() > 0
                || p.getSecondState().length() > 0
                || p.getSecondZip().length() > 0
                || addr2.length() > 0) {

            String address = String.format("%s\n%s%s, %s %s",
                    p.getSecondAddress(), addr2, p.getSecondCity(),
                    p.getSecondState(), p.getSecondZip());

            physician.addExtra("Secondary Address", address);
        }

        String certificates = p.getCertificates();
        if (certificates != null && certificates.length() > 0) {
            physician.addExtra("Certificates", certificates);
        }

        // Stored extras are appended after the built-in entries, in the order the query returns
        // them.
        sql = "SELECT "
                + "key" + ", "
                + "val" + " from "
                + "physician_extras" + " where "
                + "physician_id"
                + " =" + p.getId();
        c = mDatabase.rawQuery(sql, null);

        // verify we got something
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); ++i) {
                physician.addExtra(c.getString(0), c.getString(1));
                c.moveToNext();
            }
        }
        c.close();
    }

    public List<com.zentatia.dto.Physician> getPhysicians() {
        return getPhysicians(null, null);
    }

    /**
     * Maps columns by position, so the physicians table must keep the column order used in
     * addPhysicians, from id at 0 through active at 29; where is raw SQL and limit a row-count
     * string, and an empty result gives an empty list.
     */
    public List<com.zentatia.dto.Physician> getPhysicians(String where, String limit) {

        Cursor c = mDatabase.query("physicians", null, where, null, null, null, null, limit);

        List<com.zentatia.dto.Physician> physicians = new ArrayList<com.zentatia.dto.Physician>();
        L.d("Found " + c.getCount() + " physicians in the database");

        // verify we got something
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); ++i) {
                com.zentatia.dto.Physician physician = new com.zentatia.dto.Physician();
                physician.setId(c.getInt(0));
                physician.setAssociationId(c.getInt(1));
                physician.setLastName(c.getString(2));
                physician.setFirstName(c.getString(3));
                physician.setMiddleName(c.getString(4));
                physician.setFullName(c.getString(5));
                physician.setMedicalSchool(c.getString(6));
                physician.setMedicalYear(c.getString(7));
                physician.setSpecialtyPrimary(c.getString(8));
                physician.setCertificates(c.getString(9));
                physician.setOfficeAddress(c.getString(10));
                physician.setOfficeAddress2(c.getString(11));
                physician.setOfficeCity(c.getString(12));
                physician.setOfficeState(c.getString(13));
                physician.setOfficeZip(c.getString(14));
                physician.setOfficePhone(c.getString(15));
                physician.setOfficeEmail(c.getString(16));
                physician.setSecondAddress(c.getString(17));
                physician.setSecondAddress2(c.getString(18));
                physician.setSecondCity(c.getString(19));
                physician.setSecondState(c.getString(20));
                physician.setSecondZip(c.getString(21));
                physician.setSecondPhone(c.getString(22));
                physician.setSecondEmail(c.getString(23));
                physician.setWebsite(c.getString(24));
                physician.setMobilePhone(c.getString(25));
                physician.setBirthDate(c.getString(26));
                physician.setImageUrl(c.getString(27));
                physician.setVersion(c.getInt(28));
                // addPhysicians stores the active flag as 1 or 0.
                physician.setActive(c.getInt(29) == 1);

                physicians.add(physician);

                // go back and process the remainder of the rows
                c.moveToNext();
            }
        }
        c.close();

        return physicians;
    }

    /**
     * Returns the image_url column of the given physician read as a byte array; when no row has
     * that id, moveToFirst fails and getBlob throws.
     */
    public byte[] getPhysicianImage(int id) {
        String[] col = {"image_url"};
        Cursor c = mDatabase.query("physicians", col, "id=" + id, null, null, null, null);
        c.moveToFirst();
        byte[] bArray = c.getBlob(0);
        c.close();
        return bArray;
    }

    /**
     * Only sets can_message to 1 for the listed ids, e.g. [4, 9] builds "IN (4,9)"; physicians not
     * listed keep whatever value they already had.
     */
    public void updateActiveSubscribers(List<Integer> subscriberList) {

        String sql = "UPDATE " + "physicians" + " SET " + "can_message" + " = 1 WHERE " + "id" + " IN (" + StringUtils.join(subscriberList, ",") + ")";
        mDatabase.execSQL(sql);
    }

    // returns inserted row id
    public long saveMessageAttachment(String mime, byte[] data) {
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        cv.put("mime_type", mime);
        // insert returns the new row id, or -1 when the row could not be written.
        return mDatabase.insert("message_data", null, cv);
    }

    /**
     * Matches on the msg_id column; when no row matches, moveToFirst fails and getBlob throws.
     */
    public byte[] getMessageAttachment(long id) {
        String[] col = {"data"};
        Cursor c = mDatabase.query("message_data",
                col, "msg_id=" + id, null, null, null, null);
        c.moveToFirst();
        byte[] bytes = c.getBlob(0);
        c.close();
        return bytes;
    }

    /**
     * Puts the delimiter only between elements, e.g. ["A","B","C"] with "," gives "A,B,C"; the
     * break stops a trailing delimiter, and an empty collection yields "".
     */
    private static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

}
