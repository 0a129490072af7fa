/*
 * Describes the MessageDBModel entity to ObjectBox: its names, its entity id 2, its cursor factory
 * and id getter, and one Property per field. Each Property carries the entity info, an ordinal, a
 * property id, the Java type and the field name. The ordinal must match the property's position in
 * __ALL_PROPERTIES. MessageDBModelCursor reads the property ids to label the values it writes in
 * put. Static fields initialize from top to bottom, so __INSTANCE exists before the properties
 * that point to it.
 */
package com.torvetro.messenger.ui.chat.messages;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class MessageDBModel_ implements EntityInfo<MessageDBModel> {

    public static final String __DB_NAME = "MessageDBModel";

    public static final int __ENTITY_ID = 2;

    public static final String __ENTITY_NAME = "MessageDBModel";

    public static final Class<MessageDBModel> __ENTITY_CLASS = MessageDBModel.class;

    /**
     * Shared factory through which the store opens MessageDBModelCursor instances for this entity.
     */
    public static final CursorFactory<MessageDBModel> __CURSOR_FACTORY = new MessageDBModelCursor.Factory();

    static final MessageDBModelIdGetter __ID_GETTER = new MessageDBModelIdGetter();

    /**
     * Declared before every Property so each one receives a non-null entity info; moving it below
     * them would hand them null.
     */
    public static final MessageDBModel_ __INSTANCE = new MessageDBModel_();

    /**
     * The ordinal comes before the property id: authorId sits at position 0 in __ALL_PROPERTIES
     * and is written by the cursor under id 1. Boxed types such as Long mark fields that may be
     * null.
     */
    public static final Property<MessageDBModel> authorId = new Property<>(__INSTANCE, 0, 1, Long.class, "authorId");

    public static final Property<MessageDBModel> phoneNumber = new Property<>(__INSTANCE, 1, 2, String.class, "phoneNumber");

    public static final Property<MessageDBModel> createdAt = new Property<>(__INSTANCE, 2, 3, Date.class, "createdAt");

    public static final Property<MessageDBModel> language = new Property<>(__INSTANCE, 3, 4, String.class, "language");

    public static final Property<MessageDBModel> schoolNotificationId = new Property<>(__INSTANCE, 4, 5, Long.class, "schoolNotificationId");

    public static final Property<MessageDBModel> type = new Property<>(__INSTANCE, 5, 6, String.class, "type");

    public static final Property<MessageDBModel> studentGuardianNotificationId = new Property<>(__INSTANCE, 6, 7, Long.class, "studentGuardianNotificationId");

    public static final Property<MessageDBModel> index = new Property<>(__INSTANCE, 7, 8, Integer.class, "index");

    public static final Property<MessageDBModel> linkedMessageId = new Property<>(__INSTANCE, 8, 9, Long.class, "linkedMessageId");

    public static final Property<MessageDBModel> sms = new Property<>(__INSTANCE, 9, 10, Boolean.class, "sms");

    /**
     * The trailing true marks this primitive long as the id property; it still keeps ordinal 10
     * among the other fields.
     */
    public static final Property<MessageDBModel> id = new Property<>(__INSTANCE, 10, 11, Long.TYPE, "id", true, "id");

    public static final Property<MessageDBModel> bulkMessage = new Property<>(__INSTANCE, 11, 12, Boolean.class, "bulkMessage");

    public static final Property<MessageDBModel> classroomNotificationId = new Property<>(__INSTANCE, 12, 13, Long.class, "classroomNotificationId");

    public static final Property<MessageDBModel> updatedAt = new Property<>(__INSTANCE, 13, 14, Date.class, "updatedAt");

    public static final Property<MessageDBModel> guardianId = new Property<>(__INSTANCE, 14, 15, Long.class, "guardianId");

    public static final Property<MessageDBModel> translatedMessage = new Property<>(__INSTANCE, 15, 16, String.class, "translatedMessage");

    public static final Property<MessageDBModel> message = new Property<>(__INSTANCE, 16, 17, String.class, "message");

    /**
     * Long.TYPE here and Boolean.TYPE below mark primitive fields, which the cursor writes without
     * a null check.
     */
    public static final Property<MessageDBModel> channelId = new Property<>(__INSTANCE, 17, 18, Long.TYPE, "channelId");

    public static final Property<MessageDBModel> languageId = new Property<>(__INSTANCE, 18, 19, String.class, "languageId");

    public static final Property<MessageDBModel> waitingForApproval = new Property<>(__INSTANCE, 19, 20, Boolean.TYPE, "waitingForApproval");

    public static final Property<MessageDBModel> notSent = new Property<>(__INSTANCE, 20, 21, Boolean.TYPE, "notSent");

    /**
     * Ordered by ordinal from 0 to 20; adding a property means keeping its position here equal to
     * its ordinal.
     */
    @SuppressWarnings("unchecked")
    public static final Property<MessageDBModel>[] __ALL_PROPERTIES = new Property[]{
            authorId,
            phoneNumber,
            createdAt,
            language,
            schoolNotificationId,
            type,
            studentGuardianNotificationId,
            index,
            linkedMessageId,
            sms,
            id,
            bulkMessage,
            classroomNotificationId,
            updatedAt,
            guardianId,
            translatedMessage,
            message,
            channelId,
            languageId,
            waitingForApproval,
            notSent
    };

    public static final Property<MessageDBModel> __ID_PROPERTY = id;

    @Override
    public Class<MessageDBModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Returns a literal rather than __ENTITY_NAME, so a rename must change both, and getDbName
        // likewise.
        return "MessageDBModel";
    }

    @Override
    public String getDbName() {
        return "MessageDBModel";
    }

    @Override
    public CursorFactory<MessageDBModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override

    public Property<MessageDBModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<MessageDBModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<MessageDBModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID; the two must stay equal.
        return 2;
    }

    /**
     * Reads the id through the entity's getter; the cursor calls it through its ID_GETTER field.
     */
    static final class MessageDBModelIdGetter implements IdGetter<MessageDBModel> {
        @Override
        public long getId(MessageDBModel object) {
            return object.getId();
        }
    }
}
