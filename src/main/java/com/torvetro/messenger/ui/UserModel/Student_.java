/*
 * Describes the Student entity to ObjectBox: entity id 4, a long dbId key plus the string fields
 * id, lastName and firstName, and the parents relation. Each EntityInfo getter returns one of the
 * static fields, and StudentCursor takes its property ids and key getter from here.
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
 * Properties for entity "Student". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Student_ implements EntityInfo<Student> {

    public static final String __DB_NAME = "Student";
    public static final int __ENTITY_ID = 4;
    public static final String __ENTITY_NAME = "Student";
    public static final Class<Student> __ENTITY_CLASS = Student.class;
    public static final CursorFactory<Student> __CURSOR_FACTORY = new StudentCursor.Factory();
    static final StudentIdGetter __ID_GETTER = new StudentIdGetter();
    /**
     * Kept above the Property and RelationInfo fields because static fields initialize in textual
     * order; placed after them, those fields would be built with a null entity.
     */
    public final static Student_ __INSTANCE = new Student_();
    /**
     * true marks dbId as the key, matching __ID_PROPERTY; StudentIdGetter reads it through
     * getDbId, not through the string id property.
     */
    public final static Property<Student> dbId = new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
    public final static Property<Student> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
    public final static Property<Student> lastName = new Property<>(__INSTANCE, 2, 3, String.class, "lastName");
    public final static Property<Student> firstName = new Property<>(__INSTANCE, 3, 4, String.class, "firstName");
    public final static Property<Student>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            id,
            lastName,
            firstName
    };
    public final static Property<Student> __ID_PROPERTY = dbId;
    /**
     * Relation id 2 matches the id used by ParentModel_.studentRelation, whose Student-side getter
     * also calls getParents, so both reach the same list.
     */
    public final static RelationInfo<Student, ParentModel> parents = new RelationInfo<>(__INSTANCE,
            ParentModel_.__INSTANCE,
            new ToManyGetter<Student>() {
                @Override
                public List<ParentModel> getToMany(Student entity) {
                    return entity.getParents();
                }
            }, 2);

    /**
     * Used by StudentCursor.getId through __ID_GETTER.
     */
    static final class StudentIdGetter implements IdGetter<Student> {
        @Override
        public long getId(Student entity) {
            return entity.getDbId();
        }
    }

    @Override
    public Class<Student> getEntityClass() {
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
    public Property<Student>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Student> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<Student> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Student> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
