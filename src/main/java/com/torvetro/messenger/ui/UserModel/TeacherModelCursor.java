/*
 * Writes TeacherModel objects into an ObjectBox store. put sends three strings, userId and two
 * flags with the key in one collect call, stores the returned key, links the object to the store
 * and applies pending changes to classroomRelation. The nested Factory builds one cursor per
 * transaction.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "TeacherModel".
 */
public final class TeacherModelCursor extends Cursor<TeacherModel> {
    private final static TeacherModel_.TeacherModelIdGetter ID_GETTER = TeacherModel_.__ID_GETTER;

    private final static int __ID_userId = TeacherModel_.userId.id;
    private final static int __ID_type = TeacherModel_.type.id;
    private final static int __ID_firstName = TeacherModel_.firstName.id;
    private final static int __ID_lastName = TeacherModel_.lastName.id;
    private final static int __ID_teacher = TeacherModel_.teacher.id;
    private final static int __ID_schoolAdmin = TeacherModel_.schoolAdmin.id;

    public TeacherModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TeacherModel_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(TeacherModel entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(TeacherModel entity) {
        String type = entity.getType();
        // A null string gets property id 0, so its slot is skipped and the field is not written.
        int __id2 = type != null ? __ID_type : 0;
        String firstName = entity.getFirstName();
        int __id3 = firstName != null ? __ID_firstName : 0;
        String lastName = entity.getLastName();
        int __id4 = lastName != null ? __ID_lastName : 0;

        // One call flagged FIRST and COMPLETE is enough: three strings fill the string slots, and
        // userId, teacher and schoolAdmin fill the three long slots, with booleans sent as 1 or 0,
        // so the int slots stay unused. Example: a school admin who is not a teacher sends teacher
        // 0 and schoolAdmin 1.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id2, type,
                __id3, firstName,
                __id4, lastName,
                0, null,
                __ID_userId, entity.getUserId(),
                __ID_teacher, entity.getTeacher() ? 1 : 0,
                __ID_schoolAdmin, entity.getSchoolAdmin() ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0.0f,
                0, 0.0);
        entity.setId(__assignedId);

        attachEntity(entity);
        // Comes after setId, so a new object already holds its key when its classroom links are
        // applied.
        checkApplyToManyToDb(entity.classroomRelation, Classroom.class);
        return __assignedId;
    }

    private void attachEntity(TeacherModel entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    static final class Factory implements CursorFactory<TeacherModel> {
        @Override
        public Cursor<TeacherModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new TeacherModelCursor(tx, cursor, boxStore);
        }
    }
}
