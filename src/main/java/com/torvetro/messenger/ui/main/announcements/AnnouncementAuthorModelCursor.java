/*
 * Maps AnnouncementAuthorModel objects to ObjectBox storage calls. The constructor ties a native
 * cursor handle to a transaction, and put reads the id and the four string properties and sends
 * them in a single native call. The store then returns the row's id, which is written back onto
 * the object. Instances come from the nested Factory, which AnnouncementAuthorModel_ exposes to
 * the store.
 */
package com.torvetro.messenger.ui.main.announcements;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class AnnouncementAuthorModelCursor extends Cursor<AnnouncementAuthorModel> {
  private static final AnnouncementAuthorModel_.AnnouncementAuthorModelIdGetter ID_GETTER = AnnouncementAuthorModel_.__ID_GETTER;

  /**
   * Property ids read from AnnouncementAuthorModel_, so the numbers used here always match the
   * entity metadata; for example, firstName resolves to 2.
   */
  private static final int __ID_firstName = AnnouncementAuthorModel_.firstName.id;
  private static final int __ID_lastName = AnnouncementAuthorModel_.lastName.id;
  private static final int __ID_schoolId = AnnouncementAuthorModel_.schoolId.id;
  private static final int __ID_districtId = AnnouncementAuthorModel_.districtId.id;

  @Override
  public final long getId(AnnouncementAuthorModel entity) {
    return ID_GETTER.getId(entity);
  }

  public AnnouncementAuthorModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, AnnouncementAuthorModel_.__INSTANCE, boxStore);
  }

  @Override
  public final long put(AnnouncementAuthorModel entity) {
    String firstName = entity.getFirstName();
    // A null string gets id 0, which tells the store to skip that slot. For example, a missing
    // last name leaves __id2 at 0 and nothing is written for it.
    int __id1 = firstName != null ? __ID_firstName : 0;
    String lastName = entity.getLastName();
    int __id2 = lastName != null ? __ID_lastName : 0;
    String schoolId = entity.getSchoolId();
    int __id3 = schoolId != null ? __ID_schoolId : 0;
    String districtId = entity.getDistrictId();
    int __id4 = districtId != null ? __ID_districtId : 0;

    // Flag 3 marks this as both the first and the final collect call, so the whole object goes in
    // one call. An entity id of 0 asks the store to assign a new id.
    long __assignedId = collect400000(cursor, entity.getId(), 3, __id1, firstName, __id2, lastName, __id3, schoolId, __id4, districtId);
    // The id is written back so that a later put of the same object updates its row instead of
    // inserting a copy.
    entity.setId(__assignedId);
    return __assignedId;
  }

  @Internal
  static final class Factory implements CursorFactory<AnnouncementAuthorModel> {
    @Override
    public Cursor<AnnouncementAuthorModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new AnnouncementAuthorModelCursor(tx, cursor, boxStore);
    }
  }
}
