/*
 * Describes the Classroom entity to ObjectBox: entity id 6, three properties with dbId as the key,
 * the teachers to-many relation, and the objects that read keys and build cursors. Every
 * EntityInfo getter returns one of these static fields, and ClassroomCursor reads its property ids
 * from them.
 */
package com.torvetro.messenger.ui.UserModel;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

public final class Classroom_ implements EntityInfo<Classroom> {

    public static final String __DB_NAME = "Classroom";
    public static final int __ENTITY_ID = 6;
    public static final String __ENTITY_NAME = "Classroom";
    public static final Class<Classroom> __ENTITY_CLASS = Classroom.class;
    public static final CursorFactory<Classroom> __CURSOR_FACTORY = new ClassroomCursor.Factory();
    static final ClassroomIdGetter __ID_GETTER = new ClassroomIdGetter();
    /**
     * Static fields initialize in textual order, so __INSTANCE must stay above the Property and
     * RelationInfo fields that take it as their entity; moved below them, they would receive null.
     */
    public final static Classroom_ __INSTANCE = new Classroom_();
    /**
     * The long dbId is the object key (see __ID_PROPERTY), while id on the next line is a separate
     * string field under property id 2, which ClassroomCursor reads as __ID_id; title is property
     * id 3.
     */
    public final static Property<Classroom> dbId = new Property<>(__INSTANCE, 0, 1, long.class, "dbId", true, "dbId");
    public final static Property<Classroom> id = new Property<>(__INSTANCE, 1, 2, String.class, "id");
    public final static Property<Classroom> title = new Property<>(__INSTANCE, 2, 3, String.class, "title");
    public final static Property<Classroom>[] __ALL_PROPERTIES = new Property[]{
            dbId,
            id,
            title
    };
    public final static Property<Classroom> __ID_PROPERTY = dbId;
    /**
     * Relation id 4; its getter returns the classroom's own teachers list, the same list
     * ClassroomCursor.put hands to checkApplyToManyToDb.
     */
    public final static RelationInfo<Classroom, TeacherModel> teachers = new RelationInfo<>(__INSTANCE,
            TeacherModel_.__INSTANCE,
            new ToManyGetter<Classroom>() {
                @Override
                public List<TeacherModel> getToMany(Classroom entity) {
                    return entity.teachers;
                }
            }, 4);

    /**
     * Reached through __ID_GETTER by ClassroomCursor.getId, and it reads dbId, not the string id
     * property.
     */
    static final class ClassroomIdGetter implements IdGetter<Classroom> {
        @Override
        public long getId(Classroom object) {
            return object.getDbId();
        }
    }

    @Override
    public Class<Classroom> getEntityClass() {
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
    public Property<Classroom>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Classroom> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public IdGetter<Classroom> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Classroom> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

}
