/*
 * Stores and reads the app's relay state as one row of the relay_state table through Room. The
 * constructor builds an upsert adapter that pairs an INSERT with an UPDATE keyed on id. Both bind
 * the same twelve entity fields in the same column order, turning enums into strings through the
 * shared Converters instance and booleans into 1 or 0. upsert runs that adapter inside a write
 * transaction from a coroutine. getState reads the row with id 0 once and can be cancelled, while
 * observeState returns a Flow that re-runs the same query whenever relay_state is invalidated.
 * Both readers yield null when no row with id 0 exists.
 */
package com.ixmezo.rtu5024.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements RelayStateDao for the relay_state table; the annotation silences unchecked and
 * deprecation warnings raised by the Room helper calls below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RelayStateDao_Impl implements RelayStateDao {
  // Every statement, transaction and observed query runs against this database handle.
  private final RoomDatabase __db;

  // One Converters instance serves both the bind and the read paths, so enums are written and
  // parsed with the same string mapping.
  private final Converters __converters = new Converters();

  // Room's upsertion adapter tries the INSERT first and falls back to the UPDATE when the insert
  // hits a uniqueness conflict, so one call either creates or overwrites the row.
  private final EntityUpsertionAdapter<RelayStateEntity> __upsertionAdapterOfRelayStateEntity;

  public RelayStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Both inner adapters share the database, and their bind methods must stay field-for-field
    // identical except for the UPDATE's extra WHERE argument.
    this.__upsertionAdapterOfRelayStateEntity = new EntityUpsertionAdapter<RelayStateEntity>(new EntityInsertionAdapter<RelayStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The twelve placeholders map to bind indexes 1 to 12 in column order, so adding or
        // reordering a column means changing this string and bind together.
        return "INSERT INTO `relay_state` (`id`,`callerMode`,`callerModeSource`,`callerModeUpdatedAt`,`relayTimeSeconds`,`relayTimeSource`,`relayTimeUpdatedAt`,`notificationEnabled`,`notificationSource`,`notificationUpdatedAt`,`lastSignalRaw`,`lastSignalUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RelayStateEntity entity) {
        // id is a primitive int and is always bound, so index 1 is never NULL.
        statement.bindLong(1, entity.getId());
        // The caller mode is bound with bindString and no null check, so the converter must return
        // a non-null string for every value it is given.
        final String _tmp = __converters.fromCallerMode(entity.getCallerMode());
        statement.bindString(2, _tmp);
        final String _tmp_1 = __converters.fromValueSource(entity.getCallerModeSource());
        statement.bindString(3, _tmp_1);
        // A missing timestamp is stored as SQL NULL rather than 0, which lets the read path tell
        // "never updated" apart from a real time of 0.
        if (entity.getCallerModeUpdatedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getCallerModeUpdatedAt());
        }
        if (entity.getRelayTimeSeconds() == null) {
          statement.bindNull(5);
        } else {
          // The relay time is stored as a REAL, so fractional values survive the round trip, e.g.
          // 2.5 seconds is written as 2.5 and read back as 2.5.
          statement.bindDouble(5, entity.getRelayTimeSeconds());
        }
        final String _tmp_2 = __converters.fromValueSource(entity.getRelayTimeSource());
        statement.bindString(6, _tmp_2);
        if (entity.getRelayTimeUpdatedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getRelayTimeUpdatedAt());
        }
        // The nullable Boolean keeps three states in the column: true becomes 1, false becomes 0
        // and null becomes SQL NULL.
        final Integer _tmp_3 = entity.getNotificationEnabled() == null ? null : (entity.getNotificationEnabled() ? 1 : 0);
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        // Like the other source fields, the notification source goes through the converter and is
        // bound without a null check.
        final String _tmp_4 = __converters.fromValueSource(entity.getNotificationSource());
        statement.bindString(9, _tmp_4);
        if (entity.getNotificationUpdatedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getNotificationUpdatedAt());
        }
        // The raw last signal is optional text; null is bound as SQL NULL, not as an empty string.
        if (entity.getLastSignalRaw() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLastSignalRaw());
        }
        if (entity.getLastSignalUpdatedAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getLastSignalUpdatedAt());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<RelayStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The SET list rewrites every column, id included, and the trailing WHERE adds a
        // thirteenth placeholder for the row to match.
        return "UPDATE `relay_state` SET `id` = ?,`callerMode` = ?,`callerModeSource` = ?,`callerModeUpdatedAt` = ?,`relayTimeSeconds` = ?,`relayTimeSource` = ?,`relayTimeUpdatedAt` = ?,`notificationEnabled` = ?,`notificationSource` = ?,`notificationUpdatedAt` = ?,`lastSignalRaw` = ?,`lastSignalUpdatedAt` = ? WHERE `id` = ?";
      }

      // Binds indexes 1 to 12 exactly as the insert does, then binds the id a second time for the
      // WHERE clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RelayStateEntity entity) {
        statement.bindLong(1, entity.getId());
        final String _tmp = __converters.fromCallerMode(entity.getCallerMode());
        statement.bindString(2, _tmp);
        final String _tmp_1 = __converters.fromValueSource(entity.getCallerModeSource());
        statement.bindString(3, _tmp_1);
        if (entity.getCallerModeUpdatedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getCallerModeUpdatedAt());
        }
        if (entity.getRelayTimeSeconds() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getRelayTimeSeconds());
        }
        final String _tmp_2 = __converters.fromValueSource(entity.getRelayTimeSource());
        statement.bindString(6, _tmp_2);
        if (entity.getRelayTimeUpdatedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getRelayTimeUpdatedAt());
        }
        final Integer _tmp_3 = entity.getNotificationEnabled() == null ? null : (entity.getNotificationEnabled() ? 1 : 0);
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        final String _tmp_4 = __converters.fromValueSource(entity.getNotificationSource());
        statement.bindString(9, _tmp_4);
        if (entity.getNotificationUpdatedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getNotificationUpdatedAt());
        }
        if (entity.getLastSignalRaw() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getLastSignalRaw());
        }
        if (entity.getLastSignalUpdatedAt() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getLastSignalUpdatedAt());
        }
        // Index 13 feeds WHERE `id` = ?; left unbound, the placeholder would be NULL and the
        // update would match no row.
        statement.bindLong(13, entity.getId());
      }
    });
  }

  @Override
  public Object upsert(final RelayStateEntity state,
      final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction executor, so the write happens off the
    // caller's thread and the coroutine suspends until it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Marking the transaction successful before endTransaction commits the insert or update;
        // if upsert throws, endTransaction runs without that mark and the change is rolled back.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfRelayStateEntity.upsert(state);
          __db.setTransactionSuccessful();
          // The Kotlin suspend signature expects Unit as the completed value of the coroutine.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<RelayStateEntity> observeState() {
    // The query is fixed to id 0, so the table is read as a single-row store no matter how many
    // rows it holds.
    final String _sql = "SELECT * FROM relay_state WHERE id = 0";
    // The query has no bind arguments, hence a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Flow observes only relay_state; any committed write to that table, including upsert
    // above, makes Room re-run the callable and emit the fresh row, or null.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"relay_state"}, new Callable<RelayStateEntity>() {
      @Override
      @Nullable
      public RelayStateEntity call() throws Exception {
        // No cancellation signal is passed here; stopping the query is left to collecting
        // coroutine being cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order of SELECT * does not matter, but a missing
          // column throws instead of being read as a default.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCallerMode = CursorUtil.getColumnIndexOrThrow(_cursor, "callerMode");
          final int _cursorIndexOfCallerModeSource = CursorUtil.getColumnIndexOrThrow(_cursor, "callerModeSource");
          final int _cursorIndexOfCallerModeUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "callerModeUpdatedAt");
          final int _cursorIndexOfRelayTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTimeSeconds");
          final int _cursorIndexOfRelayTimeSource = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTimeSource");
          final int _cursorIndexOfRelayTimeUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTimeUpdatedAt");
          final int _cursorIndexOfNotificationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationEnabled");
          final int _cursorIndexOfNotificationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationSource");
          final int _cursorIndexOfNotificationUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationUpdatedAt");
          final int _cursorIndexOfLastSignalRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSignalRaw");
          final int _cursorIndexOfLastSignalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSignalUpdatedAt");
          final RelayStateEntity _result;
          // Only the first row is read; an empty result skips straight to null.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final CallerMode _tmpCallerMode;
            final String _tmp;
            // The text goes to the converter exactly as stored; if the column held NULL, getString
            // would pass null on to toCallerMode.
            _tmp = _cursor.getString(_cursorIndexOfCallerMode);
            _tmpCallerMode = __converters.toCallerMode(_tmp);
            final ValueSource _tmpCallerModeSource;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallerModeSource);
            _tmpCallerModeSource = __converters.toValueSource(_tmp_1);
            final Long _tmpCallerModeUpdatedAt;
            // isNull is checked first because getLong returns 0 for a NULL column, which would
            // turn "no timestamp" into a real value.
            if (_cursor.isNull(_cursorIndexOfCallerModeUpdatedAt)) {
              _tmpCallerModeUpdatedAt = null;
            } else {
              _tmpCallerModeUpdatedAt = _cursor.getLong(_cursorIndexOfCallerModeUpdatedAt);
            }
            final Double _tmpRelayTimeSeconds;
            if (_cursor.isNull(_cursorIndexOfRelayTimeSeconds)) {
              _tmpRelayTimeSeconds = null;
            } else {
              _tmpRelayTimeSeconds = _cursor.getDouble(_cursorIndexOfRelayTimeSeconds);
            }
            final ValueSource _tmpRelayTimeSource;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfRelayTimeSource);
            _tmpRelayTimeSource = __converters.toValueSource(_tmp_2);
            final Long _tmpRelayTimeUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfRelayTimeUpdatedAt)) {
              _tmpRelayTimeUpdatedAt = null;
            } else {
              _tmpRelayTimeUpdatedAt = _cursor.getLong(_cursorIndexOfRelayTimeUpdatedAt);
            }
            final Boolean _tmpNotificationEnabled;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfNotificationEnabled)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfNotificationEnabled);
            }
            // Any non-zero integer counts as enabled: 1 gives true, 0 gives false and NULL gives
            // null, matching how bind wrote it.
            _tmpNotificationEnabled = _tmp_3 == null ? null : (_tmp_3 != 0);
            final ValueSource _tmpNotificationSource;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfNotificationSource);
            _tmpNotificationSource = __converters.toValueSource(_tmp_4);
            final Long _tmpNotificationUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfNotificationUpdatedAt)) {
              _tmpNotificationUpdatedAt = null;
            } else {
              _tmpNotificationUpdatedAt = _cursor.getLong(_cursorIndexOfNotificationUpdatedAt);
            }
            final String _tmpLastSignalRaw;
            if (_cursor.isNull(_cursorIndexOfLastSignalRaw)) {
              _tmpLastSignalRaw = null;
            } else {
              _tmpLastSignalRaw = _cursor.getString(_cursorIndexOfLastSignalRaw);
            }
            final Long _tmpLastSignalUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfLastSignalUpdatedAt)) {
              _tmpLastSignalUpdatedAt = null;
            } else {
              _tmpLastSignalUpdatedAt = _cursor.getLong(_cursorIndexOfLastSignalUpdatedAt);
            }
            // Constructor arguments follow the same twelve-column order as the INSERT and UPDATE
            // bindings.
            _result = new RelayStateEntity(_tmpId,_tmpCallerMode,_tmpCallerModeSource,_tmpCallerModeUpdatedAt,_tmpRelayTimeSeconds,_tmpRelayTimeSource,_tmpRelayTimeUpdatedAt,_tmpNotificationEnabled,_tmpNotificationSource,_tmpNotificationUpdatedAt,_tmpLastSignalRaw,_tmpLastSignalUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after each run, but the statement stays open because the Flow
          // reuses it on every re-query.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this callable is finalized, since releasing
        // it earlier would break later re-queries of the Flow.
        _statement.release();
      }
    });
  }

  @Override
  public Object getState(final Continuation<? super RelayStateEntity> $completion) {
    // The query is the same single-row lookup observeState uses, but it runs only once.
    final String _sql = "SELECT * FROM relay_state WHERE id = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal is tied to the coroutine, so cancelling the caller can stop a query
    // that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened; a single SELECT needs none.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RelayStateEntity>() {
      @Override
      @Nullable
      public RelayStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCallerMode = CursorUtil.getColumnIndexOrThrow(_cursor, "callerMode");
          final int _cursorIndexOfCallerModeSource = CursorUtil.getColumnIndexOrThrow(_cursor, "callerModeSource");
          final int _cursorIndexOfCallerModeUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "callerModeUpdatedAt");
          final int _cursorIndexOfRelayTimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTimeSeconds");
          final int _cursorIndexOfRelayTimeSource = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTimeSource");
          final int _cursorIndexOfRelayTimeUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "relayTimeUpdatedAt");
          final int _cursorIndexOfNotificationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationEnabled");
          final int _cursorIndexOfNotificationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationSource");
          final int _cursorIndexOfNotificationUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationUpdatedAt");
          final int _cursorIndexOfLastSignalRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSignalRaw");
          final int _cursorIndexOfLastSignalUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSignalUpdatedAt");
          final RelayStateEntity _result;
          // As in observeState, a missing row with id 0 yields null instead of an exception.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final CallerMode _tmpCallerMode;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfCallerMode);
            _tmpCallerMode = __converters.toCallerMode(_tmp);
            final ValueSource _tmpCallerModeSource;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfCallerModeSource);
            _tmpCallerModeSource = __converters.toValueSource(_tmp_1);
            final Long _tmpCallerModeUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfCallerModeUpdatedAt)) {
              _tmpCallerModeUpdatedAt = null;
            } else {
              _tmpCallerModeUpdatedAt = _cursor.getLong(_cursorIndexOfCallerModeUpdatedAt);
            }
            final Double _tmpRelayTimeSeconds;
            if (_cursor.isNull(_cursorIndexOfRelayTimeSeconds)) {
              _tmpRelayTimeSeconds = null;
            } else {
              _tmpRelayTimeSeconds = _cursor.getDouble(_cursorIndexOfRelayTimeSeconds);
            }
            final ValueSource _tmpRelayTimeSource;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfRelayTimeSource);
            _tmpRelayTimeSource = __converters.toValueSource(_tmp_2);
            final Long _tmpRelayTimeUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfRelayTimeUpdatedAt)) {
              _tmpRelayTimeUpdatedAt = null;
            } else {
              _tmpRelayTimeUpdatedAt = _cursor.getLong(_cursorIndexOfRelayTimeUpdatedAt);
            }
            final Boolean _tmpNotificationEnabled;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfNotificationEnabled)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfNotificationEnabled);
            }
            // The integer is turned back into a Boolean by the same rule used in observeState.
            _tmpNotificationEnabled = _tmp_3 == null ? null : (_tmp_3 != 0);
            final ValueSource _tmpNotificationSource;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfNotificationSource);
            _tmpNotificationSource = __converters.toValueSource(_tmp_4);
            final Long _tmpNotificationUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfNotificationUpdatedAt)) {
              _tmpNotificationUpdatedAt = null;
            } else {
              _tmpNotificationUpdatedAt = _cursor.getLong(_cursorIndexOfNotificationUpdatedAt);
            }
            final String _tmpLastSignalRaw;
            if (_cursor.isNull(_cursorIndexOfLastSignalRaw)) {
              _tmpLastSignalRaw = null;
            } else {
              _tmpLastSignalRaw = _cursor.getString(_cursorIndexOfLastSignalRaw);
            }
            final Long _tmpLastSignalUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfLastSignalUpdatedAt)) {
              _tmpLastSignalUpdatedAt = null;
            } else {
              _tmpLastSignalUpdatedAt = _cursor.getLong(_cursorIndexOfLastSignalUpdatedAt);
            }
            _result = new RelayStateEntity(_tmpId,_tmpCallerMode,_tmpCallerModeSource,_tmpCallerModeUpdatedAt,_tmpRelayTimeSeconds,_tmpRelayTimeSource,_tmpRelayTimeUpdatedAt,_tmpNotificationEnabled,_tmpNotificationSource,_tmpNotificationUpdatedAt,_tmpLastSignalRaw,_tmpLastSignalUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // For this one-off read the cursor is closed and the statement is returned to Room's
          // query pool straight away, whether the read succeeded or failed.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The list is empty because this class creates its own Converters instance and needs none
    // supplied by the database builder.
    return Collections.emptyList();
  }
}
