/*
 * Stores and reads manga records in the `Manga` table of a RoomDatabase, implementing MangaDao.
 * The constructor builds three statement adapters that turn a Manga into bound SQL parameters, and
 * insert, delete and update each run one of them inside a transaction that commits only when the
 * adapter call returns normally. Each direct read acquires a pooled RoomSQLiteQuery, binds its
 * arguments, runs it through DBUtil.query and copies each cursor row into a new Manga field by
 * field, then closes the cursor and releases the query. The LiveData readers instead keep one
 * bound query alive and give a Callable to the invalidation tracker, which re-runs it when a
 * listed table changes; that query is released only when the Callable is finalized.
 */
package ua.calsalor.mangaleaf.model.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ua.calsalor.mangaleaf.model.db.entity.Manga;

@SuppressWarnings("unchecked")
public final class MangaDao_Impl implements MangaDao {
    /**
     * Database that every adapter, query and invalidation tracker call in this class goes through;
     * it is set once in the constructor and never replaced.
     */
    private final RoomDatabase db;

    /**
     * Binds all sixteen Manga columns into the INSERT statement; insert() uses it through
     * insertAndReturnId so the caller gets the new row id back.
     */
    private final EntityInsertionAdapter<Manga> __insertionAdapterOfManga;

    /**
     * Binds only the id, so delete() removes the row that has the item's id no matter what the
     * other fields hold.
     */
    private final EntityDeletionOrUpdateAdapter<Manga> __deletionAdapterOfManga;

    /**
     * Binds all sixteen columns plus the id a second time for the WHERE clause; update() uses it
     * to overwrite every column of the row with the same id.
     */
    private final EntityDeletionOrUpdateAdapter<Manga> __updateAdapterOfManga;

