/*
 * Takes the BoxStore that the app's Koin set-up serves, stores a parent and then a student linked
 * to it through a ToMany, and finds the parent by querying across the link from the parent's side.
 */
package com.torvetro.messenger.background

import com.torvetro.messenger.AppTest
import com.torvetro.messenger.ui.UserModel.ParentModel
import com.torvetro.messenger.ui.UserModel.ParentModel_
import com.torvetro.messenger.ui.UserModel.Student
import com.torvetro.messenger.ui.UserModel.Student_
import io.objectbox.BoxStore
import io.objectbox.relation.ToMany
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.android.ext.android.inject
import org.robolectric.RuntimeEnvironment

/** The models MessengerApp's store keeps, found as they were linked. */
class StoreTest : AppTest() {

    @Test
    fun aParentIsFoundThroughTheStudentsWhoseParentsItIsIn() {
        // Injected lazily; the store is first used on the next line.
        val store by RuntimeEnvironment.getApplication().inject<BoxStore>()
        val parentBox = store.boxFor(ParentModel::class.java)
        val parent = ParentModel(firstName = "Ana", lastName = "Lee")
        parentBox.put(parent)
        // The constructor needs a ToMany up front, so it gets a throwaway one whose owner is a
        // dummy object; parents is then replaced by one owned by this student, so the added parent
        // links to it.
        val student = Student(0, "st-1", ToMany(Any(), Student_.parents), "Lee", "Sam").apply { parents = ToMany(this, Student_.parents) }
        student.parents.add(parent)
        store.boxFor(Student::class.java).put(student)

        // Queried from the parent's side: the store cannot build a Student, which has no no-arg constructor
        val query = parentBox.query().apply { link(ParentModel_.studentRelation).equal(Student_.id, "st-1") }.build()
        // put set parent.id, and findIds returns ids only, so no Student is built.
        assertEquals(listOf(parent.id), query.findIds().toList())
    }
}
