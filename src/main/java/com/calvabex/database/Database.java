package com.calvabex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.utils.MFApp;

import java.util.List;

/**
 * The app's one SQLite database: sections, content (incl. saved content), products and audio downloads.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DB_NAME = "mflib.db";
    private static final int DB_VERSION = 1;
    private static Database instance;
    private final Context appContext;

    private Database(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    public static synchronized Database getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // a new application object (e.g. a restarted process under test) gets its own helper
        if (instance == null || instance.appContext != app)
            instance = new Database(app);
        return instance;
    }

    static SQLiteDatabase db() {
        return getInstance(MFApp.getContext()).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SectionTable.CREATE_SQL);
        db.execSQL(ContentTable.CREATE_SQL);
        db.execSQL(ProductsTable.CREATE_SQL);
        db.execSQL(AudioDownloadsTable.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SectionTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ContentTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ProductsTable.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + AudioDownloadsTable.TABLE);
        onCreate(db);
    }

    /** Stores the given section rows (insert or update by id), leaving the other rows as they are. */
    public static void saveSections(List<SectionTable.Section> sections) {
        SectionTable.getInstance().saveSections(sections);
    }
}
