/*
 * Writes NotificationPostedModel objects into ObjectBox. put sends four leading strings in a first
 * collect call, then the remaining strings, dates, retry count and sms flag in a completing call,
 * and stores the returned id on the entity. Null strings, dates and sms values get property id 0
 * and are left out. No relations or store attachment follow the write.
 */
package com.torvetro.messenger.ui.main.notifications;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor implementation for "NotificationPostedModel".
 *
 * @see CursorFactory
 */
public final class NotificationPostedModelCursor extends Cursor<NotificationPostedModel> {

    static final class Factory implements CursorFactory<NotificationPostedModel> {
        @Override
        public Cursor<NotificationPostedModel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStore) {
            return new NotificationPostedModelCursor(tx, cursorHandle, boxStore);
        }
    }

    /**
     * A shared getter that reads the entity's id field; getId delegates to it.
     */
    private static final NotificationPostedModel_.NotificationPostedModelIdGetter ID_GETTER = NotificationPostedModel_.__ID_GETTER;

    /**
     * These are model property ids from the metadata: districtId is built with ordinal 1 and id 2,
     * so this field holds 2.
     */
    private final static int __ID_districtId = NotificationPostedModel_.districtId.id;
    private final static int __ID_schoolId = NotificationPostedModel_.schoolId.id;
    private final static int __ID_senderId = NotificationPostedModel_.senderId.id;
    private final static int __ID_message = NotificationPostedModel_.message.id;
    private final static int __ID_sms = NotificationPostedModel_.sms.id;
    private final static int __ID_status = NotificationPostedModel_.status.id;
    private final static int __ID_retryCount = NotificationPostedModel_.retryCount.id;
    private final static int __ID_createdAt = NotificationPostedModel_.createdAt.id;
    private final static int __ID_updatedAt = NotificationPostedModel_.updatedAt.id;
    private final static int __ID_classroomId = NotificationPostedModel_.classroomId.id;
    private final static int __ID_studentId = NotificationPostedModel_.studentId.id;

    public NotificationPostedModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NotificationPostedModel_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(NotificationPostedModel entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object in its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(NotificationPostedModel entity) {
        String districtId = entity.getDistrictId();
        int __id2 = districtId != null ? __ID_districtId : 0;
        String schoolId = entity.getSchoolId();
        int __id3 = schoolId != null ? __ID_schoolId : 0;
        String senderId = entity.getSenderId();
        int __id4 = senderId != null ? __ID_senderId : 0;
        String message = entity.getMessage();
        int __id5 = message != null ? __ID_message : 0;
        
        // PUT_FLAG_FIRST opens the write without an entity id, and a null string among these four
        // is skipped because its id is 0.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id2, districtId, __id3, schoolId, __id4, senderId, __id5, message);
        
        String status = entity.getStatus();
        int __id7 = status != null ? __ID_status : 0;
        String classroomId = entity.getClassroomId();
        int __id11 = classroomId != null ? __ID_classroomId : 0;
        String studentId = entity.getStudentId();
        int __id12 = studentId != null ? __ID_studentId : 0;

        // Either date may be null, and each is paired with an id check here and a 0 value in the
        // completing call.
        Date createdAt = entity.getCreatedAt();
        Date updatedAt = entity.getUpdatedAt();
        int __id9 = createdAt != null ? __ID_createdAt : 0;
        int __id10 = updatedAt != null ? __ID_updatedAt : 0;
        // retryCount is a primitive int, so it is always written with its real id, and a count of
        // 0 is stored as 0.
        int retryCount = entity.getRetryCount();
        Boolean sms = entity.getSms();
        int __id6 = sms != null ? __ID_sms : 0;

        // PUT_FLAG_COMPLETE writes the record under getId(), and 0 makes ObjectBox assign a new
        // id. The sms test checks __id6 before unboxing, so null sends 0 and TRUE sends 1. The
        // trailing zero pairs are unused slots.
        long id = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id7, status, __id11, classroomId, __id12, studentId, 0, null, __id9, createdAt != null ? createdAt.getTime() : 0,
                __id10, updatedAt != null ? updatedAt.getTime() : 0, __ID_retryCount, retryCount, __id6, __id6 != 0 && sms ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        // Storing the returned id makes the next put of this object update the record instead of
        // adding a new one.
        entity.setId(id);

        return id;
    }
}
