/*
 * Writes ChannelUserModel objects into an ObjectBox store using the property ids from
 * ChannelUserModel_, and the store creates it through the nested Factory. put sends the
 * five-string and six-flag record in two native collect calls that together make one write. The
 * second call returns the stored id, which is copied back into the entity. No store reference is
 * attached and no relation is applied here.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * {@link Cursor} implementation for {@link ChannelUserModel}.
 *
 * Note that this cursor is not a typical Android Cursor and does not extend any of Android's Cursor
 * classes (see {@link android.database.Cursor}).
 */
public final class ChannelUserModelCursor extends Cursor<ChannelUserModel> {
    private final static ChannelUserModel_.ChannelUserModelIdGetter ID_GETTER = ChannelUserModel_.__ID_GETTER;

    /**
     * Property ids cached from ChannelUserModel_; isContact and teacherId use ids 13 and 12, which
     * do not follow their field order.
     */
    private final static int __ID_firstName = ChannelUserModel_.firstName.id;
    private final static int __ID_lastName = ChannelUserModel_.lastName.id;
    private final static int __ID_username = ChannelUserModel_.username.id;
    private final static int __ID_schoolAdmin = ChannelUserModel_.schoolAdmin.id;
    private final static int __ID_districtAdmin = ChannelUserModel_.districtAdmin.id;
    private final static int __ID_teacher = ChannelUserModel_.teacher.id;
    private final static int __ID_parent = ChannelUserModel_.parent.id;
    private final static int __ID_student = ChannelUserModel_.student.id;
    private final static int __ID_districtId = ChannelUserModel_.districtId.id;
    private final static int __ID_schoolId = ChannelUserModel_.schoolId.id;
    private final static int __ID_isContact = ChannelUserModel_.isContact.id;
    private final static int __ID_teacherId = ChannelUserModel_.teacherId.id;

    @Override
    public final long getId(ChannelUserModel entity) {
        return ID_GETTER.getId(entity);
    }

    public ChannelUserModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ChannelUserModel_.__INSTANCE, boxStore);
    }

    /**
     * Writes every field and returns the stored id. A null string keeps property id 0, so for a
     * user without a username the slot (0, null) is skipped.
     */
    @Override
    public final long put(ChannelUserModel entity) {
        String firstName = entity.getFirstName();
        int __id1 = firstName != null ? __ID_firstName : 0;
        String lastName = entity.getLastName();
        int __id2 = lastName != null ? __ID_lastName : 0;
        String username = entity.getUsername();
        int __id3 = username != null ? __ID_username : 0;
        String districtId = entity.getDistrictId();
        int __id10 = districtId != null ? __ID_districtId : 0;

        // Opens the write with key 0 and flag 1, carrying firstName, lastName, username and
        // districtId.
        collect400000(cursor, 0, 1, __id1, firstName, __id2, lastName, __id3, username, __id10, districtId);

        String schoolId = entity.getSchoolId();
        int __id11 = schoolId != null ? __ID_schoolId : 0;
        String teacherId = entity.getTeacherId();
        int __id12 = teacherId != null ? __ID_teacherId : 0;

        // Closes the write with flag 2 and the entity's id, where 0 asks the store to assign one.
        // It carries schoolId, teacherId and six booleans as 1 or 0 in the long and int slots, and
        // leaves the remaining slots empty.
        long __assignedId = collect313311(cursor, entity.getId(), 2,
                __id11, schoolId, __id12, teacherId, 0, null, 0, null,
                __ID_schoolAdmin, entity.getSchoolAdmin() ? 1 : 0, __ID_districtAdmin, entity.getDistrictAdmin() ? 1 : 0,
                __ID_teacher, entity.getTeacher() ? 1 : 0, __ID_parent, entity.getParent() ? 1 : 0,
                __ID_student, entity.getStudent() ? 1 : 0, __ID_isContact, entity.isContact() ? 1 : 0,
                0, 0, 0, 0);
        // Without this, a newly stored user would still report id 0.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements CursorFactory<ChannelUserModel> {
        @Override
        public Cursor<ChannelUserModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ChannelUserModelCursor(tx, cursor, boxStore);
        }
    }
}
