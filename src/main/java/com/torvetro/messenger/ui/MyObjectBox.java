/*
 * Builds an ObjectBox store builder for twelve entity types: builder() hands the binary schema
 * from getModel() to a BoxStoreBuilder and then registers each generated entity info object.
 * getModel() declares each entity, property and relation as an id paired with a long uid, plus the
 * highest entity, index and relation ids in use. Relations and the one indexed to-one property
 * point at their targets by the same id and uid pair the target declares. So any change to an
 * entity must keep every pair that refers to it in step.
 */
package com.torvetro.messenger.ui;

import com.torvetro.messenger.ui.UserModel.Classroom_;
import com.torvetro.messenger.ui.UserModel.ParentModel_;
import com.torvetro.messenger.ui.UserModel.Student_;
import com.torvetro.messenger.ui.UserModel.TeacherModel_;
import com.torvetro.messenger.ui.chat.messages.MessageDBModel_;
import com.torvetro.messenger.ui.chat.messages.Translation_;
import com.torvetro.messenger.ui.main.announcements.AnnouncementAuthorModel_;
import com.torvetro.messenger.ui.main.announcements.AnnouncementModel_;
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelModel_;
import com.torvetro.messenger.ui.main.channels.dbmodel.ChannelUserModel_;
import com.torvetro.messenger.ui.main.notifications.NotificationModel_;
import com.torvetro.messenger.ui.main.notifications.NotificationPostedModel_;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Registers all entities with ObjectBox and builds the model byte array describing them.
 */
public class MyObjectBox {

    /**
     * Returns the builder unbuilt, so callers can still set store options before calling build();
     * each call assembles the model bytes anew.
     */
    public static BoxStoreBuilder builder() {

        // getModel() runs first because the constructor takes the finished model bytes;
        // registering the entities afterwards only adds their binding objects.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Entities are registered in the same order getModel() declares them, and each *_ object's
        // entity name matches a string passed to modelBuilder.entity().
        builder.entity(ChannelUserModel_.__INSTANCE);
        builder.entity(ChannelModel_.__INSTANCE);
        builder.entity(AnnouncementAuthorModel_.__INSTANCE);
        builder.entity(AnnouncementModel_.__INSTANCE);
        builder.entity(NotificationPostedModel_.__INSTANCE);
        builder.entity(NotificationModel_.__INSTANCE);
        builder.entity(Translation_.__INSTANCE);
        builder.entity(MessageDBModel_.__INSTANCE);
        builder.entity(Classroom_.__INSTANCE);
        builder.entity(Student_.__INSTANCE);
        builder.entity(ParentModel_.__INSTANCE);
        builder.entity(TeacherModel_.__INSTANCE);
        // All twelve entities declared in getModel() are registered above, one call each.
        return builder;
    }

    /**
     * Each property call takes a name and a numeric type code, then id(localId, uid) and optional
     * flags that are passed through unchanged to ObjectBox. build() encodes the whole description
     * as one byte array.
     */
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The highest entity id in use is 12, and its uid is the one ChannelUserModel declares
        // below, so both halves must agree with that entity.
        modelBuilder.lastEntityId(12, 8995398369548265935L);
        // Only one index exists in this model: AnnouncementModel's authorId carries index id 1
        // with this uid.
        modelBuilder.lastIndexId(1, 5771076583933733347L);
        // Relation ids run 1 through 7 across the entities, and 7 is ChannelModel's "users", whose
        // uid is repeated here.
        modelBuilder.lastRelationId(7, 1376175229944366524L);