    /**
     * Builds the three adapters against the given database. In each adapter, the createQuery text
     * and the bind method must agree on placeholder positions, because bind fills parameters by
     * index, not by column name.
     */
    public MangaDao_Impl(RoomDatabase __db) {
        this.db = __db;
        // The adapter turns the createQuery text into a statement and calls bind with the Manga
        // being written, so bind only has to place values; it never runs SQL itself.
        this.__insertionAdapterOfManga = new EntityInsertionAdapter<Manga>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound id of 0 into NULL and passes any other id through
                // unchanged, so a Manga with id 0 is inserted without an explicit id while a
                // nonzero id is written as given. OR ABORT makes a constraint conflict, such as a
                // row that already has the same id, fail this statement with an exception instead
                // of replacing the existing row.
                return "INSERT OR ABORT INTO `Manga` (`id`,`title`,`image`,`description`,`author`,`artist`,`release_date`,`status`,`detail_link`,`source`,`favorite`,`favorite_date`,`last_read_chapter_id`,`tags`,`is_adult`,`update_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Parameter positions follow the column list in createQuery: 1 is id, 2 to 9 are the
            // text columns title through detail_link, 10 to 13 are source, favorite, favorite_date
            // and last_read_chapter_id, 14 is tags, 15 is_adult and 16 update_time. Reordering one
            // side without the other writes values into the wrong columns.
            @Override
            public void bind(SupportSQLiteStatement stmt, Manga value) {
                stmt.bindLong(1, value.getId());
                // Each text field is checked first so that bindString is never handed null; a null
                // title is stored as SQL NULL through bindNull instead.
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getImage() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getImage());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDescription());
                }
                if (value.getAuthor() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAuthor());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getArtist());
                }
                if (value.getReleaseDate() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getReleaseDate());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getStatus());
                }
                if (value.getDetailLink() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getDetailLink());
                }
                // The six numeric fields are bound with bindLong and no null branch; the read
                // methods later restore source, favorite and is_adult with getInt and the other
                // three with getLong.
                stmt.bindLong(10, value.getSource());
                stmt.bindLong(11, value.getFavorite());
                stmt.bindLong(12, value.getFavoriteDate());
                stmt.bindLong(13, value.getLastReadChapterId());
                // tags is the only text column after the numeric block; like the other strings, it
                // goes to bindNull when absent.
                if (value.getTags() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getTags());
                }
                stmt.bindLong(15, value.getAdult());
                stmt.bindLong(16, value.getUpdateTime());
            }
        };
        // Delete binding needs only the key, so a Manga with just its id set is enough to remove
        // the stored row.
        this.__deletionAdapterOfManga = new EntityDeletionOrUpdateAdapter<Manga>(__db) {
            @Override
            public String createQuery() {
                // Matching on id alone means a Manga whose id has no row deletes nothing and
                // raises no error.
                return "DELETE FROM `Manga` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Manga value) {
                // The single placeholder is the id; no other field of value is read.
                stmt.bindLong(1, value.getId());
            }
        };
        // Update binding reuses the insert column order and then adds the key once more at the end
        // for the WHERE clause.
        this.__updateAdapterOfManga = new EntityDeletionOrUpdateAdapter<Manga>(__db) {
            @Override
            public String createQuery() {
                // The seventeenth placeholder in the WHERE clause selects the row by id, and the
                // first placeholder writes that same id back, so the key stays unchanged. OR ABORT
                // makes a constraint conflict fail the statement with an exception, while an id
                // with no matching row simply updates nothing.
                return "UPDATE OR ABORT `Manga` SET `id` = ?,`title` = ?,`image` = ?,`description` = ?,`author` = ?,`artist` = ?,`release_date` = ?,`status` = ?,`detail_link` = ?,`source` = ?,`favorite` = ?,`favorite_date` = ?,`last_read_chapter_id` = ?,`tags` = ?,`is_adult` = ?,`update_time` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Manga value) {
                // Positions 1 to 16 match the insert binding column for column, except that the id
                // is bound as-is with no nullif, so an id of 0 is written and matched as 0.
                stmt.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getImage() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getImage());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDescription());
                }
                if (value.getAuthor() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAuthor());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getArtist());
                }
                if (value.getReleaseDate() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getReleaseDate());
                }
                if (value.getStatus() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getStatus());
                }
                if (value.getDetailLink() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getDetailLink());
                }
                stmt.bindLong(10, value.getSource());
                stmt.bindLong(11, value.getFavorite());
                stmt.bindLong(12, value.getFavoriteDate());
                stmt.bindLong(13, value.getLastReadChapterId());
                if (value.getTags() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getTags());
                }
                stmt.bindLong(15, value.getAdult());
                stmt.bindLong(16, value.getUpdateTime());
                // Position 17 feeds WHERE `id` = ?, so this id decides which row changes; it is
                // read from value again, so positions 1 and 17 always carry the same number.
                stmt.bindLong(17, value.getId());
            }
        };
    }

    /**
     * Inserts one Manga and returns the row id SQLite reports for the new row; the item passed in
     * is only read, so its id field keeps whatever it held before, such as 0.
     */
    @Override
    public long insert(final Manga item) {
        // Throws if a suspending transaction is in progress, before this method opens its own
        // blocking transaction.
        db.assertNotSuspendingTransaction();
        // The insert runs inside its own transaction; endTransaction in the finally block commits
        // only if setTransactionSuccessful was reached, so an exception from the adapter, such as
        // an OR ABORT conflict, rolls back and reaches the caller.
        db.beginTransaction();
        try {
            // insertAndReturnId returns the rowid of the inserted row; callers that need the
            // stored key must take it from this return value.
            long _result = __insertionAdapterOfManga.insertAndReturnId(item);
            db.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs on success and failure alike, ending the transaction begun above so the
            // database is not left inside it.
            db.endTransaction();
        }
    }

    /**
     * Removes the row whose id equals item's id, inside a transaction of its own.
     */
    @Override
    public void delete(final Manga item) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // handle binds the id and executes the DELETE; the count of removed rows it returns is
            // dropped, so a caller cannot tell whether a row existed.
            __deletionAdapterOfManga.handle(item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites every column of the row whose id equals item's id, inside a transaction of its own.
     */
    @Override
    public void update(final Manga item) {
        db.assertNotSuspendingTransaction();
        // Same commit-or-roll-back pattern as insert: a failed UPDATE OR ABORT leaves the row as
        // it was and the exception reaches the caller.
        db.beginTransaction();
        try {
            // As with delete, the count of changed rows is not returned, so updating a Manga whose
            // id is absent completes silently.
            __updateAdapterOfManga.handle(item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one page of Manga rows. The query has no ORDER BY, so which rows fall on a given
     * page depends on the order in which SQLite scans the table.
     */
    @Override
    public List<Manga> select(int limit, int offset) {
        // In SQLite's two-argument form LIMIT a, b, a is the number of rows to skip and b the
        // number to return, so offset is bound first and limit second. For limit 20 and offset 40,
        // the call returns rows 41 through 60, or fewer when the table runs out; SQLite treats a
        // negative limit as no upper bound.
        final String _sql = "SELECT * FROM Manga LIMIT ?, ?";
        // acquire takes a query object sized for two arguments from Room's shared pool; the
        // finally block below hands it back with release after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // offset fills the first placeholder, the number of rows to skip; 0 starts from the first
        // row.
        _statement.bindLong(_argIndex, offset);
        _argIndex = 2;
        // limit fills the second placeholder; a limit of 0 yields an empty list.
        _statement.bindLong(_argIndex, limit);
        db.assertNotSuspendingTransaction();
        // false asks DBUtil.query not to copy the cursor into memory and null passes no
        // cancellation signal, so rows are read from the live cursor, which the finally block must
        // close.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws if the result has no column of that name, so a renamed column fails here
            // instead of reading other data.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            // The list is sized to the row count up front; an empty table or an offset past the
            // end gives an empty list, never null.
            final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
            // moveToNext starts before the first row, so the first call lands on row one and the
            // loop stops after the last; each row becomes a new Manga object.
            while(_cursor.moveToNext()) {
                final Manga _item;
                _item = new Manga();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setImage(_cursor.getString(_cursorIndexOfImage));
                _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _item.setTags(_cursor.getString(_cursorIndexOfTags));
                _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                _result.add(_item);
            }
            return _result;
        } finally {
            // These run even if a column lookup or a setter throws, so the cursor is closed and
            // the pooled query returned on every path.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads the favorite manga once, without watching for later changes.
     */
    @Override
    public List<Manga> favorites() {
        // Only rows whose favorite column is exactly 1 qualify, with the newest favorite_date
        // first: for dates 100 and 250, the 250 row comes first. Rows that tie on favorite_date
        // have no defined order between them.
        final String _sql = "SELECT * FROM Manga WHERE favorite=1 ORDER BY favorite_date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Manga _item;
                _item = new Manga();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setImage(_cursor.getString(_cursorIndexOfImage));
                _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _item.setTags(_cursor.getString(_cursorIndexOfTags));
                _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same query as favorites, delivered as LiveData: the tracker watches the Manga table and
     * re-runs the Callable when that table is invalidated while the LiveData is observed, so any
     * write to Manga produces a fresh list.
     */
    @Override
    public LiveData<List<Manga>> subscribeOnFavorites() {
        final String _sql = "SELECT * FROM Manga WHERE favorite=1 ORDER BY favorite_date DESC";
        // This query object is acquired once and reused by every re-run of call below; it is not
        // released after each run, only in finalize when the Callable is reclaimed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // false marks the query as not needing a transaction, and "Manga" is the only table whose
        // changes trigger a reload.
        return db.getInvalidationTracker().createLiveData(new String[]{"Manga"}, false, new Callable<List<Manga>>() {
            // call runs on Room's background query executor, not on the thread that created the
            // LiveData; each run opens a new cursor and closes it before returning the list.
            @Override
            public List<Manga> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
                    final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
                    final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
                    final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
                    final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Manga _item;
                        _item = new Manga();
                        _item.setId(_cursor.getLong(_cursorIndexOfId));
                        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                        _item.setImage(_cursor.getString(_cursorIndexOfImage));
                        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                        _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                        _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                        _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                        _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                        _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                        _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                        _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                        _item.setTags(_cursor.getString(_cursorIndexOfTags));
                        _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the statement stays acquired and bound for
                    // the next invalidation.
                    _cursor.close();
                }
            }

            // finalize runs when the garbage collector reclaims the Callable, after the LiveData
            // that holds it is gone; only then does the pooled query go back, so the time of its
            // return cannot be predicted.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Looks up one Manga by exact detail_link match and returns null when no row matches.
     */
    @Override
    public Manga findByLink(String link) {
        final String _sql = "SELECT * FROM Manga WHERE detail_link=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null link is bound as SQL NULL, and detail_link = NULL is never true in SQL, so
        // findByLink(null) returns null even when rows have no detail_link.
        if (link == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, link);
        }
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final Manga _result;
            // moveToFirst reads only the first matching row. If several rows share the same
            // detail_link, the one returned is whichever SQLite yields first, since the query has
            // no ORDER BY; an empty result makes the method return null.
            if(_cursor.moveToFirst()) {
                _result = new Manga();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _result.setImage(_cursor.getString(_cursorIndexOfImage));
                _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _result.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _result.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _result.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _result.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _result.setSource(_cursor.getInt(_cursorIndexOfSource));
                _result.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _result.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _result.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _result.setTags(_cursor.getString(_cursorIndexOfTags));
                _result.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Emits the single Manga for link and queries again on every Manga table change. It emits null
     * while no row has that link, and when link is null it can only ever emit null, for the same
     * reason as in findByLink.
     */
    @Override
    public LiveData<Manga> subscribeByLink(String link) {
        final String _sql = "SELECT * FROM Manga WHERE detail_link=?";
        // The link is bound once here, so the LiveData stays tied to that link for its whole life;
        // watching another link needs another call.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (link == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, link);
        }
        // Any write to Manga, even to unrelated rows, re-runs the lookup and emits its result
        // again.
        return db.getInvalidationTracker().createLiveData(new String[]{"Manga"}, false, new Callable<Manga>() {
            @Override
            public Manga call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
                    final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
                    final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
                    final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
                    final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final Manga _result;
                    if(_cursor.moveToFirst()) {
                        _result = new Manga();
                        _result.setId(_cursor.getLong(_cursorIndexOfId));
                        _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                        _result.setImage(_cursor.getString(_cursorIndexOfImage));
                        _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
                        _result.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                        _result.setArtist(_cursor.getString(_cursorIndexOfArtist));
                        _result.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                        _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
                        _result.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                        _result.setSource(_cursor.getInt(_cursorIndexOfSource));
                        _result.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                        _result.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                        _result.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                        _result.setTags(_cursor.getString(_cursorIndexOfTags));
                        _result.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                        _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The statement is kept for later runs; only the cursor of this run is closed.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns each manga that has at least one chapter with a positive read_time, most recently
     * read first.
     */
    @Override
    public List<Manga> getRecent() {
        // The subquery groups Chapter rows per manga_id, takes the largest read_time as z, and
        // filters groups with HAVING read_time > 0, so a manga whose chapters all have read_time 0
        // never appears. The join attaches z to its Manga and sorts on it: with manga A at z 300
        // and manga C at z 500, C comes before A. Chapters whose manga_id matches no Manga row are
        // lost in the INNER JOIN.
        final String _sql = "SELECT * FROM Manga INNER JOIN (SELECT DISTINCT manga_id, MAX(read_time) as z FROM Chapter GROUP BY manga_id HAVING read_time > 0) ON Manga.id = manga_id ORDER BY z DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // SELECT * here also returns the joined manga_id and z columns; the lookups by name
            // pick only the Manga columns, so those extras never reach the Manga objects.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Manga _item;
                _item = new Manga();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setImage(_cursor.getString(_cursorIndexOfImage));
                _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _item.setTags(_cursor.getString(_cursorIndexOfTags));
                _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Same query as getRecent as LiveData. It watches both Manga and Chapter, so a write to
     * Chapter, such as a new read_time, reorders or extends the list even when no Manga row
     * changed.
     */
    @Override
    public LiveData<List<Manga>> subscribeOnRecent() {
        final String _sql = "SELECT * FROM Manga INNER JOIN (SELECT DISTINCT manga_id, MAX(read_time) as z FROM Chapter GROUP BY manga_id HAVING read_time > 0) ON Manga.id = manga_id ORDER BY z DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Leaving "Chapter" out of this array would stop reading activity from refreshing the
        // list, because z comes only from Chapter rows.
        return db.getInvalidationTracker().createLiveData(new String[]{"Manga","Chapter"}, false, new Callable<List<Manga>>() {
            @Override
            public List<Manga> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
                    final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
                    final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
                    final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
                    final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Manga _item;
                        _item = new Manga();
                        _item.setId(_cursor.getLong(_cursorIndexOfId));
                        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                        _item.setImage(_cursor.getString(_cursorIndexOfImage));
                        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                        _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                        _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                        _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                        _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                        _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                        _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                        _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                        _item.setTags(_cursor.getString(_cursorIndexOfTags));
                        _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Finds the manga that owns a chapter, or returns null.
     */
    @Override
    public Manga getMangaByChapterId(long chapterId) {
        // The inner SELECT finds the chapter's manga_id. If no chapter has chapterId it yields
        // NULL, id = NULL matches nothing, and the method returns null; the same happens when the
        // chapter exists but its Manga row does not.
        final String _sql = "SELECT * FROM Manga WHERE id = (SELECT manga_id FROM Chapter WHERE id = ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, chapterId);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final Manga _result;
            if(_cursor.moveToFirst()) {
                _result = new Manga();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _result.setImage(_cursor.getString(_cursorIndexOfImage));
                _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _result.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _result.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _result.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _result.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _result.setSource(_cursor.getInt(_cursorIndexOfSource));
                _result.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _result.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _result.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _result.setTags(_cursor.getString(_cursorIndexOfTags));
                _result.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the row with exactly this id, or null; passing 0 looks for a row stored with id 0.
     */
    @Override
    public Manga getById(long id) {
        final String _sql = "SELECT * FROM Manga WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final Manga _result;
            if(_cursor.moveToFirst()) {
                _result = new Manga();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _result.setImage(_cursor.getString(_cursorIndexOfImage));
                _result.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _result.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _result.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _result.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _result.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _result.setSource(_cursor.getInt(_cursorIndexOfSource));
                _result.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _result.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _result.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _result.setTags(_cursor.getString(_cursorIndexOfTags));
                _result.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reads, once, each manga that has at least one chapter whose offline column is 1; GROUP BY
     * manga_id keeps each manga to one row, and the result has no ORDER BY.
     */
    @Override
    public List<Manga> getOfflineManga() {
        // The INNER JOIN drops grouped manga_id values that match no Manga row, so each returned
        // Manga comes from a stored row.
        final String _sql = "SELECT * FROM Manga INNER JOIN (SELECT manga_id FROM Chapter WHERE offline = 1 GROUP BY manga_id) ON Manga.id = manga_id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
            final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
            final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
            final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
            final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
            final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
            final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
            final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Manga _item;
                _item = new Manga();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setImage(_cursor.getString(_cursorIndexOfImage));
                _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                _item.setTags(_cursor.getString(_cursorIndexOfTags));
                _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Each emitted Manga is built from the Manga columns of that group's row.
     */
    @Override
    public LiveData<List<Manga>> subscribeOnMangaInQueue() {
        // SELECT Manga.* over Chapter LEFT JOIN Manga returns the Manga columns only. Each Chapter row
        // with offline 1 or 2 is kept even with no matching Manga row. GROUP BY manga_id yields
        // one row per manga, and MIN(queued_timestamp) puts the manga whose earliest chapter was
        // queued first at the top.
        final String _sql = "SELECT Manga.* FROM Chapter LEFT JOIN Manga ON manga_id = Manga.id WHERE offline = 1 OR offline = 2 GROUP BY manga_id ORDER BY MIN(queued_timestamp)";
        // Like the other subscriptions, the query object is held for the LiveData's lifetime and
        // bound with no arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Both Chapter and Manga are watched, so a write to either table re-runs the query. For
        // example, chapters of manga A queued at 10 and 40 and one chapter of manga B queued at 20
        // give A first (earliest 10), then B.
        return db.getInvalidationTracker().createLiveData(new String[]{"Chapter","Manga"}, false, new Callable<List<Manga>>() {
            @Override
            public List<Manga> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // With Manga.* selected, only one column carries each name, so the plain and
                    // the numbered lookups of id, title and detail_link resolve to the same column
                    // index.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
                    final int _cursorIndexOfId1 = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle1 = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
                    final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfDetailLink1 = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
                    final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
                    final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
                    final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Manga _item;
                        _item = new Manga();
                        // The later setId, setTitle and setDetailLink calls read the same indexes
                        // as these first ones, so each of these fields ends with its value from
                        // its Manga column.
                        _item.setId(_cursor.getLong(_cursorIndexOfId));
                        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                        _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                        _item.setId(_cursor.getLong(_cursorIndexOfId1));
                        _item.setTitle(_cursor.getString(_cursorIndexOfTitle1));
                        _item.setImage(_cursor.getString(_cursorIndexOfImage));
                        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                        _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                        _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                        _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                        _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink1));
                        _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                        _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                        _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                        _item.setTags(_cursor.getString(_cursorIndexOfTags));
                        _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Releases the held query once the Callable is reclaimed, as in the other LiveData
            // methods.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Lists manga with at least one chapter whose offline column is 3, one entry per manga, sorted
     * by each manga's latest queued_timestamp among those chapters, largest first. A manga with
     * such chapters queued at 5 and 70 (max 70) comes before one whose only such chapter was
     * queued at 30.
     */
    @Override
    public LiveData<List<Manga>> subscribeOnOfflineManga() {
        // WHERE filters chapters before grouping, so MAX(queued_timestamp) considers only offline
        // = 3 chapters; the INNER JOIN drops chapters with no matching Manga, unlike the LEFT JOIN
        // in subscribeOnMangaInQueue.
        final String _sql = "SELECT Manga.* FROM Manga INNER JOIN Chapter ON Manga.id = Chapter.manga_id WHERE offline = 3 GROUP BY Manga.id ORDER BY MAX(queued_timestamp) DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Changes to either table re-run the query, so a chapter's offline value changing to or
        // from 3 adds or removes its manga.
        return db.getInvalidationTracker().createLiveData(new String[]{"Manga","Chapter"}, false, new Callable<List<Manga>>() {
            @Override
            public List<Manga> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfAuthor = CursorUtil.getColumnIndexOrThrow(_cursor, "author");
                    final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
                    final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "release_date");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfDetailLink = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_link");
                    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
                    final int _cursorIndexOfFavoriteDate = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite_date");
                    final int _cursorIndexOfLastReadChapterId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_chapter_id");
                    final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
                    final int _cursorIndexOfAdult = CursorUtil.getColumnIndexOrThrow(_cursor, "is_adult");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final List<Manga> _result = new ArrayList<Manga>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Manga _item;
                        _item = new Manga();
                        _item.setId(_cursor.getLong(_cursorIndexOfId));
                        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                        _item.setImage(_cursor.getString(_cursorIndexOfImage));
                        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
                        _item.setAuthor(_cursor.getString(_cursorIndexOfAuthor));
                        _item.setArtist(_cursor.getString(_cursorIndexOfArtist));
                        _item.setReleaseDate(_cursor.getString(_cursorIndexOfReleaseDate));
                        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
                        _item.setDetailLink(_cursor.getString(_cursorIndexOfDetailLink));
                        _item.setSource(_cursor.getInt(_cursorIndexOfSource));
                        _item.setFavorite(_cursor.getInt(_cursorIndexOfFavorite));
                        _item.setFavoriteDate(_cursor.getLong(_cursorIndexOfFavoriteDate));
                        _item.setLastReadChapterId(_cursor.getLong(_cursorIndexOfLastReadChapterId));
                        _item.setTags(_cursor.getString(_cursorIndexOfTags));
                        _item.setAdult(_cursor.getInt(_cursorIndexOfAdult));
                        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Emits manga ids with the same filter, grouping and ordering as subscribeOnMangaInQueue, but
     * reads only the manga_id column instead of building Manga objects.
     */
    @Override
    public LiveData<List<Long>> subscribeOnMangaInQueueIds() {
        // The id comes from Chapter.manga_id rather than Manga.id, so a queued chapter whose
        // manga_id has no Manga row still contributes its id here.
        final String _sql = "SELECT manga_id FROM Chapter LEFT JOIN Manga ON manga_id = Manga.id WHERE offline = 1 OR offline = 2 GROUP BY manga_id ORDER BY MIN(queued_timestamp)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return db.getInvalidationTracker().createLiveData(new String[]{"Chapter","Manga"}, false, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // Only one column is selected, so the list is sized to the row count and each
                    // row adds exactly one entry.
                    final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Long _item;
                        // Column 0 is read by position. A NULL manga_id, which GROUP BY collects
                        // into a single group, is added as a null Long rather than 0, so callers
                        // must allow null entries.
                        if (_cursor.isNull(0)) {
                            _item = null;
                        } else {
                            _item = _cursor.getLong(0);
                        }
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Same late release as the other subscriptions: the query returns to the pool only
            // when the garbage collector reclaims this Callable.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
