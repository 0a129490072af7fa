/*
 * Describes the NotificationPostedModel entity to ObjectBox: its names, model id 10, twelve
 * Property constants, the id getter and the cursor factory. Queries use the Property constants,
 * and NotificationPostedModelCursor reads their ids when it writes records. Unlike the
 * NotificationModel metadata, it declares no relations.
 */
package com.torvetro.messenger.ui.main.notifications;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "NotificationPostedModel". Can be used for QueryBuilder and for referencing DB names.
 */
public final class NotificationPostedModel_ implements EntityInfo<NotificationPostedModel> {

    /**
     * This must stay first, because each Property constant below passes __INSTANCE to its
     * constructor, and static fields initialise in textual order.
     */
    public static final NotificationPostedModel_ __INSTANCE = new NotificationPostedModel_();

    public static final Class<NotificationPostedModel> __ENTITY_CLASS = NotificationPostedModel.class;

    public static final String __DB_NAME = "NotificationPostedModel";

    public static final String __ENTITY_NAME = "NotificationPostedModel";

    /**
     * This is the entity's id within the store's model, and getEntityId returns it.
     */
    public static final int __ENTITY_ID = 10;

    /** ID property */
    public final static io.objectbox.Property<NotificationPostedModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Arguments are owner, ordinal, model id, type and name, and each id is the ordinal plus one:
     * districtId has ordinal 1 and id 2.
     */
    public final static io.objectbox.Property<NotificationPostedModel> districtId = new Property<>(__INSTANCE, 1, 2, String.class, "districtId");

    public final static io.objectbox.Property<NotificationPostedModel> schoolId = new Property<>(__INSTANCE, 2, 3, String.class, "schoolId");

    public final static io.objectbox.Property<NotificationPostedModel> senderId = new Property<>(__INSTANCE, 3, 4, String.class, "senderId");

    public final static io.objectbox.Property<NotificationPostedModel> message = new Property<>(__INSTANCE, 4, 5, String.class, "message");

    /**
     * This is a boxed Boolean that may be null, and the cursor then skips it.
     */
    public final static io.objectbox.Property<NotificationPostedModel> sms = new Property<>(__INSTANCE, 5, 6, Boolean.class, "sms");

    public final static io.objectbox.Property<NotificationPostedModel> status = new Property<>(__INSTANCE, 6, 7, String.class, "status");

    /** Not-null property */
    public final static io.objectbox.Property<NotificationPostedModel> retryCount = new Property<>(__INSTANCE, 7, 8, int.class, "retryCount");

    public final static io.objectbox.Property<NotificationPostedModel> createdAt = new Property<>(__INSTANCE, 8, 9, Date.class, "createdAt");

    public final static io.objectbox.Property<NotificationPostedModel> updatedAt = new Property<>(__INSTANCE, 9, 10, Date.class, "updatedAt");

    public final static io.objectbox.Property<NotificationPostedModel> classroomId = new Property<>(__INSTANCE, 10, 11, String.class, "classroomId");

    public final static io.objectbox.Property<NotificationPostedModel> studentId = new Property<>(__INSTANCE, 11, 12, String.class, "studentId");

    /**
     * Java cannot create a generic array, hence the raw array and the suppressed unchecked
     * warning. The entries follow ordinal order, 0 through 11.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<NotificationPostedModel>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            districtId,
            schoolId,
            senderId,
            message,
            sms,
            status,
            retryCount,
            createdAt,
            updatedAt,
            classroomId,
            studentId
    };

    /**
     * This is the same object as id, which is flagged as the id by the true argument in its
     * constructor.
     */
    public final static io.objectbox.Property<NotificationPostedModel> __ID_PROPERTY = id;

    @Override
    public Property<NotificationPostedModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<NotificationPostedModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<NotificationPostedModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public IdGetter<NotificationPostedModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<NotificationPostedModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * NotificationPostedModelCursor reaches this getter through its ID_GETTER field to read the
     * entity's id.
     */
    static final class NotificationPostedModelIdGetter implements IdGetter<NotificationPostedModel> {
        @Override
        public long getId(NotificationPostedModel object) {
            return object.getId();
        }
    }

    final static NotificationPostedModelIdGetter __ID_GETTER = new NotificationPostedModelIdGetter();

    /**
     * The library calls this factory once for each cursor it opens for NotificationPostedModel.
     */
    public final static CursorFactory<NotificationPostedModel> __CURSOR_FACTORY = new NotificationPostedModelCursor.Factory();
}
