/*
 * Writes Translation objects into an ObjectBox store. The Factory builds one cursor per
 * transaction, and put sends both string fields in a single collect call, then stores the returned
 * id on the entity.
 */
package com.torvetro.messenger.ui.chat.messages;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

@SuppressWarnings("unused")
public final class TranslationCursor extends Cursor<Translation> {
  static final class Factory implements CursorFactory<Translation> {
    @Override
    public Cursor<Translation> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new TranslationCursor(tx, cursor, boxStore);
    }
  }

  private static final Translation_.TranslationIdGetter ID_GETTER = Translation_.__ID_GETTER;

  private static final int __ID_translatedMessage = Translation_.translatedMessage.id;
  private static final int __ID_languageId = Translation_.languageId.id;

  public TranslationCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, Translation_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(Translation entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(Translation entity) {
    String translatedMessage = entity.getTranslatedMessage();
    int __id1 = translatedMessage != null ? __ID_translatedMessage : 0;
    String languageId = entity.getLanguageId();
    int __id2 = languageId != null ? __ID_languageId : 0;

    // One call carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE. A null string gets id 0 and is
    // skipped, and every numeric slot is unused and passed as 0. An entity id of 0 makes the store
    // assign a new id, which comes back as the result.
    long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
            __id1, translatedMessage, __id2, languageId, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    entity.setId(__assignedId);
    return __assignedId;
  }
}
