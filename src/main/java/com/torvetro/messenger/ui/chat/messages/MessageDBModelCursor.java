/*
 * Writes MessageDBModel objects into an ObjectBox store through a native cursor. MessageDBModel_
 * registers the Factory, which builds one cursor per transaction. put reads every field from the
 * entity and sends them to the native side over four collect calls, the first flagged
 * PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE. The id returned by that last call is written back
 * onto the entity. Any value passed with id 0 is skipped, which is how null fields are left out.
 */
package com.torvetro.messenger.ui.chat.messages;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

@SuppressWarnings("unused")
public final class MessageDBModelCursor extends Cursor<MessageDBModel> {
  /**
   * Builds a cursor bound to the given transaction and native cursor handle; the store reaches it
   * through MessageDBModel_.__CURSOR_FACTORY.
   */
  static final class Factory implements CursorFactory<MessageDBModel> {
    @Override
    public Cursor<MessageDBModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new MessageDBModelCursor(tx, cursor, boxStore);
    }
  }

  private static final MessageDBModel_.MessageDBModelIdGetter ID_GETTER = MessageDBModel_.__ID_GETTER;

  /**
   * Property ids copied from MessageDBModel_ when the class loads, for example 2 for phoneNumber
   * and 21 for notSent; put labels each value with these ids, not with ordinals.
   */
  private static final int __ID_authorId = MessageDBModel_.authorId.id;
  private static final int __ID_phoneNumber = MessageDBModel_.phoneNumber.id;
  private static final int __ID_createdAt = MessageDBModel_.createdAt.id;
  private static final int __ID_language = MessageDBModel_.language.id;
  private static final int __ID_schoolNotificationId = MessageDBModel_.schoolNotificationId.id;
  private static final int __ID_type = MessageDBModel_.type.id;
  private static final int __ID_studentGuardianNotificationId = MessageDBModel_.studentGuardianNotificationId.id;
  private static final int __ID_index = MessageDBModel_.index.id;
  private static final int __ID_linkedMessageId = MessageDBModel_.linkedMessageId.id;
  private static final int __ID_sms = MessageDBModel_.sms.id;
  private static final int __ID_bulkMessage = MessageDBModel_.bulkMessage.id;
  private static final int __ID_classroomNotificationId = MessageDBModel_.classroomNotificationId.id;
  private static final int __ID_updatedAt = MessageDBModel_.updatedAt.id;
  private static final int __ID_guardianId = MessageDBModel_.guardianId.id;
  private static final int __ID_translatedMessage = MessageDBModel_.translatedMessage.id;
  private static final int __ID_message = MessageDBModel_.message.id;
  private static final int __ID_channelId = MessageDBModel_.channelId.id;
  private static final int __ID_languageId = MessageDBModel_.languageId.id;
  private static final int __ID_waitingForApproval = MessageDBModel_.waitingForApproval.id;
  private static final int __ID_notSent = MessageDBModel_.notSent.id;

  public MessageDBModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, MessageDBModel_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(MessageDBModel entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(MessageDBModel entity) {
    // Each nullable field is paired with its property id or with 0, so a null phoneNumber gets id
    // 0 and is stored as absent rather than as a default.
    String phoneNumber = entity.getPhoneNumber();
    int __id2 = phoneNumber != null ? __ID_phoneNumber : 0;
    String language = entity.getLanguage();
    int __id4 = language != null ? __ID_language : 0;
    String type = entity.getType();
    int __id6 = type != null ? __ID_type : 0;
    String translatedMessage = entity.getTranslatedMessage();
    int __id16 = translatedMessage != null ? __ID_translatedMessage : 0;

    // Opens the put with id 0; the id this call returns is replaced by the one from the final
    // call.
    long __assignedId = collect400000(cursor, 0, PUT_FLAG_FIRST,
            __id2, phoneNumber, __id4, language, __id6, type, __id16, translatedMessage);

    String message = entity.getMessage();
    int __id17 = message != null ? __ID_message : 0;
    String languageId = entity.getLanguageId();
    int __id19 = languageId != null ? __ID_languageId : 0;
    Long authorId = entity.getAuthorId();
    int __id1 = authorId != null ? __ID_authorId : 0;
    Long schoolNotificationId = entity.getSchoolNotificationId();
    int __id5 = schoolNotificationId != null ? __ID_schoolNotificationId : 0;
    Long studentGuardianNotificationId = entity.getStudentGuardianNotificationId();
    int __id7 = studentGuardianNotificationId != null ? __ID_studentGuardianNotificationId : 0;
    Integer index = entity.getIndex();
    int __id8 = index != null ? __ID_index : 0;
    Boolean sms = entity.getSms();
    int __id10 = sms != null ? __ID_sms : 0;
    Boolean bulkMessage = entity.getBulkMessage();
    int __id11 = bulkMessage != null ? __ID_bulkMessage : 0;

    // Flag 0 marks a middle step of the same put. After the flags come four text pairs, two used
    // and two passed empty, then three longs, three ints and two unused numeric pairs. Each id
    // check runs before its value is unboxed, so a null Long or Boolean is never dereferenced; sms
    // true is sent as 1 and false as 0.
    collect313311(cursor, 0, 0,
            __id17, message, __id19, languageId, 0, null, 0, null,
            __id1, __id1 != 0 ? authorId.longValue() : 0,
            __id5, __id5 != 0 ? schoolNotificationId.longValue() : 0,
            __id7, __id7 != 0 ? studentGuardianNotificationId.longValue() : 0,
            __id8, __id8 != 0 ? index.intValue() : 0,
            __id10, __id10 != 0 && sms ? 1 : 0,
            __id11, __id11 != 0 && bulkMessage ? 1 : 0,
            0, 0, 0, 0);

    Long linkedMessageId = entity.getLinkedMessageId();
    int __id9 = linkedMessageId != null ? __ID_linkedMessageId : 0;
    Long classroomNotificationId = entity.getClassroomNotificationId();
    int __id12 = classroomNotificationId != null ? __ID_classroomNotificationId : 0;
    Long guardianId = entity.getGuardianId();
    int __id15 = guardianId != null ? __ID_guardianId : 0;

    // channelId is declared with Long.TYPE, so it is always sent under its real id, even when its
    // value is 0.
    collect004000(cursor, 0, 0,
            __id9, __id9 != 0 ? linkedMessageId.longValue() : 0,
            __id12, __id12 != 0 ? classroomNotificationId.longValue() : 0,
            __id15, __id15 != 0 ? guardianId.longValue() : 0,
            __ID_channelId, entity.getChannelId());

    // Dates are stored as their getTime() millisecond count, so a createdAt 1500 ms past the epoch
    // is written as 1500.
    Date createdAt = entity.getCreatedAt();
    int __id3 = createdAt != null ? __ID_createdAt : 0;
    Date updatedAt = entity.getUpdatedAt();
    int __id14 = updatedAt != null ? __ID_updatedAt : 0;

    // Ends the put with the entity's current id and PUT_FLAG_COMPLETE. For a new object that id is
    // 0, and the native side returns the id it assigned. The two primitive booleans are always
    // written, as 1 or 0.
    __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
            __id3, __id3 != 0 ? createdAt.getTime() : 0,
            __id14, __id14 != 0 ? updatedAt.getTime() : 0,
            __ID_waitingForApproval, entity.getWaitingForApproval() ? 1 : 0,
            __ID_notSent, entity.getNotSent() ? 1 : 0);

    // Storing the assigned id lets a later put of the same object update its row instead of adding
    // another.
    entity.setId(__assignedId);
    return __assignedId;
  }
}
