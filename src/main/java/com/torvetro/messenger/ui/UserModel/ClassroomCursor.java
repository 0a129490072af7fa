/*
 * Writes Classroom objects into an ObjectBox store. put sends the key and both string fields in
 * one native collect call, stores the returned key on the object, links the object to the store
 * and then applies pending changes in its teachers list. The nested Factory, handed out by
 * Classroom_, builds one cursor per transaction and native cursor handle.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ClassroomCursor extends Cursor<Classroom> {
    private final static Classroom_.ClassroomIdGetter ID_GETTER = Classroom_.__ID_GETTER;

    private final static int __ID_id = Classroom_.id.id;
    private final static int __ID_title = Classroom_.title.id;

    public ClassroomCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Classroom_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Classroom entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(Classroom entity) {
        String id = entity.getId();
        // A null string gets property id 0, which makes the collect call skip that slot instead of
        // writing the field.
        int __id = id != null ? __ID_id : 0;
        String title = entity.getTitle();
        int __id2 = title != null ? __ID_title : 0;

        // One call flagged both FIRST and COMPLETE starts and finishes the put; the third string
        // slot and the byte array, number and floating slots stay unused with id 0.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id, id,
                __id2, title,
                0, null,
                0, null,
                0, 0L,
                0, 0L,
                0, 0L,
                0, 0,
                0, 0,
                0, 0,
                0, 0.0f,
                0, 0.0);
        entity.setDbId(__assignedId);

        attachEntity(entity);
        // Comes after setDbId, so a new classroom already holds its assigned key when its teacher
        // links are applied.
        checkApplyToManyToDb(entity.teachers, TeacherModel.class);
        return __assignedId;
    }

    private void attachEntity(Classroom entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    static final class Factory implements CursorFactory<Classroom> {
        @Override
        public Cursor<Classroom> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ClassroomCursor(tx, cursor, boxStore);
        }
    }
}
