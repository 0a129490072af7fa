/*
 * Describes the NotificationModel entity to ObjectBox: its database and entity names, its model
 * id, one Property per stored field, two to-many relations, and hooks for reading ids and creating
 * cursors. Queries use the Property constants, and NotificationModelCursor reads their ids when it
 * writes records. Everything hangs off the singleton __INSTANCE, which each Property and
 * RelationInfo receives as its owning entity.
 */
package com.torvetro.messenger.ui.main.notifications;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;
import java.util.List;

/**
 * Properties for entity "NotificationModel". Can be used for QueryBuilder and for referencing DB names.
 */
public final class NotificationModel_ implements EntityInfo<NotificationModel> {

    /**
     * This must stay first: the Property and RelationInfo constants below pass __INSTANCE to their
     * constructors, and static fields initialise in textual order, so a later declaration would
     * hand them null.
     */
    public static final NotificationModel_ __INSTANCE = new NotificationModel_();

    public static final Class<NotificationModel> __ENTITY_CLASS = NotificationModel.class;

    public static final String __DB_NAME = "NotificationModel";

    public static final String __ENTITY_NAME = "NotificationModel";

    /**
     * This is the entity's id within the store's model, and getEntityId returns it.
     */
    public static final int __ENTITY_ID = 9;

    /** ID property */
    public final static io.objectbox.Property<NotificationModel> notificationId = new Property<>(__INSTANCE, 0, 1, long.class, "notificationId", true, "notificationId");

    /**
     * Property arguments are owner, ordinal, model id, Java type and name. Ordinals here run 0 to
     * 14 and each id is the ordinal plus one, so notificationType has ordinal 1 and id 2.
     */
    public final static io.objectbox.Property<NotificationModel> notificationType = new Property<>(__INSTANCE, 1, 2, String.class, "notificationType");

    public final static io.objectbox.Property<NotificationModel> districtId = new Property<>(__INSTANCE, 2, 3, String.class, "districtId");

    public final static io.objectbox.Property<NotificationModel> schoolId = new Property<>(__INSTANCE, 3, 4, String.class, "schoolId");

    public final static io.objectbox.Property<NotificationModel> authorId = new Property<>(__INSTANCE, 4, 5, String.class, "authorId");

    public final static io.objectbox.Property<NotificationModel> message = new Property<>(__INSTANCE, 5, 6, String.class, "message");

    /**
     * This is a boxed Boolean, so the value may be absent, and the cursor writes it only when it
     * is non-null.
     */
    public final static io.objectbox.Property<NotificationModel> sms = new Property<>(__INSTANCE, 6, 7, Boolean.class, "sms");

    /**
     * The cursor stores this date as milliseconds from getTime.
     */
    public final static io.objectbox.Property<NotificationModel> createdAt = new Property<>(__INSTANCE, 7, 8, Date.class, "createdAt");

    public final static io.objectbox.Property<NotificationModel> classroomId = new Property<>(__INSTANCE, 8, 9, String.class, "classroomId");

    public final static io.objectbox.Property<NotificationModel> studentId = new Property<>(__INSTANCE, 9, 10, String.class, "studentId");

    public final static io.objectbox.Property<NotificationModel> recipientLabel = new Property<>(__INSTANCE, 10, 11, String.class, "recipientLabel");

    public final static io.objectbox.Property<NotificationModel> sameNotificationIdsStr = new Property<>(__INSTANCE, 11, 12, String.class, "sameNotificationIdsStr");

    /** Not-null property */
    public final static io.objectbox.Property<NotificationModel> pendingNotification = new Property<>(__INSTANCE, 12, 13, boolean.class, "pendingNotification");

    public final static io.objectbox.Property<NotificationModel> recipientsSelected = new Property<>(__INSTANCE, 13, 14, String.class, "recipientsSelected");

    /** Not-null property */
    public final static io.objectbox.Property<NotificationModel> unsentNotification = new Property<>(__INSTANCE, 14, 15, boolean.class, "unsentNotification");

    /**
     * Java cannot create a generic array, hence the raw array and the suppressed unchecked
     * warning. The entries follow ordinal order, 0 through 14.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<NotificationModel>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            notificationId,
            notificationType,
            districtId,
            schoolId,
            authorId,
            message,
            sms,
            createdAt,
            classroomId,
            studentId,
            recipientLabel,
            sameNotificationIdsStr,
            pendingNotification,
            recipientsSelected,
            unsentNotification
    };

    /**
     * This is the same object as notificationId, which is flagged as the id by the true argument
     * in its constructor.
     */
    public final static io.objectbox.Property<NotificationModel> __ID_PROPERTY = notificationId;

    /**
     * A to-many relation to TeacherModel. The anonymous getter gives the library direct access to
     * the entity's teachers list, and 5 is passed as the relation id.
     */
    public final static io.objectbox.relation.RelationInfo<NotificationModel, com.torvetro.messenger.ui.UserModel.TeacherModel> teachers = new io.objectbox.relation.RelationInfo<>(__INSTANCE,
            com.torvetro.messenger.ui.UserModel.TeacherModel_.__INSTANCE,
            new io.objectbox.internal.ToManyGetter<NotificationModel>() {

                @Override
                public List<com.torvetro.messenger.ui.UserModel.TeacherModel> getToMany(NotificationModel entity) {
                    return entity.teachers;
                }
            }, 5);

    /**
     * Built the same way as teachers, but targeting ParentModel through the parents list, with
     * relation id 6.
     */
    public final static io.objectbox.relation.RelationInfo<NotificationModel, com.torvetro.messenger.ui.UserModel.ParentModel> parents = new io.objectbox.relation.RelationInfo<>(__INSTANCE,
            com.torvetro.messenger.ui.UserModel.ParentModel_.__INSTANCE,
            new io.objectbox.internal.ToManyGetter<NotificationModel>() {

                @Override
                public List<com.torvetro.messenger.ui.UserModel.ParentModel> getToMany(NotificationModel entity) {
                    return entity.parents;
                }
            }, 6);

    @Override
    public Property<NotificationModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<NotificationModel> getIdProperty() {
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
    public Class<NotificationModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * This returns the getter declared near the bottom of the class, which is already initialised
     * by the time any caller runs.
     */
    @Override
    public IdGetter<NotificationModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<NotificationModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * This reads notificationId, and NotificationModelCursor uses this same instance through its
     * ID_GETTER field.
     */
    static final class NotificationModelIdGetter implements IdGetter<NotificationModel> {
        @Override
        public long getId(NotificationModel object) {
            return object.getNotificationId();
        }
    }

    final static NotificationModelIdGetter __ID_GETTER = new NotificationModelIdGetter();

    /**
     * The library calls this factory once for each cursor it opens for NotificationModel.
     */
    public final static CursorFactory<NotificationModel> __CURSOR_FACTORY = new NotificationModelCursor.Factory();
}