        // For each entity, lastPropertyId names the highest property id and its uid. Here that is
        // 13, the uid given to isContact, even though teacherId (id 12) is declared after it: ids
        // identify properties, not declaration order.
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ChannelUserModel");
        entityBuilder.id(12, 8995398369548265935L).lastPropertyId(13, 8938544280035954909L);
        entityBuilder.flags(1);
        // In this entity the key is property id 1 with flags 129; the same pairing marks the key
        // of ChannelModel, AnnouncementAuthorModel, AnnouncementModel, NotificationPostedModel,
        // NotificationModel and MessageDBModel.
        entityBuilder.property("id", 6).id(1, 6814455183898537376L).flags(129);
        entityBuilder.property("firstName", 9).id(2, 6001045187254126788L);
        entityBuilder.property("lastName", 9).id(3, 578237107990172294L);
        entityBuilder.property("username", 9).id(4, 3084791472754035166L);
        entityBuilder.property("schoolAdmin", 1).id(5, 3865650214667504786L).flags(4);
        entityBuilder.property("districtAdmin", 1).id(6, 1854312828536973681L).flags(4);
        entityBuilder.property("teacher", 1).id(7, 5764597967514180200L).flags(4);
        entityBuilder.property("parent", 1).id(8, 849418612582012870L).flags(4);
        entityBuilder.property("student", 1).id(9, 6913170530912006859L).flags(4);
        entityBuilder.property("districtId", 9).id(10, 5203608147965113686L);
        entityBuilder.property("schoolId", 9).id(11, 6885306926514616823L);
        entityBuilder.property("isContact", 1).id(13, 8938544280035954909L).flags(4);
        entityBuilder.property("teacherId", 9).id(12, 8335215480936506317L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("ChannelModel");
        // Twenty properties, ids 1 to 20, so lastPropertyId is 20 with unreadMessageCount's uid.
        entityBuilder.id(11, 7029042902844564256L).lastPropertyId(20, 117478549181819140L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8872042014409951965L).flags(129);
        entityBuilder.property("ownerId", 6).id(2, 5346669575049246331L).flags(2);
        entityBuilder.property("userId", 6).id(3, 872188921111618924L).flags(2);
        entityBuilder.property("contactId", 9).id(4, 4505815821166016573L);
        entityBuilder.property("guardian", 1).id(5, 4681880827972780172L).flags(4);
        entityBuilder.property("direct", 1).id(6, 8048245534579795102L).flags(4);
        entityBuilder.property("type", 9).id(7, 6593211455330216317L);
        entityBuilder.property("group", 1).id(8, 3896966416556805245L).flags(4);
        entityBuilder.property("createdAt", 10).id(9, 3528086890455629826L);
        entityBuilder.property("updatedAt", 10).id(10, 1591059705561960012L);
        entityBuilder.property("lastMessageTimestamp", 10).id(11, 8526031388354587705L);
        entityBuilder.property("sms", 1).id(12, 7783211551175102078L).flags(4);
        entityBuilder.property("lastMessageContent", 9).id(13, 3430819105912494324L);
        entityBuilder.property("userGuardianId", 6).id(14, 9002266225264378288L).flags(4);
        entityBuilder.property("studentId", 9).id(15, 3514226972913301498L);
        entityBuilder.property("studentNames", 9).id(16, 2984462935049043758L);
        entityBuilder.property("guardianNames", 9).id(17, 2768781059086420231L);
        entityBuilder.property("title", 9).id(18, 2200608148047942408L);
        entityBuilder.property("hasNewMessages", 1).id(19, 5883460462893165219L).flags(4);
        entityBuilder.property("unreadMessageCount", 5).id(20, 117478549181819140L).flags(4);
        // The arguments are relation name, relation id and uid, then target entity id and uid. For
        // example, 12 and 8995398369548265935L are exactly the pair ChannelUserModel declares, so
        // "users" links channels to channel users.
        entityBuilder.relation("users", 7, 1376175229944366524L, 12, 8995398369548265935L);
        entityBuilder.entityDone();

        // Unlike most entities here, this one and the notification, translation, message and
        // classroom entities set no entity flags.
        entityBuilder = modelBuilder.entity("AnnouncementAuthorModel");
        entityBuilder.id(7, 5774693733045625177L).lastPropertyId(5, 6386291427936732732L);
        entityBuilder.property("id", 6).id(1, 7129695162550716996L).flags(129);
        entityBuilder.property("firstName", 9).id(2, 6274464400503397195L);
        entityBuilder.property("lastName", 9).id(3, 1760463803801114531L);
        entityBuilder.property("schoolId", 9).id(4, 225759446916834300L);
        entityBuilder.property("districtId", 9).id(5, 6386291427936732732L);
        entityBuilder.entityDone();
        // AnnouncementModel's key is announcementId rather than a property named "id".
        entityBuilder = modelBuilder.entity("AnnouncementModel");
        entityBuilder.id(8, 920531446926858365L).lastPropertyId(8, 4587782911888891837L);
        entityBuilder.flags(1);
        entityBuilder.property("announcementId", 6).id(1, 872869636648769816L).flags(129);
        entityBuilder.property("announcementType", 9).id(2, 4355393022670048727L);

        // This overload names a target entity, making authorId a to-one link to
        // AnnouncementAuthorModel rather than a plain value. It is the only property given an
        // index id, and that pair (1, 5771076583933733347L) matches lastIndexId.
        entityBuilder.property("authorId", "AnnouncementAuthorModel", 11).id(3, 4720416359465202369L).flags(524).indexId(1, 5771076583933733347L);
        entityBuilder.property("createdAt", 10).id(4, 5344908887142464113L);
        entityBuilder.property("districtId", 9).id(5, 1419564504453566505L);
        entityBuilder.property("schoolId", 9).id(6, 8445655686422952824L);
        entityBuilder.property("userId", 5).id(7, 6638251632940282485L).flags(4);
        entityBuilder.property("message", 9).id(8, 4587782911888891837L);
        entityBuilder.entityDone();
        // Twelve properties; sms here carries flags 2 where ChannelModel's sms carries 4.
        entityBuilder = modelBuilder.entity("NotificationPostedModel");
        entityBuilder.id(10, 3409045931527975143L).lastPropertyId(12, 6719996639158200747L);
        entityBuilder.property("id", 6).id(1, 7880249027468468607L).flags(129);
        entityBuilder.property("districtId", 9).id(2, 836561331050574528L);
        entityBuilder.property("schoolId", 9).id(3, 7318479182252875645L);
        entityBuilder.property("senderId", 9).id(4, 6170949390362518109L);
        entityBuilder.property("message", 9).id(5, 1096525458319079054L);
        entityBuilder.property("sms", 1).id(6, 1366894816863892921L).flags(2);
        entityBuilder.property("status", 9).id(7, 4411518705065413559L);
        entityBuilder.property("retryCount", 5).id(8, 5392208523382531681L).flags(4);
        entityBuilder.property("createdAt", 10).id(9, 2440250712685435326L);
        entityBuilder.property("updatedAt", 10).id(10, 8414146454112631948L);
        entityBuilder.property("classroomId", 9).id(11, 7401211738668874419L);
        entityBuilder.property("studentId", 9).id(12, 6719996639158200747L);
        entityBuilder.entityDone();
        // The key is notificationId; the two relations below make it the only entity in this model
        // with more than one relation.
        entityBuilder = modelBuilder.entity("NotificationModel");
        entityBuilder.id(9, 7094557141051296424L).lastPropertyId(15, 757640483218749245L);
        entityBuilder.property("notificationId", 6).id(1, 1533225375112599089L).flags(129);
        entityBuilder.property("notificationType", 9).id(2, 3890981810638794486L);
        entityBuilder.property("districtId", 9).id(3, 3103148923622535670L);
        entityBuilder.property("schoolId", 9).id(4, 6203773082074639108L);
        entityBuilder.property("authorId", 9).id(5, 6625894003569077884L);
        entityBuilder.property("message", 9).id(6, 8227826892280077548L);
        entityBuilder.property("sms", 1).id(7, 5048152729052255592L).flags(2);
        entityBuilder.property("createdAt", 10).id(8, 194965947727966370L);
        entityBuilder.property("classroomId", 9).id(9, 7101658190332520458L);
        entityBuilder.property("studentId", 9).id(10, 3054967758495775261L);
        entityBuilder.property("recipientLabel", 9).id(11, 3028676877295881766L);
        entityBuilder.property("sameNotificationIdsStr", 9).id(12, 3108979778026658002L);
        entityBuilder.property("pendingNotification", 1).id(13, 6407790731603638368L).flags(4);
        entityBuilder.property("recipientsSelected", 9).id(14, 8516036811133591595L);
        entityBuilder.property("unsentNotification", 1).id(15, 757640483218749245L).flags(4);
        // "teachers" here is relation 5 and targets TeacherModel (entity 3). Classroom also has a
        // "teachers" relation to the same target, but under relation id 4, so each id keeps its
        // own links.
        entityBuilder.relation("teachers", 5, 4425276444458387870L, 3, 5495666825456175098L);
        // Targets ParentModel by its pair (5, 5486209998338363268L), the same target as Student's
        // "parents" relation 2.
        entityBuilder.relation("parents", 6, 6043757651087032652L, 5, 5486209998338363268L);
        entityBuilder.entityDone();
        // Translation is entity id 1; its key property has flags 1 instead of the 129 used by most
        // other "id" keys.
        entityBuilder = modelBuilder.entity("Translation");
        entityBuilder.id(1, 4817192267810452226L).lastPropertyId(3, 232696419397262242L);
        entityBuilder.property("id", 6).id(1, 7676450631976189291L).flags(1);
        entityBuilder.property("translatedMessage", 9).id(2, 9011663414494511659L);
        entityBuilder.property("languageId", 9).id(3, 232696419397262242L);
        entityBuilder.entityDone();
        // Twenty-one properties; most of the long, int and boolean fields here carry flags 2,
        // while channelId, waitingForApproval and notSent carry 4.
        entityBuilder = modelBuilder.entity("MessageDBModel");
        entityBuilder.id(2, 6117911204120682455L).lastPropertyId(21, 8305300956420864547L);
        entityBuilder.property("authorId", 6).id(1, 2495990103200031056L).flags(2);
        entityBuilder.property("phoneNumber", 9).id(2, 2075750055713540248L);
        entityBuilder.property("createdAt", 10).id(3, 8747167780437919759L);
        entityBuilder.property("language", 9).id(4, 7571880814066100946L);
        entityBuilder.property("schoolNotificationId", 6).id(5, 7767242299154697627L).flags(2);
        entityBuilder.property("type", 9).id(6, 8682480481992175842L);
        entityBuilder.property("studentGuardianNotificationId", 6).id(7, 7263067499635926398L).flags(2);
        entityBuilder.property("index", 5).id(8, 440945164030935990L).flags(2);
        entityBuilder.property("linkedMessageId", 6).id(9, 5543701670696401554L).flags(2);
        entityBuilder.property("sms", 1).id(10, 6529863332968993464L).flags(2);
        // The key sits at property id 11 rather than 1; property ids need not start with the key.
        entityBuilder.property("id", 6).id(11, 5642900768002980431L).flags(129);
        entityBuilder.property("bulkMessage", 1).id(12, 7656588441923778452L).flags(2);
        entityBuilder.property("classroomNotificationId", 6).id(13, 4029609706007899883L).flags(2);
        entityBuilder.property("updatedAt", 10).id(14, 4127685438830734537L);
        entityBuilder.property("guardianId", 6).id(15, 1605168939820579535L).flags(2);
        entityBuilder.property("translatedMessage", 9).id(16, 1292437719691506105L);
        entityBuilder.property("message", 9).id(17, 287531443064864867L);
        entityBuilder.property("channelId", 6).id(18, 1258320551393123879L).flags(4);
        entityBuilder.property("languageId", 9).id(19, 8687512203341452252L);
        entityBuilder.property("waitingForApproval", 1).id(20, 5189246163959755911L).flags(4);
        entityBuilder.property("notSent", 1).id(21, 8305300956420864547L).flags(4);
        entityBuilder.entityDone();
        // Classroom keeps two identifiers: dbId (property 1, flags 1) is the key, while the string
        // "id" at property 2 is an ordinary field.
        entityBuilder = modelBuilder.entity("Classroom");
        entityBuilder.id(6, 5072967794777103431L).lastPropertyId(3, 739440220586805817L);
        entityBuilder.property("dbId", 6).id(1, 9023378407783492635L).flags(1);
        entityBuilder.property("id", 9).id(2, 894602683404525773L);
        entityBuilder.property("title", 9).id(3, 739440220586805817L);
        // Relation 4 to TeacherModel (entity 3). TeacherModel's classroomRelation (relation 1)
        // points back at Classroom as a separate relation with its own id.
        entityBuilder.relation("teachers", 4, 5568738993932582737L, 3, 5495666825456175098L);
        entityBuilder.entityDone();
        // Student follows Classroom's layout: a dbId key plus a separate string id field.
        entityBuilder = modelBuilder.entity("Student");
        entityBuilder.id(4, 6765380989707982025L).lastPropertyId(4, 8322596978269704945L);
        entityBuilder.flags(1);
        entityBuilder.property("dbId", 6).id(1, 1337207966784014317L).flags(1);
        entityBuilder.property("id", 9).id(2, 516325221795676230L);
        entityBuilder.property("lastName", 9).id(3, 5569314369586541762L);
        entityBuilder.property("firstName", 9).id(4, 8322596978269704945L);
        // Relation 2 targets ParentModel (5, 5486209998338363268L), matching the pair ParentModel
        // declares below.
        entityBuilder.relation("parents", 2, 6682970090630787153L, 5, 5486209998338363268L);
        entityBuilder.entityDone();
        // ParentModel's entity pair (5, 5486209998338363268L) is the one that NotificationModel's
        // "parents" and Student's "parents" refer to; changing it would break both relations.
        entityBuilder = modelBuilder.entity("ParentModel");
        entityBuilder.id(5, 5486209998338363268L).lastPropertyId(11, 153096098860447388L);
        entityBuilder.flags(1);
        // Here the key is a property named "id" with flags 1, as in TeacherModel; userId is a
        // separate field.
        entityBuilder.property("id", 6).id(1, 8696394564271918421L).flags(1);
        entityBuilder.property("userId", 6).id(2, 7845891608117246619L).flags(4);
        entityBuilder.property("type", 9).id(3, 7803193842705105731L);
        entityBuilder.property("lastName", 9).id(4, 5202126227052611233L);
        entityBuilder.property("firstName", 9).id(5, 2567281338224487476L);
        entityBuilder.property("phoneNumber", 9).id(6, 7216222128457341407L);
        entityBuilder.property("parent", 1).id(7, 1731575546143897519L).flags(4);
        entityBuilder.property("userSMS", 1).id(8, 334263340943976838L).flags(4);
        entityBuilder.property("registered", 1).id(9, 4214965909330705729L).flags(4);
        entityBuilder.property("smsOptOut", 1).id(10, 8710576052964620338L).flags(4);
        entityBuilder.property("userPhoneNumberVerified", 1).id(11, 153096098860447388L).flags(4);
        // ParentModel's "studentRelation" is the backlink of Student's "parents" (2) and reads that
        // relation's links; relation 3 stays declared so that the model's ids do not change.
        entityBuilder.relation("studentRelation", 3, 8110981097070581906L, 4, 6765380989707982025L);
        entityBuilder.entityDone();
        // TeacherModel's pair (3, 5495666825456175098L) is the target of both "teachers"
        // relations, ids 4 and 5.
        entityBuilder = modelBuilder.entity("TeacherModel");
        entityBuilder.id(3, 5495666825456175098L).lastPropertyId(7, 1595900719154222203L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2479047138269871621L).flags(1);
        entityBuilder.property("userId", 6).id(2, 440841017921498487L).flags(4);
        entityBuilder.property("type", 9).id(3, 1657427279756755708L);
        entityBuilder.property("firstName", 9).id(4, 8703209404780165933L);
        entityBuilder.property("lastName", 9).id(5, 3350604774075019114L);
        entityBuilder.property("teacher", 1).id(6, 3774656008572756139L).flags(4);
        entityBuilder.property("schoolAdmin", 1).id(7, 1595900719154222203L).flags(4);
        // Relation 1 targets Classroom (6, 5072967794777103431L), the lowest relation id in the
        // model.
        entityBuilder.relation("classroomRelation", 1, 6827497387919344657L, 6, 5072967794777103431L);
        entityBuilder.entityDone();
        // The bytes go straight into the BoxStoreBuilder constructor in builder(); nothing else in
        // the class keeps them.
        return modelBuilder.build();
    }
}
