/*
 * Describes AnnouncementAuthorModel to ObjectBox. It covers the entity's name and id, its five
 * properties, how to read an object's id, and which cursor factory builds its cursors. The store
 * reads all of it through the EntityInfo getters, which only return the static fields declared
 * here. AnnouncementAuthorModelCursor takes its property ids and id getter from these fields.
 * AnnouncementModel_ refers to __INSTANCE as the target of its author relation.
 */
package com.torvetro.messenger.ui.main.announcements;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class AnnouncementAuthorModel_ implements EntityInfo<AnnouncementAuthorModel> {

  public static final AnnouncementAuthorModel_ __INSTANCE = new AnnouncementAuthorModel_();

  /**
   * Arguments are the owning info, the ordinal (its position in __ALL_PROPERTIES), the property id
   * (1), the Java type, the name, the id-property flag (true), and the database name.
   */
  public static final io.objectbox.Property<AnnouncementAuthorModel> id =
      new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  /**
   * Property id 2 is the number the cursor sends when firstName is non-null. Changing it here also
   * changes what the cursor writes.
   */
  public static final io.objectbox.Property<AnnouncementAuthorModel> firstName =
      new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "firstName");

  public static final io.objectbox.Property<AnnouncementAuthorModel> lastName =
      new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "lastName");

  public static final io.objectbox.Property<AnnouncementAuthorModel> schoolId =
      new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "schoolId");

  public static final io.objectbox.Property<AnnouncementAuthorModel> districtId =
      new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "districtId");

  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<AnnouncementAuthorModel>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
      id,
      firstName,
      lastName,
      schoolId,
      districtId
  };

  public static final io.objectbox.Property<AnnouncementAuthorModel> __ID_PROPERTY = id;

  @Override
  public io.objectbox.Property<AnnouncementAuthorModel> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<AnnouncementAuthorModel>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Class<AnnouncementAuthorModel> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Internal
  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }

  @Internal
  @Override
  public CursorFactory<AnnouncementAuthorModel> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Internal
  @Override
  public IdGetter<AnnouncementAuthorModel> getIdGetter() {
    return __ID_GETTER;
  }

  @Internal
  static final class AnnouncementAuthorModelIdGetter implements IdGetter<AnnouncementAuthorModel> {
    @Override
    public long getId(AnnouncementAuthorModel object) {
      return object.getId();
    }
  }

  public static final Class<AnnouncementAuthorModel> __ENTITY_CLASS = AnnouncementAuthorModel.class;

  public static final String __DB_NAME = "AnnouncementAuthorModel";

  public static final String __ENTITY_NAME = "AnnouncementAuthorModel";

  @Internal
  public static final int __ENTITY_ID = 7;

  @Internal
  public static final CursorFactory<AnnouncementAuthorModel> __CURSOR_FACTORY = new AnnouncementAuthorModelCursor.Factory();

  @Internal
  static final AnnouncementAuthorModelIdGetter __ID_GETTER = new AnnouncementAuthorModelIdGetter();
}
