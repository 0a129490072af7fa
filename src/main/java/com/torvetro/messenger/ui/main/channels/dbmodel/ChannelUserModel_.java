/*
 * Describes the ChannelUserModel entity for ObjectBox: its entity id and names, a Property for
 * each of its thirteen stored fields, the id getter and the cursor factory. ChannelUserModelCursor
 * reads the property ids here when writing, and ChannelModel_ uses __INSTANCE as the target of its
 * users relation. The EntityInfo getters each return one of these constants.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ChannelUserModel". Can be used for QueryBuilder and for referencing DB
 * names.
 */
public final class ChannelUserModel_ implements EntityInfo<ChannelUserModel> {

    public static final String __DB_NAME = "ChannelUserModel";

    public static final int __ENTITY_ID = 12;

    public static final Class<ChannelUserModel> __ENTITY_CLASS = ChannelUserModel.class;

    public static final CursorFactory<ChannelUserModel> __CURSOR_FACTORY = new ChannelUserModelCursor.Factory();

    public static final String __ENTITY_NAME = "ChannelUserModel";

    static final ChannelUserModelIdGetter __ID_GETTER = new ChannelUserModelIdGetter();

    /**
     * Declared before the Property fields because static initialisation runs in text order and
     * each Property needs this instance.
     */
    public final static ChannelUserModel_ __INSTANCE = new ChannelUserModel_();

    /**
     * Arguments are the ordinal, the property id, the Java type and the name; true marks the id
     * property.
     */
    public final static Property<ChannelUserModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<ChannelUserModel> firstName = new Property<>(__INSTANCE, 1, 2, String.class, "firstName");

    public final static Property<ChannelUserModel> lastName = new Property<>(__INSTANCE, 2, 3, String.class, "lastName");

    public final static Property<ChannelUserModel> username = new Property<>(__INSTANCE, 3, 4, String.class, "username");

    public final static Property<ChannelUserModel> schoolAdmin = new Property<>(__INSTANCE, 4, 5, boolean.class, "schoolAdmin");

    public final static Property<ChannelUserModel> districtAdmin = new Property<>(__INSTANCE, 5, 6, boolean.class, "districtAdmin");

    public final static Property<ChannelUserModel> teacher = new Property<>(__INSTANCE, 6, 7, boolean.class, "teacher");

    public final static Property<ChannelUserModel> parent = new Property<>(__INSTANCE, 7, 8, boolean.class, "parent");

    public final static Property<ChannelUserModel> student = new Property<>(__INSTANCE, 8, 9, boolean.class, "student");

    public final static Property<ChannelUserModel> districtId = new Property<>(__INSTANCE, 9, 10, String.class, "districtId");

    public final static Property<ChannelUserModel> schoolId = new Property<>(__INSTANCE, 10, 11, String.class, "schoolId");

    /**
     * Ordinal 11 but property id 13, while teacherId has ordinal 12 and id 12, so code must use
     * .id instead of counting positions.
     */
    public final static Property<ChannelUserModel> isContact = new Property<>(__INSTANCE, 11, 13, boolean.class, "isContact");

    public final static Property<ChannelUserModel> teacherId = new Property<>(__INSTANCE, 12, 12, String.class, "teacherId");

    /**
     * Array position equals each Property's ordinal, which puts isContact before teacherId.
     */
    @SuppressWarnings("unchecked")
    public final static Property<ChannelUserModel>[] __ALL_PROPERTIES = new Property[]{
        id,
        firstName,
        lastName,
        username,
        schoolAdmin,
        districtAdmin,
        teacher,
        parent,
        student,
        districtId,
        schoolId,
        isContact,
        teacherId
    };

    public final static Property<ChannelUserModel> __ID_PROPERTY = id;

    /**
     * Each getter below returns a fixed constant of this class.
     */
    @Override
    public Class<ChannelUserModel> getEntityClass() {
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
    public Property<ChannelUserModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ChannelUserModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ChannelUserModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ChannelUserModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Used by the cursor's getId and by the store through getIdGetter; it returns entity.getId().
     */
    static final class ChannelUserModelIdGetter implements IdGetter<ChannelUserModel> {
        @Override
        public long getId(ChannelUserModel object) {
            return object.getId();
        }
    }

}
