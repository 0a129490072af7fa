/*
 * Describes the TeacherModel entity to ObjectBox: entity id 3, seven properties keyed by the long
 * id, and the classroomRelation to-many relation. Every EntityInfo getter returns one of the
 * static fields, and TeacherModelCursor takes its property ids, key getter and factory from here.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

/**
 * Properties for entity "TeacherModel". Can be used for QueryBuilder and for referencing DB names.
 */
public final class TeacherModel_ implements EntityInfo<TeacherModel> {

    public static final String __DB_NAME = "TeacherModel";
    public static final int __ENTITY_ID = 3;
    public static final String __ENTITY_NAME = "TeacherModel";
    public static final Class<TeacherModel> __ENTITY_CLASS = TeacherModel.class;
    public static final CursorFactory<TeacherModel> __CURSOR_FACTORY = new TeacherModelCursor.Factory();
    static final TeacherModelIdGetter __ID_GETTER = new TeacherModelIdGetter();
    /**
     * Must stay above the Property and RelationInfo fields: static fields initialize in textual
     * order, and any field built earlier would see a null entity.
     */
    public final static TeacherModel_ __INSTANCE = new TeacherModel_();
    /**
     * true marks id as the key, matching __ID_PROPERTY and TeacherModelIdGetter;
     * TeacherModelCursor.put passes it as the object key, not in a slot.
     */
    public final static Property<TeacherModel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property<TeacherModel> userId = new Property<>(__INSTANCE, 1, 2, long.class, "userId");
    public final static Property<TeacherModel> type = new Property<>(__INSTANCE, 2, 3, String.class, "type");
    public final static Property<TeacherModel> firstName = new Property<>(__INSTANCE, 3, 4, String.class, "firstName");
    public final static Property<TeacherModel> lastName = new Property<>(__INSTANCE, 4, 5, String.class, "lastName");
    /**
     * teacher and schoolAdmin are booleans that TeacherModelCursor writes as 1 or 0 in long slots.
     */
    public final static Property<TeacherModel> teacher = new Property<>(__INSTANCE, 5, 6, boolean.class, "teacher");
    public final static Property<TeacherModel> schoolAdmin = new Property<>(__INSTANCE, 6, 7, boolean.class, "schoolAdmin");
    /**
     * Listed in ordinal order 0 to 6, the second constructor argument.
     */
    public final static Property<TeacherModel>[] __ALL_PROPERTIES = new Property[]{
            id,
            userId,
            type,
            firstName,
            lastName,
            teacher,
            schoolAdmin
    };
    public final static Property<TeacherModel> __ID_PROPERTY = id;
    /**
     * Relation id 1, distinct from the id 4 used by Classroom_.teachers; unlike
     * ParentModel_.studentRelation, it supplies only the teacher-side getter.
     */
    public final static RelationInfo<TeacherModel, Classroom> classroomRelation = new RelationInfo<>(__INSTANCE,
            Classroom_.__INSTANCE,
            new ToManyGetter<TeacherModel>() {
                @Override
                public List<Classroom> getToMany(TeacherModel entity) {
                    return entity.classroomRelation;
                }
            }, 1);

    static final class TeacherModelIdGetter implements IdGetter<TeacherModel> {
        @Override
        public long getId(TeacherModel object) {
            return object.getId();
        }
    }

    @Override
    public Class<TeacherModel> getEntityClass() {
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
    public Property<TeacherModel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<TeacherModel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<TeacherModel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<TeacherModel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
