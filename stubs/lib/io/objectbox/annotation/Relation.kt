// Stand-in for ObjectBox's old @Relation annotation (io.objectbox.annotation), which the ObjectBox
// version used here no longer has. It only marks the field; nothing reads it.
package io.objectbox.annotation

annotation class Relation(val targetField: String)
