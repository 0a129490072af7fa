/*
 * Writes NotificationModel objects into an ObjectBox store. The library gets cursors from the
 * nested Factory, and put hands the entity's values to the native cursor in three batched collect
 * calls. It then stores the returned id back on the entity and persists the teachers and parents
 * to-many lists in the same transaction. Property ids come from the NotificationModel_ metadata,
 * and any value sent with id 0 is left out of the stored record.
 */
package com.torvetro.messenger.ui.main.notifications;

import com.torvetro.messenger.ui.UserModel.ParentModel;
import com.torvetro.messenger.ui.UserModel.TeacherModel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor implementation for "NotificationModel".
 *
 * @see CursorFactory
 */
public final class NotificationModelCursor extends Cursor<NotificationModel> {

    /**
     * NotificationModel_.__CURSOR_FACTORY holds an instance of this Factory, and the library calls
     * it with the open transaction and native cursor handle to get a cursor for this entity.
     */
    static final class Factory implements CursorFactory<NotificationModel> {
        @Override
        public Cursor<NotificationModel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new NotificationModelCursor(tx, cursorHandle, boxStore);
        }
    }

    /**
     * A shared getter that reads notificationId; getId delegates to it so the id logic lives in
     * one place.
     */
    private static final NotificationModel_.NotificationModelIdGetter ID_GETTER = NotificationModel_.__ID_GETTER;


    /**
     * These hold model property ids, not ordinals, read once from the metadata: notificationType
     * is built with ordinal 1 and id 2, so this field holds 2.
     */
    private final static int __ID_notificationType = NotificationModel_.notificationType.id;
    private final static int __ID_districtId = NotificationModel_.districtId.id;
    private final static int __ID_schoolId = NotificationModel_.schoolId.id;
    private final static int __ID_authorId = NotificationModel_.authorId.id;
    private final static int __ID_message = NotificationModel_.message.id;
    private final static int __ID_sms = NotificationModel_.sms.id;
    private final static int __ID_createdAt = NotificationModel_.createdAt.id;
    private final static int __ID_classroomId = NotificationModel_.classroomId.id;
    private final static int __ID_studentId = NotificationModel_.studentId.id;
    private final static int __ID_recipientLabel = NotificationModel_.recipientLabel.id;
    private final static int __ID_sameNotificationIdsStr = NotificationModel_.sameNotificationIdsStr.id;
    private final static int __ID_pendingNotification = NotificationModel_.pendingNotification.id;
    private final static int __ID_recipientsSelected = NotificationModel_.recipientsSelected.id;
    private final static int __ID_unsentNotification = NotificationModel_.unsentNotification.id;

    public NotificationModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NotificationModel_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(NotificationModel entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object in its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(NotificationModel entity) {
        String notificationType = entity.getNotificationType();
        // A null string maps to id 0, which makes the collect call skip that slot, so nothing is
        // written for the property.
        int __id1 = notificationType != null ? __ID_notificationType : 0;
        String districtId = entity.getDistrictId();
        int __id2 = districtId != null ? __ID_districtId : 0;
        String schoolId = entity.getSchoolId();
        int __id3 = schoolId != null ? __ID_schoolId : 0;
        String authorId = entity.getAuthorId();
        int __id4 = authorId != null ? __ID_authorId : 0;
        
        // This is the first of three collect calls, and PUT_FLAG_FIRST opens the multi-call write.
        // Each of the first two calls carries four strings, and the entity id is only passed in
        // the final call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, notificationType, __id2, districtId, __id3, schoolId, __id4, authorId);
        
        String message = entity.getMessage();
        int __id5 = message != null ? __ID_message : 0;
        String classroomId = entity.getClassroomId();
        int __id7 = classroomId != null ? __ID_classroomId : 0;
        String studentId = entity.getStudentId();
        int __id8 = studentId != null ? __ID_studentId : 0;
        String recipientLabel = entity.getRecipientLabel();
        int __id9 = recipientLabel != null ? __ID_recipientLabel : 0;
        
        // The middle call has flags 0 and only adds four more strings to the pending record.
        collect400000(cursor, 0, 0, __id5, message, __id7, classroomId, __id8, studentId, __id9, recipientLabel);
        
        String sameNotificationIdsStr = entity.getSameNotificationIdsStr();
        int __id10 = sameNotificationIdsStr != null ? __ID_sameNotificationIdsStr : 0;
        String recipientsSelected = entity.getRecipientsSelected();
        int __id11 = recipientsSelected != null ? __ID_recipientsSelected : 0;

        // A date is sent as epoch milliseconds from getTime; a null date sends id 0 with value 0,
        // so it is skipped.
        Date createdAt = entity.getCreatedAt();
        int __id13 = createdAt != null ? __ID_createdAt : 0;

        Boolean sms = entity.getSms();
        int __id6 = sms != null ? __ID_sms : 0;

        // PUT_FLAG_COMPLETE finishes the record under entity.getNotificationId(), and an id of 0
        // makes ObjectBox assign a new one. The __id6 != 0 test short-circuits before sms is
        // unboxed, so a null sms sends 0 instead of throwing NullPointerException, while TRUE
        // sends the sms id with 1. The two primitive booleans always carry their real ids. The
        // trailing zero pairs are unused slots.
        long notificationId = collect313311(cursor, entity.getNotificationId(), PUT_FLAG_COMPLETE,
                __id10, sameNotificationIdsStr, __id11, recipientsSelected, 0, null, 0, null, __id13, createdAt != null ? createdAt.getTime() : 0,
                __id6, __id6 != 0 && sms ? 1 : 0, __ID_pendingNotification, entity.getPendingNotification() ? 1 : 0, __ID_unsentNotification, entity.getUnsentNotification() ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        // Storing the returned id makes a later put of the same object update this record instead
        // of inserting another.
        entity.setNotificationId(notificationId);

        // The entity needs the store reference so that its to-many lists can reach the database
        // later.
        attachEntity(entity);

        // Pending changes to the teachers list are applied in this transaction. This runs only
        // after the id is known, because the relation links refer to this object's id.
        checkApplyToManyToDb(entity.teachers, TeacherModel.class);
        checkApplyToManyToDb(entity.parents, ParentModel.class);
        return notificationId;
    }

    /**
     * This sets the library-owned __boxStore field to the store this cursor writes to.
     */
    private void attachEntity(NotificationModel entity){
        entity.__boxStore = boxStoreForEntities;
    }
}
