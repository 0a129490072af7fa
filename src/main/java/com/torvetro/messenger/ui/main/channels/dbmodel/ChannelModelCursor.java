/*
 * Writes ChannelModel objects into an ObjectBox store and reads back their ids, working from the
 * property ids and metadata in ChannelModel_. The store obtains instances through the nested
 * Factory, one per transaction and native cursor handle. put splits the entity's fields across
 * three native collect calls that together form one write. Only the last call carries the entity's
 * id and returns the stored id. put then copies that id back into the entity, gives it the store
 * reference and applies its users list.
 */
package com.torvetro.messenger.ui.main.channels.dbmodel;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * {@link Cursor} implementation for {@link ChannelModel}.
 *
 * Note that this cursor is not a typical Android Cursor and does not extend any of Android's Cursor
 * classes (see {@link android.database.Cursor}).
 */
public final class ChannelModelCursor extends Cursor<ChannelModel> {
    /**
     * Shared with ChannelModel_, so both read an entity's id through the same getId accessor.
     */
    private final static ChannelModel_.ChannelModelIdGetter ID_GETTER = ChannelModel_.__ID_GETTER;

    /**
     * Numeric property ids cached from ChannelModel_; these, not field positions, tell the store
     * which column each value belongs to.
     */
    private final static int __ID_ownerId = ChannelModel_.ownerId.id;
    private final static int __ID_userId = ChannelModel_.userId.id;
    private final static int __ID_contactId = ChannelModel_.contactId.id;
    private final static int __ID_guardian = ChannelModel_.guardian.id;
    private final static int __ID_direct = ChannelModel_.direct.id;
    private final static int __ID_type = ChannelModel_.type.id;
    private final static int __ID_group = ChannelModel_.group.id;
    private final static int __ID_createdAt = ChannelModel_.createdAt.id;
    private final static int __ID_updatedAt = ChannelModel_.updatedAt.id;
    private final static int __ID_lastMessageTimestamp = ChannelModel_.lastMessageTimestamp.id;
    private final static int __ID_sms = ChannelModel_.sms.id;
    private final static int __ID_lastMessageContent = ChannelModel_.lastMessageContent.id;
    private final static int __ID_userGuardianId = ChannelModel_.userGuardianId.id;
    private final static int __ID_studentId = ChannelModel_.studentId.id;
    private final static int __ID_studentNames = ChannelModel_.studentNames.id;
    private final static int __ID_guardianNames = ChannelModel_.guardianNames.id;
    private final static int __ID_title = ChannelModel_.title.id;
    private final static int __ID_hasNewMessages = ChannelModel_.hasNewMessages.id;
    private final static int __ID_unreadMessageCount = ChannelModel_.unreadMessageCount.id;

    /**
     * Delegates to the shared id getter, which returns entity.getId().
     */
    @Override
    public final long getId(ChannelModel entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Passes ChannelModel_.__INSTANCE so the base cursor knows the entity's metadata.
     */
    public ChannelModelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ChannelModel_.__INSTANCE, boxStore);
    }

    /**
     * Stores all twenty fields and returns the id the store keeps, which is also written back into
     * the entity.
     */
    @Override
    public final long put(ChannelModel entity) {
        String contactId = entity.getContactId();
        // A null field gets property id 0 in place of its real id, and that slot is then not
        // written; for example a null contactId sends (0, null).
        int __id4 = contactId != null ? __ID_contactId : 0;
        String type = entity.getType();
        int __id5 = type != null ? __ID_type : 0;
        String lastMessageContent = entity.getLastMessageContent();
        int __id12 = lastMessageContent != null ? __ID_lastMessageContent : 0;
        String studentId = entity.getStudentId();
        int __id14 = studentId != null ? __ID_studentId : 0;

        // Opens the write with key 0 and flag 1, sending the four nullable strings contactId,
        // type, lastMessageContent and studentId.
        collect400000(cursor, 0, 1, __id4, contactId, __id5, type, __id12, lastMessageContent, __id14, studentId);

        String studentNames = entity.getStudentNames();
        int __id15 = studentNames != null ? __ID_studentNames : 0;
        String guardianNames = entity.getGuardianNames();
        int __id16 = guardianNames != null ? __ID_guardianNames : 0;
        String title = entity.getTitle();
        int __id17 = title != null ? __ID_title : 0;
        Long ownerId = entity.getOwnerId();
        int __id1 = ownerId != null ? __ID_ownerId : 0;
        Long userId = entity.getUserId();
        int __id2 = userId != null ? __ID_userId : 0;

        // Middle call with flag 0, grouped by slot kind: three strings, an unused byte-array slot
        // (0, null), the longs ownerId, userId and userGuardianId, then the ints
        // unreadMessageCount, guardian and direct. The Long boxes are unboxed only when their id
        // is non-zero, so a null ownerId never throws; booleans go in as 1 or 0.
        collect313311(cursor, 0, 0,
                __id15, studentNames, __id16, guardianNames, __id17, title, 0, null,
                __id1, __id1 != 0 ? ownerId.longValue() : 0, __id2, __id2 != 0 ? userId.longValue() : 0, __ID_userGuardianId, entity.getUserGuardianId(),
                __ID_unreadMessageCount, entity.getUnreadMessageCount(), __ID_guardian, entity.getGuardian() ? 1 : 0, __ID_direct, entity.getDirect() ? 1 : 0, 0, 0, 0, 0);

        Date createdAt = entity.getCreatedAt();
        int __id9 = createdAt != null ? __ID_createdAt : 0;
        Date updatedAt = entity.getUpdatedAt();
        int __id10 = updatedAt != null ? __ID_updatedAt : 0;
        Date lastMessageTimestamp = entity.getLastMessageTimestamp();
        int __id11 = lastMessageTimestamp != null ? __ID_lastMessageTimestamp : 0;

        // Closing call with flag 2 and the entity's current id, where 0 asks the store to assign a
        // new one. Dates go in as epoch milliseconds, so a createdAt of 1,000 ms after the epoch
        // is stored as 1000 and a null one is skipped.
        long __assignedId = collect313311(cursor, entity.getId(), 2,
                0, null, 0, null, 0, null, 0, null,
                __id9, __id9 != 0 ? createdAt.getTime() : 0, __id10, __id10 != 0 ? updatedAt.getTime() : 0, __id11, __id11 != 0 ? lastMessageTimestamp.getTime() : 0, __ID_group, entity.getGroup() ? 1 : 0,
                __ID_sms, entity.getSms() ? 1 : 0, __ID_hasNewMessages, entity.getHasNewMessages() ? 1 : 0, 0, 0, 0, 0);
        // The id is set before the users list is applied, since relation rows for that list need
        // the channel's id.
        entity.setId(__assignedId);
        attachEntity(entity);
        checkApplyToManyToDb(entity.users, ChannelUserModel.class);
        return __assignedId;
    }

    private void attachEntity(ChannelModel entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Lets the store build this cursor type from a transaction and a native cursor handle.
     */
    static final class Factory implements CursorFactory<ChannelModel> {
        @Override
        public Cursor<ChannelModel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ChannelModelCursor(tx, cursor, boxStore);
        }
    }
}
