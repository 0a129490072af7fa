/*
 * Describes the ParentModel entity to ObjectBox: entity id 5, eleven properties keyed by the long
 * id, and the studentRelation backlink. Every EntityInfo getter returns a static field here, and
 * ParentModelCursor reads its property ids from these Property objects, so renumbering a property
 * changes which slot put fills. Unlike Classroom_, the relation carries a getter for each side.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

public final class ParentModel_ implements EntityInfo<ParentModel> {

    public static final String __DB_NAME = "ParentModel";
    public static final int __ENTITY_ID = 5;
    public static final String __ENTITY_NAME = "ParentModel";
    public static final Class<ParentModel> __ENTITY_CLASS = ParentModel.class;
    public static final CursorFactory<ParentModel> __CURSOR_FACTORY = new ParentModelCursor.Factory();
    static final ParentModelIdGetter __ID_GETTER = new ParentModelIdGetter();
    /**
     * Static fields initialize top to bottom, so __INSTANCE must stay above the Property and
     * RelationInfo fields that take it as their entity; placed below them, they would get null.
     */
    public final static ParentModel_ __INSTANCE = new ParentModel_();
    /**
     * Only this property passes true as the key flag, matching __ID_PROPERTY;
     * ParentModelCursor.put sends its value through getId as the object key rather than in a slot.
     */
    public final static Property<ParentModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<ParentModel> userId = new Property<>(__INSTANCE, 1, 2, long.class, "userId");
    public final static Property<ParentModel> type = new Property<>(__INSTANCE, 2, 3, String.class, "type");
    public final static Property<ParentModel> lastName = new Property<>(__INSTANCE, 3, 4, String.class, "lastName");
    public final static Property<ParentModel> firstName = new Property<>(__INSTANCE, 4, 5, String.class, "firstName");
    public final static Property<ParentModel> phoneNumber = new Property<>(__INSTANCE, 5, 6, String.class, "phoneNumber");
    /**
     * The five boolean properties are written as 1 or 0 by ParentModelCursor, since the collect
     * calls offer no boolean slots.
     */
    public final static Property<ParentModel> parent = new Property<>(__INSTANCE, 6, 7, boolean.class, "parent");
    public final static Property<ParentModel> userSMS = new Property<>(__INSTANCE, 7, 8, boolean.class, "userSMS");
    public final static Property<ParentModel> registered = new Property<>(__INSTANCE, 8, 9, boolean.class, "registered");
    public final static Property<ParentModel> smsOptOut = new Property<>(__INSTANCE, 9, 10, boolean.class, "smsOptOut");
    public final static Property<ParentModel> userPhoneNumberVerified = new Property<>(__INSTANCE, 10, 11, boolean.class, "userPhoneNumberVerified");
    /**
     * The order follows the ordinals 0 to 10 given as the second constructor argument.
     */
    public final static Property<ParentModel>[] __ALL_PROPERTIES = new Property[]{
            id,
            userId,
            type,
            lastName,
            firstName,
            phoneNumber,
            parent,
            userSMS,
            registered,
            smsOptOut,
            userPhoneNumberVerified
    };
    public final static Property<ParentModel> __ID_PROPERTY = id;
    /**
     * The backlink of Student.parents (relation ID 2): it reads and writes that relation's links.
     */
    public final static RelationInfo<ParentModel, Student> studentRelation = new RelationInfo<>(__INSTANCE,
            Student_.__INSTANCE,
            new ToManyGetter<ParentModel>() {
                @Override
                public List<Student> getToMany(ParentModel entity) {
                    return entity.studentRelation;
                }
            },
            new ToManyGetter<Student>() {
                @Override
                public List<ParentModel> getToMany(Student entity) {
                    return entity.getParents();
                }
            }, 2);

    static final class ParentModelIdGetter implements IdGetter<ParentModel> {
        @Override
        public long getId(ParentModel object) {
            return object.getId();
        }
    }

    @Override
    public Class<ParentModel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Property<ParentModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ParentModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<ParentModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ParentModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
