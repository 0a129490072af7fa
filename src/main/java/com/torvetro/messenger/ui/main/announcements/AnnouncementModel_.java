/*
 * Describes AnnouncementModel to ObjectBox. It lists eight properties with announcementId as the
 * id, and a to-one relation named author whose target id is kept in authorId. It also names the
 * cursor factory and id getter that the store uses. AnnouncementModelCursor reads the property ids
 * and id getter from here when it writes rows. The relation points at
 * AnnouncementAuthorModel_.__INSTANCE, so both entity infos must be loaded together for the link
 * to resolve.
 */
package com.torvetro.messenger.ui.main.announcements;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.Date;

public final class AnnouncementModel_ implements EntityInfo<AnnouncementModel> {

  public static final AnnouncementModel_ __INSTANCE = new AnnouncementModel_();

  /**
   * The true flag makes announcementId the id property, ordinal 0 and property id 1. __ID_PROPERTY
   * repeats it for getIdProperty().
   */
  public static final io.objectbox.Property<AnnouncementModel> announcementId =
      new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class, "announcementId", true, "announcementId");

  public static final io.objectbox.Property<AnnouncementModel> announcementType =
      new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "announcementType");

  /**
   * Holds the author's id; the author relation below uses this property as its link.
   */
  public static final io.objectbox.Property<AnnouncementModel> authorId =
      new io.objectbox.Property<>(__INSTANCE, 2, 3, long.class, "authorId");

  /**
   * Declared as Date, though the cursor writes its getTime() value as a long.
   */
  public static final io.objectbox.Property<AnnouncementModel> createdAt =
      new io.objectbox.Property<>(__INSTANCE, 3, 4, Date.class, "createdAt");

  public static final io.objectbox.Property<AnnouncementModel> districtId =
      new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "districtId");

  public static final io.objectbox.Property<AnnouncementModel> schoolId =
      new io.objectbox.Property<>(__INSTANCE, 5, 6, String.class, "schoolId");

  public static final io.objectbox.Property<AnnouncementModel> userId =
      new io.objectbox.Property<>(__INSTANCE, 6, 7, int.class, "userId");

  public static final io.objectbox.Property<AnnouncementModel> message =
      new io.objectbox.Property<>(__INSTANCE, 7, 8, String.class, "message");

  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<AnnouncementModel>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
      announcementId,
      announcementType,
      authorId,
      createdAt,
      districtId,
      schoolId,
      userId,
      message
  };

  public static final io.objectbox.Property<AnnouncementModel> __ID_PROPERTY = announcementId;

  @Override
  public io.objectbox.Property<AnnouncementModel> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<AnnouncementModel>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Class<AnnouncementModel> getEntityClass() {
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
  public CursorFactory<AnnouncementModel> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Internal
  @Override
  public IdGetter<AnnouncementModel> getIdGetter() {
    return __ID_GETTER;
  }

  @Internal
  static final class AnnouncementModelIdGetter implements IdGetter<AnnouncementModel> {
    @Override
    public long getId(AnnouncementModel object) {
      // Ids come from getAnnouncementId(), not from a field named id; put also writes the assigned
      // id back through setAnnouncementId.
      return object.getAnnouncementId();
    }
  }

  /** To-one relation "author". */
  public static final RelationInfo<AnnouncementModel, AnnouncementAuthorModel> author =  new RelationInfo<>(__INSTANCE, AnnouncementAuthorModel_.__INSTANCE,
     authorId,
    new ToOneGetter<AnnouncementModel>() {
      @Override
      public ToOne<AnnouncementAuthorModel> getToOne(AnnouncementModel entity) {
        // Returns the same author field that AnnouncementModelCursor.put checks before saving, so
        // relation handling and writing see one object.
        return entity.author;
      }
    });

  public static final Class<AnnouncementModel> __ENTITY_CLASS = AnnouncementModel.class;

  public static final String __DB_NAME = "AnnouncementModel";

  public static final String __ENTITY_NAME = "AnnouncementModel";

  @Internal
  public static final int __ENTITY_ID = 8;

  @Internal
  public static final CursorFactory<AnnouncementModel> __CURSOR_FACTORY = new AnnouncementModelCursor.Factory();

  @Internal
  static final AnnouncementModelIdGetter __ID_GETTER = new AnnouncementModelIdGetter();
}
