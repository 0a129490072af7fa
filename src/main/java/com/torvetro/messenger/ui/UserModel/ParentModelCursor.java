/*
 * Writes ParentModel objects into an ObjectBox store. put sends the four strings in a first
 * collect call and the key, userId and five flags in a second, completing call, then stores the
 * returned key, links the object to the store and applies pending changes to studentRelation, the
 * parent side of relation 2 shared with Student. The nested Factory builds one cursor per
 * transaction.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ParentModelCursor extends Cursor<ParentModel> {
    private final static ParentModel_.ParentModelIdGetter ID_GETTER = ParentModel_.__ID_GETTER;

    private final static int __ID_userId = ParentModel_.userId.id;
    private final static int __ID_type = ParentModel_.type.id;
    private final static int __ID_lastName = ParentModel_.lastName.id;
    private final static int __ID_firstName = ParentModel_.firstName.id;
    private final static int __ID_phoneNumber = ParentModel_.phoneNumber.id;
    private final static int __ID_parent = ParentModel_.parent.id;
    private final static int __ID_userSMS = ParentModel_.userSMS.id;
    private final static int __ID_registered = ParentModel_.registered.id;
    private final static int __ID_smsOptOut = ParentModel_.smsOptOut.id;
    private final static int __ID_userPhoneNumberVerified = ParentModel_.userPhoneNumberVerified.id;

    public ParentModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ParentModel_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(ParentModel entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(ParentModel entity) {
        String type = entity.getType();
        // A null string gets property id 0, so its slot is skipped rather than written.
        int __id2 = type != null ? __ID_type : 0;
        String lastName = entity.getLastName();
        int __id3 = lastName != null ? __ID_lastName : 0;
        String firstName = entity.getFirstName();
        int __id4 = firstName != null ? __ID_firstName : 0;
        String phoneNumber = entity.getPhoneNumber();
        int __id5 = phoneNumber != null ? __ID_phoneNumber : 0;

        // Four strings exceed the three string slots of collect313311, so they go in a separate
        // collect400000 call flagged PUT_FLAG_FIRST; its key argument is 0, and the real key only
        // travels with the completing call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id2, type, __id3, lastName, __id4, firstName, __id5, phoneNumber);

        // The string slots stay at id 0 because the strings were already sent; booleans become 1
        // or 0, with parent and userSMS joining userId in the three long slots and registered,
        // smsOptOut and userPhoneNumberVerified filling the three int slots.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __ID_userId, entity.getUserId(),
                __ID_parent, entity.getParent() ? 1 : 0,
                __ID_userSMS, entity.getUserSMS() ? 1 : 0,
                __ID_registered, entity.getRegistered() ? 1 : 0,
                __ID_smsOptOut, entity.getSmsOptOut() ? 1 : 0,
                __ID_userPhoneNumberVerified, entity.getUserPhoneNumberVerified() ? 1 : 0,
                0, 0.0f, 0, 0.0);
        entity.setId(__assignedId);

        attachEntity(entity);
        // Comes after setId, so a new parent already holds its assigned key when its student links
        // are applied.
        checkApplyToManyToDb(entity.studentRelation, Student.class);
        return __assignedId;
    }

    private void attachEntity(ParentModel entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    static final class Factory implements CursorFactory<ParentModel> {
        @Override
        public Cursor<ParentModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ParentModelCursor(tx, cursor, boxStore);
        }
    }
}
