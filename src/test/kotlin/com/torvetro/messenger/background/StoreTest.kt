package com.torvetro.messenger.background

import com.torvetro.messenger.AppTest
import com.torvetro.messenger.ui.UserModel.ParentModel
import com.torvetro.messenger.ui.UserModel.Student
import com.torvetro.messenger.ui.UserModel.Student_
import io.objectbox.BoxStore
import io.objectbox.relation.ToMany
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.android.ext.android.inject
import org.robolectric.RuntimeEnvironment

/** The models MessengerApp's store keeps, read back as they were linked. */
class StoreTest : AppTest() {

    @Test
    fun parentReadsBackTheStudentsWhoseParentsItIsIn() {
        val store by RuntimeEnvironment.getApplication().inject<BoxStore>()
        val parentBox = store.boxFor(ParentModel::class.java)
        val parent = ParentModel(firstName = "Ana", lastName = "Lee")
        parentBox.put(parent)
        val student = Student(0, "st-1", ToMany(Any(), Student_.parents), "Lee", "Sam").apply { parents = ToMany(this, Student_.parents) }
        student.parents.add(parent)
        store.boxFor(Student::class.java).put(student)

        assertEquals(listOf("st-1"), parentBox.get(parent.id).also(parentBox::attach).studentRelation.map { it.id })
    }
}
