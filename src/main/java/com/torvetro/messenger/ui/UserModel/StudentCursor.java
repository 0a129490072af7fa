/*
 * Writes Student objects into an ObjectBox store. put sends the key dbId and the three string
 * fields in one collect call, stores the returned key, links the student to the store and applies
 * pending changes to its parents list, the other side of relation 2 with ParentModel. The nested
 * Factory builds one cursor per transaction.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "Student".
 */
public final class StudentCursor extends Cursor<Student> {
    private final static Student_.StudentIdGetter ID_GETTER = Student_.__ID_GETTER;

    private final static int __ID_id = Student_.id.id;
    private final static int __ID_lastName = Student_.lastName.id;
    private final static int __ID_firstName = Student_.firstName.id;

    public StudentCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Student_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Student entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(Student entity) {
        String id = entity.getId();
        // id is a string field apart from the long key dbId; a null string gets property id 0, so
        // its slot is skipped.
        int __id = id != null ? __ID_id : 0;
        String lastName = entity.getLastName();
        int __id2 = lastName != null ? __ID_lastName : 0;
        String firstName = entity.getFirstName();
        int __id3 = firstName != null ? __ID_firstName : 0;

        // Three strings fill every string slot, so one call flagged both FIRST and COMPLETE
        // suffices; the byte array, number and floating slots stay unused.
        long __assignedId = collect313311(cursor, entity.getDbId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id, id,
                __id2, lastName,
                __id3, firstName,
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
        // Comes after setDbId, so a new student already holds its assigned key when its parent
        // links are applied.
        checkApplyToManyToDb(entity.getParents(), ParentModel.class);
        return __assignedId;
    }

    private void attachEntity(Student entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    static final class Factory implements CursorFactory<Student> {
        @Override
        public Cursor<Student> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StudentCursor(tx, cursor, boxStore);
        }
    }
}
