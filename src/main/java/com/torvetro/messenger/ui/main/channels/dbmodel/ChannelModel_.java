/*
 * Describes the ChannelModel entity for ObjectBox: its entity id and names, a Property for each of
 * its twenty stored fields, and a to-many relation to ChannelUserModel. ChannelModelCursor reads
 * the property ids here to label each value it writes, and uses __INSTANCE and __ID_GETTER. The
 * store reaches the cursor through __CURSOR_FACTORY and reads all other metadata through the
 * EntityInfo getters, each of which returns one of these constants. Query code can use the public
 * Property fields to name columns.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.Date;
import java.util.List;

/**
 * Properties for entity "ChannelModel". Can be used for QueryBuilder and for referencing DB
 * names.
 */
public final class ChannelModel_ implements EntityInfo<ChannelModel> {

    public static final String __DB_NAME = "ChannelModel";

    /**
     * Entity id that the store's model uses for ChannelModel; ChannelUserModel_ uses 12.
     */
    public static final int __ENTITY_ID = 11;

    public static final Class<ChannelModel> __ENTITY_CLASS = ChannelModel.class;

    /**
     * Handed to the store through getCursorFactory so it can create ChannelModelCursor instances.
     */
    public static final CursorFactory<ChannelModel> __CURSOR_FACTORY = new ChannelModelCursor.Factory();

    public static final String __ENTITY_NAME = "ChannelModel";

    static final ChannelModelIdGetter __ID_GETTER = new ChannelModelIdGetter();

    /**
     * Must stay above the Property fields: static fields initialise in text order, so any Property
     * built before it would receive null.
     */
    public final static ChannelModel_ __INSTANCE = new ChannelModel_();

    /**
     * Arguments are the ordinal in __ALL_PROPERTIES, the property id the cursor writes with, the
     * Java type and the name; true marks this as the id property. In this class each property id
     * is its ordinal plus one.
     */
    public final static Property<ChannelModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Boxed Long, so the cursor can leave a null owner unwritten instead of storing 0.
     */
    public final static Property<ChannelModel> ownerId = new Property<>(__INSTANCE, 1, 2, Long.class, "ownerId");

    public final static Property<ChannelModel> userId = new Property<>(__INSTANCE, 2, 3, Long.class, "userId");

    public final static Property<ChannelModel> contactId = new Property<>(__INSTANCE, 3, 4, String.class, "contactId");

    public final static Property<ChannelModel> guardian = new Property<>(__INSTANCE, 4, 5, boolean.class, "guardian");

    public final static Property<ChannelModel> direct = new Property<>(__INSTANCE, 5, 6, boolean.class, "direct");

    public final static Property<ChannelModel> type = new Property<>(__INSTANCE, 6, 7, String.class, "type");

    public final static Property<ChannelModel> group = new Property<>(__INSTANCE, 7, 8, boolean.class, "group");

    /**
     * Kept as a Date here; the cursor converts it to epoch milliseconds with getTime().
     */
    public final static Property<ChannelModel> createdAt = new Property<>(__INSTANCE, 8, 9, Date.class, "createdAt");

    public final static Property<ChannelModel> updatedAt = new Property<>(__INSTANCE, 9, 10, Date.class, "updatedAt");

    public final static Property<ChannelModel> lastMessageTimestamp = new Property<>(__INSTANCE, 10, 11, Date.class, "lastMessageTimestamp");

    public final static Property<ChannelModel> sms = new Property<>(__INSTANCE, 11, 12, boolean.class, "sms");

    public final static Property<ChannelModel> lastMessageContent = new Property<>(__INSTANCE, 12, 13, String.class, "lastMessageContent");

    /**
     * Primitive long, so unlike ownerId it is always written, as 0 when unset.
     */
    public final static Property<ChannelModel> userGuardianId = new Property<>(__INSTANCE, 13, 14, long.class, "userGuardianId");

    public final static Property<ChannelModel> studentId = new Property<>(__INSTANCE, 14, 15, String.class, "studentId");

    public final static Property<ChannelModel> studentNames = new Property<>(__INSTANCE, 15, 16, String.class, "studentNames");

    public final static Property<ChannelModel> guardianNames = new Property<>(__INSTANCE, 16, 17, String.class, "guardianNames");

    public final static Property<ChannelModel> title = new Property<>(__INSTANCE, 17, 18, String.class, "title");

    public final static Property<ChannelModel> hasNewMessages = new Property<>(__INSTANCE, 18, 19, boolean.class, "hasNewMessages");

    public final static Property<ChannelModel> unreadMessageCount = new Property<>(__INSTANCE, 19, 20, int.class, "unreadMessageCount");

    /**
     * Ordered to match each Property's ordinal, from id at 0 to unreadMessageCount at 19.
     */
    @SuppressWarnings("unchecked")
    public final static Property<ChannelModel>[] __ALL_PROPERTIES = new Property[]{
        id,
        ownerId,
        userId,
        contactId,
        guardian,
        direct,
        type,
        group,
        createdAt,
        updatedAt,
        lastMessageTimestamp,
        sms,
        lastMessageContent,
        userGuardianId,
        studentId,
        studentNames,
        guardianNames,
        title,
        hasNewMessages,
        unreadMessageCount
    };

    public final static Property<ChannelModel> __ID_PROPERTY = id;

    /**
     * Links a channel to its ChannelUserModel entries; the anonymous getter reads the entity's
     * users list, the same list ChannelModelCursor.put applies after storing the channel.
     */
    public final static RelationInfo<ChannelModel, ChannelUserModel> users = new RelationInfo<>(__INSTANCE,
        ChannelUserModel_.__INSTANCE,
        new ToManyGetter<ChannelModel>() {
            @Override
            public List<ChannelUserModel> getToMany(ChannelModel entity) {
                return entity.users;
            }
        }, 7);

    /**
     * Each EntityInfo getter below returns one of the fixed constants above.
     */
    @Override
    public Class<ChannelModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<ChannelModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ChannelModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ChannelModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ChannelModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id straight from the entity for both the cursor and the store.
     */
    static final class ChannelModelIdGetter implements IdGetter<ChannelModel> {
        @Override
        public long getId(ChannelModel object) {
            return object.getId();
        }
    }

}
