/*
 * Describes the Translation entity to ObjectBox: its names, its entity id 1, its cursor factory,
 * its id getter and its three properties. TranslationCursor reads property ids 2 and 3 from here
 * to label the two strings it writes.
 */
package com.torvetro.messenger.ui.chat.messages;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class Translation_ implements EntityInfo<Translation> {

    public static final String __DB_NAME = "Translation";

    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "Translation";

    public static final Class<Translation> __ENTITY_CLASS = Translation.class;

    public static final CursorFactory<Translation> __CURSOR_FACTORY = new TranslationCursor.Factory();

    static final TranslationIdGetter __ID_GETTER = new TranslationIdGetter();

    /**
     * Created before the properties that refer to it, since static fields initialize in order.
     */
    public static final Translation_ __INSTANCE = new Translation_();

    /**
     * Ordinal 0 and property id 1; the trailing true makes this primitive long the id property.
     */
    public static final Property<Translation> id = new Property<>(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    public static final Property<Translation> translatedMessage = new Property<>(__INSTANCE, 1, 2, String.class, "translatedMessage");

    public static final Property<Translation> languageId = new Property<>(__INSTANCE, 2, 3, String.class, "languageId");

    /**
     * Listed in ordinal order, so each Property's position here must equal its ordinal.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Translation>[] __ALL_PROPERTIES = new Property[]{
            id,
            translatedMessage,
            languageId
    };

    public static final Property<Translation> __ID_PROPERTY = id;

    @Override
    public Class<Translation> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        // Literal kept equal to __ENTITY_NAME and __DB_NAME by hand.
        return "Translation";
    }

    @Override
    public String getDbName() {
        return "Translation";
    }

    @Override
    public CursorFactory<Translation> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override

    public Property<Translation>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Translation> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Translation> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public int getEntityId() {
        // Must match __ENTITY_ID, which is kept as a separate literal.
        return 1;
    }

    /**
     * Lets the cursor read an object's id through the entity's own getter.
     */
    static final class TranslationIdGetter implements IdGetter<Translation> {
        @Override
        public long getId(Translation object) {
            return object.getId();
        }
    }
}
