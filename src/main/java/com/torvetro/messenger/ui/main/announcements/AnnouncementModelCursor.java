/*
 * Writes AnnouncementModel objects through an ObjectBox cursor. Before a row is written, put saves
 * an unsaved author through a cursor for AnnouncementAuthorModel in the same transaction, so the
 * author has an id. It then sends the four string properties in a first native call. The author
 * id, creation time, user id and the announcement's own id follow in a final call that returns the
 * assigned id. Last, it writes that id back and attaches the store to the object so its relation
 * can be resolved later.
 */
package com.torvetro.messenger.ui.main.announcements;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Date;

public final class AnnouncementModelCursor extends Cursor<AnnouncementModel> {
  private static final AnnouncementModel_.AnnouncementModelIdGetter ID_GETTER = AnnouncementModel_.__ID_GETTER;

  private static final int __ID_announcementType = AnnouncementModel_.announcementType.id;
  private static final int __ID_authorId = AnnouncementModel_.authorId.id;
  private static final int __ID_createdAt = AnnouncementModel_.createdAt.id;
  private static final int __ID_districtId = AnnouncementModel_.districtId.id;
  private static final int __ID_schoolId = AnnouncementModel_.schoolId.id;
  private static final int __ID_userId = AnnouncementModel_.userId.id;
  private static final int __ID_message = AnnouncementModel_.message.id;

  @Override
  public final long getId(AnnouncementModel entity) {
    return ID_GETTER.getId(entity);
  }

  public AnnouncementModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, AnnouncementModel_.__INSTANCE, boxStore);
  }

  @Override
  public final long put(AnnouncementModel entity) {
    {
      ToOne<AnnouncementAuthorModel> relationToOne = entity.author;
      // Only a ToOne whose target still needs saving triggers this. Running it before
      // getAuthorId() below means the author's new id is the one stored.
      if (relationToOne != null && relationToOne.internalRequiresPutTarget()) {
        Cursor<AnnouncementAuthorModel> targetCursor = getRelationTargetCursor(AnnouncementAuthorModel.class);
        try {
          relationToOne.internalPutTarget(targetCursor);
        } finally {
          // Closed in finally so the extra cursor is released even if saving the author throws.
          targetCursor.close();
        }
      }
    }

    String announcementType = entity.getAnnouncementType();
    int __id1 = announcementType != null ? __ID_announcementType : 0;
    String districtId = entity.getDistrictId();
    int __id4 = districtId != null ? __ID_districtId : 0;
    String schoolId = entity.getSchoolId();
    int __id5 = schoolId != null ? __ID_schoolId : 0;
    String message = entity.getMessage();
    int __id7 = message != null ? __ID_message : 0;

    // Flag 1 marks the first of two calls. Id 0 is passed because the real id goes with the final
    // call; null strings again use id 0 so they are skipped.
    collect400000(cursor, 0, 1, __id1, announcementType, __id4, districtId, __id5, schoolId, __id7, message);
    Date createdAt = entity.getCreatedAt();
    int __id3 = createdAt != null ? __ID_createdAt : 0;
    // Flag 2 completes the put. All string slots are 0 and null because the first call already
    // sent them. The three long slots carry authorId, createdAt as epoch milliseconds (0 with id 0
    // when null), and userId.
    long __assignedId = collect313311(cursor, entity.getAnnouncementId(), 2, 0, null, 0, null, 0, null, 0, null, __ID_authorId, entity.getAuthorId(), __id3, __id3 != 0 ? createdAt.getTime() : 0, __ID_userId, entity.getUserId(), 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    entity.setAnnouncementId(__assignedId);
    attachEntity(entity);
    return __assignedId;
  }

  private void attachEntity(AnnouncementModel entity) {
    // With the store set, the entity's author relation can load its target after this put.
    entity.__boxStore = boxStoreForEntities;
  }

  @Internal
  static final class Factory implements CursorFactory<AnnouncementModel> {
    @Override
    public Cursor<AnnouncementModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new AnnouncementModelCursor(tx, cursor, boxStore);
    }
  }
}
